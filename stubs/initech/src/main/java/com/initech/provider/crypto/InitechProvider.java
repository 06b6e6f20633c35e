/*
 * Stand-in for the vendor's com.initech JCA provider (not served by any registry). It registers a
 * provider named "Initech" whose algorithms are handed on to BouncyCastle, under the names that the
 * callers ask for.
 */
package com.initech.provider.crypto;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class InitechProvider extends Provider {

	private static final long serialVersionUID = 1L;
	public static final String NAME = "Initech";

	/** type, name asked for, BouncyCastle name */
	private static final String[][] HANDED_ON = {
		{"Signature", "SHA1withRSA", "SHA1withRSA"},
		{"Signature", "SHA256withRSA", "SHA256withRSA"},
		{"Signature", "SHA384withRSA", "SHA384withRSA"},
		{"Signature", "SHA512withRSA", "SHA512withRSA"},
		{"MessageDigest", "SHA-1", "SHA-1"},
		{"Mac", "HmacSHA1", "HmacSHA1"},
		{"Cipher", "SEED", "SEED"},
		{"Cipher", "RSA/ECB/OAEP20Padding", "RSA/OAEP"},
	};

	public InitechProvider() {
		super(NAME, 1.0, "Initech stand-in handing on to BouncyCastle");
		Provider bc = new BouncyCastleProvider();
		for (String[] s : HANDED_ON) {
			putService(new Service(this, s[0], s[1], bc.getService(s[0], s[2]).getClassName(), null, null));
		}
		putService(new Service(this, "SecureRandom", "FIPS186-2Appendix3", Random.class.getName(), null, null));
		putService(new Service(this, "SecretKeyFactory", "SEED", SeedKeyFactory.class.getName(), null, null));
	}

	/** Registers the provider once, after the JVM's own providers. */
	public static synchronized void addAsProvider(boolean first, boolean second) {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new InitechProvider());
		}
	}

	/** Random bytes from the JDK's default SecureRandom. */
	public static class Random extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private final SecureRandom random = new SecureRandom();

		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}

	/** A SEED key is its raw bytes, given as a SecretKeySpec. */
	public static class SeedKeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec keySpec) {
			return new SecretKeySpec(((SecretKeySpec) keySpec).getEncoded(), "SEED");
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) {
			return new SecretKeySpec(key.getEncoded(), "SEED");
		}

		protected SecretKey engineTranslateKey(SecretKey key) {
			return new SecretKeySpec(key.getEncoded(), "SEED");
		}
	}
}
