package kr.co.jallalor.swift.common.profile.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.util.Base64;

/**
 * Raw signatures of the HTTP-Redirect and POST-SimpleSign bindings, made and checked with the JCA
 * provider of the given name.
 */
public class SigningUtilEx {

	/**
	 * Base64 of the signature over the UTF-8 bytes of the text, with the credential's private key and
	 * the algorithm of the XML Signature URI, as the binding encoders put it in their Signature field.
	 */
	public static String signWithURI(Credential credential, String algorithmURI, String text, String providerName) throws MessageEncodingException {
		try {
			java.security.Signature signature = java.security.Signature.getInstance(SecurityHelper.getAlgorithmIDFromURI(algorithmURI), providerName);
			signature.initSign((PrivateKey) SecurityHelper.extractSigningKey(credential));
			signature.update(text.getBytes("UTF-8"));
			return Base64.encodeBytes(signature.sign(), Base64.DONT_BREAK_LINES);
		} catch (GeneralSecurityException e) {
			throw new MessageEncodingException("Signing with provider " + providerName + " failed", e);
		} catch (UnsupportedEncodingException e) {
			throw new MessageEncodingException("UTF-8 is not supported", e);
		}
	}

	public static boolean verify(PublicKey publicKey, String jcaAlgorithmID, byte[] signatureValue, byte[] input, String providerName) throws SecurityException {
		try {
			java.security.Signature signature = java.security.Signature.getInstance(jcaAlgorithmID, providerName);
			signature.initVerify(publicKey);
			signature.update(input);
			return signature.verify(signatureValue);
		} catch (GeneralSecurityException e) {
			throw new SecurityException("Verifying with provider " + providerName + " failed", e);
		}
	}
}
