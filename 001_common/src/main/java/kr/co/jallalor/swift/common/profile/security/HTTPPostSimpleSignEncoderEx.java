/*
 * Encodes SAML messages with the HTTP-POST-SimpleSign binding and signs the form data through
 * SigningUtilEx with a JCA provider named on each call. The two-argument encode stores the
 * provider name in a field and then runs the superclass encoding, which reaches the overridden
 * generateSignature.
 */
package kr.co.jallalor.swift.common.profile.security;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.credential.Credential;

/**
 * The HTTP-POST-SimpleSign binding whose form data is signed with the JCA provider named at encode
 * time.
 */
public class HTTPPostSimpleSignEncoderEx extends HTTPPostSimpleSignEncoder {

	/**
	 * Holds the name set by the last two-argument encode, and null before any such call.
	 */
	private String providerName;

	public HTTPPostSimpleSignEncoderEx(VelocityEngine engine, String templateId) {
		super(engine, templateId);
	}

	public void encode(MessageContext messageContext, String providerName) throws MessageEncodingException {
		this.providerName = providerName;
		encode(messageContext);
	}

	@Override
	protected String generateSignature(Credential signingCredential, String algorithmURI, String formData) throws MessageEncodingException {
		return SigningUtilEx.signWithURI(signingCredential, algorithmURI, formData, providerName);
	}
}
