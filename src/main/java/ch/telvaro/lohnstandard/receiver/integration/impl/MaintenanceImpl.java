/*
 * Serves planned maintenance windows from the database. It reports the next one with its German,
 * French and Italian message texts, and it lists, creates, deletes and toggles maintenance rows.
 * Every operation goes through the inherited dao. Single-row operations look the row up by id with
 * a criteria query and fail unless exactly one row matches. getNextMaintenance also writes a
 * timestamp setting and moves the registered flag to the entry it returns, so it changes state on
 * each call.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Maintenance;
import ch.telvaro.lohnstandard.receiver.hibernate.Messagetemplates;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.bi.IMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.MessageType;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.MessagesType;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.PlannedMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;

public class MaintenanceImpl extends AbstractHibernateService implements IMaintenance  {

    protected static final Log LOG = LogFactory.getLog(MaintenanceImpl.class);

    /**
     * Used only to write the last-ping timestamp in getNextMaintenance.
     */
    private ISettings settingsService;

    @Required
    public void setSettingsService(ISettings settingsService) {
		this.settingsService = settingsService;
	}

	
	@Override
	public PlannedMaintenance getNextMaintenance() {                           
		
		// Written on every call and before any lookup, as milliseconds since the epoch in string
		// form; it is saved even when no maintenance is planned.
		settingsService.saveSetting("distributor.lastping", ""+(System.currentTimeMillis()));
		
		PlannedMaintenance plannedMaintenance = new PlannedMaintenance();
		// Each element is cast to an Object[] pair of Maintenance and its Messagetemplates, and
		// only the first element is used as the next maintenance. An empty list returns an object
		// without start, end or messages.
		List maintenances=dao.getPlannedMaintenances();
		
		if (maintenances.size()>=1)
		{
			LOG.debug("At least one Maintenance entry found");
			Object[] queryResult=(Object[]) maintenances.get(0);
			Maintenance nextMaintenance=(Maintenance) queryResult[0];
			Messagetemplates messages=(Messagetemplates)queryResult[1];
			
			// Each Date is wrapped in a fresh Calendar in the default time zone before being
			// converted to the XML calendar type.
			Calendar start=Calendar.getInstance();
			start.setTime(nextMaintenance.getStarttime());
			plannedMaintenance.setStart(XMLUtils.getXMLGregorianCalendar(start));

			Calendar end=Calendar.getInstance();
			end.setTime(nextMaintenance.getExpectedend());
			plannedMaintenance.setEnd(XMLUtils.getXMLGregorianCalendar(end));
			
			MessagesType messagesType=new MessagesType();
			plannedMaintenance.setMessages(messagesType);
			
			// Messages are added in the fixed order DE, FR, IT, each taken from the matching
			// language column of the template.
			MessageType messageDe=new MessageType();
			messagesType.getMessage().add(messageDe);
			messageDe.setLanguage(LanguageCodeType.DE);
			messageDe.setValue(messages.getMessagede());

			MessageType messageFr=new MessageType();
			messagesType.getMessage().add(messageFr);
			messageFr.setLanguage(LanguageCodeType.FR);
			messageFr.setValue(messages.getMessagefr());

			MessageType messageIt=new MessageType();
			messagesType.getMessage().add(messageIt);
			messageIt.setLanguage(LanguageCodeType.IT);
			messageIt.setValue(messages.getMessageit());

			// set registered to 1 for this entry
			if (nextMaintenance.getRegistered()==0)
			{
				nextMaintenance.setRegistered(1);
				dao.update(nextMaintenance);

				// set registered to 0 for all other entries
				Query q=dao.createQuery("update Maintenance set registered = 0 where id != :newlyRegistered");
				q.setInteger("newlyRegistered", nextMaintenance.getId());
				int updatedEntities=q.executeUpdate();
				LOG.debug("#Updated entities in Maintenance (set registered to 0) = " +updatedEntities);
			}
		}
		
		return plannedMaintenance;
	}


	/**
	 * Loads every Maintenance row and deletes them one at a time through the dao; with no rows it
	 * does nothing.
	 */
	public void deleteMaintenances() {
        DetachedCriteria criteria = DetachedCriteria.forClass(Maintenance.class);
		List<Maintenance> list=dao.findByCriteria(criteria);
		for (Maintenance m:list) {
			dao.delete(m);
		}

	}
    
    
    /**
     * Returns every row sorted by start time ascending, mapped to the shared maintenance type.
     * enabled is true only when the stored value is exactly 1.
     */
    public ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance[] getAllMaintenances() {
        DetachedCriteria criteria = DetachedCriteria.forClass(Maintenance.class);
        criteria.addOrder(Order.asc("starttime"));
		List<Maintenance> mlist=dao.findByCriteria(criteria);
		List<ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance> result=new ArrayList<ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance>();
		for (Maintenance m:mlist) {
			ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance maintenance=new ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance();
			maintenance.setId(m.getId());
			maintenance.setEnabled(m.getEnabled()==1);
			maintenance.setRegistered(m.getRegistered());
			maintenance.setIntegration(m.getIntegration());
			maintenance.setMessagetemplatesName(m.getMessagetemplatesName());
			maintenance.setStarttime(XMLUtils.getXMLGregorianCalendar(m.getStarttime()));
			maintenance.setExpectedend(XMLUtils.getXMLGregorianCalendar(m.getExpectedend()));
			result.add(maintenance);
		}
		LOG.debug("getAllMaintenances found "+result.size()+" entries.");
		return result.toArray(new ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance[result.size()]);
    }


	/**
	 * Zero rows and several rows with this id both raise NotFoundException; only a unique match is
	 * deleted.
	 */
	public void deleteMaintenance(Integer id) throws NotFoundException {
        DetachedCriteria criteria = DetachedCriteria.forClass(Maintenance.class);
        criteria.add(Restrictions.eq("id", id));
		List<Maintenance> query=dao.findByCriteria(criteria);
		if (query.isEmpty()||query.size()>1) {
			throw new NotFoundException("Maintenance with id "+id+" not found or not unique");
		}
		dao.delete(query.get(0));
	}
    
	public void toggleEnabled(Integer pk) throws NotFoundException {
        DetachedCriteria criteria = DetachedCriteria.forClass(Maintenance.class);
        criteria.add(Restrictions.eq("id", pk));
		List<Maintenance> query=dao.findByCriteria(criteria);
		if (query.isEmpty()||query.size()>1) {
			throw new NotFoundException("Maintenance with id "+pk+" not found or not unique");
		}
		Maintenance m=query.get(0);
		// A stored 0 becomes 1, and any other value becomes 0; for example, 1 becomes 0 and 2 also
		// becomes 0.
		m.setEnabled((m.getEnabled()==0?1:0));
		dao.saveOrUpdate(m);
	}

	/**
	 * Builds a new entity without copying mtn's id, so each call passes a fresh object to
	 * saveOrUpdate. The XML start and end times become Dates via GregorianCalendar, and enabled
	 * true is stored as 1.
	 */
	public void save(ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance mtn) {
		Maintenance maintenance=new Maintenance();
		maintenance.setMessagetemplatesName(mtn.getMessagetemplatesName());
		maintenance.setStarttime(mtn.getStarttime().toGregorianCalendar().getTime());
		maintenance.setExpectedend(mtn.getExpectedend().toGregorianCalendar().getTime());
		maintenance.setEnabled(mtn.isEnabled()?1:0);
		maintenance.setIntegration(mtn.getIntegration());
		maintenance.setRegistered(mtn.getRegistered());
		dao.saveOrUpdate(maintenance);
	}
	
	
}
