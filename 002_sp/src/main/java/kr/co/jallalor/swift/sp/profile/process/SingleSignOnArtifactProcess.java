/*
 * Answers a SOAP ArtifactResolve sent by an identity provider. requestProcess loads the
 * configuration, the artifact reference cache, the SP key map and the SP metadata from the servlet
 * context into fields, then hands over to the private method. That method reads the SAMLart value
 * and parses it as a type 0004 artifact. It then uses the artifact's hex-encoded message handle to
 * check the cache for a stored entry. Next it builds a fresh AuthnRequest, signs it when the
 * issuer's useSignature setting is true, wraps it in a Success ArtifactResponse and writes that
 * back over SOAP. Failures become error pages with numeric codes.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResponseManager;
import kr.co.jallalor.swift.common.profile.SAMLAuthnRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.io.MarshallingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSignOnArtifactProcess implements CommandProcess {

	/**
	 * These fields are set anew on each requestProcess call, which must run before the private
	 * method reads them.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private EntityDescriptor metadataObject;

	private final static Logger LOG = LoggerFactory
			.getLogger(SingleSignOnArtifactProcess.class);

	@SuppressWarnings("unchecked")
	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application
				.getAttribute("SwiftArtifactReferenceCacheManager");
		mySignatureKeyMap = (Map<String, Key>) application
				.getAttribute("SwiftMySignatureKeyMap");
		metadataObject = (EntityDescriptor) application
				.getAttribute("SwiftMetadataObject");
		singleSignOnArtifactProcess(request, response);
	}

	private void singleSignOnArtifactProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			// samlMessageContext 생성
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder
					.messageDecode(request);
			ArtifactResolve samlArtifactResolve = (ArtifactResolve) samlMessageContext
					.getInboundSAMLMessage();
			// SAMLArt 가져오기
			Artifact artifact = samlArtifactResolve.getArtifact();
			// A resolve message with no Artifact element is treated the same as one whose artifact
			// value is null: both end in code 7224.
			String SAMLart = artifact == null ? null : artifact.getArtifact();
			LOG.debug("The SAMLart which IDP sends : {}", SAMLart);
			// SAMLart 가 NULL 일때
			if (SAMLart == null) {
				throw new SwiftProcessException(7224,
						"Parameter SAMLart 에 값이 없습니다.");
			}

			// SAML Artifact 생성
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			// The string becomes a type 0004 artifact, whose 20-byte message handle identifies the
			// message this SP refers to.
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager
					.getArtifact(SAMLart);
			// MessageHandle get
			byte[] messageHandle = samlArtifact.getMessageHandle();
			// Hex encoding gives two characters per byte, so a 20-byte handle becomes a
			// 40-character key, and that key is passed to the cache.
			String encodedMessageHandle = Hex.encode(messageHandle);
			// MessageHandle 바탕으로 userID 불러오기
			String sessionID = artifactReferenceCacheManager
					.getValue(encodedMessageHandle);
			// sessionID 가 NULL 일때
			if (sessionID == null) {
				// Only an artifact whose handle is in the cache gets an answer. An unknown or
				// already removed handle ends in code 7222.
				throw new SwiftProcessException(7222,
						"ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
			}

			/* CALL SAML AUTHN REQUEST */
			String issuer = configurationManager.getElementValue("EntityID");
			String uniqueID = BaseUtil.getUniqueID();
			// The target is the configured URL with "/singleSignOnService" appended, so a URL
			// value of "X" gives "X/singleSignOnService". The response URL is left as an empty
			// string.
			String requestURL = configurationManager
					.getElementValue("URL") + "/singleSignOnService";
			String responseURL = "";
			String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";

			// NotBefore, NotOnOrAfter 설정 값 (초 -> 밀리초)
			long notBeforeValue = (Long
					.parseLong(configurationManager.getElementValue("NotBefore")) * 1000);
			// For example, a NotBefore of 60 becomes 60000. A setting that is not a whole number
			// makes parseLong throw NumberFormatException, which ends in code 7600.
			long notOnOrAfterValue = ((Long
					.parseLong(configurationManager.getElementValue("NotOnOrAfter"))) * 1000);
			// The index comes from the first AttributeConsumingService of the SP's SAML 2.0 SSO
			// descriptor in its metadata. If the descriptor is absent or the list is empty, the
			// lookup throws and the catch-all answers with 7600.
			int attributeConsumingServiceIndex = metadataObject
					.getSPSSODescriptor(
							"urn:oasis:names:tc:SAML:2.0:protocol") // SPSSO
					.getAttributeConsumingServices()
					.get(0)// AttributeConsumingService
					.getIndex();

			LOG.debug("The URL which will return from IDP : {}", requestURL);

			// AuthnRequest 생성
			LOG.debug("CreateAuthnRequest");
			SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager
					.getInstance();
			AuthnRequest samlAuthnRequest = samlAuthnRequestManager
					.createAuthnRequest(issuer, uniqueID, requestURL,
							responseURL, attributeConsumingServiceIndex,
							bindingURI, notBeforeValue, notOnOrAfterValue);
			LOG.debug("SAML messages sent to the IDP \n {}",
					BaseUtil.stringFromXMLObject(samlAuthnRequest));

			/* 전자서명 */
			String providerName = samlArtifactResolve.getIssuer().getValue();
			// The useSignature switch is read from the agent entry of the ArtifactResolve's
			// issuer, while the keys used for signing are the SP's own.
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate", "useSignature");
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Key load");
				RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap
						.get("myPrivateKey");
				// Signing happens after the debug log above, so that log shows the AuthnRequest
				// unsigned. It must also happen before the request is embedded in the
				// ArtifactResponse below.
				BaseUtil.signSAMLObject(samlAuthnRequest, uniqueID, publicKey,
						privateKey);
			}

			/* CALL SAML ARTIFACT RESPONSE */
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			// ArtifactResponse 생성
			SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager
					.getInstance();
			// The status is fixed at Success because every earlier failure leaves the try block by
			// an exception and never reaches this point.
			ArtifactResponse samlArtifactResponse = samlArtifactResponseManager
					.createArtifactResponse(issuer, statusCode, samlAuthnRequest);
			LOG.debug("The Artifact Response which SP sends \n {}",
					BaseUtil.stringFromXMLObject(samlArtifactResponse));

			// Artifact 전송
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(
					samlArtifactResponse);
			LOG.debug("START ARTIFACT Message Encode!!");
			// The ArtifactResponse goes out as the SOAP reply to the resolve call and carries the
			// AuthnRequest inside it.
			soapHttpEncoder.messageEncode(response);

		} catch (SwiftProcessException e) {
			// Process and configuration exceptions carry their own codes, 7224 and 7222 among
			// them. The library exceptions below map to fixed codes in the 72xx and 75xx ranges.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : 7275", e);
			SwiftErrorTemplate.errorTemplate(response, 7275, e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : 7532", e);
			SwiftErrorTemplate.errorTemplate(response, 7532, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : 7533", e);
			SwiftErrorTemplate.errorTemplate(response, 7533, e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7534", e);
			SwiftErrorTemplate.errorTemplate(response, 7534, e);
		} catch (MessageEncodingException e) {
			LOG.error("에러코드 : 7276", e);
			SwiftErrorTemplate.errorTemplate(response, 7276, e);
		} catch (Exception e) {
			// This catch is placed last so the more specific catches above take precedence. It
			// covers runtime failures such as null values, failed casts or number parsing.
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
