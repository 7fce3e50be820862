/*
 * Maps MESSAGETEMPLATES rows keyed by template name, with one text per language in separate
 * columns; Maintenance rows point to a template by this name.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A maintenance message in German, French and Italian, referred to by its name.
 */
@Entity
@Table(name = "MESSAGETEMPLATES")
public class Messagetemplates {
	/**
	 * The name is not generated, so the caller must set it before saving.
	 */
	@Id
	private String name;
	private String messagede;
	private String messagefr;
	private String messageit;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessagede() {
		return messagede;
	}

	public void setMessagede(String messagede) {
		this.messagede = messagede;
	}

	public String getMessagefr() {
		return messagefr;
	}

	public void setMessagefr(String messagefr) {
		this.messagefr = messagefr;
	}

	public String getMessageit() {
		return messageit;
	}

	public void setMessageit(String messageit) {
		this.messageit = messageit;
	}
}
