package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.Completion;

/**
 * Keeps a declaration with its access information until it is completed.
 */
public interface ICompletionDelegate {
	void saveForCompletion(int salaryDeclarationID, Completion completion);
}
