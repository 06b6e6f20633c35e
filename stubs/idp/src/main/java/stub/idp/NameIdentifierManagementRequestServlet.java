/*
 * Stand-in for the IdP's name identifier management (a sign-in service, not rebuilt): sends the SP,
 * through the browser that comes here (it carries the SP's session cookie), a signed
 * ManageNameIDRequest whose NameID is the federation id of the users file's userId. With newId it
 * carries that NewID (the SP changes the federation id), with terminate a Terminate (the SP ends the
 * federation), else an empty NewID (the SP federates its signed-in user with that id). binding:
 * REDIRECT, POST (POST-SimpleSign) or ARTIFACT, as in the SP's sp_config.xml.
 */
package stub.idp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.ManageNameIDRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NewID;
import org.opensaml.saml2.core.Terminate;

public class NameIdentifierManagementRequestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String[] user = Idp.user(request.getParameter("userId"));
			String url = Idp.spMetadata().getSPSSODescriptor(SAMLConstants.SAML20P_NS).getManageNameIDServices().get(0).getLocation();
			ManageNameIDRequest message = Idp.message(ManageNameIDRequest.DEFAULT_ELEMENT_NAME, url);
			NameID nameID = Idp.build(NameID.DEFAULT_ELEMENT_NAME);
			nameID.setValue(user[user.length - 1]);
			message.setNameID(nameID);
			if (request.getParameter("terminate") != null) {
				message.setTerminate(Idp.<Terminate>build(Terminate.DEFAULT_ELEMENT_NAME));
			} else {
				NewID newID = Idp.build(NewID.DEFAULT_ELEMENT_NAME);
				newID.setNewID(request.getParameter("newId"));
				message.setNewID(newID);
			}
			String binding = request.getParameter("binding");
			Idp.send(response, message, "REDIRECT".equals(binding) ? Idp.REDIRECT : "ARTIFACT".equals(binding) ? Idp.ARTIFACT : Idp.SIMPLE_SIGN,
					url, "/index.jsp");
		} catch (Exception e) {
			response.setStatus(400);
			Idp.page(response, "Name ID management failed", "<p>" + Idp.escape(String.valueOf(e)) + "</p>");
		}
	}
}
