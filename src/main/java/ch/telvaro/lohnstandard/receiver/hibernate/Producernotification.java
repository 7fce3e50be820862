/*
 * Maps PRODUCERNOTIFICATION rows: a code, quality level, severity and message, linked to a
 * declaration. Only getters exist, so this class offers no way to fill them except Hibernate's
 * field access.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A notification that the producer of a declaration sent with it.
 */
@Entity
@Table(name = "PRODUCERNOTIFICATION")
public class Producernotification {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	private Integer code;
	private String qualitylevel;
	/**
	 * NotificationSeverity.fromInteger turns 1, 2 and 3 into INFO, WARNING and ERROR and throws
	 * for anything else.
	 */
	private Integer severity;
	private String message;
	@ManyToOne
	@JoinColumn(name = "SALARYDECLARATION_ID")
	private Salarydeclaration salarydeclaration;

	public Integer getCode() {
		return code;
	}

	public String getQualitylevel() {
		return qualitylevel;
	}

	public Integer getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public Salarydeclaration getSalarydeclaration() {
		return salarydeclaration;
	}
}
