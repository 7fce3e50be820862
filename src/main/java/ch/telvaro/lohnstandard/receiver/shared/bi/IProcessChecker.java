package ch.telvaro.lohnstandard.receiver.shared.bi;

import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryIntegrationResult;

/**
 * Decides, after a declaration has been integrated, how its sender gets the result.
 */
public interface IProcessChecker {
	void decideNextStep(SalaryDeclaration salaryDeclaration, SalaryIntegrationResult integrationResult);
}
