/*
 * Accepts SAML responses at the service provider's single sign-on endpoint and turns a valid one
 * into a local login session followed by a redirect. requestProcess copies shared managers, keys
 * and metadata from servlet-context attributes into instance fields, then
 * singleSignOnServiceProcess picks a binding: artifact when a SAMLart parameter exists, otherwise
 * redirect for GET and post for POST. The artifact handler fetches the Response over a SOAP
 * ArtifactResolve back-channel, while the other two decode it from the request with OpenSAML
 * decoders. All three then run the same chain: replay check, issuer check, time check, optional
 * signature check, attribute mapping, optional ID federation, AuthnContext index lookup, session
 * and cookie creation, and a relative redirect to RelayState. Failures become numeric codes shown
 * by SwiftErrorTemplate.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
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
import kr.co.jallalor.swift.sp.api.SPApiManager;
import kr.co.jallalor.swift.sp.api.SPSessionInformation;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostSimpleSignDecoder;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Single Sign-On Service
 */

public class SingleSignOnServiceProcess implements CommandProcess
{

	/**
	 * Servlet context of the caller's HTTP session; the context attributes read in requestProcess
	 * come from here.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Peer public keys keyed by entity ID; values are cast to RSAPublicKey when signature checking
	 * is switched on for an issuer.
	 */
	private Map<String, PublicKey> agentPublicKeyMap;
	/**
	 * This SP's own metadata: the values of its first RequestedAttribute give, by position, the
	 * names under which received attribute values are stored.
	 */
	private EntityDescriptor metadataObject;
	/**
	 * Peer metadata keyed by the hex-encoded artifact SourceID, so the artifact path can find the
	 * issuing entity before it has any message from it.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap;

	
	/**
	 * Shared by every instance; it logs whole SAML responses and error codes at debug and error
	 * levels.
	 */
	private static final Logger LOG = LoggerFactory
			.getLogger(SingleSignOnServiceProcess.class);

	/**
	 * 요청 메시지를 처리하는 입구
	 * 
	 * @param request
	 *            서블릿 요청 객체
	 * @param response
	 *            서블릿 응답 객체
	 * @throws IOException
	 *             I/O 오류시
	 * @throws ServletException
	 *             서블릿 오류시
	 */
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// getSession() creates an HTTP session if none exists. Every call assigns the fields below
		// again, and the handlers read only these fields, so requestProcess must run before any
		// handler.
		session = request.getSession();
		application = session.getServletContext();
		// 전역변수에 초기화
		this.configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		// The attribute names must match the ones the startup code stores. A missing attribute
		// yields null here, and the later dereference inside a handler ends in that handler's
		// generic 7600 branch.
		this.sessionCacheManager = (SpSessionManager) application
				.getAttribute("SwiftSessionCacheManager");
		this.artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application
				.getAttribute("SwiftArtifactReferenceCacheManager");
		this.agentPublicKeyMap = (Map<String, PublicKey>) application
				.getAttribute("SwiftAgentPublicKeyMap");
		this.metadataObject = (EntityDescriptor) application
				.getAttribute("SwiftMetadataObject");
		this.metadataProviderMap = (Map<String, EntityDescriptor>) application
				.getAttribute("SwiftMetadataProviderMap");

