/*
 * Stand-in for the IdP's ArtifactResolutionService (a sign-in service, not rebuilt): answers the SP's
 * SOAP ArtifactResolve with the message the artifact stands for, once.
 */
package stub.idp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.saml2.binding.encoding.HTTPSOAP11Encoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;

public class ArtifactResolveServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			BasicSAMLMessageContext context = new BasicSAMLMessageContext();
			context.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			new HTTPSOAP11Decoder().decode(context);
			ArtifactResolve resolve = (ArtifactResolve) context.getInboundSAMLMessage();

			ArtifactResponse answer = Idp.message(ArtifactResponse.DEFAULT_ELEMENT_NAME, null);
			answer.setInResponseTo(resolve.getID());
			answer.setStatus(Idp.status(Idp.SUCCESS));
			answer.setMessage(Idp.takeArtifact(resolve.getArtifact().getArtifact()));

			BasicSAMLMessageContext out = new BasicSAMLMessageContext();
			out.setOutboundMessageTransport(new HttpServletResponseAdapter(response, false));
			out.setOutboundSAMLMessage(answer);
			new HTTPSOAP11Encoder().encode(out);
		} catch (Exception e) {
			response.sendError(500, String.valueOf(e));
		}
	}
}
