/*
 * Answers an identity provider's SOAP ArtifactResolve for single logout on the service provider
 * side, returning a LogoutRequest wrapped in an ArtifactResponse. requestProcess copies the
 * configuration, session, artifact-reference and signing-key objects from servlet context
 * attributes into fields, then calls the private handler that reads them. The handler decodes the
 * artifact, looks up the SP session ID stored under its message handle, and builds a LogoutRequest
 * for that session's user. It signs the request if the issuer's agent configuration asks for it,
 * then SOAP-encodes the ArtifactResponse to the client. Each failure type is logged and rendered
 * by SwiftErrorTemplate under a numeric error code.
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
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.io.MarshallingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 단일 로그아웃 요청 아티팩트 프로파일을 처리한다.
 * 
 */
public class SingleLogOutRequestArtifactProcess implements CommandProcess {

	/** ServletContext */
	private ServletContext application;
	/** HttpSession */
	private HttpSession session;

	/** ConfigurationManager */
	private ConfigurationManager configurationManager;
	/** SpSessionManager */
	private SpSessionManager sessionCacheManager;
	/** ArtifactReferenceCacheManager */
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/** 서명키 관리 Map */
	private Map<String, Key> mySignatureKeyMap;

	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(SingleLogOutRequestArtifactProcess.class);

	/**
	 * 
	 * 아티팩트 프로파일 요청 처리.
	 * 
	 * @param request
	 *            아티팩트요청
	 * @param response
	 *            Http Response
	 * @throws IOException
	 *             예외처리
	 * @throws ServletException
	 *             예외처리
	 */
	@Override
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		// getSession() with no argument creates an HTTP session if none exists, so session is
		// never null here.
		session = request.getSession();
		application = session.getServletContext();

		configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application
				.getAttribute("SwiftArtifactReferenceCacheManager");
		// Unchecked cast; the map is read later under the keys myPublicKey and myPrivateKey, and
		// only when signing is on.
		mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");

		// Must run after the field assignments above, because the handler reads every one of those
		// fields.
		singleLogOutRequestArtifactProcess(request, response);

	}

	/**
	 * 
	 * 단일 로그아웃 요청 아티팩트 바인딩을 처리한다.
	 * 
	 * @param request
	 *            Http Request
	 * @param response
	 *            Http Response
	 * @throws IOException
	 *             예외처리
	 * @throws ServletException
	 *             예외처리
	 */
	private void singleLogOutRequestArtifactProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String SAMLart;

		try {

			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();

			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);

			// A decoded message that is not an ArtifactResolve fails this cast with
			// ClassCastException, which the last catch reports as 7600.
			ArtifactResolve samlArtifactResolve = (ArtifactResolve) samlMessageContext.getInboundSAMLMessage();

			Artifact artifact = samlArtifactResolve.getArtifact();
			// A missing Artifact element and a missing artifact value both leave SAMLart null and
			// lead to error 7224.
			SAMLart = artifact == null ? null : artifact.getArtifact();

			LOG.debug("The SAMLart which IDP sends : {}", SAMLart);

			if (SAMLart == null) {

				throw new SwiftProcessException(7224, "Parameter SAMLart 에 값이 없습니다.");

			}

			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();

			/** SAMLArt 디코딩 */
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact(SAMLart);

			// Under the SAML type 0x0004 artifact format the message handle is 20 bytes, so its
			// hex form below is 40 characters.
			byte[] messageHandle = samlArtifact.getMessageHandle();
			String encodedMessageHandle = Hex.encode(messageHandle);
			// The hex string of the handle is the cache key; a null result means no session was
			// stored for this artifact, which gives 7222.
			String sessionID = artifactReferenceCacheManager.getValue(encodedMessageHandle);

			if (sessionID == null) {
				throw new SwiftProcessException(7222,
						"ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
			}

			String issuer = configurationManager.getElementValue("EntityID");
			String responseURL = configurationManager
					.getAgentElementValue(
							configurationManager.getAttributeValue("SwiftIDP", "entityID"),
							"URL") + "/singleLogOutResponse";

			// The configured value is multiplied by 1000 before it reaches createLogoutRequest, so
			// a setting of 300 becomes 300000.
			long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;
			String uniqueID = BaseUtil.getUniqueID();

			// The user ID placed in the LogoutRequest comes from the SP session found for the
			// artifact, not from the incoming message. A session gone by now ends with 7212.
			Session userSession = sessionCacheManager.getSession(sessionID);
			if (userSession == null) {
				throw new SwiftProcessException(7212, SwiftErrorHandler.getErrorMessage(7212, sessionID));
			}
			String userID = userSession.getUserID();

			LOG.debug("IDP URL which will transmit a message : {}", responseURL);

			LOG.debug("CreateLogoutRequest");

			SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
			LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID,
					responseURL, userID, notOnOrAfterValue);
			LOG.debug("SLO SAML messages sent to the IDP \n {}", BaseUtil.stringFromXMLObject(samlLogoutRequest));

			// Signing is decided by the configuration of the ArtifactResolve issuer, while
			// responseURL above comes from the agent named by the SwiftIDP entityID attribute.
			String providerName = samlArtifactResolve.getIssuer().getValue();
			String useSignature = configurationManager.getAgentAttributeValue(providerName,
					"Certificate", "useSignature");

			// The comparison ignores case, so true, True and TRUE all enable signing and any other
			// value skips it; a null setting throws NullPointerException, reported as 7600.
			if (useSignature.toUpperCase().equals("TRUE")) {

				LOG.debug("Signature Key load");

				RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");

				// uniqueID is passed as well as the object, since the same value was given to
				// createLogoutRequest as the request ID.
				BaseUtil.signSAMLObject(samlLogoutRequest, uniqueID, publicKey, privateKey);

			}

			// The status is always Success, because every earlier failure leaves through a catch
			// block before any ArtifactResponse is built.
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
			ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse(issuer,
					statusCode, samlLogoutRequest);

			LOG.debug("The Artifact Response which SP sends \n {}", BaseUtil.stringFromXMLObject(samlArtifactResponse));

			// The response is encoded only after the LogoutRequest has been signed, so that the
			// signature is in the encoded message.
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlArtifactResponse);
			LOG.debug("START ARTIFACT Message Encode!!");

			/** SOAP HTTP messageEncoder */
			soapHttpEncoder.messageEncode(response);

		} catch (SwiftProcessException e) {

			// Application and configuration exceptions carry their own codes; the blocks below map
			// library exceptions to fixed codes instead.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);

		} catch (SwiftConfigurationException e) {

			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);

		} catch (MessageDecodingException e) {

			LOG.error("에러코드 : 7311", e);
			SwiftErrorTemplate.errorTemplate(response, 7311, e);

		} catch (org.opensaml.xml.security.SecurityException e) {

			// This is the OpenSAML SecurityException, fully qualified because java.security also
			// has a class of that name.
			LOG.error("에러코드 : 7569", e);
			SwiftErrorTemplate.errorTemplate(response, 7569, e);

		} catch (SamlException e) {

			LOG.error("에러코드 : 7570", e);
			SwiftErrorTemplate.errorTemplate(response, 7570, e);

		} catch (MarshallingException e) {

			LOG.error("에러코드 : 7571", e);
			SwiftErrorTemplate.errorTemplate(response, 7571, e);

		} catch (MessageEncodingException e) {

			LOG.error("에러코드 : 7312", e);
			SwiftErrorTemplate.errorTemplate(response, 7312, e);

		} catch (Exception e) {

			// This must stay the last catch; any unchecked exception, such as the cast or null
			// cases noted above, ends up here as 7600.
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);

		}

	}

}
