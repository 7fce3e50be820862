/*
 * Decides, after a salary declaration has been integrated, whether it goes on to completion or is
 * finished at once. decideNextStep gets access information from the generator and stores it with
 * the declaration through the completion delegate. It then either releases the completion straight
 * away or marks the result as awaiting completion. Finally it lets a deferring delegate add a
 * warning. The three collaborators and two flags are injected through setters before the first
 * call.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletion;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionDelegate;
import ch.telvaro.lohnstandard.receiver.shared.bi.ICompletionGenerator;
import ch.telvaro.lohnstandard.receiver.shared.bi.IDeferredCompletionDelegate;
import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessChecker;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.Completion;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.CompletionResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContractCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.NotificationsType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.OperationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ProcessCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryIntegrationResult;
import ch.telvaro.lohnstandard.receiver.shared.exception.ApplicationException;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class LifeProcessChecker implements IProcessChecker {

	protected static final Log LOG = LogFactory.getLog(LifeProcessChecker.class);

	private ICompletionDelegate completionDelegate;
	private ICompletionGenerator completionGenerator;
	private ICompletion completionService;
	
	/**
	 * Both flags start false. While they are false, contract synchronizations (this flag) and
	 * partial declarations (emaCompletion) skip completion.
	 */
	private boolean synchronizeCompletion=false;
	private boolean emaCompletion=false;
	
	@Override
	public void decideNextStep(SalaryDeclaration salaryDeclaration,
			SalaryIntegrationResult integrationResult) {

		Completion c = new Completion();
		int salaryDeclarationID = integrationResult.getSalaryDeclarationID();

		LOG.info("Generating credentials for:" + salaryDeclarationID);
		AccessInformationType accessInfoType = completionGenerator
				.getAccessInformation(salaryDeclaration);
		c.setAccessInformation(accessInfoType);
		
		c.setSalaryDeclaration(salaryDeclaration);
		
		// Runs on both branches, so the completion is stored before releaseCompletion is called
		// for the same id below.
		completionDelegate.saveForCompletion(salaryDeclarationID, c);

		// no completion for contract synchronizations or partial declarations unless enabled
		if ((OperationType.SYNCHRONIZE_CONTRACT.equals(salaryDeclaration.getOperation())&&!synchronizeCompletion)||
				(salaryDeclaration.getPartialDeclaration()!=null&&!emaCompletion))
		{
			LOG.info("No completion necessary for:" + salaryDeclarationID);
	        // Assumes the integration result carries a contract checker result with a non-null
	        // success part. An empty NotificationsType is filled in only on this branch, and only
	        // when its info is missing.
	        ContractCheckerResult contractCheckerResult=integrationResult.getContractCheckerResult();
	        if (contractCheckerResult.getSuccess().getInfo()==null) {
	        	contractCheckerResult.getSuccess().setInfo(new NotificationsType());
	        }
			// The released completion carries only the declaration's language code. For example, a
			// SYNCHRONIZE_CONTRACT declaration with synchronizeCompletion false is released here,
			// and so is any declaration with a partial part while emaCompletion is false.
			CompletionResult completionResult = new CompletionResult();
			completionResult.setLanguageCode(salaryDeclaration.getLanguageCode());
			completionService.releaseCompletion(salaryDeclarationID, completionResult);

			ProcessCheckerResult processCheckerResult = new ProcessCheckerResult();
			// The branches differ only in setResult here versus setCompletionAndResult below; both
			// hold the same access information.
			processCheckerResult.setResult(accessInfoType);

			integrationResult.setProcessCheckerResult(processCheckerResult);
		}
		else {
			ProcessCheckerResult processCheckerResult = new ProcessCheckerResult();
			processCheckerResult.setCompletionAndResult(accessInfoType);
			integrationResult.setProcessCheckerResult(processCheckerResult);
		}
		
		// a deferring delegate adds a warning while the declaration is not ready for completion
		if (completionDelegate instanceof IDeferredCompletionDelegate) {
			try
			{
				// Checked after either branch, so even a declaration released above gets a warning
				// in its contract checker result when the delegate reports it not ready.
				if (!((IDeferredCompletionDelegate)completionDelegate).isReadyForCompletion(salaryDeclarationID))
					((IDeferredCompletionDelegate)completionDelegate).addCompletionWarning(salaryDeclarationID, integrationResult.getContractCheckerResult(), salaryDeclaration.getLanguageCode());
			} catch (NotFoundException e)
			{
				// The NotFoundException is wrapped in an ApplicationException with the same
				// message, kept as the cause.
				throw new ApplicationException(e.getMessage(), e);
			}
		}

	}

	@Required
	public void setCompletionDelegate(ICompletionDelegate completionDelegate) {
		this.completionDelegate = completionDelegate;
	}

	@Required
	public void setCompletionGenerator(ICompletionGenerator completionGenerator) {
		this.completionGenerator = completionGenerator;
	}

	@Required
	public void setCompletionService(ICompletion completionService) {
		this.completionService = completionService;
	}

	@Required
	public void setSynchronizeCompletion(boolean synchronizeCompletion) {
		this.synchronizeCompletion = synchronizeCompletion;
	}

	@Required
	public void setEmaCompletion(boolean emaCompletion) {
		this.emaCompletion = emaCompletion;
	}

	
	
}
