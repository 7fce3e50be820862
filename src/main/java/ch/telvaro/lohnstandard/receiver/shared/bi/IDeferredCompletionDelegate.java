package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContractCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

/**
 * A completion delegate whose declarations may not be ready for completion at once.
 */
public interface IDeferredCompletionDelegate extends ICompletionDelegate {
	boolean isReadyForCompletion(int salaryDeclarationID) throws NotFoundException;

	void addCompletionWarning(int salaryDeclarationID, ContractCheckerResult contractCheckerResult, LanguageCodeType languageCode) throws NotFoundException;
}
