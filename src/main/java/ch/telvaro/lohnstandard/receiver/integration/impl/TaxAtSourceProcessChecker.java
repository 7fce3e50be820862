/*
 * Decides the next step for a tax-at-source salary declaration once it has been received. A
 * duplicate linked to an earlier declaration gets that declaration's existing access credentials
 * back. Any other declaration gets fresh credentials, is saved and released for completion at
 * once, and the credentials are returned in the integration result. Three configuration flags
 * decide whether a PROCESSED internal state is also recorded straight away. Collaborators and
 * flags are injected through setters marked @Required.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Completion;
import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.integration.Constants;
import ch.telvaro.lohnstandard.receiver.shared.InternalState;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletion;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionDelegate;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionGenerator;
import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessChecker;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.CompletionResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ProcessCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryIntegrationResult;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Swissdec process checker for tax at source declarations
 */
public class TaxAtSourceProcessChecker extends AbstractHibernateService implements IProcessChecker {
	
	protected static final Log LOG = LogFactory.getLog(TaxAtSourceProcessChecker.class);
	
	/**
	 * Stores the generated completion; completionService then releases it, and completionGenerator
	 * creates the credentials.
	 */
	private ICompletionDelegate completionDelegate;

	private ICompletion completionService;
	
	private ICompletionGenerator completionGenerator;
	
	/**
	 * comuneSplitting, awaitResult and testcaseAutoQuittance only decide, in decideNextStep,
	 * whether PROCESSED is recorded immediately.
	 */
	private boolean comuneSplitting;

	private boolean awaitResult;

	private boolean testcaseAutoQuittance;
	
	/**
	 * A duplicate whose stored declaration has the duplicate dependency gets back the credentials of the
	 * existing completion, and no new ones are generated. Any failure during that lookup falls
	 * through, and the declaration is handled as new.
	 */
	@Override
	public void decideNextStep(SalaryDeclaration salaryDeclaration, SalaryIntegrationResult integrationResult) {
		
		int salaryDeclarationID = integrationResult.getSalaryDeclarationID();
		
		if (salaryDeclaration.getDuplicate() != null) {
			LOG.info("Duplicate declaration detected");
			try {
				Salarydeclaration salarydeclaration = getSalaryDeclaration(salaryDeclarationID);
				// equals is called on the stored dependency, so a null dependency throws. Like a
				// missing declaration or completion, it lands in the catch below, and the
				// declaration is handled as new.
				if (salarydeclaration.getDependency().equals(Constants.DEPENDENCY_TYPE_DUPLICATE)) {
					// Expiry date, key and password are copied from the found completion, so the
					// duplicate sees exactly the earlier credentials.
					Completion completion = getCompletion(salarydeclaration);
					AccessInformationType accessInformationType = new AccessInformationType();
					accessInformationType.setExpiryDate(XMLUtils.getXMLGregorianCalendar(completion.getExpirydate()));
					accessInformationType.setKey(completion.getCkey());
					accessInformationType.setPassword(completion.getPassword());
					ProcessCheckerResult processCheckerResult = new ProcessCheckerResult();
					processCheckerResult.setResult(accessInformationType);
					integrationResult.setProcessCheckerResult(processCheckerResult);
					return;
				}
			} catch (Exception e) {
				LOG.warn("Error while searching for original declaration. Threating as new one.", e);
			}
		}
		
		// The fully qualified name is needed because the Hibernate Completion entity is imported
		// under the same simple name.
		ch.telvaro.lohnstandard.receiver.shared.bi.integration.Completion c = new ch.telvaro.lohnstandard.receiver.shared.bi.integration.Completion();
		LOG.info("Generating credentials for:" + salaryDeclarationID);		
		AccessInformationType accessInfoType = completionGenerator.getAccessInformation(salaryDeclaration);
		c.setAccessInformation(accessInfoType);
		c.setSalaryDeclaration(salaryDeclaration);
		
		LOG.info("No completion necessary for:" + salaryDeclarationID);
		// The completion is saved and released right away with only the language code set, so this
		// checker never waits for extra input.
		completionDelegate.saveForCompletion(salaryDeclarationID,c);
		
		CompletionResult completionResult = new CompletionResult();
		completionResult.setLanguageCode(salaryDeclaration.getLanguageCode());
		completionService.releaseCompletion(salaryDeclarationID, completionResult);

		ProcessCheckerResult processCheckerResult = new ProcessCheckerResult();
		processCheckerResult.setResult(accessInfoType);
		integrationResult.setProcessCheckerResult(processCheckerResult);

		// PROCESSED is written at once when results are not awaited, when comuneSplitting is on,
		// or when testcaseAutoQuittance is on and the declaration is a test case. For example,
		// awaitResult=true, comuneSplitting=false, testcaseAutoQuittance=true and no test case
		// leave the state unchanged.
		if (!awaitResult || comuneSplitting || (testcaseAutoQuittance && salaryDeclaration.getTestCase() != null)) {
			try {
				Salarydeclaration sd = getSalaryDeclaration(salaryDeclarationID);
				// The extra millisecond on ts places this row after any state row stamped in the
				// same millisecond, which matters where the latest state is the one with the
				// highest ts.
				Internalstate internalstate = new Internalstate();
				internalstate.setSalarydeclaration(sd);
				//timestamp one millisecond after now
				internalstate.setTs(new Date(System.currentTimeMillis() + 1));
				internalstate.setState(InternalState.PROCESSED.toInteger());
				sd.getInternalstates().add(internalstate);
				dao.saveOrUpdate(sd);
				LOG.debug("Internal state set to " + InternalState.PROCESSED);
			} catch (NotFoundException e) {
				// decideNextStep declares no checked exceptions, so ApplicationException is
				// unchecked. Unlike the duplicate lookup, this failure reaches the caller.
				throw new ApplicationException(e);
			}
		}			
	}
	
	/**
	 * Walks up the parent chain until a declaration with at least one completion is found, and
	 * returns the first one its collection yields. A duplicate without a completion whose parent
	 * has one gets the parent's completion. A declaration with neither a completion nor a parent
	 * throws NotFoundException.
	 */
	private Completion getCompletion(Salarydeclaration salarydeclaration) throws NotFoundException {
		if (salarydeclaration.getCompletion().isEmpty() && salarydeclaration.getParentDeclaration() != null) {
			return getCompletion(salarydeclaration.getParentDeclaration());
		} else if (!salarydeclaration.getCompletion().isEmpty()) {
			return salarydeclaration.getCompletion().iterator().next();
		} else {
			throw new NotFoundException("No completion nor parent with completion found");
		}
	}

	@Required
	public void setCompletionDelegate(ICompletionDelegate completionDelegate) {
		this.completionDelegate = completionDelegate;
	}
	
	@Required
	public void setCompletionService(ICompletion completionService) {
		this.completionService = completionService;
	}
	
	@Required
	public void setComuneSplitting(boolean comuneSplitting) {
		this.comuneSplitting = comuneSplitting;
	}	
	
	@Required
	public void setAwaitResult(boolean awaitResult) {
		this.awaitResult = awaitResult;
	}	
	
	@Required
	public void setTestcaseAutoQuittance(boolean testcaseAutoQuittance) {
		this.testcaseAutoQuittance = testcaseAutoQuittance;
	}
	
	@Required
	public void setCompletionGenerator(ICompletionGenerator completionGenerator) {
		this.completionGenerator = completionGenerator;
	}
	
}
