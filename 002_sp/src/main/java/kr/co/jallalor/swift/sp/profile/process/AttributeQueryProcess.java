/*
 * Sends a SAML attribute query for the logged-in user to an identity provider, using the binding
 * configured for that provider. requestProcess loads shared components from the servlet context
 * into fields. It then checks that the SP session cookie maps to a cached session and passes that
 * session ID to attributeQueryProcess. attributeQueryProcess picks the provider from the entity_id
 * parameter or the configured default, reads its binding type and dispatches to artifactProcess,
 * redirectProcess or postProcess. The three senders read the fields set by requestProcess, so they
 * only work after it has run. Each method catches its own exceptions and writes an error page with
 * a numeric code through SwiftErrorTemplate instead of rethrowing.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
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
import kr.co.jallalor.swift.common.profile.SAMLAttributeQueryManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPPostSimpleSignEncoderEx;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attribute Query를 BINDING에 따라 IDP로 전송하는 클래스 입니다.
 */
public class AttributeQueryProcess implements CommandProcess {

    /**
     * Servlet context reached through the current HTTP session; every shared component below is
     * read from its attributes in requestProcess.
     */
    private ServletContext application;
    /**
     * HTTP session of the request being served. Like the other non-static fields, it is reassigned
     * on every requestProcess call and read later by the binding methods.
     */
    private HttpSession session;

    /**
     * Source of the SP's own EntityID and URL, and of each IdP agent's URL, SAMLBinding type and
     * Certificate useSignature setting.
     */
    private ConfigurationManager configurationManager;
    // SessionCache
    private SpSessionManager sessionCacheManager;
    /**
     * artifactProcess stores the hex form of each new artifact's message handle here, keyed to the
     * SP session ID.
     */
    private ArtifactReferenceCacheManager artifactReferenceCacheManager;
    // SIGN
    private Map<String, Key> mySignatureKeyMap;
    /**
     * The SP's own metadata. It supplies the artifact source in artifactProcess and the requested
     * attribute values in the redirect and post paths.
     */
    private EntityDescriptor metadataObject;
    // Logger
    private final static Logger LOG = LoggerFactory.getLogger(AttributeQueryProcess.class);

