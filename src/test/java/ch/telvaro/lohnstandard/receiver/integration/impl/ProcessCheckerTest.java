/*
 * Runs the life and tax-at-source process checkers from the context on a declaration stored in
 * state 10. The checkers get a German DECLARE_SALARY declaration and an integration result whose
 * contract check succeeded. Each test calls decideNextStep once, then inspects the result and the
 * COMPLETION and INTERNALSTATE rows. For a salary declaration, the life checker stores credentials
 * and leaves the state at 10; for a contract synchronization it releases the declaration to 40 and
 * returns usable credentials. The tax-at-source checker passes through 40 to 50, and for a
 * duplicate it reuses its original's credentials.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IContribution;
import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessChecker;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.AccessInformationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.ContractCheckerResult;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.OperationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.SalaryIntegrationResult;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The checkers as the application's context creates them, on declarations stored in Derby.
 */
public class ProcessCheckerTest {
	private int declaration;
	private SalaryDeclaration salaryDeclaration;
	private SalaryIntegrationResult result;

	@Before
	public void setUp() {
		TestContext.reset();
		declaration = TestContext.declaration("TAS", TestContext.now(), 0, 10, "DECLARE_SALARY");
		salaryDeclaration = new SalaryDeclaration();
		salaryDeclaration.setLanguageCode(LanguageCodeType.DE);
		salaryDeclaration.setOperation(OperationType.DECLARE_SALARY);
		result = new SalaryIntegrationResult();
		result.setSalaryDeclarationID(declaration);
		result.setContractCheckerResult(new ContractCheckerResult());
		// Marks the contract check as passed; the contract-synchronization test later reads this
		// Success object's info.
		result.getContractCheckerResult().setSuccess(new ContractCheckerResult.Success());
	}

	/**
	 * Looks the checker up by bean name, so each checker is tested as the context wires it.
	 */
	private static IProcessChecker checker(String name) {
		return (IProcessChecker) TestContext.ROOT.getBean(name);
	}

	/**
	 * Confirms that the returned key and password are the ones in the declaration's COMPLETION
	 * row, that an expiry was set, and that findContributions accepts them instead of raising
	 * NotFoundException.
	 */
	private void assertStored(AccessInformationType access) throws Exception {
		Map<String, Object> completion = JDBC.queryForMap("SELECT CKEY, PASSWORD, EXPIRYDATE FROM COMPLETION WHERE SALARYDECLARATION_ID = ?", declaration);
		assertEquals(access.getKey(), completion.get("CKEY"));
		assertEquals(access.getPassword(), completion.get("PASSWORD"));
		assertNotNull(completion.get("EXPIRYDATE"));
		assertNotNull(TestContext.ROOT.getBean(IContribution.class).findContributions(access.getKey(), access.getPassword()));
	}

	@Test
	public void lifeCheckerStoresTheCompletionOfADeclarationAndAwaitsIt() {
		checker("lifeProcessChecker").decideNextStep(salaryDeclaration, result);
		AccessInformationType access = result.getProcessCheckerResult().getCompletionAndResult();
		assertEquals(access.getKey(), JDBC.queryForObject("SELECT CKEY FROM COMPLETION WHERE SALARYDECLARATION_ID = ?", String.class, declaration));
		// For a salary declaration, the credentials go into completionAndResult and no separate
		// result is set.
		assertNull(result.getProcessCheckerResult().getResult());
		// The state stays at 10 while the result is awaited.
		assertEquals(10, TestContext.latestState(declaration));
	}

	@Test
	public void lifeCheckerReleasesAContractSynchronization() throws Exception {
		salaryDeclaration.setOperation(OperationType.SYNCHRONIZE_CONTRACT);
		checker("lifeProcessChecker").decideNextStep(salaryDeclaration, result);
		assertEquals(40, TestContext.latestState(declaration));
		// Releasing the synchronization fills in the info on the contract check's success.
		assertNotNull(result.getContractCheckerResult().getSuccess().getInfo());
		assertStored(result.getProcessCheckerResult().getResult());
	}

	@Test
	public void taxAtSourceCheckerReleasesAndFinishesWhenNoResultIsAwaited() throws Exception {
		checker("taxAtSourceProcessChecker").decideNextStep(salaryDeclaration, result);
		assertEquals(50, TestContext.latestState(declaration));
		// Skipping the newest row (offset 1) gives the state recorded just before 50, which must
		// be 40.
		assertEquals(40, JDBC.queryForObject("SELECT STATE FROM INTERNALSTATE WHERE SALARYDECLARATION_ID = ? ORDER BY ID DESC OFFSET 1 ROWS FETCH NEXT 1 ROWS ONLY",
				Integer.class, declaration).intValue());
		assertStored(result.getProcessCheckerResult().getResult());
	}

	@Test
	public void taxAtSourceCheckerGivesADuplicateTheCredentialsOfItsOriginal() {
		// The original is already finished (state 50) and owns the credentials key/password; the
		// next update ties the tested declaration to it through DEPENDENCY 2 and PARENT_ID.
		int original = TestContext.declaration("TAS", TestContext.now(), 0, 50, "DECLARE_SALARY");
		JDBC.update("INSERT INTO COMPLETION (SALARYDECLARATION_ID, CKEY, PASSWORD, EXPIRYDATE) VALUES (?, 'key', 'password', CURRENT_TIMESTAMP)", original);
		JDBC.update("UPDATE SALARYDECLARATION SET DEPENDENCY = 2, PARENT_ID = ? WHERE ID = ?", original, declaration);
		salaryDeclaration.setDuplicate("");

		checker("taxAtSourceProcessChecker").decideNextStep(salaryDeclaration, result);
		assertEquals("key", result.getProcessCheckerResult().getResult().getKey());
		assertEquals("password", result.getProcessCheckerResult().getResult().getPassword());
		// Only the original's row exists, so no new completion was created for the duplicate.
		assertEquals(1, JDBC.queryForObject("SELECT COUNT(*) FROM COMPLETION", Integer.class).intValue());
		// The duplicate's own state is left at 10.
		assertEquals(10, TestContext.latestState(declaration));
	}
}
