/*
 * Stand-in for the IdP's ManageNameIDService (a sign-in service, not rebuilt): takes the SP's
 * ManageNameIDResponse in any binding (an artifact is resolved at the SP) and shows its status.
 */
package stub.idp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.core.ManageNameIDResponse;

public class NameIdentifierManagementServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String status = ((ManageNameIDResponse) Idp.receive(request).message).getStatus().getStatusCode().getValue();
			Idp.page(response, "Name ID management", "<p>Status: <span id=\"status\">" + Idp.escape(status.substring(status.lastIndexOf(':') + 1)) + "</span></p>");
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Name ID management failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}
}
