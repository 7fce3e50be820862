package ch.telvaro.lohnstandard.receiver.example;

import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessChecker;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContractCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.OperationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ProcessCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryIntegrationResult;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Stands in for the intake of new declarations, which is not part of this code: hands a declaration
 * already stored in the database to a process checker of the application's root context, as the
 * intake does after integration, and prints the access information that comes back.
 * Arguments: checker bean name, declaration id, DeclareSalary or SynchronizeContract, and
 * optionally a word that marks the declaration as a duplicate.
 */
public final class IntakeExample {

	private IntakeExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: <lifeProcessChecker|taxAtSourceProcessChecker> <declaration id> <DeclareSalary|SynchronizeContract> [duplicate]");
			System.exit(2);
		}
		int id = Integer.parseInt(args[1]);
		try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml")) {
			SalaryDeclaration salaryDeclaration = context.getBean(ISalaryDeclaration.class).findSalaryDeclaration(id);
			salaryDeclaration.setOperation(OperationType.fromValue(args[2]));
			if (args.length > 3) {
				salaryDeclaration.setDuplicate(args[3]);
			}
			SalaryIntegrationResult integrationResult = new SalaryIntegrationResult();
			integrationResult.setSalaryDeclarationID(id);
			integrationResult.setContractCheckerResult(new ContractCheckerResult());
			integrationResult.getContractCheckerResult().setSuccess(new ContractCheckerResult.Success());

			context.getBean(args[0], IProcessChecker.class).decideNextStep(salaryDeclaration, integrationResult);

			ProcessCheckerResult result = integrationResult.getProcessCheckerResult();
			AccessInformationType access = result.getCompletionAndResult() != null ? result.getCompletionAndResult() : result.getResult();
			System.out.println((result.getCompletionAndResult() != null ? "CompletionAndResult" : "Result")
					+ " key=" + access.getKey() + " password=" + access.getPassword() + " expiry=" + access.getExpiryDate());
		}
	}
}
