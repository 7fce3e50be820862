/*
 * Tests the admin service of the root context against an emptied database. It covers message
 * templates keyed by name, admin users with hashed passwords and their authorities, the SOAP fault
 * for deleting a missing template, and the declaration and notification counts, which leave
 * test-case declarations out.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import static ch.telvaro.lohnstandard.receiver.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.telvaro.lohnstandard.receiver.TestContext;
import ch.telvaro.lohnstandard.receiver.shared.bi.IAdmin;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.AdminUser;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.ConsumerNotificationGroups;
import ch.telvaro.lohnstandard.receiver.shared.bi.admin.MessageTemplate;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.Arrays;

import org.apache.cxf.transport.servlet.CXFServlet;
import org.jasypt.util.password.StrongPasswordEncryptor;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class AdminImplTest {
	private IAdmin admin;

	@Before
	public void setUp() {
		TestContext.reset();
		// The bean is looked up for every test, but it comes from the one context shared across
		// the run.
		admin = TestContext.ROOT.getBean(IAdmin.class);
	}

	private static MessageTemplate template(String name, String text) {
		MessageTemplate template = new MessageTemplate();
		template.setName(name);
		template.setMessagede(text);
		template.setMessagefr(text);
		template.setMessageit(text);
		return template;
	}

	@Test
	public void messageTemplatesAreSavedUnderTheirNameListedAndDeleted() throws Exception {
		// Saving twice under w1 replaces the first template rather than adding a second, so only
		// the newer text remains.
		admin.saveMessageTemplate(template("w1", "old"));
		admin.saveMessageTemplate(template("w1", "new"));
		MessageTemplate[] templates = admin.getMessageTemplates();
		assertEquals(1, templates.length);
		assertEquals("new", templates[0].getMessagefr());
		admin.deleteMessageTemplate("w1");
		assertEquals(0, admin.getMessageTemplates().length);
	}

	@Test
	public void deletingAMissingTemplateIsASoapFault() throws Exception {
		// A real CXFServlet on the shared servlet context routes a raw SOAP request to the admin
		// endpoint, so the exception-to-fault mapping is exercised end to end.
		CXFServlet servlet = new CXFServlet();
		servlet.init(new MockServletConfig(TestContext.SERVLET_CONTEXT, "cxf"));
		MockHttpServletRequest request = new MockHttpServletRequest(TestContext.SERVLET_CONTEXT, "POST", "/services/admin");
		// The mock request does not split the URI itself, so the servlet path and path info are
		// set by hand; /admin selects the endpoint.
		request.setServletPath("/services");
		request.setPathInfo("/admin");
		request.setContentType("text/xml; charset=UTF-8");
		// TemplateName is the published parameter name, and after reset no template is called
		// none.
		request.setContent(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><s:deleteMessageTemplate"
				+ " xmlns:s=\"http://bi.shared.receiver.lohnstandard.telvaro.ch/\"><TemplateName>none</TemplateName></s:deleteMessageTemplate></e:Body></e:Envelope>")
				.getBytes("UTF-8"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// A SOAP fault comes back with HTTP 500, and its detail carries the NotFoundException
		// element.
		assertEquals(500, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("<ns1:NotFoundException"));
	}

	@Test
	public void adminUsersKeepTheirPasswordDigestAndAuthorities() throws Exception {
		AdminUser user = new AdminUser();
		user.setUsername("anna");
		user.setPassword("secret");
		user.setEnabled(true);
		user.setLanguage("de");
		user.setAdminAuthorities(new AdminUser.AdminAuthorities());
		user.getAdminAuthorities().getAuthority().addAll(Arrays.asList("ROLE_ADMIN", "ROLE_USER"));
		admin.saveAdminUser(user);
		// What comes back is a digest that the jasypt encryptor verifies against the plain text,
		// not the password itself.
		String digest = admin.getAdminUsers()[0].getPassword();
		assertTrue(new StrongPasswordEncryptor().checkPassword("secret", digest));

		// Saving with an empty password keeps the earlier digest, as the unchanged value below
		// shows, while the new language is applied.
		user.setPassword("");
		user.setLanguage("fr");
		admin.saveAdminUser(user);
		AdminUser[] users = admin.getAdminUsers();
		assertEquals(1, users.length);
		assertEquals(digest, users[0].getPassword());
		// The authorities come back in the order they were added.
		assertEquals(Arrays.asList("ROLE_ADMIN", "ROLE_USER"), users[0].getAdminAuthorities().getAuthority());
		assertEquals("fr", admin.getAdminUser("anna").getLanguage());
		assertEquals(2, admin.getAdminAuthorities("anna").getAuthority().size());

		// After the user is disabled, getAdminUser treats it as missing and throws
		// NotFoundException.
		user.setEnabled(false);
		admin.saveAdminUser(user);
		try {
			admin.getAdminUser("anna");
			fail("a disabled user is not found");
		} catch (NotFoundException expected) {
		}
		// Deleting the user also removes its authorities, so the lookup by name then finds none.
		admin.deleteAdminUser(user);
		assertEquals(0, admin.getAdminUsers().length);
		assertEquals(0, admin.getAdminAuthorities("anna").getAuthority().size());
	}

	@Test
	public void countsLeaveTestDeclarationsOut() {
		// ready stays at 40, processed moves to 50 through a second state row, and test is a test
		// case at 40.
		int ready = TestContext.declaration("TAS", TestContext.now(), 0, 40, "DECLARE_SALARY");
		int processed = TestContext.declaration("TAX", TestContext.now(), 0, 40, "DECLARE_SALARY");
		TestContext.state(processed, 50);
		int test = TestContext.declaration("TAS", TestContext.now(), 1, 40, "DECLARE_SALARY");
		// ready gets two rows of each notification kind, while processed and test get one each.
		for (int declaration : new int[] { ready, ready, processed, test }) {
			JDBC.update("INSERT INTO PRODUCERNOTIFICATION (SALARYDECLARATION_ID, CODE) VALUES (?, 2031)", declaration);
			JDBC.update("INSERT INTO CONSUMERNOTIFICATION (SALARYDECLARATION_ID, CODE) VALUES (?, 1001)", declaration);
		}

		// Two productive declarations are counted; the test case is not.
		assertEquals(2, admin.getNumberOfSalaryDeclarations());
		// Counting goes by latest state, so processed is counted under 50 and no longer under 40.
		assertEquals(1, admin.getCount(40));
		assertEquals(1, admin.getCount(50));
		assertEquals(2, admin.getTimeStamps().length);
		for (ConsumerNotificationGroups groups : new ConsumerNotificationGroups[] { admin.getNumberOfConsumerNotificationInCodes(),
				admin.getNumberOfConsumerProducernotificationsInCodes() }) {
			assertEquals(1, groups.getConsumerNotificationGroup().size());
			// Each list has one group for its single code, and its count is 3: two rows from ready
			// and one from processed. The count comes back as a string.
			assertEquals("3", groups.getConsumerNotificationGroup().get(0).getCount());
		}
	}
}
