/*
 * Web service contract for maintenance windows. Each method is a SOAP operation, and its
 * parameters are published under the names in the WebParam annotations rather than under the Java
 * parameter names.
 */
package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.PlannedMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Planned maintenances: edited by the administration, asked for by the distributor.
 */
@WebService
public interface IMaintenance {
	PlannedMaintenance getNextMaintenance();

	void deleteMaintenances();

	Maintenance[] getAllMaintenances();

	void deleteMaintenance(@WebParam(name = "Id") Integer id) throws NotFoundException;

	/**
	 * The key arrives as pk but is published as Id, the same name deleteMaintenance uses, so
	 * clients address both operations alike.
	 */
	void toggleEnabled(@WebParam(name = "Id") Integer pk) throws NotFoundException;

	void save(@WebParam(name = "Maintenance") Maintenance mtn);
}
