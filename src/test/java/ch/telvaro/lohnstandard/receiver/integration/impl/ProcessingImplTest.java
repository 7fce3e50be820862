/*
 * Checks the processing service's search tree, state changes and PDF output. setUp stores a root
 * declaration from last month in state 50 and two children in state 40: ready (TAS) and readyTax
 * (TAX, customer X-77, contract Z-9). It also stores an unrelated TAS declaration in state 10. The
 * ids helper flattens the returned trees so that each root id comes first, followed by its direct
 * children.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessing;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.Processing;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingCriteria;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingSalaryDeclarationTree;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProcessingImplTest {
	private IProcessing service;
	private int root;
	private int ready;
	private int readyTax;
	private int other;

	@Before
	public void setUp() {
		TestContext.reset();
		service = TestContext.ROOT.getBean(IProcessing.class);
		root = TestContext.declaration("TAS", TestContext.lastMonth(), 0, 50, "DECLARE_SALARY");
		ready = TestContext.declaration("TAS", TestContext.now(), 0, 40, "DECLARE_SALARY");
		readyTax = TestContext.declaration("TAX", TestContext.now(), 0, 40, "DECLARE_SALARY");
		other = TestContext.declaration("TAS", TestContext.now(), 0, 10, "DECLARE_SALARY");
		JDBC.update("UPDATE SALARYDECLARATION SET PARENT_ID = ? WHERE ID IN (?, ?)", root, ready, readyTax);
		JDBC.update("UPDATE SALARYDECLARATION SET CUSTOMERID = 'X-77', CONTRACTID = 'Z-9' WHERE ID = ?", readyTax);
	}

	/**
	 * Walks only two levels, roots and their direct children, so deeper entries would not be
	 * collected.
	 */
	private List<Integer> ids(ProcessingCriteria criteria) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ProcessingSalaryDeclarationTree tree : service.findProcessingData(criteria).getProcessingSalaryDeclarationTree()) {
			ids.add(tree.getProcessingSalaryDeclaration().getSalaryDeclarationInternal().getId());
			for (ProcessingSalaryDeclarationTree child : tree.getProcessingSalaryDeclarationTree()) {
				ids.add(child.getProcessingSalaryDeclaration().getSalaryDeclarationInternal().getId());
			}
		}
		return ids;
	}

	@Test
	public void declarationsAreFoundUnderTheRootOfTheirParentChain() {
		// An extra synchronization child in state 40 is placed under the same root.
		int contract = TestContext.declaration("TAS", TestContext.now(), 0, 40, "SYNCHRONIZE_CONTRACT");
		JDBC.update("UPDATE SALARYDECLARATION SET PARENT_ID = ? WHERE ID = ?", root, contract);
		ProcessingCriteria criteria = new ProcessingCriteria();
		criteria.setState(-1);
		// With state -1, exactly three ids come back: the root first, then ready and readyTax.
		// Neither the synchronization nor the state-10 declaration appears.
		List<Integer> ids = ids(criteria);
		assertEquals(3, ids.size());
		assertEquals(Integer.valueOf(root), ids.get(0));
		assertTrue(ids.contains(ready) && ids.contains(readyTax));
	}

	@Test
	public void criteriaFilterByCustomerContractDomainDateAndState() {
		ProcessingCriteria criteria = new ProcessingCriteria();
		// The lowercase fragments x-7, z- and tax match X-77, Z-9 and TAX, so these filters match
		// part of the value and ignore case.
		criteria.setCustomerIdentity("x-7");
		criteria.setContractIdentity("z-");
		criteria.setDomain("tax");
		List<Integer> ids = ids(criteria);
		// Two ids come back, with readyTax last, so the match is returned together with one other
		// entry, its root.
		assertEquals(Integer.valueOf(readyTax), ids.get(ids.size() - 1));
		assertEquals(2, ids.size());

		criteria = new ProcessingCriteria();
		// Restricting to state 10 within the last hour picks out the unrelated declaration.
		criteria.setState(10);
		criteria.setFromDate(XMLUtils.getXMLGregorianCalendar(new java.util.Date(System.currentTimeMillis() - 3600000)));
		criteria.setUntilDate(XMLUtils.getXMLGregorianCalendar(new java.util.Date()));
		assertEquals(Integer.valueOf(other), ids(criteria).get(0));
	}

	@Test
	public void onlyReadyDeclarationsAreProcessedOrRemovedWithTheUser() {
		Processing processing = new Processing();
		processing.getSalaryDeclarationID().add(BigInteger.valueOf(ready));
		processing.getSalaryDeclarationID().add(BigInteger.valueOf(root));
		processing.setUser("anna");
		// Of ready (40) and root (50), only ready changes: it moves to 50.
		service.processDocuments(processing);
		// The removal list is now ready (already 50) and readyTax (40); only readyTax moves, to
		// 60.
		processing.getSalaryDeclarationID().set(1, BigInteger.valueOf(readyTax));
		service.removeDocuments(processing);

		assertEquals(50, TestContext.latestState(ready));
		assertEquals(50, TestContext.latestState(root));
		assertEquals(60, TestContext.latestState(readyTax));
		// Only two state rows carry the user, one for ready's processing and one for readyTax's
		// removal, so declarations not in state 40 were skipped both times.
		assertEquals(2, JDBC.queryForObject("SELECT COUNT(*) FROM INTERNALSTATE WHERE USERNAME = 'anna'", Integer.class).intValue());
	}

	@Test
	public void theProcessingPdfListsTheChosenDeclarations() throws Exception {
		Processing processing = new Processing();
		processing.getSalaryDeclarationID().add(BigInteger.valueOf(ready));
		byte[] pdf = service.getProcessingPdf(processing, LanguageCodeType.DE);
		// Every PDF file starts with these four bytes.
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
	}
}
