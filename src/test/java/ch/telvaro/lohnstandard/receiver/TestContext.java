/*
 * Builds the root Spring context once, in the static initializer, on a mock servlet context that
 * serves src/main/webapp. It registers that context under the root attribute and exposes a
 * JdbcTemplate on its data source. Tests call reset first, seed rows with declaration and state,
 * and read them back with latestState. mvc builds the dispatcher child context on its first call
 * and reuses it afterwards, while each call gets a fresh MockMvc.
 */
package ch.telvaro.lohnstandard.receiver;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.springframework.aop.framework.Advised;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The application's root and dispatcher contexts as web.xml starts them, once per test run, on
 * the Derby database below derby.system.home (set by Surefire).
 */
public final class TestContext {
	public static final MockServletContext SERVLET_CONTEXT = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
	public static final XmlWebApplicationContext ROOT = new XmlWebApplicationContext();
	public static final JdbcTemplate JDBC;
	private static XmlWebApplicationContext dispatcher;

	static {
		ROOT.setServletContext(SERVLET_CONTEXT);
		ROOT.refresh();
		// Registered so that components looking the root up through the servlet context find this
		// very instance.
		SERVLET_CONTEXT.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ROOT);
		JDBC = new JdbcTemplate(ROOT.getBean(DataSource.class));
	}

	private TestContext() {
	}

	/**
	 * Empties every table of the schema.
	 */
	public static void reset() {
		for (String table : new String[] { "LOBUPERSON", "PRODUCERNOTIFICATION", "CONSUMERNOTIFICATION", "DETAIL", "COMPLETION", "INTERNALSTATE",
				"MAINTENANCE", "MESSAGETEMPLATES", "ADMINAUTHORITIES", "ADMINUSERS", "MISC" }) {
			JDBC.update("DELETE FROM " + table);
		}
		// The self-reference is cleared first, so every declaration row can be deleted whichever
		// row points to which.
		JDBC.update("UPDATE SALARYDECLARATION SET PARENT_ID = NULL");
		JDBC.update("DELETE FROM SALARYDECLARATION");
	}

	/**
	 * Stores a declaration and its first internal state.
	 *
	 * @return its id
	 */
	public static int declaration(String domain, Timestamp received, int testcase, int state, String operation) {
		// The row itself always gets STATE 1; the state passed in goes to INTERNALSTATE, which is
		// where latestState reads it.
		JDBC.update("INSERT INTO SALARYDECLARATION (DOMAIN, RECEIVETS, DECLARATIONID, TESTCASE, STATE, COMPANYNAME, CUSTOMERID, CONTRACTID,"
				+ " CREATIONDATE, TRANSMISSIONDATE, LANGUAGE, OPERATION) VALUES (?, ?, 'D', ?, 1, 'Müller AG', 'C-1', 'K-1', ?, ?, 'fr', ?)",
				domain, received, testcase, received, received, operation);
		// The new id is read back as the largest id, and the literal 'D' first inserted is
		// replaced by DECL- plus that id, for example DECL-7 for id 7, which the tests match on.
		int id = JDBC.queryForObject("SELECT MAX(ID) FROM SALARYDECLARATION", Integer.class);
		JDBC.update("UPDATE SALARYDECLARATION SET DECLARATIONID = ? WHERE ID = ?", "DECL-" + id, id);
		state(id, state);
		return id;
	}

	public static void state(int declarationId, int state) {
		JDBC.update("INSERT INTO INTERNALSTATE (SALARYDECLARATION_ID, TS, STATE, USERNAME) VALUES (?, CURRENT_TIMESTAMP, ?, 'test')", declarationId, state);
	}

	public static int latestState(int declarationId) {
		// The latest state is the INTERNALSTATE row with the highest id for the declaration, not
		// the one with the latest TS.
		return JDBC.queryForObject("SELECT STATE FROM INTERNALSTATE WHERE ID = (SELECT MAX(ID) FROM INTERNALSTATE WHERE SALARYDECLARATION_ID = ?)",
				Integer.class, declarationId);
	}

	public static Timestamp now() {
		// One second before the current moment; for example, at 12:00:05 this returns 12:00:04.
		return new Timestamp(System.currentTimeMillis() - 1000);
	}

	/**
	 * @return a time in the month before this one
	 */
	public static Timestamp lastMonth() {
		Calendar calendar = Calendar.getInstance();
		// Moving to the first of the month and then back ten days always lands in the previous
		// month; for example, 15 March becomes 1 March and then 19 February in a non-leap year,
		// with the time of day kept.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -10);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * The object behind a transactional proxy, for setting what the configuration would set.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T target(String beanName) throws Exception {
		// Only works when the bean is a Spring AOP proxy; for any other bean the cast throws.
		return (T) ((Advised) ROOT.getBean(beanName)).getTargetSource().getTarget();
	}

	/**
	 * The dispatcher servlet's context behind the security filter chain.
	 */
	public static synchronized MockMvc mvc() {
		// Together with synchronized, this check keeps concurrent first callers from building two
		// dispatcher contexts.
		if (dispatcher == null) {
			dispatcher = new XmlWebApplicationContext();
			dispatcher.setParent(ROOT);
			dispatcher.setServletContext(SERVLET_CONTEXT);
			// With this namespace, the context loads WEB-INF/dispatcher-servlet.xml, as a
			// DispatcherServlet named dispatcher would.
			dispatcher.setNamespace("dispatcher-servlet");
			dispatcher.refresh();
		}
		// The security filter chain is taken from the root context, so requests pass
		// authentication before reaching the dispatcher.
		return MockMvcBuilders.webAppContextSetup(dispatcher).addFilters(ROOT.getBean("springSecurityFilterChain", Filter.class)).build();
	}
}
