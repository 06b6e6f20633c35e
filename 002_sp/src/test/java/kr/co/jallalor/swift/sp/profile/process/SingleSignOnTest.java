package kr.co.jallalor.swift.sp.profile.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.jallalor.swift.sp.Browser;
import kr.co.jallalor.swift.sp.SpTestServer;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Response;

import stub.idp.Idp;
import stub.idp.SingleSignOnServlet;

/** SP-initiated single sign-on, its artifact responder, the assertion consumer and the SP's page. */
public class SingleSignOnTest {

	/**
	 * Without the RelayState parameter the SP refuses the request with 7223, as requestErrors
	 * shows.
	 */
	private static final String START = SpTestServer.BASE + "/SSO/singleSignOn?RelayState=/index.jsp";

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
	}

	/** Sets the IdP agent's binding and signing, as sp_config.xml would. */
	static void use(String binding, String signature) {
		// The values are set in the SP's running configuration object, so they take effect for the
		// next request without a reload.
		SpTestServer.configuration().setAgentAttributeValue(Idp.ENTITY_ID, "SAMLBinding", "type", binding);
		SpTestServer.configuration().setAgentAttributeValue(Idp.ENTITY_ID, "Certificate", "useSignature", signature);
	}

	/** Signs on at the IdP stand-in as the user and returns the page the SP ends on. */
	static Browser.Page signOn(Browser browser, String userID) throws Exception {
		Browser.Page login = browser.open(START);
		assertTrue(login.url, login.url.startsWith(SpTestServer.IDP + "/singleSignOn"));
		// Submitting follows the whole chain back through the SP's consumer (and artifact
		// resolution under ARTIFACT) to the final SP page.
		return browser.submit(login, "userId", userID);
	}

	@Test
	public void signOnInEachBindingWithAndWithoutSignatures() throws Exception {
		// Three bindings times two signing settings gives six runs, each with two independent
		// browsers.
		for (String binding : new String[] {"REDIRECT", "POST", "ARTIFACT"}) {
			for (String signature : new String[] {"TRUE", "FALSE"}) {
				use(binding, signature);
				Browser a = new Browser();
				Browser b = new Browser();
				Browser.Page pageA = signOn(a, "alice");
				// bob signs on in his own browser after alice. The later check that alice's
				// browser still shows alice proves sessions are kept per cookie, not overwritten.
				Browser.Page pageB = signOn(b, "bob");
				String run = binding + "/" + signature + ": ";
				assertEquals(run + pageA.body, SpTestServer.BASE + "/index.jsp", pageA.url);
				assertTrue(run + pageA.body, pageA.body.contains("<span id=\"userID\">alice</span>"));
				assertTrue(run + pageA.body, pageA.body.contains("name=Alice Kim") && pageA.body.contains("dept=Sales"));
				assertTrue(run + pageA.body, pageA.body.contains(SingleSignOnServlet.AUTHN_CONTEXT_CLASS));
				assertNotNull(run, a.cookie("_sp_session"));
				assertTrue(run + pageB.body, pageB.body.contains("<span id=\"userID\">bob</span>") && pageB.body.contains("dept=Research"));
				assertTrue(run, a.open(SpTestServer.BASE + "/index.jsp").body.contains("alice"));
			}
		}
	}

	@Test
	public void aSignedOnSessionIsLiveAndAnUnknownOneExpired() throws Exception {
		use("REDIRECT", "TRUE");
		Browser browser = new Browser();
		signOn(browser, "alice");
		// The cookie from sign-on names a live session in the SP's session store, while an id
		// never issued counts as expired.
		assertFalse(SpTestServer.sessions().isExpiredSession(browser.cookie("_sp_session")));
		assertTrue(SpTestServer.sessions().isExpiredSession("unknown"));
	}

	@Test
	public void unknownUserIsAskedAgain() throws Exception {
		use("POST", "TRUE");
		Browser browser = new Browser();
		Browser.Page again = browser.submit(browser.open(START), "userId", "nobody");
		assertTrue(again.body.contains("Unknown user: nobody") && again.fields.containsKey("token"));
	}

	@Test
	public void requestErrors() throws Exception {
		use("REDIRECT", "TRUE");
		Browser browser = new Browser();
		// Leaving out RelayState gives 7223, and an entity_id the SP has no agent for gives 7219.
		assertTrue(browser.open(SpTestServer.BASE + "/SSO/singleSignOn").body.contains("Error 7223"));
		assertTrue(browser.open(START + "&entity_id=http://nowhere").body.contains("Error 7219"));
	}

	@Test
	public void replayedForgedAndExpiredResponsesAreRefused() throws Exception {
		use("POST", "TRUE");
		Browser browser = new Browser();
		Browser.Page form = responseForm(browser);
		// The intercepted response is accepted once; posting it again is refused as a replay with
		// 7218.
		assertEquals(SpTestServer.BASE + "/index.jsp", browser.post(form.action, form.fields).url);
		assertTrue(browser.post(form.action, form.fields).body.contains("Error 7218"));

		form = responseForm(browser);
		Map<String, String> forged = new LinkedHashMap<String, String>(form.fields);
		// Altering the signature field of an otherwise untouched form makes verification fail,
		// giving 7204.
		forged.put("Signature", form.fields.get("Signature").replace('A', 'B'));
		assertTrue(browser.post(form.action, forged).body.contains("Error 7204"));

		// The response carries times of two hours ago and five minutes after that, so the whole
		// window lies in the past. Because it is properly signed, only the time check can reject
		// it, giving 7207.
		DateTime past = new DateTime().minusHours(2);
		Response expired = SingleSignOnServlet.response("_expired", form.action, Idp.user("alice"), past, past.plusMinutes(5));
		Idp.sign(expired);
		assertTrue(browser.post(form.action, Idp.simpleSignFields(expired, "/index.jsp")).body.contains("Error 7207"));
	}

	/** The IdP's self-submitting POST-SimpleSign form for alice, taken before it is sent. */
	private static Browser.Page responseForm(Browser browser) throws Exception {
		Browser.Page login = browser.open(START);
		// The login form's own fields, such as its token, are kept, and userId is added as submit
		// would add it.
		Map<String, String> fields = new LinkedHashMap<String, String>(login.fields);
		fields.put("userId", "alice");
		// postOnly returns the IdP's self-submitting form without sending it to the SP, so the
		// test can post it as many times as it wants.
		Browser.Page form = browser.postOnly(login.action, fields);
		assertEquals(SpTestServer.BASE + "/SSO/singleSignOnService", form.action);
		return form;
	}
}
