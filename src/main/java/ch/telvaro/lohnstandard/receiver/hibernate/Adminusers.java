/*
 * Maps ADMINUSERS rows keyed by user name, carrying the stored password, an enabled flag and a
 * language, all read and written through plain accessors with no checks.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user of the pages; the password is a jasypt digest, enabled holds 0 or 1.
 */
@Entity
@Table(name = "ADMINUSERS")
public class Adminusers {
	@Id
	private String username;
	private String password;
	/**
	 * Integer rather than int, so a null column reads back as null, not 0.
	 */
	private Integer enabled;
	private String language;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
