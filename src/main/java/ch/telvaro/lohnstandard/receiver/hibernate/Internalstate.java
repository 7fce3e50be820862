/*
 * Maps one INTERNALSTATE row, a state code with timestamp and user name linked to its declaration.
 * CompletionImpl creates rows with READYFORPROCESSING and SalaryDeclarationImpl takes the row with
 * the highest id as current.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One state of a declaration; the row with the highest id is the current state.
 */
@Entity
@Table(name = "INTERNALSTATE")
public class Internalstate {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@ManyToOne
	@JoinColumn(name = "SALARYDECLARATION_ID")
	private Salarydeclaration salarydeclaration;
	private Date ts;
	/**
	 * Holds an InternalState code, e.g. 40 for READYFORPROCESSING; InternalState.create returns
	 * null for any other code.
	 */
	private Integer state;
	@Column(name = "USERNAME")
	private String user;

	public Integer getId() {
		return id;
	}

	public void setSalarydeclaration(Salarydeclaration salarydeclaration) {
		this.salarydeclaration = salarydeclaration;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
