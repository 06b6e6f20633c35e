/*
 * Takes a SAML Response that carries user attributes at the service provider and copies those
 * attributes into the user's cached session. requestProcess loads shared managers from
 * servlet-context attributes into instance fields. It requires the SP session cookie and a
 * matching cached session, then branches: a SAMLart parameter selects the artifact path, otherwise
 * GET selects redirect decoding and POST selects POST decoding. Each path gets the Response,
 * rejects reused message IDs, checks the issuer, issue time and optional signature, pairs values
 * with metadata-requested names by position, stores the map and redirects to "../" plus
 * RelayState. Failures become numeric error codes rendered by SwiftErrorTemplate.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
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
import kr.co.jallalor.swift.common.util.StrUtils;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSAny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML Attribute Query프로파일을 구현한 자바 클래스로 프로파일에 대한 주요 설정 정보와 중계자로부터 획득한 정보를 통해 
 * 데이터와 인증활동 등을 수행한다. <br>
 * 프로파일 Redirect, Artifact, POST를 처리하고 있으며, 그 처리결과로 얻은 속성값 정보를 사용자 세션에 저장한다. <br>
 */	
public class AttributeQueryServiceProcess  implements CommandProcess {
	/**
	 * These fields are overwritten from servlet-context attributes on every call to requestProcess
	 * and read afterwards by the private binding methods, so those methods depend on
	 * requestProcess having run first on the same instance.
	 */
	private ServletContext application = null;				/**ServletContext 객체*/
	private HttpSession session = null;						/**HttpSession 객체*/
	private ConfigurationManager configurationManager = null;	/**인증시스템에 대한 설정정보를 가진 객체*/
	private SpSessionManager sessionCacheManager = null;	/**사용자 세션에 대한 정보를 가진 객체*/
	private ArtifactReferenceCacheManager artifactReferenceCacheManager = null;	/**SAML메시지 중복 확인을 위해 생성한 메시지아이디 정보를 가진 객체*/
	/**
	 * Keyed by entity ID: the artifact path looks up with the metadata descriptor's entity ID,
	 * while the redirect and POST paths use the Response issuer value, and each result is cast to
	 * RSAPublicKey.
	 */
	private Map<String, PublicKey> agentPublicKeyMap = null;	/**제휴시스템에 대한 공개키를 가진 객체*/
	private EntityDescriptor metadataObject = null;			/**인증시스템에 대한 메타데이터 객체*/
	/**
	 * In the artifact path this map is keyed by the hex encoding of the artifact's source ID, so a
	 * party's descriptor is found only if it is stored under that same encoding.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap = null; /**각 제휴시스템에 대한 메타데이터를 가진 객체*/
	
	private static final Logger LOG = LoggerFactory.getLogger(AttributeQueryServiceProcess.class);

	public AttributeQueryServiceProcess(){}
	
