/*
 * Checks the XML signature carried in an admin request. Validate parses the bytes into a
 * namespace-aware DOM, finds the first ds:Signature element and verifies it with the key that
 * KEY_VALUE_SELECTOR picks from that signature's KeyInfo. A parse failure or a missing Signature
 * returns false, while errors in the signature's own structure are thrown.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.io.ByteArrayInputStream;
import java.security.KeyException;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Checks the enveloped XML signature of an admin request.<br>
 * 
 */
public class AdminDigitalSignValidator {

	private static final Logger LOG = LoggerFactory.getLogger(AdminDigitalSignValidator.class);

	/**
	 * Takes the key from the signature's own KeyInfo/KeyValue.
	 */
	private static final KeySelector KEY_VALUE_SELECTOR = new KeySelector() {
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			// Without KeyInfo no key can be chosen, so validate ends in an exception rather than
			// returning false.
			if (keyInfo == null) {
				throw new KeySelectorException("KeyInfo not found");
			}
			try {
				// The first KeyValue in KeyInfo is used. Other content is skipped, and the purpose
				// and algorithm are not checked.
				for (Object content : keyInfo.getContent()) {
					if (content instanceof KeyValue) {
						final PublicKey key = ((KeyValue) content).getPublicKey();
						return () -> key;
					}
				}
			} catch (KeyException e) {
				throw new KeySelectorException(e);
			}
			throw new KeySelectorException("KeyValue not found");
		}
	};

	/**
	 * Validate the enveloped signature of the XML message.<br>
	 * 
	 * @param xml - signed XML message
	 * @return true when the message carries a signature and it verifies
	 * @throws XMLSignatureException
	 * @throws MarshalException
	 */
	public static boolean Validate(byte[] xml) throws XMLSignatureException, MarshalException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS and for the signature API
			// to resolve the ds namespace.
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			LOG.error("Error", e);
			return false;
		}

		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			LOG.debug("admin request has no signature");
			return false;
		}
		// Only the first Signature in document order is validated; any others are ignored.
		DOMValidateContext context = new DOMValidateContext(KEY_VALUE_SELECTOR, signatures.item(0));
		// validate checks both the SignatureValue and each Reference digest, and a mismatch
		// returns false.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}
}
