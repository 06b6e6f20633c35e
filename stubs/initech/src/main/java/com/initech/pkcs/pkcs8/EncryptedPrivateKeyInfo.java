/*
 * Stand-in for the vendor's com.initech library (not served by any registry): a password-encrypted
 * PKCS#8 private key in DER form, decrypted with the JDK's PBE ciphers.
 */
package com.initech.pkcs.pkcs8;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.initech.asn1.ASN1Exception;

public class EncryptedPrivateKeyInfo {

	private final javax.crypto.EncryptedPrivateKeyInfo info;

	public EncryptedPrivateKeyInfo(byte[] der) throws ASN1Exception {
		try {
			info = new javax.crypto.EncryptedPrivateKeyInfo(der);
		} catch (IOException e) {
			throw new ASN1Exception("Not an EncryptedPrivateKeyInfo", e);
		}
	}

	/** Returns the RSA private key; a wrong password fails with BadPaddingException or InvalidKeySpecException. */
	public PrivateKey decrypt(PBEKeySpec password) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		String algorithm = info.getAlgName();
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(password), info.getAlgParameters());
		return KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(cipher));
	}
}
