package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A notification that this receiver returned for a declaration; only counted by its code.
 */
@Entity
@Table(name = "CONSUMERNOTIFICATION")
public class Consumernotification {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	private Integer code;
	@ManyToOne
	@JoinColumn(name = "SALARYDECLARATION_ID")
	private Salarydeclaration salarydeclaration;
}
