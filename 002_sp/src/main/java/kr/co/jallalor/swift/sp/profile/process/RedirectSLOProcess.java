/*
 * Handles an incoming SAML LogoutRequest sent with the HTTP-Redirect binding and answers it with a
 * LogoutResponse over the same binding. requestProcess loads shared managers and key maps from
 * ServletContext attributes into instance fields. It requires the SP session cookie and a matching
 * cached session, then hands off to redirectSLOProcess. That method decodes the request, rejects a
 * reused message ID, an unregistered issuer or a bad message time, and checks the signature when
 * the issuer's configuration enables it. It then destroys the session and cookie and redirects the
 * browser with a LogoutResponse to the issuer's configured URL plus "/redirectSLO". Failures
 * caught in either method are logged and rendered through SwiftErrorTemplate with an error code
 * rather than thrown on.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.MessageValidator;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SignOut 요청에 대한 처리 클래스 SwiftSP에서 켄텍스트 자원에 적절한값을 설정하기 위한 콘트롤러
 */
public class RedirectSLOProcess implements CommandProcess {

	/**
	 * These fields are filled at the start of each requestProcess call and read by
	 * redirectSLOProcess, so redirectSLOProcess depends on requestProcess having run first.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Read under the keys "myPublicKey" and "myPrivateKey" to build the credential that signs the
	 * outgoing LogoutResponse.
	 */
	private Map<String, Key> mySignatureKeyMap;
	/**
	 * Keyed by the issuer's entity ID; the value is cast to RSAPublicKey to verify the incoming
	 * request's signature.
	 */
	private Map<String, PublicKey> agentPublicKeyMap;
	private static final Logger LOG = LoggerFactory.getLogger(RedirectSLOProcess.class);
	private static final Logger AUDIT_LOG = LoggerFactory.getLogger("SwiftAuditLog");

	/**
	 * Entry point: checks that the caller has a live SP session before any SAML processing, so a
	 * request without one gets an error page instead of a LogoutResponse.
	 */
	public void requestProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			session = request.getSession();
			application = session.getServletContext();
			configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			artifactReferenceCacheManager = 
					(ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
			mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
			agentPublicKeyMap = (Map<String, PublicKey>) application.getAttribute("SwiftAgentPublicKeyMap");
			
			// The cookie value is used directly as the session-cache key; a missing cookie stops
			// processing with code 7210.
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			if (userSessionToken == null) {
				throw new SwiftProcessException(7210, 
						SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));
			}
			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
			
			String sessionID = userSessionToken;
			// A cookie naming a session no longer in the cache stops processing with code 7212, so
			// redirectSLOProcess only runs for a cached session.
			Session thisSession = sessionCacheManager.getSession(sessionID);
			if (thisSession == null) {
				throw new SwiftProcessException(7212, 
						SwiftErrorHandler.getErrorMessage(7212, sessionID));
			}
			LOG.debug("기존 Session 값이 있습니다.");

			redirectSLOProcess(request, response, sessionID);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

	/**
	 * Validates the decoded LogoutRequest, ends the local session, then builds, optionally signs
	 * and redirect-encodes the LogoutResponse; each exception type is mapped to its own error code
	 * in the catch blocks.
	 */
	private void redirectSLOProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 
			throws IOException, ServletException {
		try {
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
    		HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(request);
    		messageContext.setInboundMessageTransport(requestAdapter);

    		HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
    		// The OpenSAML decoder reads the SAMLRequest and RelayState query parameters,
    		// base64-decodes and inflates the message and unmarshals it into messageContext; a
    		// failure surfaces as MessageDecodingException and code 7317.
    		decoder.decode(messageContext);

			// The cast assumes the decoded message is a LogoutRequest; any other message type
			// raises ClassCastException, which the general handler reports with code 7600.
			LogoutRequest samlLogoutRequest = (LogoutRequest) messageContext.getInboundSAMLMessage();
			// 요청을 보낸 기관의 정보를 받아옴
			String providerName = samlLogoutRequest.getIssuer().getValue();
			LOG.debug("Message reuse confirmation : {}", 
					artifactReferenceCacheManager.usedMsgId(samlLogoutRequest.getID()));
			// The ID is marked "USED" right after this check and before the issuer, time and
			// signature checks, so a request that later fails those checks still consumes its ID
			// and cannot be replayed.
			if (artifactReferenceCacheManager.usedMsgId(samlLogoutRequest.getID()))
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			artifactReferenceCacheManager.updateCache(samlLogoutRequest.getID(), "USED");
			// 서비스 제공자 검증	
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {}", spCheckResult);
			if (!spCheckResult) {
				throw new SwiftProcessException(7002, 
						SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			// SAML Message Time validation
			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlLogoutRequest);
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207, 
						"메세지 타임이 유효하지 않습니다.");
			}
			
			// Digital Signature 검증
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			// The setting is upper-cased before comparing, so "true" or "True" turns verification
			// on and any other value skips it; the same setting controls signing of the reply
			// below.
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Validation");
				String encodedSignature = request.getParameter("Signature");
				if (encodedSignature == null) {
					throw new SwiftProcessException(7205, 
							"전자서명 메세지가 없습니다.");
				}
				// The public key is chosen by the issuer's entity ID, so the signature must come
				// from the key registered for the party that sent the request.
				SAMLDigitalSignValidator samlDigitalSignValidator = 
						new SAMLDigitalSignValidator((RSAPublicKey)agentPublicKeyMap.get(providerName));
				if (!samlDigitalSignValidator.signValidateRedirect(request, "Initech")) {
					throw new SwiftProcessException(7204, 
							"전자서명 검증에 실패 했습니다.");
				}
			}

