package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;

/**
 * Generates the credentials under which a declaration's result is fetched.
 */
public interface ICompletionGenerator {
	AccessInformationType getAccessInformation(SalaryDeclaration salaryDeclaration);
}
