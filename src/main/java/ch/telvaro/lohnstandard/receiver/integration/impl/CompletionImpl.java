/*
 * Persists completion data for a stored declaration and moves it into processing.
 * saveForCompletion copies key, password and expiry date into the declaration's Completion row,
 * creating it on first save; releaseCompletion appends a new READYFORPROCESSING internal state.
 * Both look the declaration up through find, which turns a missing id into an
 * ApplicationException.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Completion;
import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.InternalState;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletion;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionDelegate;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.CompletionResult;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the access information of a declaration as its Completion and releases the declaration
 * for processing.
 */
public class CompletionImpl extends AbstractHibernateService implements ICompletion, ICompletionDelegate {
	private static final Log LOG = LogFactory.getLog(CompletionImpl.class);

	/**
	 * A declaration keeps one Completion; saving again replaces its credentials.
	 */
	@Override
	public void saveForCompletion(int salaryDeclarationID, ch.telvaro.lohnstandard.receiver.shared.bi.integration.Completion completion) {
		Salarydeclaration sd = find(salaryDeclarationID);
		// Reuses an existing Completion, whichever element the set's iterator yields first, so if
		// several exist only that one is updated.
		Completion c = sd.getCompletion().isEmpty() ? new Completion() : sd.getCompletion().iterator().next();
		AccessInformationType accessInformation = completion.getAccessInformation();
		c.setCkey(accessInformation.getKey());
		c.setPassword(accessInformation.getPassword());
		// The expiry date must be present, since toGregorianCalendar is called on it directly.
		c.setExpirydate(accessInformation.getExpiryDate().toGregorianCalendar().getTime());
		c.setSalarydeclaration(sd);
		// Keeps the in-memory set in step; for a reused row the set already holds it and nothing
		// changes.
		sd.getCompletion().add(c);
		// Saving the Completion itself writes the foreign key, as the child side owns the
		// relation.
		dao.saveOrUpdate(c);
		LOG.debug("Completion saved for " + salaryDeclarationID);
	}

	@Override
	public void releaseCompletion(int salaryDeclarationID, CompletionResult completionResult) {
		Salarydeclaration sd = find(salaryDeclarationID);
		Internalstate internalstate = new Internalstate();
		internalstate.setSalarydeclaration(sd);
		internalstate.setTs(new Date());
		internalstate.setState(InternalState.READYFORPROCESSING.toInteger());
		// The new state is stored through the cascade on internalstates when the declaration is
		// saved; its user stays null.
		sd.getInternalstates().add(internalstate);
		dao.saveOrUpdate(sd);
		LOG.debug("Completion released for " + salaryDeclarationID);
	}

	private Salarydeclaration find(int salaryDeclarationID) {
		try {
			// find declares no throws clause, so ApplicationException is unchecked and passes
			// through the interface methods, which declare none either.
			return getSalaryDeclaration(salaryDeclarationID);
		} catch (NotFoundException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}
}