    /**
     * 
     * 인증 로그인 후 처리프로세스 입니다.
     * 
     * @param request HTTP Request
     * @param response HTTP Response
     * @throws IOException
     * @throws ServletException
     */
    public void requestProcess (HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // A missing cookie or a missing cached session raises SwiftProcessException and is shown
        // with its own code. Anything else becomes 7600: a context attribute of the wrong type
        // gives a ClassCastException, and a missing one gives a NullPointerException at the
        // session lookup.
        try {

            // getSession() creates an HTTP session if none exists, so session is not null here.
            // The HTTP session is only used to reach the servlet context; the SP login session is
            // found separately through the cookie below.
            session = request.getSession();
            application = session.getServletContext();

            // ServletContext에 등록된 설정 객체 로드
            configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
            sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
            artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
            // Unchecked cast. The map is expected to hold the keys "myPublicKey" and
            // "myPrivateKey" for signing; an entry of the wrong type surfaces only when the
            // redirect or post path signs, as a ClassCastException.
            mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
            metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");

            // Get Cookie
            String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
            // Only an absent cookie is rejected here. Any present value, whatever its content,
            // goes on to the session-cache lookup.
            if (userSessionToken == null) {
                // ERROR : 7210 - 인증 세션 생성에 필요한 ID에 해당하는 쿠키가 없습니다. (Cookie쿠키 명 : {0})
                throw new SwiftProcessException(7210,  SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));
            } else {
                LOG.debug("[{}] 쿠키가 있습니다.", ConfigurationManager.SP_SESSION_COOKIE_NAME);
            }

            // The cookie value itself serves as the SP session ID. The same ID is passed down so
            // each binding path can look the session up again or link it to an artifact.
            String sessionID = userSessionToken;
            // A null result means the cache holds no session for this ID, which is reported as
            // 7212 before any IdP work starts.
            Session thisSession = sessionCacheManager.getSession(sessionID);
            if (thisSession == null) {
                // ERROR : 7212 - 인증 세션 생성에 필요한 세션 데이터가 없습니다. (SESSION ID : {0})
                throw new SwiftProcessException(7212, SwiftErrorHandler.getErrorMessage(7212, sessionID));
            } else {
                LOG.debug("기존 Session 값이 있습니다.");
            }
            // End Session Process

            // 2. Attribute Query Process
            // 속성 Query 처리
            attributeQueryProcess(request, response, sessionID);

        }
        // Session Process Error
        catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            // The error page is written to the response and the exception is not rethrown, so the
            // servlet caller sees a normal return.
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);

        }
        // System Error
        catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }
    }

    /**
     * 
     * 속성 Query 요청에 대하여 처리 프로세스입니다.
     * 
     * @param request HTTP Request
     * @param response HTTP Response
     * @throws IOException
     * @throws ServletException
     */
    private void attributeQueryProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException {

        // The binding methods catch their own exceptions, so this handler mainly sees failures
        // from provider selection and the binding-type lookup.
        try {

            // 1. IDP선정
            String providerName = request.getParameter("entity_id");
            // 2. 파라메터에 ID가 없는 경우 Configuration에 세팅된 IDP로 설정
            if (providerName == null || providerName.equals("")) {

                // With no entity_id, or an empty one, the entityID attribute of the SwiftIDP
                // configuration element is used. This default is not checked against the agent
                // list.
                providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");

            } else {

                // A supplied ID must equal one of the SwiftIDP agent IDs exactly,
                // case-sensitively. For example, entity_id=A is accepted only if getAgentIDList
                // returns A; any near match such as a different case falls through to 7219.
                boolean isExist = false;
                List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
                for (String agentID : agentIDList) {
                    if (agentID.equals(providerName)) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    // ERROR : 7219 - 파라메터로 넘겨진 ID에 해당하는 IDP의 EntityID가 SWIFT SP에 없습니다. (ID : {0})
                    throw new SwiftProcessException(7219, SwiftErrorHandler.getErrorMessage(7219, providerName));
                }
            }

            // 3. 지원하는 BINDING 여부 확인
            String bindingType = configurationManager.getAgentAttributeValue(providerName,"SAMLBinding", "type");

            // The binding type is upper-cased before comparing, so "artifact" and "Artifact" both
            // select the artifact path. A null binding type throws NullPointerException here,
            // which ends as 7600.
            if (bindingType.toUpperCase().equals("ARTIFACT")) {
                // 4. ARTIFACT 방식의 경우
                LOG.debug("SP ARTIFACT Binding");
                artifactProcess(request, response, sessionID, providerName);

            } else if (bindingType.toUpperCase().equals("REDIRECT")) {
                // 5. REDIRECT 방식의 경우
                LOG.debug("SP REDIRECT Binding");
                redirectProcess(request, response, sessionID, providerName);

            } else if (bindingType.toUpperCase().equals("POST")) {
                // 6. POST 방식의 경우
                LOG.debug("SP POST Binding");
                postProcess(request, response, sessionID, providerName);

            } else {
                // ERROR : 7201 - 설정되지 않았거나 지원하지 않는 바인딩 타입입니다. (IDP EntityID : {0}, Binding Type : {1})
                throw new SwiftProcessException(7201, SwiftErrorHandler.getErrorMessage(7201, providerName,bindingType));
            }
        }
        // SwiftProcess Error
        catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        // SwiftConfiguration Error
        catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        // System Error
        catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }
    }

    /**
     * 
     * ARTIFACT BINDING 처리입니다.
     * 
     * @param request HTTP Request
     * @param response HTTP Response
     * @throws IOException
     * @throws ServletException
     */
    private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException {

        // No SAML message is built on this path. An artifact pointing back at the SP is created,
        // cached against the session and posted to the IdP together with RelayState.
        try {

            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();

            // The return URL is the SP's configured URL with /attributeQueryArtifact appended. For
            // a configured URL of base, this gives base/attributeQueryArtifact.
            String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryArtifact";
            LOG.debug("The URL which will return from IDP : {}", requestURL);

            // Artifact 생성
            LOG.debug("Create Artifact");
            // SP_ARTIFACT and the SP metadata are passed so the manager builds a type 0004
            // artifact for this SP; base64Encode then gives the SAMLart form parameter value.
            SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, SAMLArtifactManager.SP_ARTIFACT);
            // Base64 인코딩
            String SAMLart = samlArtifact.base64Encode();
            LOG.debug("The SAMLart which SP sends : {}", SAMLart);

            // Cache에 Artifact 저장
            byte[] messageHandle = samlArtifact.getMessageHandle();
            // Hex-encoding turns the binary message handle into a string cache key. updateCache
            // links it to the SP session ID before the artifact leaves the SP.
            String encodedMessageHandle = Hex.encode(messageHandle);

            // Artifact cache update
            artifactReferenceCacheManager.updateCache(encodedMessageHandle, sessionID);

            // 2. Artifact 전송 URL 가져오기 - attributeQuery
            String responseURL = configurationManager.getAgentElementValue(providerName,"URL") + "/attributeQuery";
            LOG.debug("IDP URL which will transmit a message : {}", responseURL);

            String RelayState = request.getParameter("RelayState");
            LOG.debug("Return URL after authentication : {}", RelayState);

            // RelayState must be present and must pass BaseUtil.isValidRelayState. These checks
            // run after the cache update, so a rejected request still leaves its artifact mapping
            // in the cache.
            if(RelayState == null){
                // ERROR : 7223 Parameter RelayState 에 값이 없습니다.
                throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            }
            // RelayState 값의 유효성 검증
            if(!BaseUtil.isValidRelayState(RelayState)){
                // ERROR : 7237 Parameter RelayState 이 올바르지 않습니다.
                throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
            }

            // BaseUtil's POST-binding helper sends SAMLart and RelayState to the IdP's
            // /attributeQuery URL through the response.
            BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", SAMLart, RelayState);

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (NoSuchAlgorithmException e) { // 7339
            LOG.error("에러코드 : 7339", e);
            SwiftErrorTemplate.errorTemplate(response, 7339, e);
        } catch (NoSuchProviderException e) { // 7340
            LOG.error("에러코드 : 7340", e);
            SwiftErrorTemplate.errorTemplate(response, 7340, e);
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }

    }

    /**
     * 
     * REDIRECT BINDING 처리입니다.
     * 
     * @param request HTTP Request
     * @param response HTTP Response
     * @throws IOException
     * @throws ServletException
     */
    private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException {

        // Builds a complete AttributeQuery for the session's user and signs it if configured.
        // HTTPRedirectDeflateEncoderEx then writes it to the response for the IdP's
        // /attributeQuery endpoint.
        try {

            // The issuer is the SP's EntityID. A fresh unique ID is drawn for each request and
            // passed with the user ID to createAttributeQuery.
            String issuer = configurationManager.getElementValue("EntityID");
            String uniqueID = BaseUtil.getUniqueID();
            // The session is looked up again here. If it has been removed since requestProcess
            // checked it, the error falls through to 7600.
            String userID = sessionCacheManager.getSession(sessionID).getUserID();

            // 1. SP 요청 정보 가져오기
            // requestURL 인 SP의 자신의 속성 Query URL 가져오기
            String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryService";
            // 전송할URL 가져오기 - attributeQuery
            String responseURL = configurationManager.getAgentElementValue(providerName,"URL") + "/attributeQuery";

            LOG.debug("The URL which will return from IDP : {}", requestURL);
            LOG.debug("IDP URL which will transmit a SAML message : {}", responseURL);

            // metadata에서 AttributeConsumingService 값 불러오는 부분
            AttributeConsumingService samlAttributeConsumingService = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0);
            List<RequestedAttribute> requestAttributes = samlAttributeConsumingService.getRequestAttributes();
            // 속성 요청값
            List<XSAny> list = (List) requestAttributes.get(0).getAttributeValues();

            // New AttributeValue elements are built instead of reusing the metadata objects, and
            // only their text content is copied. For example, requested values "mail" and "name"
            // yield two new AttributeValue elements with those texts, and the metadata tree is
            // left untouched.
            List<XSAny> attributeNameList = new ArrayList<XSAny>();
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            XSAnyBuilder builder = (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);

            // 속성 요청값 리스트화
            for (int i = 0; i < list.size(); i++) {
                XSAny samlAttribute = builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
                samlAttribute.setTextContent(list.get(i).getTextContent());
                attributeNameList.add(samlAttribute);
            }

            // 2. AttributeQuery 생성
            LOG.debug("Create Attribute Query");
            SAMLAttributeQueryManager samlAttributeQueryManager = SAMLAttributeQueryManager.getInstance();
            // The IdP's /attributeQuery URL and the copied attribute values go into the query
            // together with the issuer, user ID and unique ID.
            AttributeQuery samlAttributeQuery = samlAttributeQueryManager.createAttributeQuery(issuer, userID, uniqueID, responseURL, attributeNameList);

            // The log argument is evaluated before the call, so the query is converted to a string
            // even when debug logging is off.
            LOG.debug("SAML messages sent to the IDP \n {}", BaseUtil.stringFromXMLObject(samlAttributeQuery));

            // 3. 전송 End Point 생성
            LOG.debug("Create End Point");
            // The endpoint is built with the AssertionConsumerService element builder. Location
            // holds the IdP /attributeQuery URL and ResponseLocation holds the SP's
            // /attributeQueryService URL.
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL);
            samlEndpoint.setResponseLocation(requestURL);

            // 4. MessageContext 생성
            LOG.debug("Create Message Context");
            // In OpenSAML's HttpServletResponseAdapter, false marks this outbound transport as not
            // secure. The encoder writes to the servlet response through this adapter.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();

            messageContext.setOutboundMessageTransport(outTransport);
            // 생성한 AttributeQuery
            messageContext.setOutboundSAMLMessage(samlAttributeQuery);
            // End Point
            messageContext.setPeerEntityEndpoint(samlEndpoint);

            // RelayState
            String RelayState = request.getParameter("RelayState");
            LOG.debug("Return URL after authentication : {}", RelayState);
            // Only a missing RelayState is rejected here; the value is then set on the message
            // context for the encoder to carry.
            if(RelayState == null){
                // ERROR : 7223 Parameter RelayState 에 값이 없습니다.
                throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            }
            messageContext.setRelayState(RelayState);

            // 5. 사인추가
            String useSignature = configurationManager.getAgentAttributeValue(providerName,"Certificate", "useSignature");
            // Signing happens only when the agent's Certificate useSignature equals TRUE, ignoring
            // case; otherwise the query goes out unsigned. A null setting throws
            // NullPointerException and ends as 7600.
            if (useSignature.toUpperCase().equals("TRUE")) {

                LOG.debug("Signature Key load");
                // The key pair is fetched by fixed names from the shared map.
                // SecurityHelper.getSimpleCredential pairs the keys into the credential the
                // encoder signs with.
                RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                // 6. 사인의 Credential를 설정합니다.
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
            }

            // Redirect Encoder 생성
            final HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();

            // 7. Encode 실행
            LOG.debug("START REDIRECT Message Encode!!");
            // Encoding writes the result into the response through outTransport. Encoding failures
            // are reported as 7341 and marshalling failures as 7715.
            encoder.encode(messageContext, "Initech");

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (MarshallingException e) {
            LOG.error("에러코드 : 7715", e);
            SwiftErrorTemplate.errorTemplate(response, 7715, e);
        } catch (MessageEncodingException e) {
            LOG.error("에러코드 : 7341", e);
            SwiftErrorTemplate.errorTemplate(response, 7341, e);
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }
    }

    /**
     * 
     * POST BINDING 처리입니다.
     * 
     * @param request HTTP Request
     * @param response HTTP Response
     * @throws IOException
     * @throws ServletException
     */
    private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException, ServletException {

        // Follows the same steps as redirectProcess up to signing, then renders the query through
        // a Velocity template with the POST SimpleSign encoder. Unexpected failures here are
        // reported as 7343 rather than 7600.
        try {

            String issuer = configurationManager.getElementValue("EntityID");
            String uniqueID = BaseUtil.getUniqueID();
            // The session is looked up again by ID. If it is gone, getUserID is called on null and
            // the request ends with 7343.
            String userID = sessionCacheManager.getSession(sessionID).getUserID();

            // 1. SP 요청 정보 가져오기
            // requestURL 인 SP의 자신의 속성 Query URL 가져오기
            String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryService";
            // 전송할 IDP URL 가져오기 - attributeQuery
            String responseURL = configurationManager.getAgentElementValue(providerName,"URL") + "/attributeQuery";

            LOG.debug("The URL which will return from IDP : {}", requestURL);
            LOG.debug("IDP URL which will transmit a SAML message : {}", responseURL);

            // metadata에서 AttributeConsumingService 값 불러오는 부분
            AttributeConsumingService samlAttributeConsumingService = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0);
            List<RequestedAttribute> requestAttributes = samlAttributeConsumingService.getRequestAttributes();
            // 속성 요청값
            List<XSAny> list = (List) requestAttributes.get(0).getAttributeValues();

            List<XSAny> attributeNameList = new ArrayList<XSAny>();
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            XSAnyBuilder builder = (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);

            // 속성 요청값 리스트화
            for (int i = 0; i < list.size(); i++) {
                // Each metadata value is copied by text into a fresh AttributeValue element, as in
                // redirectProcess.
                XSAny samlAttribute = builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
                samlAttribute.setTextContent(list.get(i).getTextContent());
                attributeNameList.add(samlAttribute);
            }

            // 2. AttributeQuery 생성
            LOG.debug("Create Attribute Query");
            SAMLAttributeQueryManager samlAttributeQueryManager = SAMLAttributeQueryManager.getInstance();
            AttributeQuery samlAttributeQuery = samlAttributeQueryManager.createAttributeQuery(issuer, userID, uniqueID, responseURL, attributeNameList);

            LOG.debug("SAML messages sent to the IDP \n {}", BaseUtil.stringFromXMLObject(samlAttributeQuery));

            // 3. 전송 End Point 생성
            LOG.debug("Create End Point");
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL); // IDP responseURL
            samlEndpoint.setResponseLocation(requestURL); // SP requestURL

            // 4. MessageContext 생성
            LOG.debug("Create Message Context");
            // false marks the outbound transport as not secure; the encoder writes its output
            // through this adapter.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();

            messageContext.setOutboundMessageTransport(outTransport);
            messageContext.setOutboundSAMLMessage(samlAttributeQuery); // 생성한 AttributeQuery
            messageContext.setPeerEntityEndpoint(samlEndpoint); // End Point

            String RelayState = request.getParameter("RelayState");
            LOG.debug("Return URL after authentication : {}", RelayState);
            // Only a missing RelayState is rejected before it is attached to the message context.
            if(RelayState == null){
                // ERROR : 7223 Parameter RelayState 에 값이 없습니다.
                throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            }
            messageContext.setRelayState(RelayState);

            // 5. 사인추가
            String useSignature = configurationManager.getAgentAttributeValue(providerName,"Certificate", "useSignature");
            // The query is signed only when the agent's useSignature setting equals TRUE, ignoring
            // case. A null setting ends as 7343.
            if (useSignature.toUpperCase().equals("TRUE")) {

                LOG.debug("Signature Key load");
                RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey)); // 6.사인의 Credential를설정합니다.
            }

            // 6. load velocity engine
            // Velocity template engine 생성 및 초기화
            final VelocityEngine velocityEngine = new VelocityEngine();
            // A new VelocityEngine is created and initialized on every call. It reads and writes
            // UTF-8 and loads templates only from the classpath, so the template below must be on
            // the classpath.
            velocityEngine.setProperty("input.encoding", "UTF-8");
            velocityEngine.setProperty("output.encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();

            // 7. Post Encoder 생성
            final HTTPPostSimpleSignEncoderEx encoder = new HTTPPostSimpleSignEncoderEx(velocityEngine, "/saml2-post-simplesign-binding.vm");
            LOG.debug("START POST Message Encode!!");
            // Encoding failures are reported as 7342 and marshalling failures as 7716; any other
            // exception falls to 7343.
            encoder.encode(messageContext, "Initech");

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        } catch (MarshallingException e) {
            LOG.error("에러코드 : 7716", e);
            SwiftErrorTemplate.errorTemplate(response, 7716, e);
        } catch (MessageEncodingException e) {
            LOG.error("에러코드 : 7342", e);
            SwiftErrorTemplate.errorTemplate(response, 7342, e);
        } catch (Exception e) {
            LOG.error("에러코드 : 7343", e);
            SwiftErrorTemplate.errorTemplate(response, 7343, e);
        }

    }

}
