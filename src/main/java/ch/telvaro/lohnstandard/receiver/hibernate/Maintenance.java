/*
 * Maps MAINTENANCE rows: a start time and expected end, flags stored as integers, an integration
 * value and the name of a message template. The template is referenced only by a name string
 * matching the Messagetemplates key, with no mapped relation, so nothing here checks that the
 * template exists.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A planned maintenance; enabled and registered hold 0 or 1.
 */
@Entity
@Table(name = "MAINTENANCE")
public class Maintenance {
	/**
	 * Generated by the database on insert; there is a getter but no setter.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	private Date starttime;
	private Date expectedend;
	/**
	 * Integers rather than booleans, so null is possible besides 0 and 1.
	 */
	private Integer enabled;
	private Integer registered;
	private Integer integration;
	@Column(name = "MESSAGETEMPLATES_NAME")
	private String messagetemplatesName;

	public Integer getId() {
		return id;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public Date getExpectedend() {
		return expectedend;
	}

	public void setExpectedend(Date expectedend) {
		this.expectedend = expectedend;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public Integer getRegistered() {
		return registered;
	}

	public void setRegistered(Integer registered) {
		this.registered = registered;
	}

	public Integer getIntegration() {
		return integration;
	}

	public void setIntegration(Integer integration) {
		this.integration = integration;
	}

	public String getMessagetemplatesName() {
		return messagetemplatesName;
	}

	public void setMessagetemplatesName(String messagetemplatesName) {
		this.messagetemplatesName = messagetemplatesName;
	}
}
