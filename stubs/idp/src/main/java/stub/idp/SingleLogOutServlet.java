/*
 * Stand-in for the IdP's single logout (a sign-in service, not rebuilt). It keeps no sessions, so it
 * has no session of the user's to end; it answers the SP's LogoutRequest, logs a user out of the SP
 * over SOAP or redirect, and shows what the SP answered. Paths under /idp:
 * /singleLogOutResponse  the SP's LogoutRequest in any binding, answered with a signed LogoutResponse
 *                        to the SP's /singleLogOutService in the same binding;
 * /soapLogOut?userId=    a LogoutRequest for the user to the SP's /singleLogOutResponse over SOAP;
 * /redirectLogOut?userId= the same through the browser to the SP's /redirectSLO, whose
 *                        LogoutResponse comes back at /redirectSLO; the user id goes as RelayState
 *                        (the SP's check of a redirect signature wants one) and is shown with it;
 * /sessionLogOut         where the SP's local logout ends: shows the RelayState.
 */
package stub.idp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;

public class SingleLogOutServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String path = request.getServletPath();
			if (path.equals("/singleLogOutResponse")) {
				Idp.Received received = Idp.receive(request);
				String url = Idp.sp("/singleLogOutService");
				LogoutResponse answer = Idp.message(LogoutResponse.DEFAULT_ELEMENT_NAME, url);
				answer.setInResponseTo(((LogoutRequest) received.message).getID());
				answer.setStatus(Idp.status(Idp.SUCCESS));
				Idp.send(response, answer, received.binding, url, received.relayState);
			} else if (path.equals("/soapLogOut")) {
				String userID = request.getParameter("userId");
				LogoutRequest logout = logoutRequest(userID, Idp.sp("/singleLogOutResponse"));
				Idp.sign(logout);
				showStatus(response, (LogoutResponse) Idp.soap(Idp.sp("/singleLogOutResponse"), logout), userID);
			} else if (path.equals("/redirectLogOut")) {
				String userID = request.getParameter("userId");
				Idp.send(response, logoutRequest(userID, Idp.sp("/redirectSLO")), Idp.REDIRECT, Idp.sp("/redirectSLO"), userID);
			} else if (path.equals("/redirectSLO")) {
				Idp.Received received = Idp.receive(request);
				showStatus(response, (LogoutResponse) received.message, received.relayState);
			} else {
				Idp.page(response, "Logged out", "<p>RelayState: <span id=\"relayState\">"
						+ Idp.escape(String.valueOf(request.getParameter("RelayState"))) + "</span></p>");
			}
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Logout failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}

	/** A LogoutRequest naming the user by user id (the SP finds the session by it), valid for 5 minutes. */
	private static LogoutRequest logoutRequest(String userID, String destination) {
		LogoutRequest logout = Idp.message(LogoutRequest.DEFAULT_ELEMENT_NAME, destination);
		NameID nameID = Idp.build(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue(userID);
		logout.setNameID(nameID);
		logout.setNotOnOrAfter(new DateTime().plusMinutes(5));
		return logout;
	}

	private static void showStatus(HttpServletResponse response, LogoutResponse answer, String userID) throws IOException {
		Idp.page(response, "Logout of " + userID + " answered", "<p>Status: <span id=\"status\">"
				+ Idp.escape(answer.getStatus().getStatusCode().getValue()) + "</span></p>");
	}
}
