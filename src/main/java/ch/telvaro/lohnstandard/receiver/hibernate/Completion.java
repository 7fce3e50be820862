/*
 * Maps COMPLETION rows: a key and password pair with an expiry date, tied to one declaration
 * through SALARYDECLARATION_ID; CompletionImpl fills these fields from generated access
 * information and saves the row.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The credentials under which the sender of a declaration fetches its result.
 */
@Entity
@Table(name = "COMPLETION")
public class Completion {
	/**
	 * The database assigns the id on insert through an identity column, so it stays null until the
	 * row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	private String ckey;
	private String password;
	private Date expirydate;
	/**
	 * This side owns the foreign key, and Salarydeclaration's completion set maps back through
	 * this field, so it must be set for the link to be stored.
	 */
	@ManyToOne
	@JoinColumn(name = "SALARYDECLARATION_ID")
	private Salarydeclaration salarydeclaration;

	public String getCkey() {
		return ckey;
	}

	public void setCkey(String ckey) {
		this.ckey = ckey;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getExpirydate() {
		return expirydate;
	}

	public void setExpirydate(Date expirydate) {
		this.expirydate = expirydate;
	}

	public Salarydeclaration getSalarydeclaration() {
		return salarydeclaration;
	}

	public void setSalarydeclaration(Salarydeclaration salarydeclaration) {
		this.salarydeclaration = salarydeclaration;
	}
}
