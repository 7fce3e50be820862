/*
 * Implements every data access call by delegating to the Hibernate session that the session
 * factory reports as current. The session is fetched anew on each call and never stored, so every
 * operation joins whatever session the caller's transaction has bound. The factory comes in
 * through a setter marked Required, so Spring refuses to wire the bean without it. Results are raw
 * lists, which is why the warnings are suppressed.
 */
package ch.telvaro.lohnstandard.receiver.shared.db;

import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Required;

/**
 * IDataAccessObject on the current Hibernate session of the Spring-managed transaction.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class HibernateDataAccessObject implements IDataAccessObject {
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public List findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(session()).list();
	}

	@Override
	public List findBySQLQuery(String sql) {
		return session().createSQLQuery(sql).list();
	}

	@Override
	public void saveOrUpdate(Object entity) {
		session().saveOrUpdate(entity);
	}

	@Override
	public void update(Object entity) {
		session().update(entity);
	}

	@Override
	public void delete(Object entity) {
		session().delete(entity);
	}

	/**
	 * The rows are gone when this returns, so new entities with the same keys can be saved next.
	 */
	@Override
	public void deleteAll(Collection entities) {
		for (Object entity : entities) {
			session().delete(entity);
		}
		// Flushing sends the queued deletes to the database right away rather than at the end of
		// the transaction.
		session().flush();
	}

	@Override
	public Query createQuery(String hql) {
		return session().createQuery(hql);
	}

	@Override
	public List getPlannedMaintenances() {
		// Joins each maintenance to its message template by name, so a maintenance whose template
		// name matches no template is left out; now is bound to the time the query runs.
		return session().createQuery("select m, t from Maintenance m, Messagetemplates t where m.messagetemplatesName = t.name"
				+ " and m.enabled = 1 and m.expectedend > :now order by m.starttime").setTimestamp("now", new Date()).list();
	}

	@Override
	public List<Salarydeclaration> getSalarydeclarations() {
		// Ascending id order.
		return session().createCriteria(Salarydeclaration.class).addOrder(Order.asc("id")).list();
	}

	@Override
	public Salarydeclaration getSalarydeclarationById(Integer id) {
		// Session.get gives null for an id with no row instead of throwing.
		return (Salarydeclaration) session().get(Salarydeclaration.class, id);
	}

	@Override
	public Salarydeclaration getParentSalaryDeclaration(Integer id) {
		return getSalarydeclarationById(id).getParentDeclaration();
	}

	@Required
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
