/*
 * Web service contract for fetching computed contributions and staff data, either by a
 * declaration's primary key or by the key and password of its completion credentials.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.Contributions;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContributionsStaff;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Delivers the contributions computed for a declaration to the holder of its completion
 * credentials.
 */
@WebService
public interface IContribution {
	Contributions findContributions(@WebParam(name = "Key") String key, @WebParam(name = "Password") String password) throws NotFoundException;

	/**
	 * The two updateStaff overloads need different operation names, because web service operations
	 * are told apart by name; this one is published as updateStaffById.
	 */
	@WebMethod(operationName = "updateStaffById")
	ContributionsStaff updateStaff(@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId) throws NotFoundException;

	ContributionsStaff updateStaff(@WebParam(name = "Key") String key, @WebParam(name = "Password") String password) throws NotFoundException;

	ContributionsStaff findStaff(@WebParam(name = "SalarydeclarationPkId") int salarydeclarationPkId) throws NotFoundException;
}