	/**
	 * Entry point that sets up the shared state and the session check, then delegates to the
	 * binding methods. Its try block does not rethrow: SwiftProcessException is rendered with its
	 * own code, and anything else is rendered as 7600, including runtime exceptions escaping
	 * artifactProcess.
	 */
	@SuppressWarnings("unchecked")
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {

		try {
			// getSession() creates an HttpSession when none exists, and the servlet context is
			// reached through it.
			session = request.getSession();
			application = session.getServletContext();

			// Each lookup casts a servlet-context attribute by name; a missing attribute leaves
			// the field null.
			configurationManager = (ConfigurationManager)application.getAttribute("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager)application.getAttribute("SwiftSessionCacheManager");			
			artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute("SwiftArtifactReferenceCacheManager");
			agentPublicKeyMap = (Map<String, PublicKey>)application.getAttribute("SwiftAgentPublicKeyMap");
			metadataObject = (EntityDescriptor)application.getAttribute("SwiftMetadataObject");
			metadataProviderMap = (Map<String, EntityDescriptor>)application.getAttribute("SwiftMetadataProviderMap");
			
			// The SP session cookie's value is used directly as the key into the SP session cache;
			// no HttpSession attribute is consulted for login state.
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			
			// Without the cookie, processing stops with code 7210 before any SAML handling.
			if (userSessionToken == null) {
				throw new SwiftProcessException(7210, SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));
			}
			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
			
			String sessionID = userSessionToken;
			// A cookie whose ID has no entry in the cache, as when the user has not logged in,
			// yields code 7212.
			Session thisSession = sessionCacheManager.getSession(sessionID);	
			if (thisSession == null) {
				//세션이 없을 때(로그인하지 않았을때)
				throw new SwiftProcessException(7212, SwiftErrorHandler.getErrorMessage(7212, sessionID));
			
			} else {
				LOG.debug("기존 Session 값이 있습니다.");
				
				// This is reached only with a valid cached session, and the binding methods
				// re-read that session by this ID to get the user ID and to store attributes.
				attributeQueryServiceProcess(request, response, sessionID); //Attribute Query 서비스 바인딩 분기처리
			
			}		
		} catch (SwiftProcessException e) {
			// Both handlers write an error page for the code instead of rethrowing.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);	
		} catch (Exception e) {
			LOG.error("에러코드 : " + 7600, e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
	
	/**
	 * SAML Attribute Query 서비스 바인딩 분기처리
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	private void attributeQueryServiceProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 
			throws IOException, ServletException {
		//분기 처리
		String SAMLart = request.getParameter("SAMLart");
		
		// The presence of SAMLart, even with an empty value, selects the artifact binding whatever
		// the HTTP method; otherwise the method decides.
		if (SAMLart != null) {		
			//Artifact
			artifactProcess(request, response, sessionID);		
		} else {
			//Redirect, POST
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			// The context and adapter built here serve only to read the HTTP method;
			// redirectProcess and postProcess each build their own message context.
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(request);
			messageContext.setInboundMessageTransport(requestAdapter);
			String method = requestAdapter.getHTTPMethod();

			if(method != null){

				// Method names are compared case-sensitively, and a null method or any method
				// other than GET or POST falls through without writing a response.
				if (method.equals("GET")) {
					redirectProcess(request, response, sessionID);	
				}else if (method.equals("POST")) {
					postProcess(request, response, sessionID);
				}
			}
			
		}
	}
	
	/**
	 * SAML Attribute Query 서비스 Artifact 처리 과정
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 
			throws IOException, ServletException {
		
		// Exceptions not caught below, runtime ones included, propagate to requestProcess, which
		// reports them as 7600.
		try {
			String RelayState = request.getParameter("RelayState");
			
			LOG.debug("SP ARTIFACT Binding");
				
			String inputSAMLart = request.getParameter("SAMLart");
			LOG.debug("The SAMLart which IDP sends : {}",inputSAMLart);
			LOG.debug("Return URL after authentication : {}",RelayState);
				
			//Relay State, samlart 확인
			if (RelayState == null) {
				// A missing RelayState is rejected with 7223 before any artifact is resolved; an
				// empty value passes this check.
				throw new SwiftProcessException( 7223, "Parameter RelayState 에 값이 없습니다." );
			}
				
			if (inputSAMLart == null) {
				throw new SwiftProcessException (7224, "Parameter SAMLart 에 값이 없습니다." );
			}
			
			// getArtifact turns the SAMLart string into a type 0004 artifact, and the rest of this
			// path relies on that artifact's source ID to find the issuing party's metadata.
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			//전달받은 Artifact 문자열을 Artifact 객체로 변환한다.
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager.getArtifact(inputSAMLart);           
			
			//중계자의 SAML메시지를 전송받기 위한 준비
			byte[] source = inputSamlArtifact.getSourceID();
			// The source ID bytes are hex-encoded to form the key into metadataProviderMap. The
			// descriptor found there supplies both the resolution endpoint and, later, the entity
			// ID whose public key checks the signature.
			String encodedEntityID = Hex.encode(source);
			//SOAPRequest매시지를 받기위한 시스템의 HTTP정보
			EntityDescriptor samlEntityDescriptor = metadataProviderMap.get(encodedEntityID);
			// getEndpointURL, given the artifact, that descriptor and the SP_ARTIFACT selector,
			// returns the URL that receives the SOAP resolve request.
			String responseURL = samlArtifactManager.getEndpointURL(inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);
	        
			//시스템에 요청할 SOAP메시지를 생성한다
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();
			// Our configured EntityID becomes the issuer of the ArtifactResolve, which carries the
			// received artifact string and is wrapped in a SOAP envelope before being serialised.
			String issuer = configurationManager.getElementValue("EntityID");
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);			
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);
			//생성된 SOAP메시지를 문자열로 파싱한다.
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			
	        //애플리케이션->중계자->인증시스템으로 데이터를 전송한다.
	        SOAPHttpClient soapHttpClient = new SOAPHttpClient();
	        // Back-channel call: the serialised resolve message is sent to the metadata endpoint
	        // with 30000 passed as the timeout argument. The object extracted from the reply is
	        // cast to Response; any other message type raises ClassCastException, which reaches
	        // requestProcess as 7600.
	        String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, responseURL, 30000);
	        //애플리케이션으로 돌아온 SOAP관련 데이터로부터 문자열을 추출한다
	        Response samlResponse = (Response)BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);
			LOG.debug("SAML message response from the IDP \n {}",BaseUtil.stringFromXMLObject(samlResponse));
			
					
			// The issuer value names the sending party and drives both the registration check and
			// the useSignature lookup below.
			String providerName = samlResponse.getIssuer().getValue();
					
			//IDP로 부터 받은 메세지에 대한 재사용 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// The ID is marked USED as soon as it is first seen, before the issuer, time and
			// signature checks run. A Response that later fails those checks therefore stays
			// recorded, and a repeat of it gets 7218.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				throw new SwiftProcessException( 7218, "이미 사용된 메시지 ID 입니다." );
			} else {
				artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");
			}
			
			//idp_info List 에 존재 하는 지 확인
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} sender(entity_id) ['" + providerName + "'] ", spCheckResult);
			// checkEntityID is given the configuration manager and the issuer; a false result
			// means the issuer is not a configured party and yields 7002.
			if (!spCheckResult) {
				//인증시스템의 식별자 정보가 등록되어 있지 않을 때 예외 발생
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
					
					
			//message issueInstant 검증
			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);	
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);
			// validateMessageTime judges the Response's issue instant, and a false result yields
			// 7207.
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}

			//signature check
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			
			// Signing is required per party. The configured value is compared after upper-casing,
			// so "true" or "True" enables the check and any other text skips it.
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Validation");
				// In this path the key is found by the entity ID of the descriptor chosen through
				// the artifact's source ID. verifySAMLObject checks the signature inside the
				// Response XML against it, and a false result yields 7204.
				String entityID = samlEntityDescriptor.getEntityID();
        		RSAPublicKey publicKey = (RSAPublicKey)agentPublicKeyMap.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(samlResponse, publicKey);
				if (!validatedFlag) {
					throw new SwiftProcessException( 7204, "전자서명 검증에 실패 했습니다.");
				}
			}	
			
			// The user ID is read from the cached session before the new attributes are stored, so
			// setSessionInformation keeps the same user ID.
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			
			//속성 값 목록 가져오기
			LOG.debug("attribute value lookup");
			// Only the first assertion's first attribute statement's first attribute is read. Its
			// values are positional and carry no names of their own, and a missing level throws
			// IndexOutOfBoundsException.
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions().get(0).getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues(); //IDP 응답 메세지에서 추출 한 사용자 속성 값 목록

			//메타데이터에 정의된 요청 속성 이름 목록 가져오기
			List<XSAny> list = (List) metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getRequestAttributes().get(0).getAttributeValues();
			
			//<key,value> 사용자 정보 Map
			HashMap<String,Object> userInfo = new HashMap<String, Object>();
			for(int i = 0; i < attributeValueList.size() && i < list.size(); i++) {
				String key = list.get(i).getTextContent();
				// Each value is URL-decoded as UTF-8, turning %40 into @ and + into a space; the
				// redirect and POST paths store the text as received.
				String value = URLDecoder.decode(attributeValueList.get(i).getTextContent(), "UTF-8");
				userInfo.put(key, value);
			}
			LOG.debug("memberInfo : {}", userInfo);
			
			//세션에 사용자 정보 담기
			sessionCacheManager.getSession(sessionID).setSessionInformation(userID, userInfo);
			
			//Session 유효성 검사 완료 및 RelayState 값 확인 후 지정 url로 이동
			if (StrUtils.isNotEmpty(RelayState) && !BaseUtil.isValidRelayState(RelayState)) {
				// isValidRelayState is applied only to a non-empty RelayState, and only after the
				// attributes are stored. A rejected value yields 7237 while the session keeps the
				// new attributes.
				throw new SwiftProcessException( 7237, "Parameter RelayState 이 올바르지 않습니다.");
			}
					
			// The redirect target is relative: RelayState main/index.jsp becomes
			// ../main/index.jsp, resolved against the current request URL, and an empty RelayState
			// gives ../.
			String redirectRelayState ="../" + RelayState; //상대 경로
			//RelayState 값으로 return url을 전달해 받는다.
			
			response.sendRedirect(redirectRelayState);
						
		} catch (SwiftProcessException e) {
			// Configuration errors keep their own code. Marshalling, XML parsing, unmarshalling
			// and SamlException failures map to 7720, 7346, 7721 and 7722 in this path.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);	
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : " + 7720, e);
			SwiftErrorTemplate.errorTemplate(response, 7720, e);
		} catch (XMLParserException e) {
			LOG.error("에러코드 : " + 7346, e);
			SwiftErrorTemplate.errorTemplate(response, 7346, e);
		} catch (UnmarshallingException e) {
			LOG.error("에러코드 : " + 7721, e);
			SwiftErrorTemplate.errorTemplate(response, 7721, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : " + 7722, e);
			SwiftErrorTemplate.errorTemplate(response, 7722, e);
		}
		
	}
	
	/**
	 * SAML Attribute Query 서비스 Redirect 처리 과정
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 	
			throws IOException, ServletException {
		
		try {
			LOG.debug("SP REDIRECT Binding");
			LOG.debug("Return URL after authentication : {}",request.getParameter("RelayState"));
					
			// Only the presence of the raw RelayState parameter is checked; the redirect target
			// later uses the RelayState that the decoder stores in the message context.
			if (request.getParameter("RelayState") == null) {
				throw new SwiftProcessException( 7223, "Parameter RelayState 에 값이 없습니다." );
			}
			
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			// HTTPRedirectDeflateDecoder reads the base64-encoded, DEFLATE-compressed message and
			// RelayState from the query into the context. A decoded message that is not a Response
			// raises ClassCastException, which is reported as 7600.
			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
			decoder.decode(messageContext);
			Response samlResponse = (Response) messageContext.getInboundSAMLMessage();
					
			String providerName = samlResponse.getIssuer().getValue();			
			
			String samlResponseString = BaseUtil.stringFromXMLObject(samlResponse);
			LOG.debug("samlResponseString : " + samlResponseString);		
			
			
			//재사용 여부 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// The replay rule matches the artifact path: the ID is recorded before the remaining
			// checks run.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				throw new SwiftProcessException( 7218, "이미 사용된 메시지 ID 입니다." );
			} else {
				artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");
			}
			
			//idp_info List 에 존재 하는 지 확인
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} sender(entity_id) ['" + providerName + "'] ", spCheckResult);
			if (!spCheckResult) {
				//인증시스템의 식별자 정보가 등록되어 있지 않을 때 예외 발생
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			
			//message issueInstant 검증
			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);	
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}	
			
			//signature check
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			
			// In the redirect binding the signature travels as a Signature query parameter rather
			// than inside the XML, so its absence yields 7205. SAMLDigitalSignValidator then
			// checks the request itself, using the key looked up by issuer value.
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Validation");
				if (request.getParameter("Signature") == null) {
					throw new SwiftProcessException( 7205, "전자서명 메세지가 없습니다." );
				} 
				
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey)agentPublicKeyMap.get(providerName));
				if (!samlDigitalSignValidator.signValidate(request)) {
					throw new SwiftProcessException( 7204, "전자서명 검증에 실패 했습니다.");
				}
				
			}	
			
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			
			//속성 값 목록 가져오기
			LOG.debug("attribute value lookup");
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions().get(0).getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues(); //IDP 응답 메세지에서 추출 한 사용자 속성 값 목록

			//메타데이터에 정의된 요청 속성 이름 목록 가져오기
			List<XSAny> list = (List) metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getRequestAttributes().get(0).getAttributeValues();
			
			//<key,value> 사용자 정보 Map
			HashMap<String,Object> userInfo = new HashMap<String, Object>();
			for(int i = 0; i < attributeValueList.size() && i < list.size(); i++) {
				String key = list.get(i).getTextContent();
				// Values are stored as their raw text content without URL decoding; otherwise the
				// positional pairing works as in the artifact path.
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}
			LOG.debug("memberInfo : {}", userInfo);
			
			//세션에 사용자 정보 담기
			sessionCacheManager.getSession(sessionID).setSessionInformation(userID, userInfo);
			
			//Session 유효성 검사 완료 및 RelayState 값 확인 후 지정 url로 이동
			String RelayState ="../" + messageContext.getRelayState(); //상대 경로
			//RelayState 값으로 return url을 전달해 받는다.
			
			response.sendRedirect(RelayState);

		} catch (SwiftProcessException e) {
			// Decoding, security and marshalling failures map to 7347, 7723 and 7724, and
			// SamlException maps to 7725. Any other exception, including index or cast errors from
			// the attribute lookup, maps to 7600.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);	
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : " + 7347, e);
			SwiftErrorTemplate.errorTemplate(response, 7347, e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : " + 7723, e);
			SwiftErrorTemplate.errorTemplate(response, 7723, e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : " + 7724, e);
			SwiftErrorTemplate.errorTemplate(response, 7724, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : " + 7725, e);
			SwiftErrorTemplate.errorTemplate(response, 7725, e);
		} catch (Exception e) {
			LOG.error("에러코드 : " + 7600, e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
		
	}
	
	/**
	 * SAML Attribute Query 서비스 Post 처리 과정
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 	
			throws IOException, ServletException {
		
		try {
			LOG.debug("SP POST Binding");
			LOG.debug("Return URL after authentication : {}",request.getParameter("RelayState"));

			// As in the redirect path, only the presence of the RelayState parameter is checked
			// here.
			if (request.getParameter("RelayState") == null) {
				throw new SwiftProcessException( 7223, "Parameter RelayState 에 값이 없습니다." );
			}
			
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			// HTTPPostDecoder reads the base64-encoded SAMLResponse form field and the RelayState
			// field into the context.
			HTTPPostDecoder decoder = new HTTPPostDecoder();
			decoder.decode(messageContext);
			Response samlResponse = (Response) messageContext.getInboundSAMLMessage();
			
			String providerName = samlResponse.getIssuer().getValue();			
			
			String samlResponseString = BaseUtil.stringFromXMLObject(samlResponse);
			LOG.debug("samlResponseString : " + samlResponseString);		
			
			
			//재사용 여부 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// Replay marking precedes the issuer, time and signature checks here too.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				throw new SwiftProcessException( 7218, "이미 사용된 메시지 ID 입니다." );
			} else {
				artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");
			}
			
			//idp_info List 에 존재 하는 지 확인
			boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
			LOG.debug("Check the register of the sender of the message : {} sender(entity_id) ['" + providerName + "'] ", spCheckResult);
			if (!spCheckResult) {
				//인증시스템의 식별자 정보가 등록되어 있지 않을 때 예외 발생
				throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
			}
			
			
			//message issueInstant 검증
			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);	
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}	
			
			//signature check
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			
			if (useSignature.toUpperCase().equals("TRUE")) {
				LOG.debug("Signature Validation");
				// In the POST binding the signature must sit inside the Response XML, so a missing
				// Signature element yields 7205. Otherwise verifySAMLObject checks it with the key
				// found under the issuer value, and a failed check yields 7204.
				if (samlResponse.getSignature() == null) {
					throw new SwiftProcessException( 7205, "전자서명 메세지가 없습니다." );
				} 
				
				RSAPublicKey publicKey = (RSAPublicKey)agentPublicKeyMap.get(providerName);
				boolean validatedFlag = BaseUtil.verifySAMLObject(samlResponse, publicKey);
				if (!validatedFlag) {
					throw new SwiftProcessException( 7204, "전자서명 검증에 실패 했습니다.");
				}
				
			}	
			
			// The remaining steps mirror redirectProcess: positional pairing without URL decoding,
			// storage in the cached session, then a redirect to ../ plus the decoded RelayState.
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			
			//속성 값 목록 가져오기
			LOG.debug("attribute value lookup");
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions().get(0).getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues(); //IDP 응답 메세지에서 추출 한 사용자 속성 값 목록

			//메타데이터에 정의된 요청 속성 이름 목록 가져오기
			List<XSAny> list = (List) metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getRequestAttributes().get(0).getAttributeValues();
			
			//<key,value> 사용자 정보 Map
			HashMap<String,Object> userInfo = new HashMap<String, Object>();
			for(int i = 0; i < attributeValueList.size() && i < list.size(); i++) {
				String key = list.get(i).getTextContent();
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}
			LOG.debug("memberInfo : {}", userInfo);
			
			//세션에 사용자 정보 담기
			sessionCacheManager.getSession(sessionID).setSessionInformation(userID, userInfo);
			
			//Session 유효성 검사 완료 및 RelayState 값 확인 후 지정 url로 이동
			String RelayState ="../" + messageContext.getRelayState(); //상대 경로
			//RelayState 값으로 return url을 전달해 받는다.
			
			response.sendRedirect(RelayState);
			
		} catch (SwiftProcessException e) {
			// Codes in this path are 7348, 7726, 7727 and 7728 for decoding, security, marshalling
			// and SamlException failures, and 7600 for anything else.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);	
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (MessageDecodingException e) {
			LOG.error("에러코드 : " + 7348, e);
			SwiftErrorTemplate.errorTemplate(response, 7348, e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			LOG.error("에러코드 : " + 7726, e);
			SwiftErrorTemplate.errorTemplate(response, 7726, e);
		} catch (MarshallingException e) {
			LOG.error("에러코드 : " + 7727, e);
			SwiftErrorTemplate.errorTemplate(response, 7727, e);
		} catch (SamlException e) {
			LOG.error("에러코드 : " + 7728, e);
			SwiftErrorTemplate.errorTemplate(response, 7728, e);
		} catch (Exception e) {
			LOG.error("에러코드 : " + 7600, e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
