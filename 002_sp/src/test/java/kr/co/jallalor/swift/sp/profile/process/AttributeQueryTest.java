package kr.co.jallalor.swift.sp.profile.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.jallalor.swift.sp.Browser;
import kr.co.jallalor.swift.sp.SpTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Attribute query: the query in each binding, its artifact responder, and the consumer of the IdP's answer. */
public class AttributeQueryTest {

	/**
	 * RelayState=/index.jsp sends the browser back to the SP's page once the answer is consumed,
	 * which is what the url check after the query relies on.
	 */
	private static final String QUERY = SpTestServer.BASE + "/SSO/attributeQuery?RelayState=/index.jsp";
	private static String users;

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
		// This text is kept as it was before any edit, and setDept always substitutes into it, so
		// edits never compound: setDept("Audit POST") followed by setDept("Sales") writes back the
		// original file.
		users = new String(Files.readAllBytes(SpTestServer.IDP_USERS), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void restoreUsers() throws Exception {
		// Writing Sales restores the original text, because the substitution leaves the text
		// unchanged when the department is Sales.
		setDept("Sales");
	}

	/** Gives alice the department in the IdP stand-in's users file. */
	private static void setDept(String dept) throws Exception {
		// Every "|Sales|" field in the file is replaced, not just alice's. A file without that
		// field is written back unchanged.
		Files.write(SpTestServer.IDP_USERS, users.replace("|Sales|", "|" + dept + "|").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void queryBringsTheCurrentValuesInEachBinding() throws Exception {
		// Each binding gets a fresh browser and session, and starts again from Sales, so one
		// binding's result can't leak into the next.
		for (String binding : new String[] {"REDIRECT", "POST", "ARTIFACT"}) {
			SingleSignOnTest.use(binding, "TRUE");
			setDept("Sales");
			Browser browser = new Browser();
			// The session's values come from this sign-on with Sales. The department is changed
			// only afterwards, so "dept=Audit REDIRECT" (for example) can only come from the new
			// query.
			assertTrue(binding, SingleSignOnTest.signOn(browser, "alice").body.contains("dept=Sales"));
			setDept("Audit " + binding);
			Browser.Page page = browser.open(QUERY);
			assertTrue(binding + ": " + page.url, page.url.endsWith("/index.jsp"));
			// The unchanged name must still be present, which shows the query returned the whole
			// attribute set along with the new department.
			assertTrue(binding + ": " + page.body, page.body.contains("dept=Audit " + binding) && page.body.contains("name=Alice Kim"));
		}
	}

	@Test
	public void missingCookieReplayedAndForgedAnswersAreRefused() throws Exception {
		SingleSignOnTest.use("POST", "TRUE");
		setDept("Sales");
		// A fresh browser holds no SP session cookie, so the query is refused with 7210 before
		// anything is sent to the IdP.
		assertTrue(new Browser().open(QUERY).body.contains("Error 7210"));

		Browser browser = new Browser();
		SingleSignOnTest.signOn(browser, "alice");
		Browser.Page answer = answerForm(browser);
		// The same answer is posted twice: the first is consumed and shows Sales, and the second
		// is refused as a replay with 7218.
		assertTrue(browser.post(answer.action, answer.fields).body.contains("dept=Sales"));
		assertTrue(browser.post(answer.action, answer.fields).body.contains("Error 7218"));

		answer = answerForm(browser);
		// The fields are copied so that every field except SAMLResponse, including any signature
		// field, is posted exactly as the IdP produced it.
		Map<String, String> forged = new LinkedHashMap<String, String>(answer.fields);
		String xml = new String(Base64.getDecoder().decode(answer.fields.get("SAMLResponse")), StandardCharsets.UTF_8);
		assertTrue(xml.contains(">Sales<"));
		// The XML is decoded, Sales is swapped for Admin and the result is re-encoded. The altered
		// content no longer matches what was signed, so the SP answers 7204.
		forged.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(">Sales<", ">Admin<").getBytes(StandardCharsets.UTF_8)));
		assertTrue(browser.post(answer.action, forged).body.contains("Error 7204"));
	}

	/** The IdP stand-in's self-submitting POST-SimpleSign answer, taken before it is sent. */
	private static Browser.Page answerForm(Browser browser) throws Exception {
		// The first postOnly gets the SP's query form addressed to the IdP. The second posts that
		// form to the IdP and keeps its answer without submitting it to the SP.
		Browser.Page query = browser.postOnly(SpTestServer.BASE + "/SSO/attributeQuery", Collections.singletonMap("RelayState", "/index.jsp"));
		Browser.Page answer = browser.postOnly(query.action, query.fields);
		// This guards that the intercepted answer targets the SP's attribute consumer, so the
		// later posts reach that service.
		assertEquals(SpTestServer.BASE + "/SSO/attributeQueryService", answer.action);
		return answer;
	}
}
