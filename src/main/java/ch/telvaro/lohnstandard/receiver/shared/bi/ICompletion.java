package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.CompletionResult;

/**
 * Completion of a declaration: once released, its result may be fetched.
 */
public interface ICompletion {
	void releaseCompletion(int salaryDeclarationID, CompletionResult completionResult);
}
