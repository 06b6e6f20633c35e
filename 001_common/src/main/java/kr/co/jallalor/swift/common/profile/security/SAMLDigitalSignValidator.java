/*
 * Checks signatures on SAML messages against a single RSA public key fixed at construction. There
 * are two routes. XML Signature objects are checked by OpenSAML's SignatureValidator against a
 * verification-only credential. Query-string style signatures are checked by rebuilding the exact
 * string the sender signed from the message, RelayState and SigAlg values, then verifying the
 * Base64-decoded Signature value against it. Those values come either from the request parameters
 * or from the caller. The POST variants Base64-decode the message and URL-decode the rebuilt
 * string before verifying; the redirect variants keep it URL-encoded. Each call builds its own
 * URLBuilder, so the only state the methods share is the two key fields.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.co.jallalor.swift.common.util.SamlException;

import org.opensaml.util.URLBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.SigningUtil;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.Pair;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLDigitalSignValidator {

    /**
     * Credential that wraps the public key with no private key, so it can only verify; only
     * signValidate(Signature) reads it.
     */
    private Credential trustedCredential;
    /**
     * The raw key handed to SigningUtil or SigningUtilEx by every query-string style check.
     */
    private RSAPublicKey publicKey;
    private static final Logger LOG = LoggerFactory.getLogger(SAMLDigitalSignValidator.class);

    /**
     * Keeps the key twice: raw for the query-string checks, and wrapped in a credential for XML
     * Signature checks.
     */
    public SAMLDigitalSignValidator(RSAPublicKey publicKey) throws SamlException {
        this.publicKey = publicKey;

        this.trustedCredential = SecurityHelper.getSimpleCredential(publicKey, null);

    }

    /**
     * Checks an XML Signature against the credential. A mismatch surfaces as ValidationException,
     * which is logged and turned into false; any other exception propagates to the caller.
     */
    public boolean signValidate(Signature sig) {
        boolean valid = false;
        try {
            // A fresh validator per call keeps this method free of shared mutable state.
            SignatureValidator sigValidator = new SignatureValidator(trustedCredential);
            sigValidator.validate(sig);
            valid = true;

        } catch (ValidationException e) {

            LOG.error("Error", e);
            // Indicates signature did not verify
        }
        return valid;
    }

    /**
     * Rebuilds the signed string from the current request's parameters and verifies the Signature
     * parameter against it with the public key. Errors raised during verification surface as
     * OpenSAML's SecurityException rather than as false.
     */
    public boolean signValidate(HttpServletRequest request) throws org.opensaml.xml.security.SecurityException {
        boolean result = false;
        // The base URL only carries the parameter list; buildQueryString later returns just the
        // parameter part.
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        // The list is URLBuilder's own, so clearing it guarantees the signed string holds only the
        // parameters added below, in this order.
        queryParams.clear();

        // Only one message parameter is signed: SAMLRequest wins if both are present, and if
        // neither is, the string starts at RelayState.
        if (request.getParameter("SAMLRequest") != null) {
            queryParams.add(new Pair<String, String>("SAMLRequest", request
                    .getParameter("SAMLRequest")));
        } else if (request.getParameter("SAMLResponse") != null) {
            queryParams.add(new Pair<String, String>("SAMLResponse", request
                    .getParameter("SAMLResponse")));
        }

        // The signature covers an exact byte sequence, so the message, RelayState and SigAlg must
        // appear in the same order the signer used.
        queryParams.add(new Pair<String, String>("RelayState", request.getParameter("RelayState")));
        queryParams.add(new Pair<String, String>("SigAlg", request.getParameter("SigAlg")));

        LOG.debug("signValidate - Sign AlgorithmURI={}", request.getParameter("SigAlg"));

        // getParameter returns decoded values, so URLBuilder re-encodes each one. For example,
        // SAMLResponse=abc and RelayState=r1 give SAMLResponse=abc&RelayState=r1&SigAlg= followed
        // by the URL-encoded algorithm URI. This must match the sender's encoded form byte for
        // byte.
        String sigMaterial = urlBuilder.buildQueryString();

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        // Maps the SigAlg URI to the Java algorithm name the verifier uses, for example the
        // RSA-SHA1 URI to SHA1withRSA.
        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(request.getParameter("SigAlg"));
        boolean isMAC = SecurityHelper.isHMAC(request.getParameter("SigAlg"));

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        // HMAC signatures are not verified; the result stays false
        if (!isMAC) {
            // The Signature parameter is Base64 text. The material becomes bytes in the platform
            // default charset.
            result = SigningUtil.verify(publicKey, sigalgid,
                    Base64.decode(request.getParameter("Signature")),
                    sigMaterial.getBytes());

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }

    /**
     * Same check as signValidate(HttpServletRequest), but the message, RelayState, signature and
     * algorithm come from the caller; the request supplies only the base URL.
     */
    public boolean signValidate(HttpServletRequest request,
            String SAMLRequest, String SAMLResponse, String RelayState,
            String Signature, String SigAlg)
            throws org.opensaml.xml.security.SecurityException {
        boolean result = false;
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        queryParams.clear();

        // Same precedence as above: SAMLRequest if non-null, otherwise SAMLResponse.
        if (SAMLRequest != null) {
            queryParams.add(new Pair<String, String>("SAMLRequest", SAMLRequest));
        } else if (SAMLResponse != null) {
            queryParams.add(new Pair<String, String>("SAMLResponse", SAMLResponse));
        }

        queryParams.add(new Pair<String, String>("RelayState", RelayState));
        queryParams.add(new Pair<String, String>("SigAlg", SigAlg));

        LOG.debug("signValidate - Sign AlgorithmURI={}", SigAlg);

        String sigMaterial = urlBuilder.buildQueryString();

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(SigAlg);
        boolean isMAC = SecurityHelper.isHMAC(SigAlg);

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        if (!isMAC) {
            // Plain OpenSAML SigningUtil here, unlike the providerName variants below, which go
            // through SigningUtilEx.
            result = SigningUtil.verify(publicKey, sigalgid,
                    Base64.decode(Signature),
                    sigMaterial.getBytes());

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }
    
    /**
     * POST variant. The message parameter is Base64-decoded to UTF-8 text and the rebuilt string
     * is URL-decoded, so the verified material is plain text such as SAMLResponse=<decoded
     * message>&RelayState=r1&SigAlg=<URI> rather than the encoded query form. providerName is
     * passed through to SigningUtilEx.verify.
     */
    public boolean signValidatePost(HttpServletRequest request,String providerName) throws org.opensaml.xml.security.SecurityException,
            UnsupportedEncodingException {
        boolean result = false;
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        queryParams.clear();
        
        // POST binding: the signed material is built from the decoded message
        if (request.getParameter("SAMLRequest") != null) {
            // The decoded text is URL-encoded by URLBuilder and decoded again at the URLDecoder
            // step, so it ends up in the material unchanged.
            String requestMsg= new String(Base64.decode(request.getParameter("SAMLRequest")), "UTF-8");
            
            queryParams.add(new Pair<String, String>("SAMLRequest", requestMsg));
        } else if (request.getParameter("SAMLResponse") != null) {
            String responseMsg= new String(Base64.decode(request.getParameter("SAMLResponse")), "UTF-8");
            
            queryParams.add(new Pair<String, String>("SAMLResponse", responseMsg));
        }


        queryParams.add(new Pair<String, String>("RelayState", request.getParameter("RelayState")));
        queryParams.add(new Pair<String, String>("SigAlg", request.getParameter("SigAlg")));

        LOG.debug("signValidate - Sign AlgorithmURI={}", request.getParameter("SigAlg"));

        // URLDecoder reverses URLBuilder's encoding; for example, the %3A inside the SigAlg URI
        // turns back into a colon.
        String sigMaterial = URLDecoder.decode(urlBuilder.buildQueryString(), "UTF-8");

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(request.getParameter("SigAlg"));
        boolean isMAC = SecurityHelper.isHMAC(request.getParameter("SigAlg"));

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        LOG.debug("signValidate - Sign Signature={}", request.getParameter("Signature"));
      
        if (!isMAC) {
            // The material is encoded as UTF-8 bytes, matching the UTF-8 decoding of the message
            // above.
            result = SigningUtilEx.verify(publicKey, sigalgid,
                    Base64.decode(request.getParameter("Signature")),
                    sigMaterial.getBytes("UTF-8"),providerName);

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }
    
    /**
     * Redirect variant of signValidate(HttpServletRequest). It builds the same URL-encoded
     * material from the request parameters, but verifies through SigningUtilEx with the given
     * providerName.
     */
    public boolean signValidateRedirect(HttpServletRequest request,String providerName) throws org.opensaml.xml.security.SecurityException {
        boolean result = false;
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        queryParams.clear();
        
        if (request.getParameter("SAMLRequest") != null) {
            queryParams.add(new Pair<String, String>("SAMLRequest", request
                    .getParameter("SAMLRequest")));
        } else if (request.getParameter("SAMLResponse") != null) {
            queryParams.add(new Pair<String, String>("SAMLResponse", request
                    .getParameter("SAMLResponse")));
        }


        queryParams.add(new Pair<String, String>("RelayState", request.getParameter("RelayState")));
        queryParams.add(new Pair<String, String>("SigAlg", request.getParameter("SigAlg")));

        LOG.debug("signValidate - Sign AlgorithmURI={}", request.getParameter("SigAlg"));

        // Unlike the POST variants, the material stays URL-encoded, which is the form a redirect
        // query string carries.
        String sigMaterial = urlBuilder.buildQueryString();

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(request.getParameter("SigAlg"));
        boolean isMAC = SecurityHelper.isHMAC(request.getParameter("SigAlg"));

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        LOG.debug("signValidate - Sign Signature={}", request.getParameter("Signature"));
        
        if (!isMAC) {
            // The material bytes come from the platform default charset, as in
            // signValidate(HttpServletRequest).
            result = SigningUtilEx.verify(publicKey, sigalgid,
                    Base64.decode(request.getParameter("Signature")),
                    sigMaterial.getBytes(),providerName);

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }
    
    /**
     * Caller-supplied form of signValidateRedirect(HttpServletRequest, String); only the base URL
     * is read from the request.
     */
    public boolean signValidateRedirect(HttpServletRequest request,
            String SAMLRequest, String SAMLResponse, String RelayState,
            String Signature, String SigAlg,String providerName)
            throws org.opensaml.xml.security.SecurityException {
        boolean result = false;
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        queryParams.clear();

        if (SAMLRequest != null) {
            queryParams.add(new Pair<String, String>("SAMLRequest", SAMLRequest));
        } else if (SAMLResponse != null) {
            queryParams.add(new Pair<String, String>("SAMLResponse", SAMLResponse));
        }

        queryParams.add(new Pair<String, String>("RelayState", RelayState));
        queryParams.add(new Pair<String, String>("SigAlg", SigAlg));

        LOG.debug("signValidate - Sign AlgorithmURI={}", SigAlg);

        String sigMaterial = urlBuilder.buildQueryString();

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(SigAlg);
        boolean isMAC = SecurityHelper.isHMAC(SigAlg);

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        if (!isMAC) {
            result = SigningUtilEx.verify(publicKey, sigalgid,
                    Base64.decode(Signature),
                    sigMaterial.getBytes(),providerName);

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }

    
    /**
     * Caller-supplied form of signValidatePost(HttpServletRequest, String). SAMLRequest or
     * SAMLResponse must be given in Base64 form, since it is decoded here before entering the
     * material.
     */
    public boolean signValidatePost(HttpServletRequest request,
            String SAMLRequest, String SAMLResponse, String RelayState,
            String Signature, String SigAlg,String providerName)
            throws org.opensaml.xml.security.SecurityException,UnsupportedEncodingException {
        boolean result = false;
        URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();

        queryParams.clear();

        if (SAMLRequest != null) {
        	String requestMsg=new String(Base64.decode(SAMLRequest), "UTF-8");
            queryParams.add(new Pair<String, String>("SAMLRequest", requestMsg));
        } else if (SAMLResponse != null) {
        	String responseMsg=new String(Base64.decode(SAMLResponse), "UTF-8");
            queryParams.add(new Pair<String, String>("SAMLResponse", responseMsg));
        }

        queryParams.add(new Pair<String, String>("RelayState", RelayState));
        queryParams.add(new Pair<String, String>("SigAlg", SigAlg));

        LOG.debug("signValidate - Sign AlgorithmURI={}", SigAlg);

        // Decoding the built query string yields plain-text material, the same shape as the
        // request-parameter POST variant.
        String sigMaterial = URLDecoder.decode(urlBuilder.buildQueryString(), "UTF-8");

        LOG.debug("signValidate - Sign Material={}", sigMaterial);

        String sigalgid = SecurityHelper.getAlgorithmIDFromURI(SigAlg);
        boolean isMAC = SecurityHelper.isHMAC(SigAlg);

        LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);

        if (!isMAC) {
            result = SigningUtilEx.verify(publicKey, sigalgid,
                    Base64.decode(Signature),
                    sigMaterial.getBytes("UTF-8"),providerName);

        }
        LOG.debug("signValidate - result={}", result);

        return result;
    }
   
}
