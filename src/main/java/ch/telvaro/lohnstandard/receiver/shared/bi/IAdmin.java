/*
 * Web service contract for administration: message templates, admin users and their authorities,
 * plus counts of declarations and notifications. The WebParam annotations set the parameter names
 * published for each operation.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminAuthorities;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminUser;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.ConsumerNotificationGroups;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.MessageTemplate;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.Date;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Administration service: message templates, admin users and counts of received declarations.
 */
@WebService
public interface IAdmin {
	MessageTemplate[] getMessageTemplates();

	int getNumberOfSalaryDeclarations();

	/**
	 * Takes an internal state as its integer code, such as 40 for READYFORPROCESSING.
	 */
	int getCount(@WebParam(name = "InternalState") int internalState);

	ConsumerNotificationGroups getNumberOfConsumerNotificationInCodes();

	ConsumerNotificationGroups getNumberOfConsumerProducernotificationsInCodes();

	Date[] getTimeStamps();

	void saveMessageTemplate(@WebParam(name = "MessageTemplate") MessageTemplate messagetemplates);

	void deleteMessageTemplate(@WebParam(name = "TemplateName") String templateName) throws NotFoundException;

	/**
	 * getAdminUser and deleteMessageTemplate are the only operations here that declare
	 * NotFoundException.
	 */
	AdminUser getAdminUser(@WebParam(name = "Principal") String principal) throws NotFoundException;

	AdminUser[] getAdminUsers();

	AdminAuthorities getAdminAuthorities(@WebParam(name = "Username") String username);

	void saveAdminUser(@WebParam(name = "AdminUser") AdminUser adminuser);

	void deleteAdminUser(@WebParam(name = "AdminUser") AdminUser adminuser);
}
