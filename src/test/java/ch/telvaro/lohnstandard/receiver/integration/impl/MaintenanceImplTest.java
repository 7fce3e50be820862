/*
 * Exercises both maintenance sources. One is the database service, fetched by bean name; the other
 * is FilesystemMaintenanceImpl, which reads PlannedMaintenance XML files from a temporary
 * directory. The database test saves a message template and two maintenances, then follows them
 * through ordering, toggling, announcement, per-language messages, registered flags, a double
 * delete and a bulk delete. The file test writes maintenances timed relative to now. It checks
 * that the earliest one not yet over is returned, that expired files are deleted and that a
 * malformed file is left in place.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IAdmin;
import ch.telvaro.lohnstandard.receiver.shared.bi.IMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.MessageTemplate;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.Maintenance;
import ch.telvaro.lohnstandard.receiver.shared.bi.maintenance.PlannedMaintenance;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;
import ch.telvaro.lohnstandard.receiver.shared.util.XMLUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaintenanceImplTest {
	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		TestContext.reset();
	}

	/**
	 * Builds an enabled one-hour window that starts startInDays days from now and refers to
	 * template w1, so that template must be saved before this is stored.
	 */
	private static Maintenance maintenance(long startInDays, int registered) {
		Maintenance maintenance = new Maintenance();
		maintenance.setEnabled(true);
		maintenance.setRegistered(registered);
		maintenance.setIntegration(0);
		maintenance.setMessagetemplatesName("w1");
		maintenance.setStarttime(XMLUtils.getXMLGregorianCalendar(new Date(System.currentTimeMillis() + startInDays * DAY)));
		maintenance.setExpectedend(XMLUtils.getXMLGregorianCalendar(new Date(System.currentTimeMillis() + startInDays * DAY + 3600000)));
		return maintenance;
	}

	@Test
	public void databaseMaintenancesAreListedToggledAnnouncedAndDeleted() throws Exception {
		IMaintenance service = (IMaintenance) TestContext.ROOT.getBean("maintenanceService");
		MessageTemplate template = new MessageTemplate();
		template.setName("w1");
		template.setMessagede("Wartung");
		template.setMessagefr("Maintenance");
		template.setMessageit("Manutenzione");
		TestContext.ROOT.getBean(IAdmin.class).saveMessageTemplate(template);
		// Saved in the order 3 days, then 2 days, so listing by start time reverses the insertion
		// order: all[0] is the 2-day one (registered 1) and all[1] is the 3-day one (registered
		// 0).
		service.save(maintenance(3, 0));
		service.save(maintenance(2, 1));

		Maintenance[] all = service.getAllMaintenances();
		assertEquals(2, all.length);
		assertTrue(all[0].getStarttime().compare(all[1].getStarttime()) < 0);
		// Disabling the earlier maintenance forces getNextMaintenance to skip to the 3-day one.
		service.toggleEnabled(all[0].getId());

		PlannedMaintenance next = service.getNextMaintenance();
		assertEquals(all[1].getStarttime().toGregorianCalendar().getTimeInMillis(), next.getStart().toGregorianCalendar().getTimeInMillis());
		// Message 0 carries the German template text and message 2 the Italian one.
		assertEquals("Wartung", next.getMessages().getMessage().get(0).getValue());
		assertEquals("Manutenzione", next.getMessages().getMessage().get(2).getValue());
		// Asking for the next maintenance also records a distributor.lastping setting.
		assertFalse(TestContext.ROOT.getBean(ISettings.class).findSetting("distributor.lastping").isEmpty());
		all = service.getAllMaintenances();
		assertFalse(all[0].isEnabled());
		// The registered values are now reversed from how they were saved: the disabled 2-day
		// entry reads 0, and the announced 3-day entry reads 1.
		assertEquals(0, all[0].getRegistered());
		assertEquals(1, all[1].getRegistered());

		service.deleteMaintenance(all[0].getId());
		try {
			// Deleting an id that is already gone must raise NotFoundException.
			service.deleteMaintenance(all[0].getId());
			fail("deleted already");
		} catch (NotFoundException expected) {
		}
		service.deleteMaintenances();
		assertEquals(0, service.getAllMaintenances().length);
		// With no maintenances left, the service returns an object whose start is null, not a null
		// result.
		assertNull(service.getNextMaintenance().getStart());
	}

	/**
	 * Writes a PlannedMaintenance file whose Start lies startInDays days from now and whose End is
	 * one hour later, both in XMLGregorianCalendar's lexical form.
	 */
	private void write(String name, long startInDays) throws Exception {
		Date start = new Date(System.currentTimeMillis() + startInDays * DAY);
		String xml = "<PlannedMaintenance xmlns=\"urn:telvaro:receiver:maintenance\"><Start>" + XMLUtils.getXMLGregorianCalendar(start) + "</Start><End>"
				+ XMLUtils.getXMLGregorianCalendar(new Date(start.getTime() + 3600000)) + "</End></PlannedMaintenance>";
		Files.write(new File(folder.getRoot(), name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void fileMaintenancesGiveTheEarliestNotOverAndDeleteTheExpired() throws Exception {
		FilesystemMaintenanceImpl service = TestContext.target("filesystemMaintenanceService");
		service.setParentDirectoryMaintenance(folder.getRoot().getPath());
		// An empty directory likewise gives a maintenance with a null start.
		assertNull(service.getNextMaintenance().getStart());

		// Ended two days ago, starts in five days, starts in one day, and an unterminated
		// document.
		write("expired.xml", -2);
		write("later.xml", 5);
		write("earlier.xml", 1);
		Files.write(new File(folder.getRoot(), "broken.xml").toPath(), "<PlannedMaintenance".getBytes(StandardCharsets.UTF_8));

		PlannedMaintenance next = service.getNextMaintenance();
		// The result must be exactly PlannedMaintenance, not a subclass.
		assertEquals(PlannedMaintenance.class, next.getClass());
		long start = next.getStart().toGregorianCalendar().getTimeInMillis();
		// The start must lie within one minute of now plus one day, which means earlier.xml was
		// chosen over later.xml; the minute covers the time that passes between writing the files
		// and this check.
		assertTrue(Math.abs(start - System.currentTimeMillis() - DAY) < 60000);
		assertFalse(new File(folder.getRoot(), "expired.xml").exists());
		// The unparsable file is kept and does not stop the other files from being read.
		assertTrue(new File(folder.getRoot(), "broken.xml").exists());
	}
}
