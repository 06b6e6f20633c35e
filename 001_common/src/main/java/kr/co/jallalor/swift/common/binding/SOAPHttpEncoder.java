/*
 * Writes one SAML message to an HTTP servlet response as the Body of a SOAP 1.1 envelope. The
 * message is fixed at construction. messageEncode puts the response and the message into a new
 * context and hands that context to the OpenSAML SOAP 1.1 encoder.
 */
package kr.co.jallalor.swift.common.binding;

import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.encoding.HTTPSOAP11Encoder;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;

/**
 * Answers a SOAP request with the SAML message in the Body of a SOAP 1.1 envelope.
 */
public class SOAPHttpEncoder {

	private SAMLObject message;

	public SOAPHttpEncoder(SAMLObject message) {
		this.message = message;
	}

	/**
	 * Each call builds a new context, so the same encoder can write its one message to more than
	 * one response.
	 */
	public void messageEncode(HttpServletResponse response) throws MessageEncodingException {
		BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
		messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, false));
		messageContext.setOutboundSAMLMessage(message);
		new HTTPSOAP11Encoder().encode(messageContext);
	}
}
