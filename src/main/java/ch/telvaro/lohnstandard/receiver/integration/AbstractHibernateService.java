/*
 * Loads salary declarations and their completions through an injected data access object, for
 * subclasses to share. Single-item lookups funnel through getSalaryDeclarations, which queries by
 * primary key with Hibernate criteria and then drops rows whose newest internal state is not among
 * the requested ones; an empty state list turns that filter off. Lookups that expect one result
 * throw NotFoundException when nothing matches and ApplicationException when more than one does.
 * The dao must be set before any query runs.
 */
package ch.telvaro.lohnstandard.receiver.integration;

import ch.telvaro.lohnstandard.receiver.hibernate.Completion;
import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.shared.InternalState;
import ch.telvaro.lohnstandard.receiver.shared.db.IDataAccessObject;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;

public class AbstractHibernateService {
	private static final Log LOG = LogFactory.getLog(AbstractHibernateService.class);
	protected IDataAccessObject dao;

	@Required
	public void setDao(IDataAccessObject dao) {
		this.dao = dao;
	}

	protected Salarydeclaration getSalaryDeclaration(int salarydeclarationPkId) throws NotFoundException {
		// An empty state list means no state filter, so any declaration with this id is returned.
		return getSalaryDeclaration(salarydeclarationPkId, Collections.<InternalState>emptyList());
	}

	protected Salarydeclaration getSalaryDeclaration(int salarydeclarationPkId, InternalState internalstate) throws NotFoundException {
		return getSalaryDeclaration(salarydeclarationPkId, Collections.singletonList(internalstate));
	}

	protected Salarydeclaration getSalaryDeclaration(int salarydeclarationPkId, InternalState... internalstates) throws NotFoundException {
		return getSalaryDeclaration(salarydeclarationPkId, Arrays.asList(internalstates));
	}

	protected Salarydeclaration getSalaryDeclaration(int salarydeclarationPkId, List<InternalState> internalStates) throws NotFoundException {
		LOG.debug("Searching salarydeclaration " + salarydeclarationPkId);
		// Delegates to the list query with a one-element id list, so single and batch lookups
		// share the same state filter.
		List<Salarydeclaration> list = getSalaryDeclarations(Collections.singletonList(salarydeclarationPkId), internalStates);

		if (list.isEmpty()) {
			throw new NotFoundException("Salarydeclaration not found:" + salarydeclarationPkId);
		} else if (list.size() != 1) {
			throw new ApplicationException("Salarydeclaration " + salarydeclarationPkId + " not unique");
		}

		return list.iterator().next();
	}

	protected List<Salarydeclaration> getSalaryDeclarations(List<Integer> salarydeclarationPkIds, InternalState internalstate) {
		return getSalaryDeclarations(salarydeclarationPkIds, Collections.singletonList(internalstate));
	}

	@SuppressWarnings("unchecked")
	protected List<Salarydeclaration> getSalaryDeclarations(List<Integer> salarydeclarationPkIds, List<InternalState> internalStates) {
		DetachedCriteria criteria = DetachedCriteria.forClass(Salarydeclaration.class);
		// Matches declarations whose id is in the given list; the state filter below runs in
		// memory after loading, not in the query.
		criteria.add(Restrictions.in("id", salarydeclarationPkIds));

		LOG.debug("Searching salarydeclarations with criteria " + criteria);
		List<Salarydeclaration> salaryDeclarations = getSalaryDeclarations(criteria);

		if (!internalStates.isEmpty()) {
			for (Iterator<Salarydeclaration> it = salaryDeclarations.iterator(); it.hasNext();) {
				Salarydeclaration s = it.next();
				// The newest state is computed for each row; a declaration with no internal states
				// makes getLastInternalState throw, which aborts the whole search.
				if (!internalStates.contains(getLastInternalState(s))) {
					// Removing through the iterator keeps the iteration valid and changes the list
					// returned by the dao in place.
					it.remove();
				}
			}
		}

		return salaryDeclarations;
	}

	protected List<Salarydeclaration> getSalaryDeclarations(DetachedCriteria criteria) {
		LOG.debug("Searching salarydeclaration with criteria " + criteria);
		return dao.findByCriteria(criteria);
	}

	protected Completion getCompletion(int salarydeclarationPkId) throws NotFoundException {
		// Looks the declaration up without a state filter, then requires exactly one completion in
		// its set.
		Set<Completion> list = getSalaryDeclaration(salarydeclarationPkId).getCompletion();

		if (list.isEmpty()) {
			throw new NotFoundException("Completion " + salarydeclarationPkId + " not found");
		} else if (list.size() != 1) {
			throw new ApplicationException("Completion " + salarydeclarationPkId + " not unique");
		}

		return list.iterator().next();
	}

	protected InternalState getLastInternalState(Salarydeclaration sd) {
		Internalstate lastinternalstate = null;
		// Keeps the entry with the highest id; on equal ids the first one seen stays. For ids 3,
		// 7, 5 the result is the entry with id 7.
		for (Internalstate i : sd.getInternalstates()) {
			if (lastinternalstate == null) {
				lastinternalstate = i;
				continue;
			}

			if (lastinternalstate.getId() < i.getId()) {
				lastinternalstate = i;
			}
		}

		if (null == lastinternalstate) {
			throw new ApplicationException("No internal state set for Salarydeclaration " + sd.getId());
		}

		// Converts the stored state value into the shared InternalState type used by callers and
		// by the filter above.
		return InternalState.create(lastinternalstate.getState());
	}

	@SuppressWarnings("unchecked")
	protected Integer getSalaryDeclarationId(String key, String password) throws NotFoundException {
		LOG.debug("Searching salarydeclaration for completion key " + key);

		DetachedCriteria criteria = DetachedCriteria.forClass(Completion.class);
		// Key and password must both match on the same Completion row, and exactly one such row is
		// accepted.
		criteria.add(Restrictions.eq("ckey", key));
		criteria.add(Restrictions.eq("password", password));

		List<Completion> list = dao.findByCriteria(criteria);

		if (list.isEmpty()) {
			throw new NotFoundException("Completion " + key + " not found");
		} else if (list.size() != 1) {
			throw new ApplicationException("Completion " + key + " not unique");
		}

		return list.get(0).getSalarydeclaration().getId();
	}
}
