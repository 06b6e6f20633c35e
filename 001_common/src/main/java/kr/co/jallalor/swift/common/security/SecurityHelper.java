/*
 * Static cryptographic helpers built on a provider registered when the class loads: SEED-CBC
 * encryption, RSA OAEP encryption and signatures, an HMAC and a nonce, plus loading of private
 * keys, public keys and certificates from files or bytes. The private-key loaders parse PKCS#8
 * encrypted key data. They either use the caller's password directly or first recover it by
 * SEED-decrypting a Base64 value with the class-level key and IV. Signing, verifying and the RSA
 * methods log failures and return null or false, while the SEED and key-loading methods pass
 * exceptions to the caller. The HMAC key is filled once at class load and shared by every later
 * call.
 */
package kr.co.jallalor.swift.common.security;

import com.initech.asn1.ASN1Exception;
import com.initech.cryptox.util.Base64Util;
import com.initech.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.initech.provider.crypto.InitechProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.ssl.util.Hex;
import org.joda.time.DateTime;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityHelper{
	// Register the Initech crypto provider before any algorithm lookup
	static {
		InitechProvider.addAsProvider(true, false);
	}

	// Drawn at random when the class loads, so the key of getHmac is known to no one outside this process.
	private static final byte []	hmacKey	= new byte[16];
	static {
		new SecureRandom().nextBytes(hmacKey);
	}
	/**
	 * Algorithm name for generateKey; it is upper-cased before the factory lookup.
	 */
	private final static String		KEY_ENCRYPTION_ALGORITHM	= "DES";
	private static final String		HMAC_ALGORITHM				= "HmacSHA1";
	 /**
	  * Default SEED key and IV, turned into bytes with getBytes. They are used by the one-argument
	  * encrypt and decrypt, by checkEmgcKey and by the password recovery in GetSamlKey and
	  * GetPriKey. Changing them stops stored values made with them from decrypting.
	  */
	 private static final String		_key						= "";
	 private static final String		_iv							= "";
	 /**
	  * Plain value that checkEmgcKey compares the decrypted input against.
	  */
	 private static final String		emgckey						= "";
	private static final Logger LOG = LoggerFactory.getLogger(SecurityHelper.class);
	 
	
	
	/**
	 * DESKeySpec reads only the first 8 of the 16 hmacKey bytes, so the key is new on each class
	 * load and identical for all calls within one load.
	 */
	public static Key generateKey() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException{
		String			alg		= StringUtils.upperCase(KEY_ENCRYPTION_ALGORITHM);
		KeySpec			keySpec	= new DESKeySpec(hmacKey);
		SecretKeyFactory	keyFactory	= SecretKeyFactory.getInstance(alg);
		return keyFactory.generateSecret(keySpec);
	}

	
	/**
	 * Keys HmacSHA1 with the DES key from generateKey and encodes the message with the platform
	 * default charset. The 20-byte MAC becomes 28 Base64 characters. Because the key is random per
	 * load, a MAC made before a restart or in another process will not match.
	 */
	public static String getHmac(String strMsg) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException{
		SecretKey	key  = (SecretKey)generateKey();
		Mac		mac  = Mac.getInstance(HMAC_ALGORITHM, "Initech");
		mac.init(key);
		return Base64.encodeBytes(mac.doFinal(strMsg.getBytes()));
	}
	
	public static String makeNounce(String ip) throws NoSuchAlgorithmException, NoSuchProviderException{
		byte[] rdBytes = new byte[16];  
		SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Initech");
		random.nextBytes(rdBytes);    
		StringBuilder sb = new StringBuilder();
		sb.append(ip);
		sb.append("|");
		sb.append(String.valueOf(new DateTime().getMillis()));
		sb.append("|");
		sb.append(new String(rdBytes));
		return	Hex.encode(sb.toString().getBytes());
	}
	
	/**
	 * Reads the whole key file, parses it as PKCS#8 EncryptedPrivateKeyInfo and decrypts it with a
	 * password recovered from encPassword.
	 */
	public static PrivateKey GetSamlKey(String FilePath,String encPassword) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ASN1Exception, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidParameterSpecException{
		InputStream fs = new FileInputStream(FilePath) ;
		byte encKeyBytes[] = new byte[fs.available() ];
		fs.read( encKeyBytes) ;
		fs.close() ;
		EncryptedPrivateKeyInfo ePrivK = new 
				EncryptedPrivateKeyInfo( encKeyBytes);
				// encPassword must be Base64 text of SEED-CBC ciphertext under the class key and
				// IV. The plaintext bytes become the PBE password.
				String key_password = (new String( decrypt(_key.getBytes(), _iv.getBytes(),encPassword)));
		PBEKeySpec pbeKeySpec = new PBEKeySpec( key_password.toCharArray());
		return ePrivK.decrypt(pbeKeySpec);
	}
	
	/**
	 * Same as GetSamlKey, except that inputPasswd is used as the PBE password without any recovery
	 * step.
	 */
	public static PrivateKey GetSamlKeyByInputPasswd(String FilePath,String inputPasswd) throws IOException, ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, BadPaddingException, InvalidParameterSpecException{
		InputStream fs = new FileInputStream(FilePath) ;
		byte encKeyBytes[] = new byte[fs.available() ];
		fs.read( encKeyBytes) ;
		fs.close() ;
		EncryptedPrivateKeyInfo ePrivK = new 
				EncryptedPrivateKeyInfo( encKeyBytes);
		PBEKeySpec pbeKeySpec = new PBEKeySpec( inputPasswd.toCharArray());
		return ePrivK.decrypt(pbeKeySpec);
	}
	
	/**
	 * The file must hold DER-encoded X.509 SubjectPublicKeyInfo for an RSA key. ReadFile returns
	 * null instead of throwing when the file cannot be read.
	 */
	public static PublicKey GetSamlPubKey(String PubKeyFilePath) throws NoSuchAlgorithmException, InvalidKeySpecException{
		X509EncodedKeySpec					pubSpec	= new X509EncodedKeySpec(ReadFile(PubKeyFilePath));
		KeyFactory						keyFactory	= KeyFactory.getInstance("RSA");
		return	keyFactory.generatePublic(pubSpec);
	}
	
	
	/**
	 * Byte-array form of GetSamlKey. The caller supplies the PKCS#8 encrypted bytes, and the
	 * password is recovered the same way.
	 */
	public static PrivateKey GetPriKey(byte encKeyBytes[],String encPassword) throws IOException, ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidParameterSpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{

		EncryptedPrivateKeyInfo ePrivK = new 
				EncryptedPrivateKeyInfo( encKeyBytes);
				String key_password = (new String( decrypt(_key.getBytes(), _iv.getBytes(),encPassword)));
		PBEKeySpec pbeKeySpec = new PBEKeySpec( key_password.toCharArray());
		return ePrivK.decrypt(pbeKeySpec);
	}
	
	/**
	 * Byte-array form of GetSamlKeyByInputPasswd, with the caller's password used as is.
	 */
	public static PrivateKey GetPriKeyByInputPasswd(byte encKeyBytes[],String inputPasswd) throws ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, BadPaddingException, InvalidParameterSpecException, IOException{

		EncryptedPrivateKeyInfo ePrivK = new 
				EncryptedPrivateKeyInfo( encKeyBytes);
		PBEKeySpec pbeKeySpec = new PBEKeySpec( inputPasswd.toCharArray());
		return ePrivK.decrypt(pbeKeySpec);
	}
	
	/**
	 * Loads a certificate file and returns its public key. Any read or parse failure surfaces only
	 * as a CertificateException.
	 */
	public static PublicKey GetPubKey(String KeyFilePath) throws CertificateException{
		File					file	= new File(KeyFilePath);
		InputStream				fs		= null;
		DataInputStream				ds		= null;
		ByteArrayInputStream			bais	= null;
		X509Certificate			certificate	= null;
		try{
			fs			= new FileInputStream(file);
			ds			= new DataInputStream(fs);
			byte[]		pubcr	= new byte[ds.available()];
			ds.readFully(pubcr);
			bais		= new ByteArrayInputStream(pubcr);
			CertificateFactory	certificatefactory	= CertificateFactory.getInstance("");
			certificate=(X509Certificate)certificatefactory.generateCertificate(bais);
		} catch (Exception e) {
			// Errors are logged and swallowed here, leaving certificate null so the check below
			// turns them into one exception type.
			LOG.error("Error", e);
		}
		finally{
			// Streams close in reverse order of opening. Close errors are ignored so that one
			// failure does not skip the rest.
			if (bais != null){try{bais.close();}catch(Exception ee){}}
			if (ds != null){try{ds.close();}catch(Exception ee){}}
			if (fs != null){try{fs.close();}catch(Exception ee){}}
		}
		if (certificate == null){
			throw new CertificateException("Key File Null");
		}
		return	certificate.getPublicKey();
	}

	/**
	 * Returns the whole file as bytes, or null if opening or reading fails. The streams are closed
	 * after the try block in either case.
	 */
	public static byte[] ReadFile(String KeyFilePath){
		File file = new File(KeyFilePath);
		FileInputStream fs = null ;
		DataInputStream ds = null;
		byte derCR[] =null;
		try{
			fs=new FileInputStream(file);
			ds=new DataInputStream(fs);
			derCR=new byte[ds.available() ];
			ds.readFully(derCR);
		}catch(Exception e){
			LOG.error("Error", e);
		}

		if (ds != null){try{ds.close();}catch(Exception ee){}}
		if (fs != null){try{fs.close();}catch(Exception ee){}}
		return derCR;
	}
	
	/**
	 * Returns null on any failure, so callers must check before using the signature.
	 */
	public static byte[] sign(PrivateKey privateKey, byte[] msg) {
		try {
		    Signature sig = Signature.getInstance("", "Initech");
		    sig.initSign(privateKey);
		    sig.update(msg);
		    return sig.sign();
		} catch (Exception e) {
			LOG.error("Error", e);
		}
		return null;
	}
	
	/**
	 * Returns false both when the signature does not match and when verification throws, so
	 * callers cannot tell the two apart.
	 */
	public static boolean verify(PublicKey publicKey, byte[] msg, byte[] signature) {
		try {
		    Signature sig = Signature.getInstance("", "Initech");
		    sig.initVerify(publicKey);
		    sig.update(msg);
		    return	sig.verify(signature);
		} catch (Exception e) {
			LOG.error("Error", e);
		}
		return false;
	}
	
	
	/**
	 * Encrypts with RSA OAEP through the registered provider. Returns null on failure, and
	 * privateDecrypt with the matching private key reverses it.
	 */
	public static byte[] publicEncrypt(PublicKey publicKey, byte[] msg){
		try{
			Cipher	rsa	= Cipher.getInstance("RSA/ECB/OAEP20Padding", "Initech");
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			return	rsa.doFinal(msg);
		} catch (Exception e) {
			LOG.error("Error", e);
		}
		return	null;
	}
	
	/**
	 * Reverses publicEncrypt. Any failure, such as a wrong key or corrupt input, is logged and
	 * yields null.
	 */
	public static byte[] privateDecrypt(PrivateKey privateKey, byte[] enc) {
		try {
		    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEP20Padding", "Initech");
		    rsa.init(Cipher.DECRYPT_MODE, privateKey);
		    return rsa.doFinal(enc);
		} catch (Exception e) {
			LOG.error("Error", e);
		}
		return null;
	}
	
	
	/**
	 * SEED-CBC with PKCS5 padding on 16-byte blocks returns raw ciphertext. A 20-byte message pads
	 * to 32 bytes, and an exact 32 bytes still gains a full padding block to reach 48.
	 */
	public static byte[] encrypt(byte[] key, byte[] iv, byte[] msg) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Initech");
		SecretKeyFactory skf = SecretKeyFactory.getInstance("SEED", "Initech");
		SecretKey key0 = skf.generateSecret(new SecretKeySpec(key, "SEED"));
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key0, ivSpec);
		return cipher.doFinal(msg);
	}

	/**
	 * Same as the three-argument encrypt, but with the class key and IV.
	 */
	public static byte[] encrypt(byte[] msg) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Initech");
		SecretKeyFactory skf = SecretKeyFactory.getInstance("SEED", "Initech");
		SecretKey key0 = skf.generateSecret(new SecretKeySpec(_key.getBytes(), "SEED"));
		IvParameterSpec ivSpec = new IvParameterSpec(_iv.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, key0, ivSpec);
		return cipher.doFinal(msg);
	}

	/**
	 * Expects msg as Base64 text and decodes it before decrypting. Output from encrypt is raw
	 * bytes, so it must be Base64-encoded before it comes back here. A wrong key or IV usually
	 * fails padding with BadPaddingException.
	 */
	public static byte[] decrypt(byte[] key, byte[] iv, String msg) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Initech");
		SecretKeyFactory skf = SecretKeyFactory.getInstance("SEED", "Initech");
		SecretKey key0 = skf.generateSecret(new SecretKeySpec(key, "SEED"));
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, key0, ivSpec);
		return cipher.doFinal(Base64Util.decode(msg.getBytes()));
	}

	/**
	 * Same as the three-argument decrypt, with the class key and IV.
	 */
	public static byte[] decrypt(String msg) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Initech");
		SecretKeyFactory skf = SecretKeyFactory.getInstance("SEED", "Initech");
		SecretKey key0 = skf.generateSecret(new SecretKeySpec(_key.getBytes(), "SEED"));
		IvParameterSpec ivSpec = new IvParameterSpec(_iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, key0, ivSpec);
		return cipher.doFinal(Base64Util.decode(msg.getBytes()));
	}
	
	/**
	 * encVal is hex of Base64 text of SEED ciphertext under the class key and IV. It is
	 * hex-decoded, then decrypted, and the plaintext string must equal emgckey exactly.
	 */
	public static boolean checkEmgcKey(String encVal) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
		String	evStr	= new String(Hex.decode(encVal));
		return	emgckey.equals(new String(decrypt(_key.getBytes(), _iv.getBytes(), evStr)));
	}
	
}
