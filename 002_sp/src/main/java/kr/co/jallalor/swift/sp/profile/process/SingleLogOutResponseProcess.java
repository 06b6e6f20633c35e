/*
 * Answers a SOAP LogoutRequest sent by an identity provider. requestProcess copies the
 * configuration, the SP session cache and the key maps from the servlet context into fields, then
 * calls the private method. That method decodes the request and verifies its signature when the
 * issuer's agent entry has useSignature set. It then removes the named user's cached session and
 * sends back a LogoutResponse, signed with the SP's own key pair under the same setting. Each
 * failure is logged and turned into an error page with a numeric code instead of a SOAP reply.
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

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLogOutResponseProcess implements CommandProcess {

	/**
	 * These fields are reassigned from the servlet context on every requestProcess call, so the
	 * private method depends on requestProcess having run first in the same call.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private Map<String, PublicKey> agentPublicKeyMap;

	private final static Logger LOG = LoggerFactory
			.getLogger(SingleLogOutResponseProcess.class);

	@SuppressWarnings("unchecked")
	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager) application
				.getAttribute("SwiftSessionCacheManager");
		mySignatureKeyMap = (Map<String, Key>) application
				.getAttribute("SwiftMySignatureKeyMap");
		agentPublicKeyMap = (Map<String, PublicKey>) application
				.getAttribute("SwiftAgentPublicKeyMap");
		singleLogOutResponseProcess(request, response);
	}

	private void singleLogOutResponseProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			// samlMessageContext 생성
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder
					.messageDecode(request);
			// LogoutRequest 추출
			LogoutRequest samlLogoutRequest = (LogoutRequest) samlMessageContext
					.getInboundSAMLMessage();
			LOG.debug("request messages sent from IDP \n {}",
					BaseUtil.stringFromXMLObject(samlLogoutRequest));
			// The issuer value is the key for both the agent configuration lookup and the public
			// key map below. A request without an Issuer element fails here on a null dereference
			// and is answered with code 7600.
			String providerName = samlLogoutRequest.getIssuer().getValue();
			LOG.debug("Provider Name {}", providerName);

			/** 전자서명 검증 */
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate", "useSignature");
			// The comparison ignores case, so "true" and "True" also turn verification on. Any
			// other value lets the request through without a signature check.
			if (useSignature.toUpperCase().equals("TRUE")) {
				Marshaller marshaller = Configuration.getMarshallerFactory()
						.getMarshaller(samlLogoutRequest);
				// Marshalling gives the decoded request its DOM form before it is passed to the
				// signature check.
				marshaller.marshall(samlLogoutRequest);
				// The key is chosen by issuer name. A key of another algorithm fails the
				// RSAPublicKey cast and ends in code 7600.
				RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap
						.get(providerName);
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlLogoutRequest, publicKey);
				if (!validatedFlag) {
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}
			/**
			 * SingleLogoutRequest 로 받은 userID 의 session Cache 삭제
			 * 및 status Code 생성
			 */
			String userID = samlLogoutRequest.getNameID().getValue();
			Session userSession = sessionCacheManager.getSession(userID);
			// A user with no session left is logged out already, and is answered as one.
			String sessionID = userSession == null ? userID : userSession.getUserID();
			sessionCacheManager.destroySession(sessionID);
			sessionCacheManager.destroySession(userID);
			LOG.debug("Session Cache Destroy {}", userID);
			String statusCode = "";
			// Success is set only when the lookup after removal finds nothing. Otherwise the empty
			// status string is passed on to the response builder.
			if (sessionCacheManager.getSession(sessionID) == null) {
				statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			}
			String issuer = configurationManager.getElementValue("EntityID");
			// The same uniqueID is handed to both the response builder and the signing step below.
			String uniqueID = BaseUtil.getUniqueID();

			// Single Logout Response 생성
			SAMLLogoutResponseManager samlLogoutResponseManager = SAMLLogoutResponseManager
					.getInstance();
			LogoutResponse samlLogoutResponse = samlLogoutResponseManager
					.createLogoutResponse(issuer, uniqueID, statusCode);
			LOG.debug("response SAML messages sent to the IDP \n {}",
					BaseUtil.stringFromXMLObject(samlLogoutResponse));

			// 개인키 서명
			if (useSignature.toUpperCase().equals("TRUE")) {
				// The SP signs with its own key pair, not with the IdP key used above. The
				// response is logged before this step, so the debug output shows it unsigned.
				RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap
						.get("myPrivateKey");
				BaseUtil.signSAMLObject(samlLogoutResponse, uniqueID,
						myPublicKey, myPrivateKey);
			}
			// 다시 Single Logout Response 보내기
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(
					samlLogoutResponse);
			// The response is written as a SOAP message directly onto the HTTP response of the
			// call that carried the logout request.
			soapHttpEncoder.messageEncode(response);

		} catch (SwiftProcessException e) {
			// SwiftProcessException and SwiftConfigurationException carry their own codes, such as
			// 7204 for a failed signature check. The library exceptions below get fixed codes.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : 7314", e);
			SwiftErrorTemplate.errorTemplate(response, 7314, e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : 7572", e);
			SwiftErrorTemplate.errorTemplate(response, 7572, e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7573", e);
			SwiftErrorTemplate.errorTemplate(response, 7573, e);
		} catch (XMLParserException e) {
			LOG.error("에러코드 : 7315", e);
			SwiftErrorTemplate.errorTemplate(response, 7315, e);
		} catch (UnmarshallingException e) {
			LOG.error("에러코드 : 7574", e);
			SwiftErrorTemplate.errorTemplate(response, 7574, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : 7575", e);
			SwiftErrorTemplate.errorTemplate(response, 7575, e);
		} catch (MessageEncodingException e) {
			LOG.error("에러코드 : 7316", e);
			SwiftErrorTemplate.errorTemplate(response, 7316, e);
		} catch (Exception e) {
			// The catch-all has to come last, because Java rejects a superclass catch placed
			// before its subclasses. It takes runtime failures such as null values or failed
			// casts, and answers them as code 7600.
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
