/*
 * Answers a SOAP ArtifactResolve sent during a name identifier management exchange and applies the
 * federation change that the artifact refers to. The artifact is parsed as type 0004, and its
 * hex-encoded message handle is looked up in the artifact reference cache to get the SP session
 * ID. The session ID is then looked up again to get the pending command. The command selects an
 * insert, update or delete of the federation record for that session's user and the requesting
 * agent. After the database call returns, a success ManageNameIDResponse is built, optionally
 * signed according to the agent's configuration, wrapped in an ArtifactResponse and returned over
 * SOAP. Failures go to the error template with the exception's own code, or 7600.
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
import kr.co.jallalor.swift.common.profile.SAMLManageNameIDResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.saml2.core.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameIdentifierManagementArtifactProcess implements CommandProcess{
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	/** 로그 파일을 생성 Object */
	private static final Logger LOG                     = LoggerFactory.getLogger(NameIdentifierManagementArtifactProcess.class); 
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Fields are overwritten from servlet context attributes on every request and must be set
		// before the private method runs, because it reads them directly.
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager)application.getAttribute("SwiftSessionCacheManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute("SwiftArtifactReferenceCacheManager");
		mySignatureKeyMap = (Map<String, Key>)application.getAttribute("SwiftMySignatureKeyMap");
		nameIdentifierManagementArtifactProcess(request, response);
	}
	private void nameIdentifierManagementArtifactProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		try {
			// SAMLP Decoder
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			// The inbound message is cast to ArtifactResolve below; any other message type fails
			// the cast and is reported as 7600.
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);			
			
			ArtifactResolve samlArtifactResolve = (ArtifactResolve)samlMessageContext.getInboundSAMLMessage();
			Artifact artifact = samlArtifactResolve.getArtifact();
			String SAMLart = artifact.getArtifact();
			
			// Artifact Type 분석
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact(SAMLart);
			
			byte[] messageHandle = samlArtifact.getMessageHandle();
			// The cache is keyed by strings, so the raw message handle bytes are hex-encoded to
			// form the key that yields the session ID.
			String encodedMessageHandle = Hex.encode(messageHandle);
			
			String sessionID = artifactReferenceCacheManager.getValue(encodedMessageHandle);
			// Two-step lookup: the session ID is itself a cache key whose value names the pending
			// federation action.
			String cmd = artifactReferenceCacheManager.getValue(sessionID);
			
			// A null command means no action is recorded for this artifact, so processing stops
			// with 7222 before any database change.
			if(cmd == null) throw new SwiftProcessException(7222, "ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
			
			String federationID = null;
			String newFederationID = null;
			
			// The Issuer of the ArtifactResolve identifies the agent; it keys both the federation
			// record and the per-agent signature setting.
			String agentID = samlArtifactResolve.getIssuer().getValue();
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			
			if(cmd.equals("insertFederation")) {
				// The federation ID is stored under the session ID with a prefix, for example
				// session "abc" gives key "federationIDabc"; the update branch uses the prefix
				// "newFederationID" in the same way.
				federationID = artifactReferenceCacheManager.getValue("federationID" + sessionID);
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.insertFederation(userID, federationID, agentID);
			}else if(cmd.equals("updateFederation")) {
				newFederationID = artifactReferenceCacheManager.getValue("newFederationID" + sessionID);
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.updateFederation(newFederationID, userID, agentID);
			}else if(cmd.equals("deleteFederation")) {
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.deleteFederation(userID, agentID);
			}else {
				// Command matching is exact and case-sensitive; any other value stops with 7208,
				// and no database call is made.
				throw new SwiftProcessException(7208, SwiftErrorHandler.getErrorMessage(7208, cmd));
			}
			
			String issuer = configurationManager.getElementValue("EntityID");
			// The response URL is the configured URL of the agent named by the SwiftIDP entityID
			// attribute, with "/nameIdentifierManagementService" appended.
			String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			
			// Success is the only status produced here, because reaching this line means the
			// database call returned without throwing; the same status is also used for the
			// enclosing ArtifactResponse.
			String statusCode = StatusCode.SUCCESS_URI;
			
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse(issuer, responseURL, uniqueID, statusCode);
			
			String useSignature = configurationManager.getAgentAttributeValue(agentID, "Certificate", "useSignature");	
			
			// The comparison ignores case, so "true" and "True" both enable signing and any other
			// value skips it; a null setting throws and is reported as 7600.
			if(useSignature.toUpperCase().equals("TRUE")) {
				RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");								
				
				// The signing call receives the same uniqueID that was given to the response when
				// it was created.
				BaseUtil.signSAMLObject(samlManageNameIDResponse, uniqueID, publicKey, privateKey);	
			} 
			
			SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
			ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse(issuer, statusCode, samlManageNameIDResponse);
			
			// SOAP 전송
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlArtifactResponse);				
			soapHttpEncoder.messageEncode(response);
		} catch(SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}catch(SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
