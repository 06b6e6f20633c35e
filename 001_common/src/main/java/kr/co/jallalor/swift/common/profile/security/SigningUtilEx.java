package kr.co.jallalor.swift.common.profile.security;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.opensaml.xml.security.SecurityException;

/**
 * Raw signatures of the HTTP-Redirect and POST-SimpleSign bindings, made and checked with the JCA
 * provider of the given name.
 */
public class SigningUtilEx {

	public static byte[] sign(PrivateKey privateKey, String jcaAlgorithmID, byte[] input, String providerName) throws SecurityException {
		try {
			java.security.Signature signature = java.security.Signature.getInstance(jcaAlgorithmID, providerName);
			signature.initSign(privateKey);
			signature.update(input);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new SecurityException("Signing with provider " + providerName + " failed", e);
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
