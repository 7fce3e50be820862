/*
 * Maps DETAIL rows linked to one declaration and stores a raw result as a large object; the id and
 * the link have no accessors here.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Details of a declaration; holds the raw result once it has been delivered.
 */
@Entity
@Table(name = "DETAIL")
public class Detail {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@ManyToOne
	@JoinColumn(name = "SALARYDECLARATION_ID")
	private Salarydeclaration salarydeclaration;
	@Lob
	private String rawresult;

	public String getRawresult() {
		return rawresult;
	}

	public void setRawresult(String rawresult) {
		this.rawresult = rawresult;
	}
}
