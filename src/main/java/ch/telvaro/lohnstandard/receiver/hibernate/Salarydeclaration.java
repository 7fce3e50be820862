/*
 * Maps SALARYDECLARATION rows: identifiers, company, contract, contact and date fields of a
 * received declaration, read through getters only. Three one-to-many sets hold its internal
 * states, completions and details; each is mapped back by a salarydeclaration field on the child
 * and cascades all operations, so saving the declaration also saves new children added to these
 * sets. A declaration may point to a parent declaration, which is loaded lazily.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A received salary declaration. Rows are written by the intake of new declarations; this
 * application reads them and adds states, completions and results.
 */
@Entity
@Table(name = "SALARYDECLARATION")
public class Salarydeclaration {
	/**
	 * Database-generated primary key; services receive it as salaryDeclarationID or
	 * salarydeclarationPkId.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	/**
	 * Converted with DomainType.fromValue when SalaryDeclarationImpl builds the exchange form.
	 */
	private String domain;
	/**
	 * Exported as the receiving date through XMLUtils.
	 */
	private Date receivets;
	private String declarationid;
	private String originalversion;
	private String distrirequestid;
	private String distriresponseid;
	private String producerrequestid;
	private String producerresponseid;
	private Integer testcase;
	/**
	 * Holds an ExternalState code: 1 received, 2 accepted, 3 rejected; ExternalState.fromInteger
	 * throws for null or any other value.
	 */
	private Integer state;
	private String companyname;
	private String companynamecl1;
	private String companynamecl2;
	private String companyaddrcl1;
	private String companyaddrstreet;
	private String companyaddrpostbox;
	private String companyaddrlocal;
	private String companyaddrzip;
	private String companycity;
	private String companycountry;
	private String companyuidbfs;
	private String companyuidehra;
	private String customerid;
	private String contractid;
	private String payrollunit;
	private Date creationdate;
	private Date transmissiondate;
	/**
	 * May be null; SalaryDeclarationImpl then leaves the exported language code unset.
	 */
	private String language;
	private String contactname;
	private String contactemail;
	private String contactphone;
	private String operation;
	private Integer dependency;
	/** the declaration this one depends on, see DEPENDENCY */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PARENT_ID")
	private Salarydeclaration parentDeclaration;
	/** ordered by id, so new states are inserted in the order they were added */
	@OneToMany(mappedBy = "salarydeclaration", cascade = CascadeType.ALL)
	@OrderBy("id")
	private Set<Internalstate> internalstates = new HashSet<Internalstate>();
	/**
	 * CompletionImpl treats this set as holding at most one Completion and reuses the first
	 * element its iterator yields.
	 */
	@OneToMany(mappedBy = "salarydeclaration", cascade = CascadeType.ALL)
	private Set<Completion> completion = new HashSet<Completion>();
	/**
	 * Children are owned by Detail's salarydeclaration field and loaded ordered by id.
	 */
	@OneToMany(mappedBy = "salarydeclaration", cascade = CascadeType.ALL)
	@OrderBy("id")
	private Set<Detail> details = new HashSet<Detail>();

	public Integer getId() {
		return id;
	}

	public String getDomain() {
		return domain;
	}

	public Date getReceivets() {
		return receivets;
	}

	public String getDeclarationid() {
		return declarationid;
	}

	public String getOriginalversion() {
		return originalversion;
	}

	public String getDistrirequestid() {
		return distrirequestid;
	}

	public String getDistriresponseid() {
		return distriresponseid;
	}

	public String getProducerrequestid() {
		return producerrequestid;
	}

	public String getProducerresponseid() {
		return producerresponseid;
	}

	public Integer getTestcase() {
		return testcase;
	}

	public Integer getState() {
		return state;
	}

	public String getCompanyname() {
		return companyname;
	}

	public String getCompanynamecl1() {
		return companynamecl1;
	}

	public String getCompanynamecl2() {
		return companynamecl2;
	}

	public String getCompanyaddrcl1() {
		return companyaddrcl1;
	}

	public String getCompanyaddrstreet() {
		return companyaddrstreet;
	}

	public String getCompanyaddrpostbox() {
		return companyaddrpostbox;
	}

	public String getCompanyaddrlocal() {
		return companyaddrlocal;
	}

	public String getCompanyaddrzip() {
		return companyaddrzip;
	}

	public String getCompanycity() {
		return companycity;
	}

	public String getCompanycountry() {
		return companycountry;
	}

	public String getCompanyuidbfs() {
		return companyuidbfs;
	}

	public String getCompanyuidehra() {
		return companyuidehra;
	}

	public String getCustomerid() {
		return customerid;
	}

	public String getContractid() {
		return contractid;
	}

	public String getPayrollunit() {
		return payrollunit;
	}

	public Date getCreationdate() {
		return creationdate;
	}

	public Date getTransmissiondate() {
		return transmissiondate;
	}

	public String getLanguage() {
		return language;
	}

	public String getContactname() {
		return contactname;
	}

	public String getContactemail() {
		return contactemail;
	}

	public String getContactphone() {
		return contactphone;
	}

	public String getOperation() {
		return operation;
	}

	public Integer getDependency() {
		return dependency;
	}

	/**
	 * The parent is fetched lazily on first access, which needs an open Hibernate session.
	 */
	public Salarydeclaration getParentDeclaration() {
		return parentDeclaration;
	}

	/**
	 * Returns the collection itself, not a copy; adding to it and saving the declaration persists
	 * new states through the cascade.
	 */
	public Set<Internalstate> getInternalstates() {
		return internalstates;
	}

	/**
	 * Also the collection itself, which CompletionImpl adds to before saving.
	 */
	public Set<Completion> getCompletion() {
		return completion;
	}

	public Set<Detail> getDetails() {
		return details;
	}
}
