package ch.telvaro.lohnstandard.receiver.shared.db;

import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Database access of the services and controllers; every call runs in the caller's transaction.
 */
@SuppressWarnings("rawtypes")
public interface IDataAccessObject {
	List findByCriteria(DetachedCriteria criteria);

	/**
	 * Runs native SQL; each row is an Object array, or the single value of a one-column row.
	 */
	List findBySQLQuery(String sql);

	void saveOrUpdate(Object entity);

	void update(Object entity);

	void delete(Object entity);

	void deleteAll(Collection entities);

	Query createQuery(String hql);

	/**
	 * @return rows of [Maintenance, Messagetemplates] of the enabled maintenances not yet over,
	 *         the earliest start first
	 */
	List getPlannedMaintenances();

	List<Salarydeclaration> getSalarydeclarations();

	Salarydeclaration getSalarydeclarationById(Integer id);

	/**
	 * @return the declaration that the given one depends on, null for a root declaration
	 */
	Salarydeclaration getParentSalaryDeclaration(Integer id);
}
