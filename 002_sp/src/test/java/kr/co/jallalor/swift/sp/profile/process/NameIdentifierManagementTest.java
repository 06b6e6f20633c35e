package kr.co.jallalor.swift.sp.profile.process;

import static kr.co.jallalor.swift.sp.profile.process.SingleSignOnTest.signOn;
import static kr.co.jallalor.swift.sp.profile.process.SingleSignOnTest.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.jallalor.swift.sp.Browser;
import kr.co.jallalor.swift.sp.SpTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.idp.Idp;

/**
 * Name identifier management from the IdP: federation insert, change and terminate in the
 * database, answered in the configured binding; and the ID federation of the assertion consumer.
 */
public class NameIdentifierManagementTest {

	/** The webapp's database (jetty-env.xml), read beside it in this JVM. */
	private static final String DB = "jdbc:h2:mem:iniswift;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '"
			+ SpTestServer.WEBAPP.resolve("WEB-INF/schema.sql").toAbsolutePath() + "'";
	/** The stand-in's URL that sends the SP a ManageNameIDRequest for alice, whose federation id is fed-alice. */
	private static final String REQUEST = SpTestServer.IDP + "/nameIdentifierManagementRequest?userId=alice&binding=";

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
	}

	@Before
	public void federationOn() {
		federation("TRUE");
	}

	@After
	public void federationOff() {
		federation("FALSE");
	}

	private static void federation(String value) {
		SpTestServer.configuration().setAgentElementValue(Idp.ENTITY_ID, "SwiftFederation", value);
	}

	@Test
	public void redirect() throws Exception {
		federateChangeAndTerminate("REDIRECT");
	}

	@Test
	public void postSimpleSign() throws Exception {
		federateChangeAndTerminate("POST");
	}

	@Test
	public void artifact() throws Exception {
		federateChangeAndTerminate("ARTIFACT");
	}

	/**
	 * Signed in as the local user bob, the request for alice federates bob with fed-alice, so that
	 * alice's sign-on ends as bob; then fed-alice becomes fed-alice-2, then the federation ends.
	 */
	private static void federateChangeAndTerminate(String binding) throws Exception {
		use(binding, "TRUE");
		Browser bob = localLogin("bob");
		assertEquals("[]", rows());
		assertSuccess(bob.open(REQUEST + binding));
		assertEquals("[bob|fed-alice|" + Idp.ENTITY_ID + "]", rows());
		Browser.Page page = signOn(new Browser(), "alice");
		assertEquals(SpTestServer.BASE + "/index.jsp", page.url);
		assertTrue(page.body, page.body.contains("<span id=\"userID\">bob</span>"));

		assertSuccess(bob.open(REQUEST + binding + "&newId=fed-alice-2"));
		assertEquals("[bob|fed-alice-2|" + Idp.ENTITY_ID + "]", rows());
		assertSuccess(bob.open(REQUEST + binding + "&terminate=true"));
		assertEquals("[]", rows());
	}

	/**
	 * bob's and carol's artifact answers are both made before the IdP resolves either, and each
	 * user is still federated with the id of that user's own request.
	 */
	@Test
	public void artifactAnswersOfTwoUsersKeepTheirOwnFederationIds() throws Exception {
		use("ARTIFACT", "TRUE");
		Browser bob = localLogin("bob");
		Browser carol = localLogin("carol");
		Browser.Page bobAnswer = answerOnly(bob, REQUEST + "ARTIFACT");
		Browser.Page carolAnswer = answerOnly(carol, SpTestServer.IDP + "/nameIdentifierManagementRequest?userId=bob&binding=ARTIFACT");
		assertSuccess(bob.post(bobAnswer.action, bobAnswer.fields));
		assertSuccess(carol.post(carolAnswer.action, carolAnswer.fields));
		assertEquals("[bob|fed-alice|" + Idp.ENTITY_ID + ", carol|fed-bob|" + Idp.ENTITY_ID + "]", rows());
		assertSuccess(bob.open(REQUEST + "ARTIFACT&terminate=true"));
		assertSuccess(carol.open(SpTestServer.IDP + "/nameIdentifierManagementRequest?userId=bob&binding=ARTIFACT&terminate=true"));
	}

	/** The SP's answer to the stand-in's request, not yet sent on to the IdP. */
	private static Browser.Page answerOnly(Browser browser, String url) throws Exception {
		Browser.Page form = browser.postOnly(url, Collections.<String, String>emptyMap());
		return browser.postOnly(form.action, form.fields);
	}

	@Test
	public void requestWithoutSessionCookieOrReplayedIsRefused() throws Exception {
		use("POST", "TRUE");
		assertTrue(localLogin("").open(REQUEST + "POST").body.contains("Error 7210"));

		Browser bob = localLogin("bob");
		Browser.Page form = bob.postOnly(REQUEST + "POST&terminate=true", Collections.<String, String>emptyMap());
		assertEquals(SpTestServer.BASE + "/SSO/nameIdentifierManagementService", form.action);
		assertSuccess(bob.post(form.action, form.fields));
		assertTrue(bob.post(form.action, form.fields).body.contains("Error 7218"));
	}

	/** Logs the user in through the local login form of the LoginFormPage; an empty id creates no session. */
	private static Browser localLogin(String userID) throws Exception {
		Browser browser = new Browser();
		Browser.Page page = browser.submit(browser.open(SpTestServer.BASE + "/index.jsp"), "userID", userID);
		assertEquals(SpTestServer.BASE + "/index.jsp", page.url);
		assertTrue(page.body, page.body.contains(userID.isEmpty() ? "name=\"userID\"" : "<span id=\"userID\">" + userID + "</span>"));
		return browser;
	}

	private static void assertSuccess(Browser.Page page) {
		assertTrue(page.url, page.url.startsWith(SpTestServer.IDP + "/nameIdentifierManagementService"));
		assertTrue(page.body, page.body.contains("<span id=\"status\">Success</span>"));
	}

	/** The rows of SWIFT_FEDERATION: user id|federation id|provider id. */
	private static String rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(DB);
				ResultSet rs = conn.createStatement().executeQuery("SELECT USER_ID, FEDERATION_ID, PROVIDER_ID FROM SWIFT_FEDERATION ORDER BY USER_ID")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			}
		}
		return rows.toString();
	}
}
