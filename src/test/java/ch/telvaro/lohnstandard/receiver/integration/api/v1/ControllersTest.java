/*
 * Each test starts from an emptied database holding one enabled ROLE_ADMIN user and three
 * declarations in state 50. The first is a productive TAS declaration received now, the second a
 * productive TAX declaration received last month, and the third a TAS test case received now.
 * Requests pass through the security filter chain, signed in with HTTP Basic. Page paths ask for
 * HTML views and api paths for JSON. Every count asserted below follows from this seed.
 */
package ch.telvaro.lohnstandard.receiver.integration.api.v1;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IAdmin;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISettings;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminUser;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The pages and JSON of the controllers, signed in through the application's security chain.
 */
public class ControllersTest {
	private MockMvc mvc;
	/**
	 * Id of the productive TAS declaration; the listing and CSV assertions look for it as DECL-
	 * plus this id.
	 */
	private int tas;

	@Before
	public void setUp() {
		TestContext.reset();
		AdminUser user = new AdminUser();
		user.setUsername("admin");
		user.setPassword("secret");
		user.setEnabled(true);
		user.setAdminAuthorities(new AdminUser.AdminAuthorities());
		user.getAdminAuthorities().getAuthority().add("ROLE_ADMIN");
		// Saved through the admin service rather than by SQL, so the password is stored in the
		// form the security chain checks when signing in.
		TestContext.ROOT.getBean(IAdmin.class).saveAdminUser(user);
		mvc = TestContext.mvc();

		tas = TestContext.declaration("TAS", TestContext.now(), 0, 50, "DECLARE_SALARY");
		int tax = TestContext.declaration("TAX", TestContext.lastMonth(), 0, 50, "DECLARE_SALARY");
		int test = TestContext.declaration("TAS", TestContext.now(), 1, 50, "DECLARE_SALARY");
		// tas is listed twice, so it gets two persons and two 2031 notifications, the test case
		// gets one of each, and tax gets none of these.
		for (int declaration : new int[] { tas, tas, test }) {
			JDBC.update("INSERT INTO LOBUPERSON (SALARYDECLARATION_ID) VALUES (?)", declaration);
			JDBC.update("INSERT INTO PRODUCERNOTIFICATION (SALARYDECLARATION_ID, CODE, QUALITYLEVEL, SEVERITY, MESSAGE) VALUES (?, 2031, 'Warning', 2, 'a; b')", declaration);
		}
		// tax gets only this single 2033 notification, which makes 2033 a second notification
		// code.
		JDBC.update("INSERT INTO PRODUCERNOTIFICATION (SALARYDECLARATION_ID, CODE, QUALITYLEVEL, SEVERITY, MESSAGE) VALUES (?, 2033, 'Info', 1, 'c')", tax);
	}

