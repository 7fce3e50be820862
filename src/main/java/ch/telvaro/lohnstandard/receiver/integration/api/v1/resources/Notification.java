/*
 * Presents a producer notification as a HATEOAS resource, exposing its code, quality level,
 * severity name and message together with its salary declaration. The declaration is wrapped once
 * in the constructor, and every call to getSalarydeclaration returns that same Declaration object.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1.resources;

import ch.telvaro.lohnstandard.receiver.hibernate.Producernotification;
import ch.telvaro.lohnstandard.receiver.shared.NotificationSeverity;

import org.springframework.hateoas.ResourceSupport;

/**
 * API resource to present an producernotification to a consumer.
 * Make POJO's of producernotifications and salarydeclaration.
 */
public class Notification extends ResourceSupport {

	private final Producernotification producernotification;
	private final Declaration declaration;


	public Notification(Producernotification producernotification) {
		this.producernotification = producernotification;
		declaration = new Declaration(producernotification.getSalarydeclaration());
	}


	public Declaration getSalarydeclaration() {
		return declaration;
	}

	public Integer getCode() {
		return producernotification.getCode();
	}

	public String getQualitylevel() {
		return producernotification.getQualitylevel();
	}

	/**
	 * The stored integer goes through NotificationSeverity.fromInteger and is returned as the
	 * constant's name, not as the number.
	 */
	public String getSeverity() {
		return NotificationSeverity.fromInteger(producernotification.getSeverity()).name();
	}

	public String getMessage() {
		return producernotification.getMessage();
		
	}
	
	
}
