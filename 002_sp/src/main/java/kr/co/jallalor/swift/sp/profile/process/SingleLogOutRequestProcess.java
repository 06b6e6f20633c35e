/*
 * Starts a SAML 2.0 single logout from the service provider side. It reads the SP session cookie,
 * looks up the user session, picks the identity provider and the binding configured for it, and
 * sends the logout message in that binding. requestProcess fills the instance fields from servlet
 * context attributes, and the private methods read those fields, so requestProcess must run first.
 * singleLogOutRequestProcess dispatches to artifactProcess, redirectProcess or postProcess based
 * on the agent's SAMLBinding type. Each method catches its own exceptions and writes an error page
 * through SwiftErrorTemplate with a numeric code, so no failure reaches the caller.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPPostSimpleSignEncoderEx;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.StrUtils;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLogOutRequestProcess implements CommandProcess {

	/**
	 * These fields are overwritten on every call to requestProcess from the request's session and
	 * servlet context, and the private methods read them instead of taking them as parameters.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	
	/**
	 * Holds the SP's own signing keys under "myPublicKey" and "myPrivateKey", which the redirect
	 * and post paths read when the IdP agent's Certificate useSignature attribute is true.
	 */
	private Map<String, Key> mySignatureKeyMap;
	
	/**
	 * The SP's own metadata, passed to createArtifact so the artifact is built for this entity.
	 */
	private EntityDescriptor metadataObject;
	
	private static final Logger LOG = LoggerFactory.getLogger(SingleLogOutRequestProcess.class);

	/**
	 * Method	: requestProcess
	 * Desc		: SP에서 로그아웃 요청 프로세스
	 */
	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		try{
			/* Created application, session */
			session            = request.getSession();
			application        = session.getServletContext();
			configurationManager         = (ConfigurationManager)        application.getAttribute("SwiftConfigurationManager");
			sessionCacheManager      = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			artifactReferenceCacheManager  = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
			
			mySignatureKeyMap      = (Map<String,Key>)application.getAttribute("SwiftMySignatureKeyMap");
			metadataObject       = (EntityDescriptor)application.getAttribute("SwiftMetadataObject");
	
			/* Validated SP_SESSION ID */
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// Without the SP session cookie there is no way to know whose session to end, so the
			// request stops with code 7210 before any session lookup.
			if(userSessionToken == null){
				LOG.info("ERROR CODE:7210 , Log-out requests but the SP Session ID does not exist. ");
				throw new SwiftProcessException(7210
						                       ,SwiftErrorHandler.getErrorMessage(7210
								                       															,ConfigurationManager.SP_SESSION_COOKIE_NAME)
						                       );
			}else{
				LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] Exist SP Session ID!");
			}
			String sessionID = userSessionToken;
			// The cookie value is used directly as the key into the SP session cache; a null
			// result means the cookie refers to a session that is no longer held.
			Session thisSession = sessionCacheManager.getSession(sessionID);
			if(thisSession != null){
				LOG.debug("Exist User Session!");
				this.singleLogOutRequestProcess(request, response, sessionID);
			}else{
				// With no live session nothing is sent to the IdP; the user is redirected back
				// instead, relative to the parent path.
				LOG.info("ERROR CODE:7212 , Log-out requests but the user session does not exist. ");
				
				// RelayState Check ( Start )
				String RelayState = request.getParameter("RelayState");
				// Only a RelayState that passes isNotEmpty is validated, so an absent RelayState
				// skips the check and the redirect target is just "../" followed by the default
				// string.
				if(StrUtils.isNotEmpty(RelayState)
				&& !BaseUtil.isValidRelayState(RelayState)){
					throw new SwiftProcessException(7237
	                       ,"Parameter RelayState 이 올바르지 않습니다." 
	                       );
				}
				// RelayState Check ( End )
				
				response.sendRedirect("../" + StrUtils.getDefaultString(RelayState,""));
				return;
			}
			return;
		}catch(SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(Exception e){
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
			return;
		}
	}
	
	/**
	 * Method	: singleLogOutRequestProcess
	 * Desc		: Binding Type에 따른 로그아웃 프로세스
	 */
	private void singleLogOutRequestProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException{
		try{
			// An entity_id parameter selects which configured IdP to log out from; without it, the
			// default SwiftIDP entityID from configuration is used.
			String providerName = request.getParameter("entity_id");
			if(providerName != null && !providerName.equals("")){
				// 안전성 확보를 위해 entity_id를 이용해서 네트워크식별자를 가져올때 검증한다. providerName
				boolean isExist = false;
				// The parameter is accepted only if it equals one of the agent IDs configured
				// under SwiftIDP, so a request cannot name an arbitrary provider; an unmatched
				// value fails with code 7219.
				List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
				for(String agentID:agentIDList){
					if(agentID.equals(providerName)){
						isExist = true;
						break;
					}
				}
				if(!isExist) throw new SwiftProcessException(7219
						                       ,SwiftErrorHandler.getErrorMessage(7219
								                       															,providerName)
						                       );
			}else{
				providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");
			}
			
			// The binding is read per provider, so different IdPs can use different bindings; a
			// missing value makes toUpperCase throw and ends as code 7600.
			String bindingType  = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
			// The comparison is case-insensitive, so "artifact", "Artifact" and "ARTIFACT" all
			// choose the artifact path; any other value fails with code 7201.
			if(bindingType.toUpperCase().equals("ARTIFACT")){
				this.artifactProcess(request, response, sessionID, providerName); 
			}else if(bindingType.toUpperCase().equals("REDIRECT")){
				this.redirectProcess(request, response, sessionID, providerName);
			}else if(bindingType.toUpperCase().equals("POST")){
				this.postProcess(request, response, sessionID, providerName);
			}else{
				throw new SwiftProcessException(7201
			                       ,SwiftErrorHandler.getErrorMessage(7201
					                       															,providerName
					                       															,bindingType)
			                       );
			}
			return;
		}catch(SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(SwiftConfigurationException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(Exception e){
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
			return;
		}
	}
	
	/**
	 * Method	: artifactProcess
	 * Desc		: SP의 Artifact Binding 로그아웃 프로세스
	 */
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException{
		try{
			LOG.debug("SP ARTIFACT Binding");
			
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			
			// The artifact carries this SP endpoint, which is where the IdP comes back to fetch
			// the actual logout request by resolving the artifact.
			String requestURL  = configurationManager.getElementValue("URL") + "/singleLogOutRequestArtifact";
			LOG.debug("The URL which will return from IDP : {}",requestURL);

			LOG.debug("Create Artifact");
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, SAMLArtifactManager.SP_ARTIFACT);
			String SAMLart = samlArtifact.base64Encode();
			LOG.debug("The SAMLart which SP sends : {}",SAMLart);

			/** Message Handle Update */
			byte[] messageHandle   = samlArtifact.getMessageHandle();
			String encodedMessageHandle = Hex.encode(messageHandle);
			// The cache entry is written before RelayState is checked, so a request that then
			// fails with 7223 or 7237 has already stored its message handle.
			artifactReferenceCacheManager.updateCache(encodedMessageHandle, sessionID);
			
			String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";
			
			LOG.debug("IDP URL which will transmit a message : {}",responseURL);

			String RelayState = request.getParameter("RelayState");
			LOG.debug("Return URL after authentication : {}",RelayState);
			// The artifact path requires RelayState; a missing parameter fails with 7223 and an
			// invalid one with 7237.
			if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			
			if(!BaseUtil.isValidRelayState(RelayState)){
				throw new SwiftProcessException(7237,"Parameter RelayState 이 올바르지 않습니다.");
			}
			
			// The artifact and RelayState are sent to the IdP's singleLogOutResponse URL as an
			// HTTP POST form with the parameter name SAMLart.
			BaseUtil.sendHttpPostBinding(response,responseURL,"SAMLart",SAMLart,RelayState);
			
			return;
		}catch(SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(SwiftConfigurationException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(NoSuchAlgorithmException e){
			LOG.error("에러코드 : 7306", e);
			SwiftErrorTemplate.errorTemplate(response, 7306, e);
			return;
		}catch(NoSuchProviderException e){
			LOG.error("에러코드 : 7307", e);
			SwiftErrorTemplate.errorTemplate(response, 7307, e);
			return;
		}catch(Exception e){
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
			return;
		}
	}
	
	/**
	 * Method	: redirectProcess
	 * Desc		: SP의 Redirect Binding 로그아웃 프로세스
	 */
	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException{
		try{
			LOG.debug("SP REDIRECT Binding");

			/** 아래와 같은 변수 값 확보를 위해 사용한다. (Start) */
			String issuer         = configurationManager.getElementValue("EntityID");
			String requestURL     = configurationManager.getElementValue("URL") + "/singleLogOutService";
			String responseURL    = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";
			// NotOnOrAfter is configured in seconds and converted to milliseconds; for example
			// "300" gives 300000. A value that does not parse is caught by the generic handler as
			// 7600.
			long   notOnOrAfterValue  = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;	// mSec 단위
			// A fresh unique ID per call gives each LogoutRequest its own ID.
			String uniqueID       = BaseUtil.getUniqueID();
			// The session was found in requestProcess just before this call, and its user ID is
			// the subject that the LogoutRequest asks the IdP to log out.
			String userID         = sessionCacheManager.getSession(sessionID).getUserID();
			/** 아래와 같은 변수 값 확보를 위해 사용한다. (End) */
			LOG.debug("The URL which will return from IDP : {}",requestURL);
			LOG.debug("IDP URL which will transmit a SAML message : {}",responseURL);
			
			// id값으로 임의의 값이 생성될 수 있게 한다.
			LOG.debug("CreateLogoutRequest");
			SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
			LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID, responseURL, userID, notOnOrAfterValue);
			LOG.debug("SLO SAML messages sent to the IDP \n {}",BaseUtil.stringFromXMLObject(samlLogoutRequest));
			
			LOG.debug("CreateEndPoint");
			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
			// The builder is obtained through the AssertionConsumerService element name, but only
			// the generic Endpoint Location and ResponseLocation are set on the result.
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>)builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			// The encoder delivers the message to the endpoint's Location, which is the IdP's
			// singleLogOutResponse URL built above.
			samlEndpoint.setLocation(responseURL);			// IdP에서 Response를 받을 Service 지정
			samlEndpoint.setResponseLocation(requestURL);	// IdP에서 Request를 받을 Service 지정

			LOG.debug("CreateMessageContext");
			// The adapter wraps the servlet response so the OpenSAML encoder can write its
			// redirect directly into it.
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundMessageTransport(outTransport);
			messageContext.setOutboundSAMLMessage(samlLogoutRequest);
			messageContext.setPeerEntityEndpoint(samlEndpoint);

			// RelayState Check ( Start )
			String RelayState = request.getParameter("RelayState");
			LOG.debug("Return URL after authentication : {}",RelayState);
			// RelayState is mandatory here and must pass isValidRelayState before it is attached
			// to the message context.
			if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			
			if(!BaseUtil.isValidRelayState(RelayState)){
				throw new SwiftProcessException(7237,"Parameter RelayState 이 올바르지 않습니다.");
			}
			
			messageContext.setRelayState(RelayState);
			// RelayState Check ( End )
			
			// SP -> IdP 서명 : LogoutRequest에 서명 정보를 사용할지 여부 조회
			String useSignature = configurationManager.getAgentAttributeValue(providerName,"Certificate", "useSignature");
			
			// Signing is enabled only when the agent's useSignature value equals "TRUE" ignoring
			// case; otherwise no credential is set, and the message goes out unsigned. A missing
			// attribute throws on toUpperCase and ends as 7600.
			if(useSignature.toUpperCase().equals("TRUE")){
				LOG.debug("Signature Key load");
				// Both keys come from the map loaded at startup; if either entry is absent, the
				// credential is built from a null key.
				RSAPublicKey   myPublicKey   = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey  myPrivateKey  = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");
				messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
			}
			
			HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
			LOG.debug("START REDIRECT Message Encode!!");
			// The encoder deflates and encodes the LogoutRequest into the redirect URL and, when a
			// credential is set, signs it; encoding failures are reported as code 7308.
			encoder.encode(messageContext, "Initech");
			
			return;
		}catch(SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(SwiftConfigurationException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(MessageEncodingException e){
			LOG.error("에러코드 : 7308", e);
			SwiftErrorTemplate.errorTemplate(response, 7308, e);
			return;
		}catch(Exception e){
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		    return;
		}
	}
	
	/**
	 * Method	: postProcess
	 * Desc		: SP의 Post Binding 로그아웃 프로세스
	 */
	private void postProcess(HttpServletRequest  request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException{
		try{
			LOG.debug("SP POST Binding");
			
			/** 아래와 같은 변수 값 확보를 위해 사용한다. (Start) */
			String issuer         = configurationManager.getElementValue("EntityID");
			String requestURL     = configurationManager.getElementValue("URL") + "/singleLogOutService";
			String responseURL    = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";
			// As in the redirect path, NotOnOrAfter seconds become milliseconds, so "60" yields
			// 60000; here a parse failure is caught as 7310 rather than 7600.
			long   notOnOrAfterValue  = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter"))*1000;	// mSec 단위
			String uniqueID       = BaseUtil.getUniqueID();
			String userID         = sessionCacheManager.getSession(sessionID).getUserID();
			/** 아래와 같은 변수 값 확보를 위해 사용한다. (End) */
			LOG.debug("The URL which will return from IDP : {}",requestURL);
			LOG.debug("IDP URL which will transmit a SAML message : {}",responseURL);
			
			LOG.debug("CreateLogoutRequest");
			SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
			// The request is built the same way as for the redirect binding; only the encoder and
			// the error codes differ.
			LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID, responseURL, userID, notOnOrAfterValue);
			LOG.debug("SLO SAML messages sent to the IDP \n {}",BaseUtil.stringFromXMLObject(samlLogoutRequest));
			
			LOG.debug("CreateEndPoint");
			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>)builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);			// IdP에서 Response를 받을 Service 지정
			samlEndpoint.setResponseLocation(requestURL);	// IdP에서 Request를 받을 Service 지정
			
			LOG.debug("CreateMessageContext");
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundMessageTransport(outTransport);
			messageContext.setOutboundSAMLMessage(samlLogoutRequest);
			messageContext.setPeerEntityEndpoint(samlEndpoint);
			
			// RelayState Check ( Start )
			String RelayState = request.getParameter("RelayState");
			LOG.debug("Return URL after authentication : {}",RelayState);
			// RelayState is mandatory, so a missing value stops the flow with 7223 before any
			// output is written.
			if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			
			if(!BaseUtil.isValidRelayState(RelayState)){
				throw new SwiftProcessException(7237,"Parameter RelayState 이 올바르지 않습니다.");
			}
			
			messageContext.setRelayState(RelayState);
			// RelayState Check ( End )

			// SP -> IdP 서명 : LogoutRequest에 서명 정보를 사용할지 여부 조회
			String useSignature = configurationManager.getAgentAttributeValue(providerName,"Certificate", "useSignature");
			
			// Signing uses the same case-insensitive "TRUE" test and the same key pair as the
			// redirect path.
			if(useSignature.toUpperCase().equals("TRUE")){
				LOG.debug("Signature Key load");
				RSAPublicKey   myPublicKey   = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey  myPrivateKey  = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");
				messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
			}
			
			// A new Velocity engine is created and initialised on every call, configured to read
			// templates from the classpath in UTF-8, so the template file must be packaged on the
			// classpath.
			VelocityEngine velocityEngine = new VelocityEngine();
			velocityEngine.setProperty("input.encoding", "UTF-8");
			velocityEngine.setProperty("output.encoding", "UTF-8");
			velocityEngine.setProperty("resource.loader", "classpath");
			velocityEngine.setProperty("classpath.resource.loader.class",	"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			velocityEngine.init();
			
			// The encoder renders the LogoutRequest and RelayState into an auto-submitting HTML
			// form from the named template, using the HTTP POST SimpleSign binding when a signing
			// credential is set.
			HTTPPostSimpleSignEncoderEx encoder = new HTTPPostSimpleSignEncoderEx(velocityEngine, "/saml2-post-simplesign-binding.vm");
			LOG.debug("START POST Message Encode!!");
			encoder.encode(messageContext, "Initech");
			
			return;
		}catch(SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(SwiftConfigurationException e){
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(MessageEncodingException e){
			// The post path uses 7309 for encoding errors and 7310 for every other exception, in
			// place of the 7600 used elsewhere.
			LOG.error("에러코드 : 7309", e);
			SwiftErrorTemplate.errorTemplate(response, 7309, e);
			return;
		}catch(Exception e){
			LOG.error("에러코드 : 7310", e);
			SwiftErrorTemplate.errorTemplate(response, 7310, e);
			return;
		}
	}
	
}
