/*
 * Loads a stored declaration by primary key and builds two views of it: the exchange
 * SalaryDeclaration with its id, company name, receive date, domain and language, and the
 * processing SalaryDeclarationInternal with its id and current internal state. Both pass on the
 * NotFoundException from getSalaryDeclaration.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.DomainType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.SalaryDeclarationInternal;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

/**
 * Stored declarations in their exchange form.
 */
public class SalaryDeclarationImpl extends AbstractHibernateService implements ISalaryDeclaration {

	@Override
	public SalaryDeclaration findSalaryDeclaration(int salarydeclarationPkId) throws NotFoundException {
		Salarydeclaration sd = getSalaryDeclaration(salarydeclarationPkId);
		SalaryDeclaration salaryDeclaration = new SalaryDeclaration();
		salaryDeclaration.setDeclarationID(sd.getDeclarationid());
		salaryDeclaration.setCompanyName(sd.getCompanyname());
		salaryDeclaration.setReceivingDate(XMLUtils.getXMLGregorianCalendar(sd.getReceivets()));
		salaryDeclaration.setDomain(DomainType.fromValue(sd.getDomain()));
		// Language is optional; when it is null the exchange object's language code stays unset.
		if (sd.getLanguage() != null) {
			salaryDeclaration.setLanguageCode(LanguageCodeType.fromValue(sd.getLanguage()));
		}
		return salaryDeclaration;
	}

	/**
	 * The internal state is the one with the highest id, whatever its code.
	 */
	@Override
	public SalaryDeclarationInternal findSalaryDeclarationInternal(int salarydeclarationPkId) throws NotFoundException {
		Salarydeclaration sd = getSalaryDeclaration(salarydeclarationPkId);
		SalaryDeclarationInternal internal = new SalaryDeclarationInternal();
		internal.setId(sd.getId());
		Internalstate latest = null;
		// Linear scan for the largest id, e.g. states with ids 3, 7 and 5 yield the one with id 7;
		// each state needs a non-null id, as the comparison unboxes it.
		for (Internalstate state : sd.getInternalstates()) {
			if (latest == null || latest.getId() < state.getId()) {
				latest = state;
			}
		}
		// With no states at all the internal state stays unset.
		if (latest != null) {
			internal.setInternalState(latest.getState());
		}
		return internal;
	}
}