			// Stays empty unless the session is gone from the cache after destroySession, in which
			// case the response carries the SAML Success status.
			String statusCode = "";
			
			// The session is destroyed only after every check above has passed, so a rejected
			// request leaves the user logged in.
			sessionCacheManager.destroySession(sessionID);
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			LOG.debug("Session Destroy : {}", sessionID);
			
			if (sessionCacheManager.getSession(sessionID) == null) {
				BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
				statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			}
			String issuer = configurationManager.getElementValue("EntityID");
			// Stays empty and becomes the endpoint's ResponseLocation.
			String requestURL = "";
			// For a configured agent URL X this gives X/redirectSLO, the location the encoder
			// redirects the browser to.
			String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/redirectSLO";
			String uniqueID = BaseUtil.getUniqueID();

			// LogoutResponse 생성
			SAMLLogoutResponseManager samlLogoutResponseManager = SAMLLogoutResponseManager.getInstance();
			LogoutResponse samlLogoutResponse = 
					samlLogoutResponseManager.createLogoutResponse(issuer, uniqueID, statusCode);

			LOG.debug("responseURL : {}", responseURL);
			LOG.debug("LogoutResponse SAML Message \n {}", BaseUtil.stringFromXMLObject(samlLogoutResponse));
			LOG.debug("CreateEndPoint");
			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
			@SuppressWarnings("unchecked")
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory
					.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			// The endpoint gives the encoder its destination; only Location and ResponseLocation
			// are set on it.
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);
			samlEndpoint.setResponseLocation(requestURL);
			// SAMLMessageContext 생성 및 페이로드 값 추가
			LOG.debug("CreateMessageContext");
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport(outTransport);
			outputMessageContext.setOutboundSAMLMessage(samlLogoutResponse);
			outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
			// The RelayState from the incoming request is copied unchanged onto the response so
			// the issuer gets back its own value.
			String RelayState = messageContext.getRelayState();
			outputMessageContext.setRelayState(RelayState);
			// Signing follows the same issuer setting that enabled verification above, so a signed
			// request gets a signed reply and an unsigned one gets an unsigned reply.
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Key load");
				RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");
				outputMessageContext.setOutboundSAMLMessageSigningCredential(
						SecurityHelper.getSimpleCredential(publicKey, privateKey));
			}

			HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
			LOG.debug("START REDIRECT Message Encode!!");
			// The encoder deflates, encodes and writes the redirect to the response; an encoding
			// failure surfaces as MessageEncodingException and code 7318.
			encoder.encode(outputMessageContext, "Initech");
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : 7317", e);
			SwiftErrorTemplate.errorTemplate(response, 7317, e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : 7576", e);
			SwiftErrorTemplate.errorTemplate(response, 7576, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : 7577", e);
			SwiftErrorTemplate.errorTemplate(response, 7577, e);
		} catch (MessageEncodingException e) {
			LOG.error("에러코드 : 7318", e);
			SwiftErrorTemplate.errorTemplate(response, 7318, e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7578", e);
			SwiftErrorTemplate.errorTemplate(response, 7578, e);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

}