		// 요청 메시지를 처리
		singleSignOnServiceProcess(request, response);
	}

	/**
	 * 바인딩 방식에 따라 요청을 처리
	 * 
	 * @param request
	 *            서블릿 요청 객체
	 * @param response
	 *            서블릿 응답 객체
	 * @throws IOException
	 *             I/O 오류시
	 * @throws ServletException
	 *             서블릿 오류시
	 */
	private void singleSignOnServiceProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// SAMLart 값 확인
		String SAMLart = request.getParameter("SAMLart");

		// 아티팩트 Binding인 경우
		if (SAMLart != null)
		{
			// 아티팩트 바인딩 처리
			artifactProcess(request, response);
			// The return gives artifact binding priority over the HTTP method, so a POST or GET
			// that carries SAMLart never reaches the redirect or post decoders.
			return;
		}

		// 사용자 요청 메시지
		BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
		// This adapter and message context are used only to read the HTTP method. Each handler
		// builds its own context for decoding.
		HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
				request);

		// 대상 엔티티에 대한 서버 요청 메시지
		messageContext.setInboundMessageTransport(requestAdapter);

		// http 요청 방식
		String method = requestAdapter.getHTTPMethod();

		// Only GET and POST are handled. Any other method, or a null one, returns without writing
		// a response from this class.
		if (method != null)
		{
			// http GET 요청의 경우
			if (method.equals("GET"))
			{
				// redirect 바인딩 처리
				redirectProcess(request, response);
			}

			// http POST 요청
			else if (method.equals("POST"))
			{
				// post 바인딩 처리
				postProcess(request, response);
			}
		}
	}

	/**
	 * 아티팩트 Binding을 처리
	 * 
	 * @param request
	 *            서블릿 요청 객체
	 * @param response
	 *            서블릿 응답 객체
	 * @throws IOException
	 *             I/O 오류시
	 * @throws ServletException
	 *             서블릿 오류시
	 */
	private void artifactProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// Every failure below, checked or runtime, is caught and turned into an error page
		// carrying a code, so nothing escapes to the container except from the error template
		// itself.
		try
		{
			LOG.debug("SP ARTIFACT Binding");
			// SAMLart 값을 설정
			String inputSAMLart = request.getParameter("SAMLart");
			// RelayState 값을 설정
			String RelayState = request.getParameter("RelayState");
			LOG.debug("The SAMLart which IDP sends : {}", inputSAMLart);
			LOG.debug("Return URL after authentication : {}", RelayState);
			// RelayState is required before any network traffic. Its value is checked for validity
			// only at the end, after the session has been built.
			if (RelayState == null)
			{
				throw new SwiftProcessException(7223,
						"Parameter RelayState 에 값이 없습니다.");
			}
			if (inputSAMLart == null)
			{
				throw new SwiftProcessException(7224,
						"Parameter SAMLart 에 값이 없습니다.");
			}
			// 입력 SAMLart에 대한 SAML아티팩트 인스턴스 생성
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			// The SAMLart string is parsed into a type 0004 artifact. A malformed value raises an
			// exception that falls into one of the catch blocks below.
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager
					.getArtifact(inputSAMLart);
			// SAMLart SourceID값을 설정
			byte[] source = inputSamlArtifact.getSourceID();
			// Hex form of the artifact SourceID is the lookup key into metadataProviderMap. A
			// SourceID with no entry leaves samlEntityDescriptor null, which is dereferenced at
			// the signature step when signatures are on.
			String encodedEntityID = Hex.encode(source);
			// 엔티티 서술자를 반환
			EntityDescriptor samlEntityDescriptor = metadataProviderMap
					.get(encodedEntityID);
			// 요청 메시지 응답 URL을 설정
			String responseURL = samlArtifactManager.getEndpointURL(
					inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);
			// ArtifactResolve 메시지 작성
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			// 발신자 설정
			String issuer = configurationManager.getElementValue("EntityID");
			// The ArtifactResolve names this SP's configured EntityID as issuer and carries the
			// SAMLart string exactly as received.
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);
			// SOAP 메시지 작성
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager
					.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager
					.createSOAPMessage(samlArtifactResolve);
			// SOAP 문자열값
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			// The enveloped ArtifactResolve is posted to the endpoint taken from the peer
			// metadata. The reply string, with 30000 passed as the client's timeout argument, is
			// unwrapped from SOAP and cast to Response.
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			// 대상에 SOAP 메시지 전송
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(
					soapMessage, responseURL,
					30000);
			// SOAP 메시지를 SAML 응답으로 변환
			Response samlResponse = (Response) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);
			// Logging serialises the Response a second time; a MarshallingException here maps to
			// 7523 even though the message was already received.
			LOG.debug("SAML message response from the IDP \n {}",
					BaseUtil.stringFromXMLObject(samlResponse));

			// 엔티티ID값을 설정
			String providerName = samlResponse.getIssuer().getValue();
			// 재사용 메시지에 대한 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// The message ID is marked USED before the issuer, time and signature checks. A
			// response that fails any later check is therefore still consumed, and replaying it
			// yields 7218.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID()))
			{
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");

			}
			// message 정보를 업데이트
			artifactReferenceCacheManager.updateCache(samlResponse.getID(),
					"USED");
			// 메세지 발신자 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);
			// The spCheckResult placeholder is filled by SLF4J, while providerName is joined into
			// the format string directly.
			LOG.debug(
					"Check the register of the sender of the message : {} sender(entity_id) ['"
							+ providerName + "'] ", spCheckResult);

			// The 7002 message text is produced by SwiftErrorHandler with the issuer value
			// inserted.
			if (!spCheckResult)
			{
				throw new SwiftProcessException(7002, SwiftErrorHandler
						.getErrorMessage(7002,
								providerName));
			}
			// 메세지 시간 검증
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);

			if (!messageTimeFlag)
			{
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 디지털서명 검증
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate", "useSignature");

			// The per-issuer useSignature setting is compared without regard to case: "true" and
			// "TRUE" both turn verification on. A missing setting yields null, which falls to the
			// 7600 branch.
			if (useSignature.toUpperCase().equals("TRUE"))
			{
				LOG.debug("Signature Validation");
				// Here the key is found through the entity ID of the descriptor resolved from the
				// artifact SourceID. The redirect and post handlers look it up by the Response
				// issuer value instead.
				String entityID = samlEntityDescriptor.getEntityID();
				RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap
						.get(entityID);

				// SAML 응답의 서명 검증
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlResponse, publicKey);
				LOG.debug("Signature Validation entityID {} : {}", entityID,
						validatedFlag);

				// Signature failure raises 7204, the same code the redirect and post handlers use.
				if (!validatedFlag)
				{
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}

			// assertion값을 설정
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();
			LOG.debug("attribute value lookup");
			// Values come from the first attribute of the first attribute statement of the first
			// assertion. The names come from the SP's own metadata, so the two lists are matched
			// by position only.
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions()
					.get(0).getAttributeStatements().get(0).getAttributes()
					.get(0).getAttributeValues();

			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size() && i < list.size(); i++)
			{
				String key = list.get(i).getTextContent();
				// URL decoding as UTF-8 happens only on this artifact path. The redirect and post
				// handlers store the text content unchanged, so %40 stays %40 there.
				String value = URLDecoder.decode(attributeValueList.get(i)
						.getTextContent(), "UTF-8");
				userInfo.put(key, value);
			}

			LOG.debug("memberInfo : {}", userInfo);
			// ID 연계
			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			// The federation ID is the first value of the second attribute in the same statement.
			// A response with fewer than two attributes throws an IndexOutOfBoundsException, which
			// is reported as 7600.
			String federationID = federationAttributeValue.getTextContent();
			if (federationID != null)
			{
				// 연계 모듈 활성화 체크
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue("SwiftIDP", "entityID"),
								"SwiftFederation");
				// The switch is read from the agent entry of the entity named in the SwiftIDP
				// element, not from the actual issuer. Only when it reads TRUE is the NameID
				// replaced by the database lookup on (federationID, issuer).
				if (SwiftFederation.toUpperCase().equals("TRUE"))
				{
					LOG.debug("ID Federation start");
					FederationDAO federationDAO = new FederationDAO();
					// A database failure here surfaces as SQLException and is reported as 7830.
					userID = federationDAO.getUserID(federationID, providerName);
				}
			}

			// AuthnContext 정보 추출
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			// Index defaults to "0" when no configured AuthnContextClass matches. Given entries
			// (classA, 1) and (classB, 2), a response with classB gives "2"; because of the break,
			// the first matching entry wins if a class is listed twice.
			String index = "0";
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				String class_ = ((Element) nodeList.item(i))
						.getAttribute("class");
				// The call is made on the response's class ref, so an assertion without an
				// AuthnContextClassRef value throws and is reported as 7600.
				if (authnContextClass.equals(class_))
				{
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}

			// SSO 세션 생성
			Session swiftSession = sessionCacheManager
					.createSession(userID);
			// The new SSO session's ID is the value written to the SP session cookie and the key
			// for every later session lookup in this method.
			String sessionID = swiftSession.getSessionID();

			String useDomain = configurationManager.getAttributeValue(
					"Cookie", "useDomain");
			// useDomain is compared without regard to case. When TRUE, the cookie is scoped to the
			// configured Domain; otherwise the three-argument setCookie is used with no domain.
			if ("TRUE".equals(useDomain.toUpperCase()))
			{
				String domain = configurationManager
						.getElementValue("Domain");
				// Set Domain Cookie
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
				LOG.debug("Set Domain Cookie : {}", domain);
			}
			else
			{
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
				LOG.debug("Set Cookie");
			}
			// AuthnContext 인덱스를 세션 정보에 등록
			SPApiManager spApiManager = new SPApiManager(request, response);
			// The information block and its single map entry both use the key
			// SwiftAuthnContextIndex. The value is stored through SPApiManager under the new
			// session ID.
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put("SwiftAuthnContextIndex",
					index);
			spApiManager.addUserSessionInfo(sessionID,
					swiftAuthnContextIndex);
			// AuthnContextIndex 정보 추출
			String authnContextIndex = (String) sessionCacheManager
					.getSession(sessionID).getSessionInformation().get(
							"SwiftAuthnContextIndex").get("SwiftAuthnContextIndex");
			// 세션 SP 세션에 추가사항
			sessionCacheManager.getSession(sessionID).setSessionInformation(
					userID, userInfo);
			// SP Session
			sessionCacheManager.createSPSession(userID, sessionID);
			// The SP session binds userID, which may be the federated ID, to the SSO session ID
			// after the attributes have been attached.
			LOG.debug("create SP Session {} , ", userID);

			// The redirect target is relative to the request path and starts with "..". For
			// example, RelayState "app/main" gives "../app/main" and "/app/main" gives
			// "../app/main".
			String redirectRelayState = "..";
			if (RelayState != null)
			{
				// A value rejected by isValidRelayState raises 7237 instead of redirecting.
				if (!BaseUtil.isValidRelayState(RelayState))
				{
					throw new SwiftProcessException(7237,
							"Parameter RelayState 이 올바르지 않습니다.");
				}

				if (RelayState.startsWith("/"))
				{
					redirectRelayState = redirectRelayState + RelayState;
				}
				else
				{
					redirectRelayState = redirectRelayState + "/" + RelayState;
				}
			}

			// The container resolves the relative ".." target against the current request URL.
			response.sendRedirect(redirectRelayState);
		}
		catch (SwiftProcessException e)
		{
			// The codes in these catch blocks differ per binding: marshalling is 7523 here, 7527
			// in redirect and 7530 in post. The logged code therefore shows which handler failed.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (SwiftConfigurationException e)
		{
			LOG.error("에러코드 : " + e.getCode(), e);
			// 환경설정 파일이 잘못된 경우
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (MarshallingException e)
		{
			// Raised when the ArtifactResolve, the SOAP envelope or the received Response is
			// serialised to a string.
			LOG.error("에러코드 : 7523", e);
			// SAML 메시지 마샬링 에러
			SwiftErrorTemplate.errorTemplate(response, 7523, e);
		}
		catch (XMLParserException e)
		{
			// Raised when the SOAP reply cannot be parsed as XML.
			LOG.error("에러코드 : 7272", e);
			// message parsing error
			SwiftErrorTemplate.errorTemplate(response, 7272, e);
		}
		catch (UnmarshallingException e)
		{
			// Raised when the parsed SOAP body cannot be turned into a SAML object.
			LOG.error("에러코드 : 7524", e);
			// message unmarshall error
			SwiftErrorTemplate.errorTemplate(response, 7524, e);
		}
		catch (SamlException e)
		{
			// SamlException is BaseUtil's error type, thrown from the artifact and XML helper
			// calls above.
			LOG.error("에러코드 : 7525", e);
			// 아티팩트 Resolve 요청 에러
			SwiftErrorTemplate
					.errorTemplate(
							response,
							7525,
							e);
		}
		catch (SQLException e)
		{
			// Only the federation lookup in this method touches the database directly.
			LOG.error("에러코드 : 7830", e);
			// database error
			SwiftErrorTemplate.errorTemplate(response, 7830, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Algorithm and provider errors get distinct codes per binding: 7231/7232 here,
			// 7233/7234 for redirect and 7235/7236 for post.
			LOG.error("에러코드 : 7231", e);
			// 알고리즘 이상
			SwiftErrorTemplate.errorTemplate(response, 7231, e);
		}
		catch (NoSuchProviderException e)
		{
			LOG.error("에러코드 : 7232", e);
			//  프로바이더 이상
			SwiftErrorTemplate.errorTemplate(response, 7232, e);
		}
		catch (Exception e)
		{
			// Every other exception, including NullPointerException, ClassCastException and
			// IndexOutOfBoundsException from the chained getters above, shares code 7600 across
			// all three bindings.
			LOG.error("에러코드 : 7600", e);
			// 기타 에러
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

	/**
	 * redirect biding을 처리
	 * 
	 * @param request
	 *            서블릿 요청 객체
	 * @param response
	 *            서블릿 응답 객체
	 * @throws IOException
	 *             I/O 오류시
	 * @throws ServletException
	 *             서블릿 오류시
	 */

	private void redirectProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// Same chain of checks as artifactProcess, except that the Response is taken from the
		// query string by the OpenSAML redirect decoder.
		try
		{
			LOG.debug("SP REDIRECT Binding");
			LOG.debug("Return URL after authentication : {}", request.getParameter("RelayState"));
			// The raw RelayState parameter must be present, but the redirect target at the end
			// uses the relay state the decoder stored in the message context.
			if (request.getParameter("RelayState") == null)
			{
				throw new SwiftProcessException(7223,
						"Parameter RelayState 에 값이 없습니다.");
			}
			// 해석된 메시지가 포함된 새로운 메시지 컨텍스트 인스턴스를 작성
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			// The decoder reads the request through this adapter. After decode, the context holds
			// both the inbound SAML message and the relay state.
			messageContext
					.setInboundMessageTransport(new HttpServletRequestAdapter(
							request));

			// 바인딩 디코더 생성
			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();

			// 메시지를 디코딩하여 메시지 컨텍스트에 설정
			decoder.decode(messageContext);

			// 수신된 SAML 응답 메시지를 추출
			Response samlResponse = (Response) messageContext
					.getInboundSAMLMessage();

			// 엔티티 ID값을 설정
			String providerName = samlResponse.getIssuer().getValue();

			// 수신된 메시지를 로그에 출력
			String samlResponseString = BaseUtil
					.stringFromXMLObject(samlResponse);
			// The serialised Response is joined into the message before the level check, so it is
			// built even when debug logging is off.
			LOG.debug("SAML message response from the IDP : " + samlResponseString);

			// 재사용 메시지에 대한 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// As in the artifact path, the ID is marked USED before any other validation, so a
			// message rejected later cannot be resubmitted.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID()))
			{
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache(samlResponse.getID(),
					"USED");
			// 메세지 발신자 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);
			LOG.debug(
					"Check the register of the sender of the message : {} sender(entity_id) ['"
							+ providerName + "'] ", spCheckResult);

			if (!spCheckResult)
			{
				throw new SwiftProcessException(7002, SwiftErrorHandler
						.getErrorMessage(7002,
								providerName));

			}
			// 메세지 시간 검증
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);

			if (!messageTimeFlag)
			{
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 디지털서명 검증
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate", "useSignature");

			if (useSignature.toUpperCase().equals("TRUE"))
			{

				LOG.debug("Signature Validation");
				// With this binding the signature travels as a separate Signature query parameter.
				// Its absence raises 7205 before any key lookup.
				if (request.getParameter("Signature") == null)
				{
					throw new SwiftProcessException(7205,
							"Parameter Signature 전자서명 메세지가 없습니다.");
				}

				// 수신된 SAML 디지털서명과의 일치여부 확인
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) agentPublicKeyMap.get(providerName));
				// The key is found by the Response issuer value. signValidateRedirect checks the
				// request's signature parameters against it with the given second argument.
				if (!samlDigitalSignValidator.signValidateRedirect(request,
						"Initech"))
				{
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}

			// assertion값을 설정
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();

			LOG.debug("attribute value lookup");
			// Names and values are paired by position exactly as in artifactProcess, but without
			// URL decoding of the values.
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions()
					.get(0).getAttributeStatements().get(0).getAttributes()
					.get(0).getAttributeValues();

			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size() && i < list.size(); i++)
			{
				String key = list.get(i).getTextContent();
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			LOG.debug("memberInfo : {}", userInfo);
			// ID 연계
			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			String federationID = federationAttributeValue.getTextContent();

			// getTextContent returns null for an element with no text, which skips federation and
			// keeps the NameID as userID.
			if (federationID != null)
			{
				// 연계 모듈 활성화 체크
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue("SwiftIDP", "entityID"),
								"SwiftFederation");
				if (SwiftFederation.toUpperCase().equals("TRUE"))
				{
					LOG.debug("ID Federation start");
					FederationDAO federationDAO = new FederationDAO();
					userID = federationDAO.getUserID(federationID, providerName);
				}
			}

			// AuthnContext 정보 추출
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			// First-match lookup of the AuthnContext index, defaulting to "0", as in
			// artifactProcess.
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			String index = "0";
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				String class_ = ((Element) nodeList.item(i))
						.getAttribute("class");
				if (authnContextClass.equals(class_))
				{
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}

			// SSO 세션 생성
			Session swiftSession = sessionCacheManager
					.createSession(userID);
			// The session ID becomes the cookie value and the key for storing the AuthnContext
			// index and attributes.
			String sessionID = swiftSession.getSessionID();

			String useDomain = configurationManager.getAttributeValue(
					"Cookie", "useDomain");
			if ("TRUE".equals(useDomain.toUpperCase()))
			{
				String domain = configurationManager
						.getElementValue("Domain");
				// Set Domain Cookie
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
				LOG.debug("Set Domain Cookie : {}", domain);
			}
			else
			{
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
				LOG.debug("Set Cookie");
			}

			// AuthnContext 인덱스를 세션 정보에 등록
			SPApiManager spApiManager = new SPApiManager(request, response);
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put("SwiftAuthnContextIndex",
					index);
			spApiManager.addUserSessionInfo(sessionID,
					swiftAuthnContextIndex);
			// AuthnContextIndex 정보 추출
			String authnContextIndex = (String) sessionCacheManager
					.getSession(sessionID).getSessionInformation().get(
							"SwiftAuthnContextIndex").get("SwiftAuthnContextIndex");
			// 세션 SP 세션에 추가사항
			sessionCacheManager.getSession(sessionID).setSessionInformation(
					userID, userInfo);

			// SP Session
			sessionCacheManager.createSPSession(userID, sessionID);
			LOG.debug("create SP Session {} , ", userID);

			// Builds "..", then the decoded relay state, adding a "/" when it does not already
			// start with one. A relay state of "home" gives "../home".
			String RelayState = "..";
			if (messageContext.getRelayState().startsWith("/"))
			{
				RelayState = RelayState + messageContext.getRelayState();
			}
			else
			{
				RelayState = RelayState + "/" + messageContext.getRelayState();
			}
			// Collapses each pair of slashes into one, so a relay state "//home" becomes
			// "..//home" and then "../home", and "a//b" becomes "../a/b".
			RelayState = RelayState.replaceAll("//", "/");
			response.sendRedirect(RelayState);
		}
		catch (SwiftProcessException e)
		{
			// Codes 7273 (decoding), 7526 (security), 7527 (marshalling) and 7528 (SamlException)
			// are specific to this redirect handler.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (SwiftConfigurationException e)
		{
			LOG.error("에러코드 : " + e.getCode(), e);
			// 환경설정 파일이 잘못된 경우
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (MessageDecodingException e)
		{
			// Raised by the redirect decoder when the query string is missing or cannot be decoded
			// or inflated.
			LOG.error("에러코드 : 7273", e);
			// 디코딩 에러
			SwiftErrorTemplate.errorTemplate(response, 7273, e);
		}
		catch (org.opensaml.xml.security.SecurityException e)
		{
			// Fully qualified because the OpenSAML SecurityException would otherwise clash with
			// java.lang.SecurityException.
			LOG.error("에러코드 : 7526", e);
			// 보안 처리 에러
			SwiftErrorTemplate
					.errorTemplate(
							response,
							7526,
							e);
		}
		catch (MarshallingException e)
		{
			LOG.error("에러코드 : 7527", e);
			// SAML 메시지 마샬링 에러
			SwiftErrorTemplate
					.errorTemplate(
							response,
							7527,
							e);
		}
		catch (SamlException e)
		{
			LOG.error("에러코드 : 7528", e);
			// SAML 처리 에러
			SwiftErrorTemplate
					.errorTemplate(
							response,
							7528,
							e);
		}
		catch (SQLException e)
		{
			LOG.error("에러코드 : 7831", e);
			// database error
			SwiftErrorTemplate.errorTemplate(response, 7831, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.error("에러코드 : 7233", e);
			// 알고리즘 이상
			SwiftErrorTemplate.errorTemplate(response, 7233, e);
		}
		catch (NoSuchProviderException e)
		{
			LOG.error("에러코드 : 7234", e);
			//  프로바이더 이상
			SwiftErrorTemplate.errorTemplate(response, 7234, e);
		}
		catch (Exception e)
		{
			LOG.error("에러코드 : 7600", e);
			// 기타 에러
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

	/**
	 * post Biding을 처리
	 * 
	 * @param request
	 *            서블릿 요청 객체
	 * @param response
	 *            서블릿 응답 객체
	 * @throws IOException
	 *             I/O 오류시
	 * @throws ServletException
	 *             서블릿 오류시
	 */
	private void postProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// Same chain of checks as the other two handlers, except that the Response is taken from
		// the POST form by the OpenSAML POST-SimpleSign decoder.
		try
		{
			LOG.debug("SP POST Binding");
			LOG.debug("Return URL after authentication : {}", request.getParameter("RelayState"));
			// Unlike the redirect handler, this one reads the RelayState parameter again at the
			// end, so this presence check and the final validation apply to the same value.
			if (request.getParameter("RelayState") == null)
			{
				throw new SwiftProcessException(7223,
						"Parameter RelayState 에 값이 없습니다.");
			}
			// 해석된 메시지가 포함된 새로운 메시지 컨텍스트 인스턴스를 작성
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			// The decoder reads form fields through this adapter and stores the decoded Response
			// in the context.
			messageContext
					.setInboundMessageTransport(new HttpServletRequestAdapter(
							request));

			// 바인딩 디코더 생성
			HTTPPostSimpleSignDecoder decoder = new HTTPPostSimpleSignDecoder();

			// 메시지를 디코딩하여 메시지 컨텍스트에 설정
			decoder.decode(messageContext);

			// 수신된 SAML 응답 메시지를 추출
			Response samlResponse = (Response) messageContext
					.getInboundSAMLMessage();

			// 엔티티 ID값을 설정
			String providerName = samlResponse.getIssuer().getValue();

			// 수신된 메시지를 로그에 출력
			String samlResponseString = BaseUtil
					.stringFromXMLObject(samlResponse);
			LOG.debug("SAML message response from the IDP : " + samlResponseString);

			// 재사용 메시지에 대한 확인
			LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlResponse.getID()));
			// The replay check comes first and marks the ID USED before any sender or signature
			// check, as in the other handlers.
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID()))
			{
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache(samlResponse.getID(),
					"USED");
			// 메세지 발신자 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);
			LOG.debug(
					"Check the register of the sender of the message : {} sender(entity_id) ['"
							+ providerName + "'] ", spCheckResult);

			if (!spCheckResult)
			{
				throw new SwiftProcessException(7002, SwiftErrorHandler
						.getErrorMessage(7002,
								providerName));

			}
			// 메세지 시간 검증
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			LOG.debug("SAML Message time validation : {}", messageTimeFlag);

			if (!messageTimeFlag)
			{
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 디지털서명 검증
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate", "useSignature");

			if (useSignature.toUpperCase().equals("TRUE"))
			{

				LOG.debug("Signature Validation");
				// Signing needs a Signature form parameter when useSignature is TRUE for this
				// issuer. Its absence raises 7205.
				if (request.getParameter("Signature") == null)
				{
					throw new SwiftProcessException(7205,
							"전자서명 메세지가 없습니다.");
				}
				// 수신된 SAML 디지털서명과의 일치여부 확인
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) agentPublicKeyMap.get(providerName));
				// The key is found by the issuer value, and signValidatePost checks the posted
				// signature against it.
				if (!samlDigitalSignValidator.signValidatePost(request,
						"Initech"))
				{
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}
			// assertion값을 설정
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();

			LOG.debug("attribute value lookup");
			// Positional name and value pairing without URL decoding, stopping at the shorter
			// list, as in redirectProcess.
			List<XSAny> attributeValueList = (List) samlResponse.getAssertions()
					.get(0).getAttributeStatements().get(0).getAttributes()
					.get(0).getAttributeValues();

			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size() && i < list.size(); i++)
			{
				String key = list.get(i).getTextContent();
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			LOG.debug("memberInfo : {}", userInfo);
			// ID 연계
			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			String federationID = federationAttributeValue.getTextContent();
			// When the federation value has text and the configured switch is TRUE, the NameID is
			// replaced by the database result for (federationID, issuer).
			if (federationID != null)
			{
				// 연계 모듈 활성화 체크
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue("SwiftIDP", "entityID"),
								"SwiftFederation");
				if (SwiftFederation.toUpperCase().equals("TRUE"))
				{
					LOG.debug("ID Federation start");
					FederationDAO federationDAO = new FederationDAO();
					userID = federationDAO.getUserID(federationID, providerName);
				}
			}

			// AuthnContext 정보 추출
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			// First matching configured class supplies the index, with "0" as the default.
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			String index = "0";
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				String class_ = ((Element) nodeList.item(i))
						.getAttribute("class");
				if (authnContextClass.equals(class_))
				{
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}

			// SSO 세션 생성
			Session swiftSession = sessionCacheManager
					.createSession(userID);
			// The new SSO session's ID is what the cookie carries and what the session lookups
			// below use.
			String sessionID = swiftSession.getSessionID();

			String useDomain = configurationManager.getAttributeValue(
					"Cookie", "useDomain");
			if ("TRUE".equals(useDomain.toUpperCase()))
			{
				String domain = configurationManager
						.getElementValue("Domain");
				// Set Domain Cookie
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
				LOG.debug("Set Domain Cookie : {}", domain);
			}
			else
			{
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
				LOG.debug("Set Cookie");
			}

			// AuthnContext 인덱스를 세션 정보에 등록
			SPApiManager spApiManager = new SPApiManager(request, response);
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put("SwiftAuthnContextIndex",
					index);
			spApiManager.addUserSessionInfo(sessionID,
					swiftAuthnContextIndex);
			// AuthnContextIndex 정보 추출
			String authnContextIndex = (String) sessionCacheManager
					.getSession(sessionID).getSessionInformation().get(
							"SwiftAuthnContextIndex").get("SwiftAuthnContextIndex");
			// 세션 SP 세션에 추가사항
			sessionCacheManager.getSession(sessionID).setSessionInformation(
					userID, userInfo);

			// SP Session
			sessionCacheManager.createSPSession(userID, sessionID);
			LOG.debug("create SP Session {} , ", userID);

			// The redirect target is built from the raw form parameter and passed through
			// isValidRelayState, which raises 7237 on rejection.
			String parameterRelayState = request.getParameter("RelayState");

			String RelayState = "..";
			if (parameterRelayState != null)
			{
				if (!BaseUtil.isValidRelayState(parameterRelayState))
				{
					throw new SwiftProcessException(7237,
							"Parameter RelayState 이 올바르지 않습니다.");
				}

				if (parameterRelayState.startsWith("/"))
				{
					RelayState = RelayState + parameterRelayState;
				}
				else
				{
					RelayState = RelayState + "/" + parameterRelayState;
				}
			}

			// Double slashes are collapsed after the join, so "/x" gives "../x" and "a//b" gives
			// "../a/b".
			RelayState = RelayState.replaceAll("//", "/");
			response.sendRedirect(RelayState);
		}
		catch (SwiftProcessException e)
		{
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (SwiftConfigurationException e)
		{
			LOG.error("에러코드 : " + e.getCode(), e);
			// 환경설정 파일이 잘못된 경우
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		}
		catch (MessageDecodingException e)
		{
			// Codes 7274 (decoding), 7529 (security), 7530 (marshalling), 7531 (SamlException) and
			// 7832 (database) identify failures in this post handler.
			LOG.error("에러코드 : 7274", e);
			// 디코딩 에러
			SwiftErrorTemplate.errorTemplate(response, 7274, e);
		}
		catch (org.opensaml.xml.security.SecurityException e)
		{
			LOG.error("에러코드 : 7529", e);
			// 보안 처리 에러
			SwiftErrorTemplate.errorTemplate(response, 7529, e);
		}
		catch (MarshallingException e)
		{
			LOG.error("에러코드 : 7530", e);
			// SAML 메시지 마샬링 에러
			SwiftErrorTemplate.errorTemplate(response, 7530, e);
		}
		catch (SamlException e)
		{
			LOG.error("에러코드 : 7531", e);
			// SAML 처리 에러
			SwiftErrorTemplate.errorTemplate(response, 7531, e);
		}
		catch (SQLException e)
		{
			LOG.error("에러코드 : 7832", e);
			// database error
			SwiftErrorTemplate.errorTemplate(response, 7832, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.error("에러코드 : 7235", e);
			// 알고리즘 이상
			SwiftErrorTemplate.errorTemplate(response, 7235, e);
		}
		catch (NoSuchProviderException e)
		{
			LOG.error("에러코드 : 7236", e);
			// 프로바이더 이상
			SwiftErrorTemplate.errorTemplate(response, 7236, e);
		}
		catch (Exception e)
		{
			// Any remaining runtime error, such as a missing assertion, attribute or configuration
			// value, ends here with the shared code 7600.
			LOG.error("에러코드 : 7600", e);
			// 기타 에러
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
