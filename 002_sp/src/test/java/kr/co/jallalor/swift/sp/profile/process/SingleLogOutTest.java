/*
 * Checks the ways an SP session ends: SP-initiated logout in three bindings, IdP logout over SOAP
 * and over redirect, the session logout relayed to the IdP, and the error codes for bad logout
 * messages. Each test first signs alice on through signedOn and records her _sp_session cookie.
 * After logout it checks the browser (cookie gone, page shows "No session") and the SP's cache
 * directly, by sending the old cookie from a fresh browser. Binding and signing live in the SP's
 * shared configuration, set through SingleSignOnTest.use, so each test sets the ones it needs.
 */
package kr.co.jallalor.swift.sp.profile.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import kr.co.jallalor.swift.sp.Browser;
import kr.co.jallalor.swift.sp.SpTestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.LogoutResponse;

import stub.idp.Idp;

/** SP-initiated logout, the IdP's SOAP logout, its redirect logout and the local logout. */
public class SingleLogOutTest {

	/**
	 * This is the SP's session cookie name; its value is the key hasSession probes the cache with.
	 */
	private static final String COOKIE = "_sp_session";
	private static final String INDEX = SpTestServer.BASE + "/index.jsp";
	private static final String SERVICE = SpTestServer.BASE + "/SSO/singleLogOutService";

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
	}

	/** A browser signed on as alice, with the IdP agent set to the binding and signing. */
	private static Browser signedOn(String binding) throws Exception {
		SingleSignOnTest.use(binding, "TRUE");
		Browser browser = new Browser();
		SingleSignOnTest.signOn(browser, "alice");
		return browser;
	}

	/** Whether the SP's cache still holds the session: its page, asked with that cookie alone. */
	private static boolean hasSession(String sessionID) throws Exception {
		// A new Browser sends only this cookie header, so no other browser state affects the
		// answer. "No session" on the page means the SP's cache no longer knows the id.
		HttpRequest request = HttpRequest.newBuilder(URI.create(INDEX)).header("Cookie", COOKIE + "=" + sessionID).build();
		return !new Browser().send(request).body().contains("No session");
	}

	private static void assertLoggedOut(String run, Browser browser, String sessionID) throws Exception {
		// Three checks in turn: the browser dropped the cookie, the SP cache no longer has the id,
		// and the browser's own next visit sees no session.
		assertNull(run, browser.cookie(COOKIE));
		assertFalse(run, hasSession(sessionID));
		assertTrue(run, browser.open(INDEX).body.contains("No session"));
	}

	@Test
	public void spLogOutInEachBinding() throws Exception {
		for (String binding : new String[] {"REDIRECT", "POST", "ARTIFACT"}) {
			Browser browser = signedOn(binding);
			String session = browser.cookie(COOKIE);
			// The SP-initiated logout goes to the IdP in the configured binding and must come back
			// to the RelayState page with the session gone.
			Browser.Page page = browser.open(SpTestServer.BASE + "/SSO/singleLogOutRequest?RelayState=/index.jsp");
			assertEquals(binding + ": " + page.body, INDEX, page.url);
			assertTrue(binding, page.body.contains("No session"));
			assertLoggedOut(binding, browser, session);
		}
	}

	@Test
	public void idpLogsOutOverSoap() throws Exception {
		Browser browser = signedOn("REDIRECT");
		String session = browser.cookie(COOKIE);
		Browser.Page answer = new Browser().open(SpTestServer.IDP + "/soapLogOut?userId=alice");
		assertTrue(answer.body, answer.body.contains("<span id=\"status\">" + Idp.SUCCESS + "</span>"));
		assertFalse(hasSession(session));
		assertTrue(browser.open(INDEX).body.contains("No session"));
		// A second SOAP logout after the session is gone must still be answered with Success.
		answer = new Browser().open(SpTestServer.IDP + "/soapLogOut?userId=alice");
		assertTrue("no session left: " + answer.body, answer.body.contains("<span id=\"status\">" + Idp.SUCCESS + "</span>"));
	}

	@Test
	public void idpLogsOutOverRedirect() throws Exception {
		Browser browser = signedOn("POST");
		String session = browser.cookie(COOKIE);
		Browser.Page answer = browser.open(SpTestServer.IDP + "/redirectLogOut?userId=alice");
		assertEquals(answer.body, SpTestServer.IDP + "/redirectSLO", answer.url.replaceAll("\\?.*", ""));
		assertTrue(answer.body, answer.body.contains("<span id=\"status\">" + Idp.SUCCESS + "</span>"));
		assertLoggedOut("redirect", browser, session);
	}

	@Test
	public void sessionLogOutEndsAtTheIdp() throws Exception {
		Browser browser = signedOn("REDIRECT");
		String session = browser.cookie(COOKIE);
		// The session logout must hand the browser on to the IdP's sessionLogOut, which echoes the
		// RelayState it received.
		Browser.Page page = browser.open(SpTestServer.BASE + "/SSO/sessionLogOut?RelayState=/index.jsp&RSP=x");
		assertTrue(page.url, page.url.startsWith(SpTestServer.IDP + "/sessionLogOut"));
		assertTrue(page.body, page.body.contains("<span id=\"relayState\">/index.jsp</span>"));
		assertLoggedOut("session", browser, session);
	}

	@Test
	public void logOutErrors() throws Exception {
		SingleSignOnTest.use("POST", "TRUE");
		// A logout request without a session cookie is refused with 7210.
		assertTrue(new Browser().open(SpTestServer.BASE + "/SSO/singleLogOutRequest?RelayState=/index.jsp").body.contains("Error 7210"));
		HttpRequest unknown = HttpRequest.newBuilder(URI.create(SERVICE)).header("Cookie", COOKIE + "=unknown").build();
		// A cookie naming a session the cache doesn't hold gets 7212 rather than 7210.
		assertTrue(new Browser().send(unknown).body().contains("Error 7212"));

		Browser browser = signedOn("POST");
		Map<String, String> fields = logoutResponse();
		// A freshly signed LogoutResponse is accepted and ends on the index page.
		assertEquals(INDEX, browser.post(SERVICE, fields).url);
		// alice signs on again so that a session exists, which makes the repeated post fail as a
		// replay (7218) rather than for a missing session.
		SingleSignOnTest.signOn(browser, "alice");
		assertTrue(browser.post(SERVICE, fields).body.contains("Error 7218"));

		fields = logoutResponse();
		// Changing characters of the Base64 signature means it no longer verifies, so the SP
		// refuses the response with 7204.
		fields.put("Signature", fields.get("Signature").replace('A', 'B'));
		assertTrue(browser.post(SERVICE, fields).body.contains("Error 7204"));
	}

	/** The form fields of a signed POST-SimpleSign LogoutResponse of the IdP's. */
	private static Map<String, String> logoutResponse() throws Exception {
		// The response is addressed to SERVICE, which is where every logoutResponse form is
		// posted.
		LogoutResponse answer = Idp.message(LogoutResponse.DEFAULT_ELEMENT_NAME, SERVICE);
		answer.setStatus(Idp.status(Idp.SUCCESS));
		Idp.sign(answer);
		return Idp.simpleSignFields(answer, "/index.jsp");
	}
}
