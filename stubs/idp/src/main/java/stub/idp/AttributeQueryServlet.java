/*
 * Stand-in for the IdP's attribute service (a sign-in service, not rebuilt): takes the SP's
 * AttributeQuery in any binding and answers the SP's attribute consumer, in the same binding, with a
 * signed Response holding the user's current values from the users file.
 */
package stub.idp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;

public class AttributeQueryServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			Idp.Received received = Idp.receive(request);
			AttributeQuery query = (AttributeQuery) received.message;
			String[] user = Idp.user(query.getSubject().getNameID().getValue());
			if (user == null) {
				throw new IllegalArgumentException("Unknown user: " + query.getSubject().getNameID().getValue());
			}
			String binding = request.getParameter("SAMLart") != null ? Idp.ARTIFACT : "GET".equals(request.getMethod()) ? Idp.REDIRECT : Idp.SIMPLE_SIGN;
			Idp.send(response, response(query.getID(), user), binding, Idp.sp("/attributeQueryService"), received.relayState);
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Attribute query failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}

	/** The Response: one Assertion about the user whose first Attribute holds the user's values untyped, valid for five minutes. */
	private static Response response(String inResponseTo, String[] user) {
		Response response = Idp.message(Response.DEFAULT_ELEMENT_NAME, Idp.sp("/attributeQueryService"));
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
		conditions.setNotBefore(new DateTime().minusMinutes(1));
		conditions.setNotOnOrAfter(new DateTime().plusMinutes(5));
		assertion.setConditions(conditions);
		AttributeStatement statement = Idp.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		statement.getAttributes().add(SingleSignOnServlet.attribute("userInfo", user, 1, user.length - 1));
		assertion.getAttributeStatements().add(statement);
		response.getAssertions().add(assertion);
		return response;
	}
}
