/*
 * Checks the filesystem-backed contribution lookup through the IContribution bean, with the
 * FilesystemContributionImpl target pointed at results, sent and undeliverable folders under a
 * temporary root. setUp stores one tax-at-source declaration in state 40, together with completion
 * credentials 'key'/'password' and a detail row. Each test then writes a zip named after that
 * declaration's id into results and calls findContributions. If the zip's entry matches the
 * declaration, its staff content is delivered, the zip moves to sent and the state becomes 50. If
 * the entry name is different, the zip moves to undeliverable and the answer gives an expected
 * availability instead.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IContribution;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.Contributions;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.NotificationType;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesystemContributionImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Used only to set the directories and the awaitResult flag; the lookups themselves go through
	 * service.
	 */
	private FilesystemContributionImpl target;
	private IContribution service;
	private File results;
	private int declaration;

	@Before
	public void setUp() throws Exception {
		TestContext.reset();
		target = TestContext.target("contributionService");
		results = new File(folder.getRoot(), "results");
		target.setParentDirectoryResults(results.getPath());
		target.setParentDirectorySent(new File(folder.getRoot(), "sent").getPath());
		target.setParentDirectoryUndeliverable(new File(folder.getRoot(), "undeliverable").getPath());
		// tearDown switches this off again, so a later test that gets the same context bean starts
		// with awaitResult false.
		target.setAwaitResult(true);
		service = TestContext.ROOT.getBean(IContribution.class);
		// received on Friday 11 December 2026 at 10:00
		declaration = TestContext.declaration("TAS", new Timestamp(new GregorianCalendar(2026, 11, 11, 10, 0).getTimeInMillis()), 0, 40, "DECLARE_SALARY");
		// The completion row supplies the credentials that findContributions must accept; the
		// detail row is the declaration's only other stored part.
		JDBC.update("INSERT INTO COMPLETION (SALARYDECLARATION_ID, CKEY, PASSWORD, EXPIRYDATE) VALUES (?, 'key', 'password', CURRENT_TIMESTAMP)", declaration);
		JDBC.update("INSERT INTO DETAIL (SALARYDECLARATION_ID) VALUES (?)", declaration);
	}

	@After
	public void tearDown() {
		target.setAwaitResult(false);
	}

	/**
	 * Creates results on demand, because setUp only sets its path. Writes results/DECL-<id>.zip
	 * with one entry called entry, holding a Staff element whose first child is Person. The zip is
	 * closed before the method returns, so the service reads a complete file.
	 */
	private File zip(String entry) throws Exception {
		results.mkdirs();
		File zip = new File(results, "DECL-" + declaration + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("<Staff xmlns=\"urn:example\"><Person>Anna</Person></Staff>".getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	@Test(expected = NotFoundException.class)
	public void unknownCredentialsAreNotFound() throws Exception {
		service.findContributions("key", "wrong");
	}

	@Test
	public void aResultIsDeliveredWithTheNoteStoredAndMovedToSent() throws Exception {
		File zip = zip("DECL-" + declaration + ".xml");
		// The second call has to give the same content and note even though the zip may already
		// have left results, so the answer cannot depend on the file still lying there.
		for (int call = 0; call < 2; call++) {
			Contributions contributions = service.findContributions("key", "password");
			// The first any-element is Staff, and its first child must be the Person element
			// written by zip.
			assertEquals("Person", contributions.getContributionsStaff().getAny().get(0).getFirstChild().getLocalName());
			NotificationType note = contributions.getInfo().getNotification().get(0);
			assertEquals(9999, note.getDescriptionCode().intValue());
			assertEquals("Le résultat a été intégré.", note.getDescription());
		}
		assertTrue(new File(folder.getRoot(), "sent/" + zip.getName()).exists());
		// Delivery moves the declaration from state 40 to 50.
		assertEquals(50, TestContext.latestState(declaration));
	}

	@Test
	public void withoutAResultTheExpectedTimeSkipsTheWeekendAndABrokenZipIsUndeliverable() throws Exception {
		// An entry named other.xml does not match DECL-<id>.xml, so no result is found in the zip.
		File zip = zip("other.xml");
		Contributions contributions = service.findContributions("key", "password");
		// Friday 10:00 plus 24 hours falls on Saturday, so Monday 10:00
		assertEquals(new GregorianCalendar(2026, 11, 14, 10, 0).getTimeInMillis(),
				contributions.getContributionsMissing().getExpectedAvailability().toGregorianCalendar().getTimeInMillis());
		assertTrue(new File(folder.getRoot(), "undeliverable/" + zip.getName()).exists());
		// Without a result, the declaration stays in state 40.
		assertEquals(40, TestContext.latestState(declaration));
	}
}
