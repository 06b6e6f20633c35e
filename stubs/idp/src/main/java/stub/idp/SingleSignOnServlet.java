/*
 * Stand-in for the IdP's sign-on (a sign-in service, not rebuilt): takes the SP's AuthnRequest in any
 * binding, asks for a user id, and answers the SP with a signed Response for a known user.
 */
package stub.idp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSAny;

public class SingleSignOnServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static final String AUTHN_CONTEXT_CLASS = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

	/** AuthnRequests waiting for their user's login, by the form's token. */
	private static final Map<String, Idp.Received> PENDING = new ConcurrentHashMap<String, Idp.Received>();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String token = request.getParameter("token");
			if (token == null) {
				token = Idp.newID();
				PENDING.put(token, Idp.receive(request));
				loginForm(response, token, "");
				return;
			}
			String[] user = Idp.user(request.getParameter("userId"));
			Idp.Received pending = PENDING.get(token);
			if (user == null) {
				loginForm(response, token, "<p class=\"error\">Unknown user: " + Idp.escape(String.valueOf(request.getParameter("userId"))) + "</p>");
				return;
			}
			PENDING.remove(token);
			AuthnRequest authnRequest = (AuthnRequest) pending.message;
			String acs = authnRequest.getAssertionConsumerServiceURL();
			DateTime now = new DateTime();
			Idp.send(response, response(authnRequest.getID(), acs, user, now.minusMinutes(1), now.plusMinutes(5)),
					authnRequest.getProtocolBinding(), acs, pending.relayState);
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Sign-on failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}

	private static void loginForm(HttpServletResponse response, String token, String message) throws IOException {
		Idp.page(response, "Sign on", message + "<form method=\"post\" action=\"/idp/singleSignOn\">"
				+ "<input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"
				+ "User id: <input type=\"text\" name=\"userId\"/> <input type=\"submit\" value=\"Sign on\"/></form>");
	}

	/**
	 * The Response for the user: one Assertion whose first Attribute holds the user's values untyped,
	 * whose second holds the federation id, valid from notBefore until notOnOrAfter.
	 */
	public static Response response(String inResponseTo, String acs, String[] user, DateTime notBefore, DateTime notOnOrAfter) {
		Response response = Idp.message(Response.DEFAULT_ELEMENT_NAME, acs);
		response.setInResponseTo(inResponseTo);
		response.setStatus(Idp.status(Idp.SUCCESS));

		Assertion assertion = Idp.build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Idp.newID());
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(Idp.issuer());
		NameID nameID = Idp.build(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue(user[0]);
		Subject subject = Idp.build(Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(nameID);
		assertion.setSubject(subject);
		Conditions conditions = Idp.build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(notBefore);
		conditions.setNotOnOrAfter(notOnOrAfter);
		assertion.setConditions(conditions);

		AttributeStatement statement = Idp.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		statement.getAttributes().add(attribute("userInfo", user, 1, user.length - 1));
		statement.getAttributes().add(attribute("federationID", user, user.length - 1, user.length));
		assertion.getAttributeStatements().add(statement);

		AuthnContextClassRef classRef = Idp.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(AUTHN_CONTEXT_CLASS);
		AuthnContext authnContext = Idp.build(AuthnContext.DEFAULT_ELEMENT_NAME);
		authnContext.setAuthnContextClassRef(classRef);
		AuthnStatement authnStatement = Idp.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		authnStatement.setAuthnInstant(new DateTime());
		authnStatement.setAuthnContext(authnContext);
		assertion.getAuthnStatements().add(authnStatement);

		response.getAssertions().add(assertion);
		return response;
	}

	/** An Attribute with the fields from..to-1 as untyped values. */
	public static Attribute attribute(String name, String[] fields, int from, int to) {
		Attribute attribute = Idp.build(Attribute.DEFAULT_ELEMENT_NAME);
		attribute.setName(name);
		for (int i = from; i < to; i++) {
			XSAny value = (XSAny) Configuration.getBuilderFactory().getBuilder(XSAny.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
			value.setTextContent(fields[i]);
			attribute.getAttributeValues().add(value);
		}
		return attribute;
	}
}
