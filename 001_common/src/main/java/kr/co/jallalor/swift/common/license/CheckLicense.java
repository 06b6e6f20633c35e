/*
 * Loads a license properties file and checks it against a domain given by the caller. The
 * constructor reads the file into License, and Checked then runs the signature, domain and
 * validity checks in that order, returning true only when all three pass. Any exception along the
 * way is logged and turned into false. The signature is the Base64 of two HMAC-SHA1 digests XORed
 * together: one over the domain value keyed with key1, the other over the validity value keyed
 * with key2.
 */
package kr.co.jallalor.swift.common.license;

import com.initech.cryptox.util.Base64Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>Validate License for Swift.</b>
 * <p>
 * 
 */
public class CheckLicense {

	/**
	 * HMAC key for the domain property in CheckSignature; key2 below is the HMAC key for the
	 * validity property.
	 */
	private byte[] key1 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private byte[] key2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private String strLICDomain = null;
	private Properties License = null;

	private final String LICENSE_DOMAIN = "domain";
	private final String LICENSE_VALIDITY = "validity";
	private final String LICENSE_UNLIMITED = "Unlimited";
	private final String LICENSE_SIGNATURE = "signature";

	private static final Logger LOG = LoggerFactory.getLogger(CheckLicense.class);

	/**
	 * Logs and rethrows load failures, so no instance exists without a loaded License.
	 * FileNotFoundException is an IOException, so its catch must come first.
	 */
	public CheckLicense(String DomainUrl, String LicenseFilePath) throws IOException {
		strLICDomain = DomainUrl;
		try {
			this.License = GetLicense(LicenseFilePath);
		}
		catch (FileNotFoundException e) {
			LOG.error("Error", e);
			throw e;
		}
		catch (IOException e) {
			LOG.error("Error", e);
			throw e;
		}
	}

	/**
	 * The FileInputStream constructor already throws FileNotFoundException for a file that cannot
	 * be opened, before the exists and canRead test runs.
	 */
	private Properties GetLicense(String FilePath) throws FileNotFoundException, IOException {
		Properties rtnpro = new Properties();
		File file = new File(FilePath);
		FileInputStream fis = new FileInputStream(FilePath);

		if (file.exists() && file.canRead()) {
			rtnpro.load(fis);

			if (fis != null) {
				fis.close();
			}

			return rtnpro;
		}

		LOG.error("License file not found [" + FilePath + "]");
		throw new FileNotFoundException("License file not found [" + FilePath + "]");
	}

	public boolean Checked() {
		boolean rtnValue = false;
		try {
			// The signature is checked first, so the domain and validity are only judged once they
			// match it. A missing property gives a NullPointerException, which the last catch
			// turns into false.
			if (!CheckSignature()) return false;
			if (!CheckDomain()) return false;
			if (!CheckValidity()) return false;

		}
		catch (InvalidKeyException e) {
			LOG.error("Error", e);
			return false;
		}
		catch (IOException e) {
			LOG.error("Error", e);
			return false;
		}
		catch (GeneralSecurityException e) {
			LOG.error("Error", e);
			return false;
		}
		catch (Exception e) {
			LOG.error("Error", e);
			return false;
		}

		rtnValue = true;

		return rtnValue;
	}

	private boolean CheckDomain() {
		boolean rtnbool = false;

		// This is a substring match, so a domain property of "a.com,b.com" passes for a caller
		// domain of "b.com". A null caller domain throws, and Checked reports that as false.
		if (License.getProperty(LICENSE_DOMAIN).indexOf(this.strLICDomain) > -1) {

			rtnbool = true;
		}

		return rtnbool;
	}

	private boolean CheckValidity() throws IOException {
		boolean rtnbool = false;

		if (License.getProperty(LICENSE_VALIDITY).equals(LICENSE_UNLIMITED)) {
			rtnbool = true;
		}
		else {
			// The value must have the form "yyyy-MM-dd~yyyy-MM-dd". A value with no "~" splits
			// into one element and is rejected as an unknown format.
			String[] arrvalidity = License.getProperty(LICENSE_VALIDITY).split("~");
			if (arrvalidity.length <= 1) {
				throw new IOException("Unknown License Format Exception");
			}

			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
				Date curDate = new Date();
				Date beginDate = formatter.parse(arrvalidity[0]);
				Date toDay = formatter.parse(arrvalidity[1]);

				// Parsed dates fall at midnight and both tests are strict, so the check passes
				// from just after the start day begins until the end day begins; the end day
				// itself is excluded.
				if (curDate.after(beginDate) && curDate.before(toDay)) rtnbool = true;

			}
			catch (ParseException e) {
				throw new IOException("License Format Read Failure");
			}

		}

		return rtnbool;
	}

	private boolean CheckSignature() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		String domain = License.getProperty(LICENSE_DOMAIN);
		String validity = License.getProperty(LICENSE_VALIDITY);

		byte[] domainHash = hmac(domain.getBytes(), this.key1);
		byte[] validityHash = hmac(validity.getBytes(), this.key2);

		byte[] signature = new byte[20];
		// An HMAC-SHA1 digest is 20 bytes, so both digests and the signature array have the same
		// length.
		for (int i = 0; i < domainHash.length; i++) {
			signature[i] = (byte) (domainHash[i] ^ validityHash[i]);
		}

		// Line breaks from the Base64 encoder are removed so the result can match a single-line
		// property value.
		if (License.getProperty(LICENSE_SIGNATURE).equals(new String(Base64Util.encode(signature)).replaceAll("\n", ""))) return true;

		return false;
	}

	private byte[] hmac(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));

		return mac.doFinal(data);
	}
}
