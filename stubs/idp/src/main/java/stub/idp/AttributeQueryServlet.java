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
import org.opensaml.saml2.core.AttributeQuery;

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
			// the same Response as at sign-on: its first Attribute holds the user's values as the file has them now
			String url = Idp.sp("/attributeQueryService");
			DateTime now = new DateTime();
			Idp.send(response, SingleSignOnServlet.response(query.getID(), url, user, now.minusMinutes(1), now.plusMinutes(5)), received.binding, url, received.relayState);
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Attribute query failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}
}
