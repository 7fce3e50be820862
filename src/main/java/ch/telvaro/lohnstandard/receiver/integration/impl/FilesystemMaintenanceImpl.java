/*
 * Answers a client's request for the next planned maintenance from XML files in a maintenance
 * directory. getNextMaintenance first records the time of the request as a setting. It then reads
 * each .xml file as a PlannedMaintenance, deletes files whose end has already passed, and returns
 * the remaining entry with the earliest start, or an empty PlannedMaintenance when none remain.
 * The other maintenance operations throw ApplicationException.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.IMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.PlannedMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConstants;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

public class FilesystemMaintenanceImpl implements IMaintenance {
	/**
	 * Logs under the interface's name rather than this class's.
	 */
	private static final Logger LOG = Logger.getLogger(IMaintenance.class);
	private ISettings settings;
	private String parentDirectoryMaintenance;
	
	@Override
	public PlannedMaintenance getNextMaintenance() {
		//save last ping (when client asked for the next maintenance)
		settings.saveSetting("distributor.lastping", String.valueOf(System.currentTimeMillis()));

		List<PlannedMaintenance> maintenances = new ArrayList<>();
		Collection<File> toDelete = new ArrayList<>();
		File dir = new File(parentDirectoryMaintenance);
		if (!dir.exists()) {
			LOG.warn("Parent directory does not exist. Creating directory " + dir.getAbsolutePath());
			// A directory that cannot be created fails the request instead of yielding an empty
			// reply.
			if(!dir.mkdirs()) {
				throw new ApplicationException("could not create non-existing directory " + dir.getAbsolutePath());
			}
		}
		Unmarshaller unmarshaller = XMLUtils.getUnmarshaller(XMLUtils.JAXB_CTX_MAINTENANCE);
		for (File child: dir.listFiles()) {
			if (".".equals(child.getName()) || "..".equals(child.getName())) {
				continue;
			}
			if (child.getName().endsWith(".xml")) {
				PlannedMaintenance maintenance;
				try {
					maintenance = (PlannedMaintenance) unmarshaller.unmarshal(child);
					// Only an end strictly before now counts as obsolete: yesterday gives LESSER
					// and the file is deleted, while an end equal to now, or one that cannot be
					// compared, is kept. The files are deleted after the scan, not during it.
					if (maintenance.getEnd().compare(XMLUtils.getXMLGregorianCalendar(new Date())) == DatatypeConstants.LESSER) {
						toDelete.add(child);
						continue;
					}
					maintenances.add(maintenance);
				} catch (JAXBException e) {
					LOG.error("could not read file " + child.getAbsolutePath(), e);
				}
			}
		}
		//delete obsolete files
		for (File file : toDelete) {
			// A file that cannot be deleted is only logged and is filtered out again on the next
			// request.
			if (!file.delete()) {
				LOG.warn("could not delete obsolete file " + file.getAbsolutePath());
			}
		}
		if (maintenances.size() > 0) {
			// The earliest start wins, even for a maintenance that has already begun but not
			// ended; the sort is stable, so entries with equal starts keep the order listFiles
			// gave them.
			Collections.sort(maintenances, new PlannedMaintenanceComparator());
			return maintenances.get(0);
		}
		// An empty PlannedMaintenance is the reply when no current or future maintenance exists.
		return new PlannedMaintenance();
	}

	public void deleteMaintenances() {
		throw new ApplicationException("not implemented!");
	}

	public Maintenance[] getAllMaintenances() {
		throw new ApplicationException("not implemented!");
	}

	public void deleteMaintenance(Integer id) throws NotFoundException {
		throw new ApplicationException("not implemented!");
	}

	public void toggleEnabled(Integer pk) throws NotFoundException {
		throw new ApplicationException("not implemented!");
	}

	public void save(Maintenance mtn) {
		throw new ApplicationException("not implemented!");		
	}
	
	/**
	 * Orders by start time only; equal starts and starts that cannot be compared both give 0.
	 */
	static class PlannedMaintenanceComparator implements Comparator<PlannedMaintenance>, Serializable {
		private static final long serialVersionUID = -4584083803184388822L;

		@Override
		public int compare(PlannedMaintenance o1, PlannedMaintenance o2) {
			if (o1.getStart().compare(o2.getStart()) == DatatypeConstants.LESSER) {
				return -1;
			} else if (o1.getStart().compare(o2.getStart()) == DatatypeConstants.GREATER) {
				return 1;
			}
			return 0;
		}
		
	}

	@Required
	public void setSettings(ISettings settings) {
		this.settings = settings;
	}
	
	@Required
	public void setParentDirectoryMaintenance(String parentDirectoryMaintenance) {
		this.parentDirectoryMaintenance = parentDirectoryMaintenance;
	}
	
}
