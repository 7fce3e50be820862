/*
 * Keeps key and value settings in table MISC through a JdbcTemplate built from the injected
 * DataSource, which must be set before either method is used.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Settings as rows of MISC (PKEY, VALUE), where the startup checks keep versioninfo too.
 */
public class SettingsImpl implements ISettings {
	private JdbcTemplate jdbcTemplate;

	@Override
	public String findSetting(String key) {
		List<String> values = jdbcTemplate.queryForList("SELECT VALUE FROM MISC WHERE PKEY=?", String.class, key);
		// A missing key and a null value both read as the empty string; with several rows the
		// first one returned wins.
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}

	@Override
	public void saveSetting(String key, String value) {
		// Updates first and inserts only when no row matched, so an existing key is overwritten
		// instead of duplicated.
		if (jdbcTemplate.update("UPDATE MISC SET VALUE=? WHERE PKEY=?", value, key) == 0) {
			jdbcTemplate.update("INSERT INTO MISC (PKEY, VALUE) VALUES (?, ?)", key, value);
		}
	}

	@Required
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
