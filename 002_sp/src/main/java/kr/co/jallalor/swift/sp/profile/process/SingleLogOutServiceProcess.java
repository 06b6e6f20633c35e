package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.binding.SOAPHttpClient;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.MessageValidator;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResolveManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그 아웃을 처리하는 프로세스다.<br/>
 * 로그아웃을 처리하는 Process는 request에 의해서 강제로 로그아웃 시키는 기능과<br/>
 *  IDP에서 처리결과를 되돌려 받고<br/>
 * 사용자 세션을 삭제하는 Process<br/>
 * 이 두 프로세서를 IDP서버에서 요청한 bindingType의 따라 현재의 Process를 동작하도록 되어있다.<br/>
 * NOTE:   ARTIFACT WebSSO 프로파일 싱글로그아웃은 HTTP-SOAP 바인딩만을 구현한다.<br/>
 */
public class SingleLogOutServiceProcess implements CommandProcess {
	/**
	 * These fields are reassigned from the servlet context and session on every requestProcess
	 * call, and the binding handlers below read them from here.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, PublicKey> agentPublicKeyMap = null;
	private Map<String, EntityDescriptor> metadataProviderMap = null;

	private static final Logger LOG = LoggerFactory.getLogger(SingleLogOutServiceProcess.class);
	
	/**
	 * 로그 아웃을 처리하는 프로세스다.<br/>
	 * 로그아웃을 처리하는 Process는 request에 의해서 강제로 로그아웃 시키는 기능과<br/>
	 *  IDP에서 처리결과를 되돌려 받고<br/>
	 * 사용자 세션을 삭제하는 Process<br/>
	 * 이 두 프로세서를 IDP서버에서 요청한 bindingType의 따라 현재의 Process를 동작하도록 되어있다.<br/>
	 * NOTE:   ARTIFACT WebSSO 프로파일 싱글로그아웃은 HTTP-SOAP 바인딩만을 구현한다.<br/>
	 */
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try{
			
			this.session = request.getSession();
			this.application = session.getServletContext();
			// The attribute keys must match the names the managers were stored under; getAttribute
			// returns null for an unknown key, and the first use then fails with a
			// NullPointerException that is reported as 7600.
			this.configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			this.sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			this.artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
			this.agentPublicKeyMap = (Map<String, PublicKey>) application.getAttribute("SwiftAgentPublicKeyMap");
			this.metadataProviderMap = (Map<String, EntityDescriptor>) application.getAttribute("SwiftMetadataProviderMap");
			
			/* 쿠키에 설정된 세션 정보(sp쿠키)를 가져와서 처리한다. */
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);

