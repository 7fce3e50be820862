/*
 * Checks the startup listener against the shared test context and its Derby database. It asserts
 * that the maintenance endpoint is the same object as the database maintenance service. It then
 * runs contextInitialized with a null servlet context twice and checks the backup, the version
 * setting and the closing of declarations stuck in state 40. It also confirms that the second run
 * changes no declaration state again. A further case loads the listener through a class loader
 * that hides the third-party properties file.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletContextListener;

import org.junit.Before;
import org.junit.Test;

public class SwissdecAdapterStartupListenerTest {

	@Before
	public void setUp() {
		TestContext.reset();
	}

	@Test
	public void rootContextStartsWithTheDatabaseMaintenanceService() {
		// Identity comparison: both names must lead to one object.
		assertTrue(TestContext.ROOT.getBean("maintenanceEndpoint") == TestContext.ROOT.getBean("maintenanceService"));
	}

	/**
	 * On the database that the context opened: backup, version and stuck declarations; a second
	 * start finds everything done.
	 */
	@Test
	public void startupChecksBackUpUpdateVersionAndFinishStuckDeclarations() throws Exception {
		int stuck = TestContext.declaration("TAS", TestContext.now(), 0, 40, "DECLARE_SALARY");
		int processed = TestContext.declaration("TAS", TestContext.now(), 0, 50, "DECLARE_SALARY");
		// The backup is expected next to the Derby home directory, under the same path with .bak
		// appended.
		String home = System.getProperty("derby.system.home");

		new SwissdecAdapterStartupListener().contextInitialized(null);

		assertTrue(new File(home + ".bak", "step").isDirectory());
		ISettings settings = TestContext.ROOT.getBean(ISettings.class);
		assertEquals("2.1_1", settings.findSetting("versioninfo"));
		// The stuck declaration goes from 40 to 50 and the newest state row is attributed to
		// StartupListener, while the already finished declaration keeps only its single creation
		// row.
		assertEquals(50, TestContext.latestState(stuck));
		assertEquals("StartupListener", JDBC.queryForObject("SELECT USERNAME FROM INTERNALSTATE WHERE ID = (SELECT MAX(ID) FROM INTERNALSTATE)", String.class));
		assertEquals(1, JDBC.queryForObject("SELECT COUNT(*) FROM INTERNALSTATE WHERE SALARYDECLARATION_ID = ?", Integer.class, processed).intValue());

		// An older version value makes the second start rewrite 2.1_1; the stuck declaration still
		// has two rows (creation and the first finish), so it is not finished again.
		settings.saveSetting("versioninfo", "2.1_0");
		new SwissdecAdapterStartupListener().contextInitialized(null);

		assertEquals("2.1_1", settings.findSetting("versioninfo"));
		assertEquals(2, JDBC.queryForObject("SELECT COUNT(*) FROM INTERNALSTATE WHERE SALARYDECLARATION_ID = ?", Integer.class, stuck).intValue());
	}

	/**
	 * The listener loaded where configuration-thirdparty.properties is missing: that is logged,
	 * and the checks after it still run.
	 */
	@Test
	public void aMissingPropertyFileLeavesTheOtherChecksRunning() throws Exception {
		int stuck = TestContext.declaration("TAS", TestContext.now(), 0, 40, "DECLARE_SALARY");
		String name = SwissdecAdapterStartupListener.class.getName();
		URL classes = SwissdecAdapterStartupListener.class.getProtectionDomain().getCodeSource().getLocation();
		// Loads only the listener class itself from its own location, so the listener is defined
		// afresh in this loader and its resource lookups pass through here, while every other
		// class comes from the parent and shares the test's context. findLoadedClass returns an
		// earlier definition, because defining the same class twice in one loader fails.
		// getResource reports the properties file as absent.
		try (URLClassLoader withoutThirdParty = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				Class<?> loaded = findLoadedClass(className);
				return loaded != null ? loaded : findClass(className);
			}

			@Override
			public URL getResource(String resource) {
				return resource.equals("configuration-thirdparty.properties") ? null : super.getResource(resource);
			}
		}) {
			((ServletContextListener) withoutThirdParty.loadClass(name).getDeclaredConstructor().newInstance()).contextInitialized(null);
		}
		// The stuck declaration still reaches 50 although the property file could not be found.
		assertEquals(50, TestContext.latestState(stuck));
	}
}
