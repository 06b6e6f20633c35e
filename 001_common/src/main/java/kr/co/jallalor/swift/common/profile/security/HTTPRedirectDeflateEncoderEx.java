/*
 * Encodes SAML messages with the HTTP-Redirect binding and signs the query string through
 * SigningUtilEx with a JCA provider named on each call. The two-argument encode stores the name
 * and then runs the superclass encoding, which reaches generateSignature.
 */
package kr.co.jallalor.swift.common.profile.security;

import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.credential.Credential;

/**
 * The HTTP-Redirect binding whose query string is signed with the JCA provider named at encode
 * time.
 */
public class HTTPRedirectDeflateEncoderEx extends HTTPRedirectDeflateEncoder {

	/**
	 * Set by the last two-argument encode, and null before any such call.
	 */
	private String providerName;

	public void encode(MessageContext messageContext, String providerName) throws MessageEncodingException {
		this.providerName = providerName;
		encode(messageContext);
	}

	@Override
	protected String generateSignature(Credential signingCredential, String algorithmURI, String queryString) throws MessageEncodingException {
		return SigningUtilEx.signWithURI(signingCredential, algorithmURI, queryString, providerName);
	}
}
