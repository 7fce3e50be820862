/*
 * Wraps a persisted salary declaration as a HATEOAS resource whose getters expose the
 * declaration's fields for serialization. Each getter reads through to the wrapped entity when it
 * is called, so the values follow the entity's current state. The three date getters share one
 * formatter. The state getter turns the stored integer into an enum constant name.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1.resources;

import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.shared.ExternalState;

import java.text.SimpleDateFormat;

import org.springframework.hateoas.ResourceSupport;

/**
 * API resource for a declaration.
 */
public class Declaration  extends ResourceSupport {

	/**
	 * Every getter delegates to this entity, so a null declaration makes each getter throw
	 * NullPointerException.
	 */
	private final Salarydeclaration declaration;

    /**
     * Two-digit day and month, four-digit year, then 24-hour time to the second. It uses the JVM
     * default time zone, as SimpleDateFormat does unless told otherwise.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public Declaration(Salarydeclaration declaration) {
        this.declaration = declaration;
    }

    public String getDomain() {
        return declaration.getDomain();
    }

    /**
     * SimpleDateFormat.format rejects a null Date, so the entity must carry a receive timestamp
     * before this is called.
     */
    public String getReceivets() {
        return sdf.format(declaration.getReceivets());
    }

    public String getDeclarationid() {
        return declaration.getDeclarationid();
    }

    public String getOriginalversion() {
        return declaration.getOriginalversion();
    }

    public String getDistrirequestid() {
        return declaration.getDistrirequestid();
    }

    public String getDistriresponseid() {
        return declaration.getDistriresponseid();
    }

    public String getProducerrequestid() {
        return declaration.getProducerrequestid();
    }

    public String getProducerresponseid() {
        return declaration.getProducerresponseid();
    }

    public Integer getTestcase() {
        return declaration.getTestcase();
    }

    /**
     * Maps the stored integer through ExternalState.fromInteger and returns the constant's name,
     * so clients see a symbolic state instead of a number.
     */
    public String getState() {
        return ExternalState.fromInteger(declaration.getState()).name();
    }

    public String getCompanyname() {
        return declaration.getCompanyname();
    }

    public String getCompanynamecl1() {
        return declaration.getCompanynamecl1();
    }

    public String getCompanynamecl2() {
        return declaration.getCompanynamecl2();
    }

    public String getCompanyaddrcl1() {
        return declaration.getCompanyaddrcl1();
    }

    public String getCompanyaddrstreet() {
        return declaration.getCompanyaddrstreet();
    }

    public String getCompanyaddrpostbox() {
        return declaration.getCompanyaddrpostbox();
    }

    public String getCompanyaddrlocal() {
        return declaration.getCompanyaddrlocal();
    }

    public String getCompanyaddrzip() {
        return declaration.getCompanyaddrzip();
    }

    public String getCompanycity() {
        return declaration.getCompanycity();
    }

    public String getCompanycountry() {
        return declaration.getCompanycountry();
    }

    public String getCompanyuidbfs() {
        return declaration.getCompanyuidbfs();
    }

    public String getCompanyuidehra() {
        return declaration.getCompanyuidehra();
    }

    public String getCustomerid() {
        return declaration.getCustomerid();
    }

    public String getContractid() {
        return declaration.getContractid();
    }

    public String getPayrollunit() {
        return declaration.getPayrollunit();
    }

    /**
     * Uses the same format and has the same non-null requirement as getReceivets, and
     * getTransmissiondate below does too.
     */
    public String getCreationdate() {
        return sdf.format(declaration.getCreationdate());
    }

    public String getTransmissiondate() {
        return sdf.format(declaration.getTransmissiondate());
    }

    public String getLanguage() {
        return declaration.getLanguage();
    }

    public String getContactname() {
        return declaration.getContactname();
    }

    public String getContactemail() {
        return declaration.getContactemail();
    }

    public String getContactphone() {
        return declaration.getContactphone();
    }

}
