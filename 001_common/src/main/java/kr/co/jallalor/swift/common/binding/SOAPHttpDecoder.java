/*
 * Decodes a SOAP 1.1 SAML message from a servlet request into a new SAML message context, which it
 * returns. The request is wrapped as the inbound transport first because the decoder reads the
 * message from the context's transport.
 */
package kr.co.jallalor.swift.common.binding;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPHttpDecoder {

	private BasicSAMLMessageContext messageContext;
	private	SAMLMessageDecoder decoder;

	private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpDecoder.class);

	public BasicSAMLMessageContext messageDecode (HttpServletRequest request) throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
		messageContext = new BasicSAMLMessageContext();

		messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));

		decoder = new HTTPSOAP11Decoder();
		// decode fills the context in place; decoding and security failures propagate as the
		// declared exceptions.
		decoder.decode(messageContext);

		return messageContext;
	}
}