			//2.1.1. 사용자 세션정보 확인.
			//2.1.1.1. 사용자 세션정보가 null이면 예외처리한다.
			if(userSessionToken == null){
				// The cookie value is used as the session ID as it is, so a missing cookie stops
				// here with 7210 before any SAML message is read.
				throw new SwiftProcessException(7210, SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));//사용자 세션을 찾을 수 없습니다.
			}
			
			LOG.debug("["+ConfigurationManager.SP_SESSION_COOKIE_NAME+"] 쿠키가 있습니다.");
			//2.1.2. 세션의 해당하는 원본 Assertion 특정하게 된다.
			String sessionID		= userSessionToken;
			
			//2.1.3. 사용자 세션 찾기.
			Session thisSession = sessionCacheManager.getSession(sessionID);
			//2.1.3.1. Session이 없으면 Exception 처리한다.
			if(thisSession==null){
				// A cookie whose ID has no cached session is rejected with 7212, so logout only
				// proceeds for a session this SP still holds.
				throw new SwiftProcessException(7212, SwiftErrorHandler.getErrorMessage(7212, sessionID));
			}
			
			LOG.debug("기존 Session 값이 있습니다.");
			
			//3. 로그아웃 요청에 따라 처리
			singleLogOutServiceProcess(request, response, sessionID); //SingleLogOutService Process 
			
		}catch(SwiftProcessException e) {
			// A SwiftProcessException carries its own code; anything else is reported as 7600.
			// Every failure ends in the error template and a normal return, not a thrown
			// exception.
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
			return;
		}
	}
	
	/**
	 * SingleLogOutService Process
	 * @param request
	 * @param response
	 * @param sessionID 
	 * @throws IOException
	 * @throws ServletException
	 */
	private void singleLogOutServiceProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException{
		//1.Artifact Binding 프로세스
		//2.Redirect Binding 프로세스
		//3.POST Binding 프로세스
		String SAMLart=request.getParameter("SAMLart");
		// A SAMLart parameter selects the artifact binding whatever the HTTP method is; only
		// without it does the method choose between redirect and POST.
		if(SAMLart!=null){
			artifactProcess(request, response, sessionID);
		}else{
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			/* Parsing HttpServletRequest */
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(request);
			messageContext.setInboundMessageTransport(requestAdapter);
			String method = requestAdapter.getHTTPMethod();
			// Only exact "GET" and "POST" are dispatched. Any other method, or a null one, returns
			// without writing a response here.
			if(method != null){
				if (method.equals("GET")){
					redirectProcess(request, response, sessionID);
				}else if (method.equals("POST")){
					postProcess(request, response, sessionID);
				}
			}
		}
	}
	
	
	/**
	 * ARTIFACT binding 로그아웃을 처리한다.<br/>
	 * 
	 * 10.1.2. ARTIFACT 바인딩<br/>
	 * D. 서비스 제공자는 해당하는 SAML 프로토콜 메시지를 SOAP 메시지 안에 포함하여 서비스 제공자의 ArtifactResolutionService 엔드포인트에 속하는 어느 하나로 동기적 SOAP 바인딩(SOAP Binding)을 사용하여 전달한다.<br/>
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException{
		try{
			//4.1. ARTIFACT Binding으로 들어올 경우.
			// 10.2.1. Artifact 바인딩을 사용하는 인증 요청 메시지
			// 11.Artifact 바인딩 응답처리
			LOG.debug("SP ARTIFACT Binding");
			
			String inputSAMLart = request.getParameter("SAMLart");
			
			//5.1.1. 사용자 브라우저의 리다이렉션 과정
			//AssertionID 참조
			LOG.debug("The SAMLart which IDP sends : {}", inputSAMLart);
			LOG.debug("Return URL after authentication : {}", request.getParameter("RelayState"));
			// RelayState is required in all three bindings; it is checked before the artifact is
			// resolved, so a missing value fails with 7223 and no outbound call is made.
			if(request.getParameter("RelayState")==null){
				throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			}
			if(inputSAMLart==null){
				throw new SwiftProcessException(7224, "Parameter SAMLart 에 값이 없습니다.");
			}
			
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager.getArtifact(inputSAMLart);
			
			
			//5.1.2. IDP URL 확보하기.
			/* Check the SourceID of the SingleLogoutService */
			byte[] source = inputSamlArtifact.getSourceID();
			// The artifact's SourceID bytes are hex-encoded to form the lookup key.
			// metadataProviderMap must be keyed by this same hex form, or the lookup returns null.
			String encodedEntityID = Hex.encode(source);
			
			/* Using for the SingleLogoutService URL of the IDP*/
			EntityDescriptor samlEntityDescriptor = metadataProviderMap.get(encodedEntityID);
			// samlEntityDescriptor is null when no metadata matched the SourceID, and the endpoint
			// lookup and the later getEntityID call receive that null.
			String responseURL = samlArtifactManager.getEndpointURL(inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);
			
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();
			String issuer = configurationManager.getElementValue("EntityID");
			
			// 6. LogoutResponse로 보낼  ArtifactResolve 생성.
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);
			
			// 7. ArtifactResolve를 포함한 SOAPMessage 생성.
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			
			// 8. ArtifactResolve를 전달한다.
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			// The artifact is resolved synchronously, so the LogoutResponse arrives in the SOAP
			// reply rather than through the browser.
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, responseURL, 30000);
			
			// 9. 수신 LogoutResponse
			LogoutResponse samlLogoutResponse = (LogoutResponse) BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);

			String providerName = samlLogoutResponse.getIssuer().getValue();
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID()));
			// The message ID is recorded as used before the issuer, signature and status checks. A
			// resend with the same ID is rejected with 7218 even if the first attempt failed one
			// of those later checks.
			if(artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())){
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");
			
			//11.1.1. IDP 메시지 송신자가 등록된 개체인지 확인한다.
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} " +
					"sender(entity_id) ['"+providerName+"'] ",spCheckResult);
			//11.1.2. IDP가 등록된 개체가 아닌 경우
			//11.1.2.1. 예외처리
			if(!spCheckResult){
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			//11.2.1. 전자서명 허용 유무 확인.
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			//11.2.1.1. 전자서명 허용이라면
			if(useSignature.toUpperCase().equals("TRUE")) {
				// Verification runs only when the agent's useSignature value equals "TRUE"
				// ignoring case; any other value skips it, and a null value throws and is reported
				// as 7600. In this binding the key is found by the metadata entity ID taken from
				// the artifact source, not by the issuer value.
				String entityID = samlEntityDescriptor.getEntityID();
				RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap.get(entityID);
				//전자서명 검증
				boolean validatedFlag = BaseUtil.verifySAMLObject(samlLogoutResponse, publicKey);
				LOG.debug("Signature Validation entityID {} : {}", entityID, validatedFlag);
				
				//11.2.1.2. 전자서명 검증에 실패한 경우
				if(!validatedFlag) {
					throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다."); // 전자서명 검증에 실패 했습니다.
				}
			}
			
			//12. Response 상태 정보를 확인한다.
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			// Only the exact top-level Success status URI passes; any other code, including a
			// partial or requester error, fails with 7215.
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")){
				throw new SwiftProcessException(7215,"SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}

			// 사용자 세션을 삭제 한다.
			sessionCacheManager.destroySession(sessionID);
			// The session and its cookie are removed only after every check has passed, so any
			// earlier failure leaves the SP login in place.
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			LOG.debug("session Remove {}", sessionID);
			
			/*
			 * 파라메터에 후속경로가 있는 경우 해당 위치로 리다이렉트.
			 * 없는 경우는 웹어플리케이션 루트로 이동한다.
			 */
			String RelayState = request.getParameter("RelayState");
			// The target is relative to the current path: RelayState "home" or "/home" both give
			// "../home", and the leading "/" is never doubled.
			String redirectRelayState="..";
			
			// RelayState was already required above, so here it is validated with
			// isValidRelayState before any redirect; a rejected value fails with 7237 after the
			// session has already been destroyed.
			if(RelayState!=null){
				//경로유효성 검사
				if(!BaseUtil.isValidRelayState(RelayState))
					throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
				//경로처리
				if (RelayState.startsWith("/")) redirectRelayState+=RelayState;
				else redirectRelayState+="/"+RelayState;
			}
			
			// This redirect is the only response written on success; the error template covers
			// every other path.
			response.sendRedirect(redirectRelayState);
		}catch(SwiftProcessException e) {
			// Each binding reports library failures with its own codes: 7579, 7319, 7580 and 7581
			// here; 7320 and 7582 to 7584 for redirect; 7321 and 7585 to 7587 for POST.
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e); // errorCode, SwiftProcessException
			return;
		}catch(SwiftConfigurationException e) {
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7579", e);
			SwiftErrorTemplate.errorTemplate(response, 7579, e);
			return;
		} catch (XMLParserException e) {
			LOG.error("에러코드 : 7319", e);
			SwiftErrorTemplate.errorTemplate(response, 7319, e);
			return;
		} catch (UnmarshallingException e) {
			LOG.error("에러코드 : 7580", e);
			SwiftErrorTemplate.errorTemplate(response, 7580, e);
			return;
		} catch (SamlException e) {
			LOG.error("에러코드 : 7581", e);
			SwiftErrorTemplate.errorTemplate(response, 7581, e);
			return;
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e); // errorCode, Exception
			return;
		}
		
	}

	/**
	 * Redirect Binding 로그아웃 처리<br/>
 	 * 14. IDP는 SP가 요청한 RelayState 값을 그 응답에 첨부하여 결과적인 리디렉션 URL에 전달할 수 있다. 또 다른 정보가 SAML 메시지 프로세싱에 대해서 상관 있다면 그것 역시 첨부될 수 있다.<br/>
 	 * SAML ProtocolBinding이 요청에 의해서 명시되지 않는다면, 목적지(destination) 위치에 대해서 SAML 프로토콜 바인딩이 사용되어야 한다.  SAML Profiles3.4 확인
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException{
		try{
			//4.2. Redirect Binding으로 들어올 경우
			String RelayState = request.getParameter("RelayState");
			
			//14. IDP는 SP가 요청한 RelayState 값을 그 응답에 첨부하여 결과적인 리디렉션 URL에 전달할 수 있다. 또 다른 정보가 SAML 메시지 프로세싱에 대해서 상관 있다면 그것 역시 첨부될 수 있다.
			LOG.debug("SP REDIRECT Binding");
			LOG.debug("Return URL after authentication : {}", RelayState);
			if(RelayState==null){
				throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			}
			
			/* Parsing HttpServletRequest */
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
			// The decoder fills the context's inbound SAML message from the deflated query string.
			// The cast below assumes a LogoutResponse; any other message type throws
			// ClassCastException and is reported as 7600.
			decoder.decode(messageContext);
			
			LogoutResponse samlLogoutResponse = (LogoutResponse) messageContext.getInboundSAMLMessage();
			String providerName = samlLogoutResponse.getIssuer().getValue();
			
			//---------------------------------------------------------------------------------------
			String samlResponseString = BaseUtil.stringFromXMLObject(samlLogoutResponse);
			// The whole decoded response is written to the debug log before it is checked.
			LOG.debug("SAML message response from the IDP : " + samlResponseString);
			
			//11.1.3. 수신된 응답 메시지의 재전송 발생 여부 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID()));
			// Replay is checked before issuer registration, with the same order and consequence as
			// in the artifact binding.
			if(artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())){
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");
			
			//11.1.1. IDP 메시지 송신자가 등록된 개체인지 확인한다.
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} " +
					"sender(entity_id) ['"+providerName+"'] ",spCheckResult);
			//11.1.2. IDP가 등록된 개체가 아닌 경우
			//11.1.2.1. 예외처리
			if(!spCheckResult){
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			//11.2.1. 전자서명 허용 유무 확인.
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			//11.2.1.1. 전자서명 허용이라면
			if(useSignature.toUpperCase().equals("TRUE")) {
				//전자서명 검증
				if(request.getParameter("Signature")==null){
					// When signatures are enabled, a request without a Signature parameter is
					// rejected with 7205 before any key lookup.
					throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
				}else{
					// Redirect and POST look up the key by the issuer value, so agentPublicKeyMap
					// must also be keyed by the IDP's entity ID.
					SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) agentPublicKeyMap.get(providerName));
					if(!samlDigitalSignValidator.signValidateRedirect(request, "Initech")){
						throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다."); // 전자서명 검증에 실패 했습니다.
					}
				}
			}
			
			//12. Response 상태 정보를 확인한다.
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")){
				throw new SwiftProcessException(7215,"SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}

			// 사용자 세션을 삭제 한다.
			sessionCacheManager.destroySession(sessionID);
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			LOG.debug("session Remove {}", sessionID);
			
			/*
			 * 파라메터에 후속경로가 있는 경우 해당 위치로 리다이렉트.
			 * 없는 경우는 웹어플리케이션 루트로 이동한다.
			 */
			String redirectRelayState="..";
			
			if(RelayState!=null){
				//경로유효성 검사
				if(!BaseUtil.isValidRelayState(RelayState))
					throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
				//경로처리
				if (RelayState.startsWith("/")) redirectRelayState+=RelayState;
				else redirectRelayState+="/"+RelayState;
			}
			
			response.sendRedirect(redirectRelayState);
		}catch(SwiftProcessException e) {
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e); // errorCode, SwiftProcessException
			return;
		}catch(SwiftConfigurationException e) {
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : 7320", e);
			SwiftErrorTemplate.errorTemplate(response, 7320, e);
			return;
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : 7582", e);
			SwiftErrorTemplate.errorTemplate(response, 7582, e);
			return;
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7583", e);
			SwiftErrorTemplate.errorTemplate(response, 7583, e);
			return;
		} catch (SamlException e) {
			LOG.error("에러코드 : 7584", e);
			SwiftErrorTemplate.errorTemplate(response, 7584, e);
			return;
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e); // errorCode, Exception
			return;
		}
		
	}
	
	/**
	 * POST Binding 로그아웃 처리<br/>
 	 * 14. IDP는 SP가 요청한 RelayState 값을 그 응답에 첨부하여 결과적인 리디렉션 URL에 전달할 수 있다. 또 다른 정보가 SAML 메시지 프로세싱에 대해서 상관 있다면 그것 역시 첨부될 수 있다.<br/>
 	 * SAML ProtocolBinding이 요청에 의해서 명시되지 않는다면, 목적지(destination) 위치에 대해서 SAML 프로토콜 바인딩이 사용되어야 한다.  SAML Profiles3.4 확인
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException{
		try{
			String RelayState = request.getParameter("RelayState");
			
			//14. IDP는 SP가 요청한 RelayState 값을 그 응답에 첨부하여 결과적인 리디렉션 URL에 전달할 수 있다. 또 다른 정보가 SAML 메시지 프로세싱에 대해서 상관 있다면 그것 역시 첨부될 수 있다.
			LOG.debug("SP POST Binding");
			LOG.debug("Return URL after authentication : {}", RelayState);
			if(RelayState==null){
				throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
			}
			
			/* Parsing HttpServletRequest */
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			HTTPPostDecoder decoder = new HTTPPostDecoder();
			// HTTPPostDecoder reads the base64 SAMLResponse form field; the cast below assumes it
			// holds a LogoutResponse, as in the redirect binding.
			decoder.decode(messageContext);
			
			LogoutResponse samlLogoutResponse = (LogoutResponse) messageContext.getInboundSAMLMessage();
			String providerName = samlLogoutResponse.getIssuer().getValue();
			
			//---------------------------------------------------------------------------------------
			String samlResponseString = BaseUtil.stringFromXMLObject(samlLogoutResponse);
			LOG.debug("SAML message response from the IDP : " + samlResponseString);
			
			//11.1.3. 수신된 응답 메시지의 재전송 발생 여부 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID()));
			if(artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())){
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");
			
			//11.1.1. IDP 메시지 송신자가 등록된 개체인지 확인한다.
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} " +
					"sender(entity_id) ['"+providerName+"'] ",spCheckResult);
			//11.1.2. IDP가 등록된 개체가 아닌 경우
			//11.1.2.1. 예외처리
			if(!spCheckResult){
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			//11.2.1. 전자서명 허용 유무 확인.
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			//11.2.1.1. 전자서명 허용이라면
			if(useSignature.toUpperCase().equals("TRUE")) {
				//전자서명 검증
				if(request.getParameter("Signature")==null){
					throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
				}else{
					SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) agentPublicKeyMap.get(providerName));
					// The POST check uses signValidatePost, the redirect check uses
					// signValidateRedirect; both need the Signature request parameter checked just
					// above.
					if(!samlDigitalSignValidator.signValidatePost(request, "Initech")){
						throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다."); // 전자서명 검증에 실패 했습니다.
					}
				}
			}
			
			//12. Response 상태 정보를 확인한다.
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")){
				throw new SwiftProcessException(7215,"SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}

			// 사용자 세션을 삭제 한다.
			sessionCacheManager.destroySession(sessionID);
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			LOG.debug("session Remove {}", sessionID);
			
			/*
			 * 파라메터에 후속경로가 있는 경우 해당 위치로 리다이렉트.
			 * 없는 경우는 웹어플리케이션 루트로 이동한다.
			 */
			String redirectRelayState="..";
			
			if(RelayState!=null){
				//경로유효성 검사
				if(!BaseUtil.isValidRelayState(RelayState))
					throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
				//경로처리
				if (RelayState.startsWith("/")) redirectRelayState+=RelayState;
				else redirectRelayState+="/"+RelayState;
			}
			
			// The RelayState rule is the same as in the other bindings: "../" plus the relative
			// path, sent only after session removal.
			response.sendRedirect(redirectRelayState);
		}catch(SwiftProcessException e) {
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e); // errorCode, SwiftProcessException
			return;
		}catch(SwiftConfigurationException e) {
			LOG.error("에러코드 : "+e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : 7321", e);
			SwiftErrorTemplate.errorTemplate(response, 7321, e);
			return;
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : 7585", e);
			SwiftErrorTemplate.errorTemplate(response, 7585, e);
			return;
		} catch (MarshallingException e) {
			LOG.error("에러코드 : 7586", e);
			SwiftErrorTemplate.errorTemplate(response, 7586, e);
			return;
		} catch (SamlException e) {
			LOG.error("에러코드 : 7587", e);
			SwiftErrorTemplate.errorTemplate(response, 7587, e);
			return;
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e); // errorCode, Exception
			return;
		}
		
	}
	
}
