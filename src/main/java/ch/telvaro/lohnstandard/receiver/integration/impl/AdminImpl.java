/*
 * Serves the administration back end: statistics over salary declarations and notifications,
 * maintenance of message templates, and management of admin users and their authorities. Each
 * method builds a Hibernate DetachedCriteria or a native SQL query, runs it through the inherited
 * dao, and copies entity fields onto transfer objects or back. The statistics count only
 * declarations whose testcase is 0. Authorities are stored as separate rows keyed by username and
 * authority, so saving or deleting a user first removes that user's authority rows.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Adminauthorities;
import ch.telvaro.lohnstandard.receiver.hibernate.AdminauthoritiesId;
import ch.telvaro.lohnstandard.receiver.hibernate.Adminusers;
import ch.telvaro.lohnstandard.receiver.hibernate.Consumernotification;
import ch.telvaro.lohnstandard.receiver.hibernate.Messagetemplates;
import ch.telvaro.lohnstandard.receiver.hibernate.Producernotification;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.bi.IAdmin;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminAuthorities;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminUser;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.ConsumerNotificationGroup;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.ConsumerNotificationGroups;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.MessageTemplate;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.jasypt.util.password.StrongPasswordEncryptor;

@SuppressWarnings("unchecked")
public class AdminImpl extends AbstractHibernateService implements IAdmin {
	private static final Log LOG = LogFactory.getLog(AdminImpl.class);

	public AdminImpl() {
	}

	@Override
	public MessageTemplate[] getMessageTemplates() {
		// Copies the name and the three language texts of each stored template. An empty table
		// yields an empty array.
		List<MessageTemplate> result = new ArrayList<MessageTemplate>();
		DetachedCriteria criteria = DetachedCriteria.forClass(Messagetemplates.class);
		List<Messagetemplates> list = dao.findByCriteria(criteria);
		for (Messagetemplates template : list) {
			MessageTemplate tmpl = new MessageTemplate();
			tmpl.setName(template.getName());
			tmpl.setMessagede(template.getMessagede());
			tmpl.setMessagefr(template.getMessagefr());
			tmpl.setMessageit(template.getMessageit());
			result.add(tmpl);
		}
		LOG.debug("getMessageTemplates found " + result.size() + " entries.");
		return result.toArray(new MessageTemplate[result.size()]);
	}

	@Override
	public int getNumberOfSalaryDeclarations() {
		// Loads every non-test declaration entity and returns the list size, so the counting
		// happens in memory, not in SQL.
		DetachedCriteria criteria = DetachedCriteria.forClass(Salarydeclaration.class);
		criteria.add(Restrictions.eq("testcase", 0));
		List list = dao.findByCriteria(criteria);
		LOG.debug("getNumberOfSalaryDeclarations found " + list.size() + " entries.");
		return list.size();

	}

	@Override
	public int getCount(int internalState) {
		// counts non-test declarations whose latest internal state equals the given state
		List list = dao.findBySQLQuery("SELECT count(*) FROM INTERNALSTATE a " +
				" LEFT OUTER JOIN INTERNALSTATE b " +
				" ON a.SALARYDECLARATION_ID = b.SALARYDECLARATION_ID AND a.id < b.id" +
				" LEFT JOIN SALARYDECLARATION sd ON a.SALARYDECLARATION_ID = sd.ID"+
				" WHERE b.id IS NULL and a.state="+internalState+""
				+ " and sd.TESTCASE=0"
				);
		// The self-join keeps row a only when no row b of the same declaration has a larger id, so
		// the highest-id row counts as the latest. For example, rows id 5 with state 1 and id 9
		// with state 2 for one declaration count only toward getCount(2). The single count cell is
		// read through toString and parsed.
		return Integer.valueOf(list.get(0).toString());
	}

	@Override
	public ConsumerNotificationGroups getNumberOfConsumerNotificationInCodes() {
		// Both notification statistics share buildNotificationGroups and differ only in the entity
		// class they query.
		return buildNotificationGroups(Consumernotification.class);
	}

    @Override
    public ConsumerNotificationGroups getNumberOfConsumerProducernotificationsInCodes() {
        return buildNotificationGroups(Producernotification.class);
    }

    /**
     * Build ConsumerNotificationGroups for a specific class
     * @param entity the notification entity class
     * @return the notification codes of non-test declarations with their count
     */
    private ConsumerNotificationGroups buildNotificationGroups(Class entity) {
		DetachedCriteria criteria = DetachedCriteria.forClass(entity);
		// The inner join with the testcase 0 restriction drops notifications of test declarations
		// and any notification that has no declaration.
		criteria.createCriteria("salarydeclaration", "sd", JoinType.INNER_JOIN, Restrictions.eq("sd.testcase", 0));
		// Each row comes back as code, count(code), code, and only the first two cells are read.
		// For example, codes 100, 100, 200 give the groups "100"/"2" and "200"/"1". A null code
		// would become "null" with count "0", because count ignores nulls.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.property("code"))
				.add(Projections.count("code"))
				.add(Projections.groupProperty("code")));
		ConsumerNotificationGroups result = new ConsumerNotificationGroups();
		List<Object[]> list = dao.findByCriteria(criteria);
		for (Object[] res : list) {
			ConsumerNotificationGroup notificationGroup = new ConsumerNotificationGroup();
			notificationGroup.setCode(String.valueOf(res[0]));
			notificationGroup.setCount(String.valueOf(res[1]));
			result.getConsumerNotificationGroup().add(notificationGroup);
		}
		LOG.debug("Found " + result.getConsumerNotificationGroup().size() + " notification for entity " + entity);
		return result;
	}
	
	@Override
	public Date[] getTimeStamps() {
		// Returns one receive timestamp per non-test declaration. No ordering is added, so the
		// order is whatever the query yields.
		DetachedCriteria criteria = DetachedCriteria.forClass(Salarydeclaration.class);
		criteria.add(Restrictions.eq("testcase", 0));
		criteria.setProjection(Projections.projectionList()
				.add(Projections.property("receivets")));

		List<Date> timestamps = dao.findByCriteria(criteria);
		return timestamps.toArray(new Date[timestamps.size()]);
	}

	@Override
	public void saveMessageTemplate(MessageTemplate messagetemplates) {
		// Builds a fresh entity from the four fields instead of loading an existing one, and
		// saveOrUpdate decides between insert and update.
		Messagetemplates tmpl = new Messagetemplates();
		tmpl.setName(messagetemplates.getName());
		tmpl.setMessagede(messagetemplates.getMessagede());
		tmpl.setMessagefr(messagetemplates.getMessagefr());
		tmpl.setMessageit(messagetemplates.getMessageit());
		dao.saveOrUpdate(tmpl);
	}

	@Override
	public void deleteMessageTemplate(String templateName) throws NotFoundException {
		DetachedCriteria criteria = DetachedCriteria.forClass(Messagetemplates.class);
		criteria.add(Restrictions.eq("name", templateName));
		List<Messagetemplates> query = dao.findByCriteria(criteria);
		// Both zero and several matches raise NotFoundException, so only a uniquely named template
		// is deleted.
		if (query.isEmpty() || query.size() > 1)
			throw new NotFoundException("Messagetemplate with name " + templateName + " not found or not unique");
		dao.delete(query.get(0));
	}

	@Override
	public AdminUser getAdminUser(String principal) throws NotFoundException {
		DetachedCriteria criteria = DetachedCriteria.forClass(Adminusers.class);
		criteria.add(Restrictions.eq("username", principal));
		List<Adminusers> l = dao.findByCriteria(criteria);
		// Only a single match whose enabled flag is exactly 1 produces a user. A missing,
		// duplicated or disabled name ends in the NotFoundException below. The password is not
		// copied here.
		if (l.size() == 1) {
			Adminusers adminusers = l.get(0);
			if (adminusers.getEnabled().intValue() == 1) {
				AdminUser adminUser = new AdminUser();
				adminUser.setUsername(principal);
				adminUser.setLanguage(adminusers.getLanguage());
				adminUser.setEnabled(true);
				return adminUser;
			}
		}
		throw new NotFoundException("No admin user with name " + principal + " found");
	}

	@Override
	public AdminUser[] getAdminUsers() {
		List<AdminUser> adminUsers = new ArrayList<AdminUser>();
		DetachedCriteria criteria = DetachedCriteria.forClass(Adminusers.class);
		List<Adminusers> adminusersList = dao.findByCriteria(criteria);
		for (Adminusers adm : adminusersList) {
			AdminUser user = new AdminUser();
			user.setUsername(adm.getUsername());
			user.setPassword(adm.getPassword());
			// Any non-zero flag counts as enabled here, whereas getAdminUser accepts only 1. The
			// stored password value is passed on as it is.
			user.setEnabled(adm.getEnabled().intValue() != 0);
			user.setLanguage(adm.getLanguage());
			// One authority query runs for each user.
			DetachedCriteria authcriteria = DetachedCriteria.forClass(Adminauthorities.class);
			authcriteria.add(Restrictions.eq("id.username", adm.getUsername()));
			List<Adminauthorities> l = dao.findByCriteria(authcriteria);
			user.setAdminAuthorities(new AdminUser.AdminAuthorities());
			for (Adminauthorities auth : l) {
				user.getAdminAuthorities().getAuthority().add(auth.getId().getAuthority());
			}
			adminUsers.add(user);
		}
		return adminUsers.toArray(new AdminUser[adminUsers.size()]);
	}

	@Override
	public AdminAuthorities getAdminAuthorities(String username) {
		// An unknown username yields an empty authority list, not an exception.
		AdminAuthorities result = new AdminAuthorities();
		DetachedCriteria criteria = DetachedCriteria.forClass(Adminauthorities.class);
		criteria.add(Restrictions.eq("id.username", username));
		List<Adminauthorities> l = dao.findByCriteria(criteria);
		for (Adminauthorities auth : l) {
			result.getAuthority().add(auth.getId().getAuthority());
		}
		return result;
	}

	@Override
	public void saveAdminUser(AdminUser adminuser) {
		// remove all authorities first
		DetachedCriteria criteria = DetachedCriteria.forClass(Adminauthorities.class);
		criteria.add(Restrictions.eq("id.username", adminuser.getUsername()));
		// Clearing the old rows up front lets the loop at the end write the new set, so roles
		// missing from adminuser are revoked.
		dao.deleteAll(dao.findByCriteria(criteria));
		
		// save new or update existing user
		DetachedCriteria usercriteria = DetachedCriteria.forClass(Adminusers.class);
		usercriteria.add(Restrictions.eq("username", adminuser.getUsername()));
		
		Adminusers adminusers;
		List<Adminusers> list = dao.findByCriteria(usercriteria);
		// Exactly one match is updated in place; any other count creates a new entity.
		if (list.size() == 1) {
			adminusers = list.get(0);
		} else {
			adminusers = new Adminusers();
		}
		adminusers.setUsername(adminuser.getUsername());
		
		StrongPasswordEncryptor encrypter = new StrongPasswordEncryptor();
		// An empty password leaves the stored value of an existing user unchanged, so edits
		// without a new password keep the old one. getPassword must not be null, because isEmpty
		// is called on it. A non-empty password is stored as a salted digest from
		// StrongPasswordEncryptor.
		if (!adminuser.getPassword().isEmpty()) {
			adminusers.setPassword(encrypter.encryptPassword(adminuser.getPassword()));
		}
		
		adminusers.setLanguage(adminuser.getLanguage());
		// The boolean is stored as 1 or 0, matching the exact check in getAdminUser.
		adminusers.setEnabled(adminuser.isEnabled() ? 1 : 0);
		dao.saveOrUpdate(adminusers);
		
		// redo adminauthorities
		for (String role : adminuser.getAdminAuthorities().getAuthority()) {
			Adminauthorities aa = new Adminauthorities(new AdminauthoritiesId());
			aa.getId().setUsername(adminuser.getUsername());
			aa.getId().setAuthority(role);
			// Each role is written as its own row with a composite id of username and authority,
			// which is the key the id.username lookups filter on.
			dao.saveOrUpdate(aa);
		}

	}

	@Override
	public void deleteAdminUser(AdminUser adminuser) {
		// remove all authorities first
		DetachedCriteria criteriaAuth = DetachedCriteria.forClass(Adminauthorities.class);
		criteriaAuth.add(Restrictions.eq("id.username", adminuser.getUsername()));
		dao.deleteAll(dao.findByCriteria(criteriaAuth));

		// remove adminuser
		DetachedCriteria criteriaUser = DetachedCriteria.forClass(Adminusers.class);
		criteriaUser.add(Restrictions.eq("username", adminuser.getUsername()));
		// Authorities are deleted before the user row, in the same order saveAdminUser uses.
		// deleteAll removes every row with that name, and an unknown name deletes nothing.
		dao.deleteAll(dao.findByCriteria(criteriaUser));
		
	}

}
