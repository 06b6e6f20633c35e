/*
 * Builds and applies enveloped XML signatures to SAML objects with an RSA key pair. getSignature
 * prepares a Signature that declares RSA-SHA1, exclusive canonicalization and a SHA-1 reference to
 * one element ID; it does not compute a value. The caller attaches it to the object and marshals
 * the object, because Signer.signObject works on the marshalled DOM. Only then does sign fill in
 * the signature value.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import kr.co.jallalor.swift.common.util.SamlException;

import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.DocumentInternalIDContentReference;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLDigitalSigner {

    /**
     * Holds both keys; Signer.signObject uses the private half to compute the value.
     */
    private Credential trustedCredential;
    private SignatureBuilder sigBuilder;
    private String algoURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final Logger LOG = LoggerFactory.getLogger(SAMLDigitalSigner.class);

    public SAMLDigitalSigner(RSAPublicKey publicKey, RSAPrivateKey privateKey) throws SamlException {

        this.trustedCredential = SecurityHelper.getSimpleCredential(publicKey, privateKey);
        sigBuilder = new SignatureBuilder();

    }

    /**
     * id is the ID attribute value of the element to sign, referenced as #id. The enveloped
     * transform removes the signature element from the digest input before exclusive
     * canonicalization runs.
     */
    public Signature getSignature(String id) {
        Signature sig = sigBuilder.buildObject();
        sig.setSigningCredential(this.trustedCredential);

        sig.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        sig.setSignatureAlgorithm(this.algoURI);

        DocumentInternalIDContentReference contentReference = new DocumentInternalIDContentReference(
                id);
        contentReference.getTransforms().add("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        contentReference.getTransforms().add("http://www.w3.org/2001/10/xml-exc-c14n#");
        contentReference.setDigestAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");

        sig.getContentReferences().add(contentReference);

        return sig;
    }

    /**
     * Any failure, such as a signature whose object was not marshalled, is logged and reported as
     * false rather than thrown.
     */
    public boolean sign(Signature sig) {
        boolean signed = false;
        try {
            Signer.signObject(sig);
            signed = true;
        } catch (Exception e) {
            LOG.error("Error", e);
        }
        return signed;
    }
}