	private static MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request) {
		// The credentials are the base64 of admin:secret, matching the user saved in setUp.
		return request.header("Authorization", "Basic " + DatatypeConverter.printBase64Binary("admin:secret".getBytes()));
	}

	private static MockHttpServletRequestBuilder api(String path) {
		// Setting the servlet path to /api makes controller mappings see only the part of the path
		// after it, as if the dispatcher were mounted there.
		return signedIn(get("/api" + path).servletPath("/api").accept("application/json"));
	}

	private static MockHttpServletRequestBuilder page(String path) {
		return signedIn(get(path).accept("text/html"));
	}

	@Test
	public void loginRefusesAWrongPasswordAndSignsInWithTheRightOne() throws Exception {
		// A page request without credentials is sent to the login form.
		mvc.perform(get("/statistics.html").accept("text/html")).andExpect(redirectedUrl("http://localhost/login.html"));
		for (String password : new String[] { "wrong", "secret" }) {
			// Each round fetches a fresh form and posts within its session, so the CSRF token sent
			// matches the one stored there. The wrong password goes back to the form with error,
			// and the right one reaches the statistics page.
			MvcResult form = mvc.perform(get("/login.html").accept("text/html")).andExpect(view().name("login")).andReturn();
			CsrfToken token = (CsrfToken) form.getRequest().getAttribute("_csrf");
			mvc.perform(post("/login").session((MockHttpSession) form.getRequest().getSession()).param("username", "admin").param("password", password)
					.param(token.getParameterName(), token.getToken()))
					.andExpect(redirectedUrl("wrong".equals(password) ? "/login.html?error" : "/statistics.html"));
		}
	}

	@Test
	public void indexRedirectsPagesAndServesItsLinksUnderApi() throws Exception {
		// The same root path redirects by Accept header: HTML goes to the statistics page and JSON
		// goes to the API index.
		mvc.perform(page("/")).andExpect(redirectedUrl("/statistics.html"));
		mvc.perform(signedIn(get("/").accept("application/json"))).andExpect(redirectedUrl("/api/"));
		// The index has one detail link per notification code present in the seed, here 2031 and
		// 2033, between statistics and monitoring.
		mvc.perform(api("/")).andExpect(jsonPath("$.links[*].rel", contains("self", "statistics", "detailNotification2031", "detailNotification2033", "monitoring")));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void statisticsCountProductiveDeclarationsPersonsDomainsAndNotifications() throws Exception {
		MvcResult result = mvc.perform(page("/statistics.html")).andExpect(view().name("statistics")).andReturn();
		List<List<Object>> declarations = (List<List<Object>>) result.getModelAndView().getModel().get("declarations");
		// label, months ..., sum: productive 2, persons 2, TAS 1, TAX 1, test cases 1
		for (int row = 0; row < 5; row++) {
			List<Object> cells = declarations.get(row);
			// The last cell of each row is its sum. Productive is tas plus tax, persons are the
			// two LOBUPERSON rows of tas, and the test case shows up only in its own row.
			assertEquals(Arrays.asList(2, 2, 1, 1, 1).get(row), cells.get(cells.size() - 1));
		}

		// Code 2031 counts one declaration with two notifications, because the test case's 2031
		// row is left out of the sums.
		mvc.perform(api("/statistics")).andExpect(jsonPath("$.declarations.productiveSum").value(2)).andExpect(jsonPath("$.declarations.personsSum").value(2))
				.andExpect(jsonPath("$.declarations.testCasesSum").value(1)).andExpect(jsonPath("$.declarations.taxSum").value(1))
				.andExpect(jsonPath("$.notifications.2031.declarationsSum").value(1)).andExpect(jsonPath("$.notifications.2031.notificationsSum").value(2))
				.andExpect(jsonPath("$.notifications.2033.declarationsSum").value(1));
	}

	@Test
	public void notificationDetailListsTheProductiveDeclarationsWithTheCode() throws Exception {
		// Both listed 2031 notifications belong to tas; the test case's notification is not shown.
		mvc.perform(page("/statistics/notifications/2031.html")).andExpect(view().name("notifications")).andExpect(model().attribute("notifications", hasSize(2)));
		mvc.perform(api("/statistics/notifications/2033")).andExpect(jsonPath("$.declarations", hasSize(1)))
				.andExpect(jsonPath("$.declarations[0].salarydeclaration.companyname").value("Müller AG"));
	}

	@Test
	public void csvDownloadsAreEncodedForTheUserAgent() throws Exception {
		// A Windows user agent gets ISO-8859-1, so the ü in Müller AG takes one byte. The message
		// "a; b" holds the separator, so it is quoted to stay one field.
		byte[] windows = mvc.perform(api("/statistics/notifications/download/2031").header("User-Agent", "Mozilla/5.0 (Windows NT 10.0)"))
				.andExpect(content().contentType("text/csv;charset=ISO-8859-1")).andReturn().getResponse().getContentAsByteArray();
		assertTrue(new String(windows, "ISO-8859-1").contains(";DECL-" + tas + ";Müller AG;C-1;2031;\"a; b\";"));

		// Any other agent gets UTF-8, and the productive row of the overview ends in its sum, 2.
		byte[] other = mvc.perform(api("/statistics/notifications/download/overview").header("User-Agent", "curl"))
				.andExpect(content().contentType("text/csv;charset=UTF-8")).andReturn().getResponse().getContentAsByteArray();
		String overview = new String(other, "UTF-8");
		assertTrue(overview, overview.contains("\nProductive declarations;") && overview.contains(";2;\nPersons (tax at source);"));
	}

	@Test
	public void declarationsAreListedAndShownOneByOne() throws Exception {
		// All three declarations are listed, the test case included, and tas comes first.
		mvc.perform(api("/declaration")).andExpect(jsonPath("$.content", hasSize(3))).andExpect(jsonPath("$.content[0].declarationid").value("DECL-" + tas));
		mvc.perform(api("/declaration/" + tas)).andExpect(jsonPath("$.domain").value("TAS"));
		mvc.perform(page("/declaration/" + tas + ".html")).andExpect(view().name("declarationDetail"))
				.andExpect(model().attribute("declaration", org.hamcrest.Matchers.hasProperty("customerid", org.hamcrest.Matchers.is("C-1"))));
		// Three links, as many as the seeded declarations.
		mvc.perform(page("/declaration.html")).andExpect(model().attribute("links", hasSize(3)));
	}

	@Test
	public void monitoringReportsLastPingDatabaseAndVersions() throws Exception {
		// The last ping is a stored setting that monitoring reports unchanged. The database path
		// must contain test-derby, where the test run keeps Derby.
		TestContext.ROOT.getBean(ISettings.class).saveSetting("distributor.lastping", "1000");
		mvc.perform(api("/monitoring")).andExpect(status().isOk()).andExpect(jsonPath("$.connectivity.lastpingTimestamp").value("1000"))
				.andExpect(jsonPath("$.system.appVersion").value("2.1_1")).andExpect(jsonPath("$.database.path").value(containsString("test-derby")));
		mvc.perform(page("/monitoring.html")).andExpect(view().name("monitoring")).andExpect(model().attribute("appVersion", "2.1_1"));
	}
}
