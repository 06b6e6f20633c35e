/*
 * Handles a SAML 2.0 ManageNameID request sent to this service provider and sends back a reply.
 * requestProcess copies shared managers, metadata and key maps from servlet-context attributes
 * into instance fields. It caches the request parameters, and any message decoded from a Redirect
 * or POST request, in a session map, checks the session cookie, and then calls
 * nameIdentifierManagementProcess. That method picks one of six handlers from two facts: whether
 * the request carried a SAMLart artifact, and the binding type configured for the sending agent.
 * Each handler rejects reused message IDs, requires a registered issuer, optionally verifies a
 * signature, and then either writes the federation change through FederationDAO or records it in
 * the artifact cache before replying.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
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
import kr.co.jallalor.swift.common.profile.SAMLManageNameIDResponseManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPPostSimpleSignEncoderEx;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ManageNameIDRequest;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.saml2.core.NewID;
import org.opensaml.saml2.core.Terminate;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NameIDManagement 서비스 처리를 수행한다.
 */

public class NameIdentifierManagementProcess implements CommandProcess {
    /**
     * Servlet context of the current request. requestProcess reassigns it on every call and reads
     * every shared object below from its attributes, so all helpers depend on requestProcess
     * having run first for the same request.
     */
    private ServletContext application;
    /**
     * The session holds the RequestParameterMap attribute, which carries the raw parameters and
     * any decoded message context from requestProcess to the handlers.
     * nameIdentifierManagementProcess removes that attribute in its finally block.
     */
    private HttpSession session;
    
    /**
     * Source of this provider's own settings (EntityID, URL, LoginFormPage) and of per-agent
     * settings such as the SAMLBinding type and the Certificate useSignature flag. It is read from
     * a servlet-context attribute on each request.
     */
    private ConfigurationManager configurationManager;
    /**
     * Session cache keyed by the value of the session cookie. requestProcess fails with 7212 when
     * the cookie's ID has no entry. The handlers that write through FederationDAO read the user ID
     * from it.
     */
    private SpSessionManager sessionCacheManager;
    /**
     * Shared cache with three roles here: it marks processed message IDs as USED for replay
     * detection, and it maps the hex message handle of each outgoing artifact to the session ID.
     * For artifact replies it also stores the pending federation operation under the session ID,
     * plus its identifier under a session-prefixed key.
     */
    private ArtifactReferenceCacheManager artifactReferenceCacheManager;
    /**
     * This provider's own signing keys, read under myPublicKey and myPrivateKey and cast to RSA
     * types only when an outgoing response must be signed.
     */
    private Map<String, Key> mySignatureKeyMap;
    /**
     * Agents' public keys for verifying incoming signatures. The artifact-resolving handlers look
     * keys up by the metadata entity ID; the Redirect/POST handlers look them up by the message
     * issuer.
     */
    private Map<String, PublicKey> agentPublicKeyMap;
    /**
     * This provider's own metadata, passed to createArtifact whenever an outgoing artifact is
     * built.
     */
    private EntityDescriptor metadataObject;
    /**
     * Agent metadata keyed by the hex encoding of an artifact's SourceID. This is how an incoming
     * artifact is traced back to the sending agent's EntityDescriptor.
     */
    private Map<String, EntityDescriptor> metadataProviderMap;
    
    private static final Logger LOG = LoggerFactory.getLogger(NameIdentifierManagementProcess.class);

    /**
     * Entry point. It fills the instance fields, prepares the RequestParameterMap, rejects
     * requests without the session cookie (7210) or without a cached session (7212), and then
     * delegates. Every exception is logged and rendered by the error template with its own code,
     * or with 7600 when it carries none.
     */
    public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
        	
            // getSession() without arguments creates a session when none exists, so the session
            // map below can always be stored. Its servlet context supplies all the shared objects
            // that follow.
            session = request.getSession();
            application = session.getServletContext();
            configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
            sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
            artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
            // These generic casts are unchecked: only the Map type is checked here. A wrongly
            // typed element only fails later, when it is cast to RSAPublicKey or RSAPrivateKey,
            // and is then reported as 7600.
            mySignatureKeyMap = (Map<String, Key>)application.getAttribute("SwiftMySignatureKeyMap");
            agentPublicKeyMap = (Map<String, PublicKey>) application.getAttribute("SwiftAgentPublicKeyMap");
            metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");
            metadataProviderMap = (Map<String, EntityDescriptor>) application.getAttribute("SwiftMetadataProviderMap");

            // 요청에 파라미터가 있으면 session에 있는 RequestParameterMap을 삭제함
            // session에 없으면 Parameter를 RequestParameterMap에 입력
            if (request.getParameterMap() != null && request.getParameterMap().size() != 0) {
                // Any parameter at all marks a new message, so the map left from an earlier
                // request is dropped. A request with no parameters keeps the stored map. That map
                // only survives when an earlier request stopped before
                // nameIdentifierManagementProcess, whose finally block otherwise removes it.
                session.removeAttribute("RequestParameterMap");
            }
            // Snapshots the six binding parameters. Absent ones are stored as null, and the
            // handlers test those nulls to raise 7223, 7224, 7225, 7205 or 7227. For example, a
            // Redirect request carrying only SAMLRequest and RelayState stores four null values.
            if (session.getAttribute("RequestParameterMap") == null) {
                HashMap<String, Object> parameterMap = new HashMap<String, Object>();

                parameterMap.put("SAMLRequest", request.getParameter("SAMLRequest"));
                parameterMap.put("SAMLResponse", request.getParameter("SAMLResponse"));
                parameterMap.put("RelayState", request.getParameter("RelayState"));
                parameterMap.put("Signature", request.getParameter("Signature"));
                parameterMap.put("SigAlg", request.getParameter("SigAlg"));

                parameterMap.put("SAMLart", request.getParameter("SAMLart"));

                session.setAttribute("RequestParameterMap", parameterMap);
            }

            // A raw HashMap, because it mixes String parameters with the decoded
            // BasicSAMLMessageContext and the BindingType string added below.
            HashMap requestParameterMap = (HashMap) session.getAttribute("RequestParameterMap");
            String SAMLart = (String) requestParameterMap.get("SAMLart");
            // Without SAMLart, the message itself travels in the request (Redirect or POST
            // binding) and is decoded now. With SAMLart, an artifact handler later fetches the
            // message over SOAP, and no context is stored.
            if (SAMLart == null) {
                // Redirect나 POST방식일 경우 MessageContext를 파라메터맵에 저장
                // SAMLart 파라미터가 있는 경우에는 Artifact방식임으로 다른 처리를 하여야 함
                BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
                // The adapter exposes the servlet request to the OpenSAML decoders, which read
                // parameters from the live request and not from the session map.
                HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(request);
                messageContext.setInboundMessageTransport(requestAdapter);
                // Only GET and POST are decoded. For any other method no MessageContext is stored,
                // so nameIdentifierManagementProcess takes the artifact branch and, since SAMLart
                // is null, fails with 7224.
                String method = requestAdapter.getHTTPMethod();
                if (method != null) {
                    // Redirect
                    if (method.equals("GET")) {
                        // Decoding is skipped when a context is already cached in the map, so a
                        // context kept from an earlier request is reused instead of being decoded
                        // again.
                        if (requestParameterMap.get("MessageContext") == null) {
                            HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
                            // The Redirect decoder inflates and parses the SAML message query
                            // parameter into the context's inbound message and relay state. A
                            // decoding failure throws and is reported as 7600.
                            decoder.decode(messageContext);
                            requestParameterMap.put("MessageContext", messageContext);
                            // BindingType only feeds the debug messages written by
                            // nameIdentifierManagementProcess.
                            requestParameterMap.put("BindingType", "redirect");
                        }
                    }
                    // POST
                    else if (method.equals("POST")) {
                        if (requestParameterMap.get("MessageContext") == null) {
                            HTTPPostDecoder decoder = new HTTPPostDecoder();
                            // The POST decoder reads the base64 SAML form field into the same
                            // context. A failure here also ends as 7600.
                            decoder.decode(messageContext);
                            requestParameterMap.put("MessageContext", messageContext);
                            requestParameterMap.put("BindingType", "post");
                        }
                    }
                }
            }

            // Form페이지의 URL을 설정 파일에서 읽어옴.
            String loginFormPage = "../" + configurationManager.getElementValue("LoginFormPage");

            // 쿠키를 추출함
            String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
            // The cookie value itself is used as the session ID. Without the cookie there is no
            // local login to attach a federation change to, so processing stops with 7210.
            if (userSessionToken == null) {
                throw new SwiftProcessException(7210, SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));
            }
            LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");

            String sessionID = userSessionToken;
            // A cookie ID that has no entry in the session cache fails with 7212 before any SAML
            // processing starts.
            Session thisSession = sessionCacheManager.getSession(sessionID);
            if (thisSession == null) {
                throw new SwiftProcessException(7212, SwiftErrorHandler.getErrorMessage(7212, sessionID));
            }
            LOG.debug("기존 Session 값이 있습니다.");

            // The helpers read the fields set above rather than receiving them as arguments; only
            // the session ID is passed down.
            nameIdentifierManagementProcess(request, response, sessionID);

        } catch (SwiftProcessException e) {
            // Process and configuration exceptions pass their own code to the error page; any
            // other exception is reported as 7600. Returning from here skips the finally block of
            // nameIdentifierManagementProcess, so the RequestParameterMap stays in the session.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }

    /**
     * Chooses one of six handlers. The request binding follows from whether the map holds a
     * decoded context (Redirect/POST) or not (artifact); the response binding comes from the
     * agent's SAMLBinding type. For example, an artifact request from an agent configured as POST
     * goes to mixedPostProcess, and a Redirect request from an agent configured as ARTIFACT goes
     * to mixedArtifactProcess.
     */
    private void nameIdentifierManagementProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException {
        try {
            HashMap requestParameterMap = (HashMap) session.getAttribute("RequestParameterMap");
            BasicSAMLMessageContext messageContext = (BasicSAMLMessageContext) requestParameterMap.get("MessageContext");
            // A null context means the artifact route, because requestProcess stores a context
            // only for GET or POST requests that lack SAMLart.
            if (messageContext == null) {
                String inputSAMLart = (String) requestParameterMap.get("SAMLart");
                String RelayState = (String) requestParameterMap.get("RelayState");

                LOG.debug("Request Parameter =============");
                LOG.debug("RelayState : {}", RelayState);
                LOG.debug("SAMLart : {}", inputSAMLart);
                LOG.debug("Request Parameter =============");

                // SAMLart is checked before RelayState, so a request missing both reports 7224.
                if (inputSAMLart == null) {
                    throw new SwiftProcessException(7224, "Parameter SAMLart 에 값이 없습니다.");
                }
                if (RelayState == null) {
                	throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
                }
                
                // On the artifact route RelayState must also pass BaseUtil.isValidRelayState, or
                // processing fails with 7237. The checked value is later posted or redirected back
                // unchanged.
                if(!BaseUtil.isValidRelayState(RelayState))
                	throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
                
                // SAMLart값을 디코드함.
                SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
                // Parses the SAMLart string into a type 0004 artifact, whose SourceID identifies
                // the issuing agent.
                SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager.getArtifact(inputSAMLart);

                // Agent의 EntityID를 가져옴
                byte[] source = inputSamlArtifact.getSourceID();
                // Hex-encodes the SourceID to form the metadataProviderMap key. In the SAML type
                // 0004 format the SourceID is 20 bytes, which gives a 40-character key.
                String encodedEntityID = Hex.encode(source);

                // An unknown SourceID yields null here, and the following getEntityID call then
                // throws NullPointerException, which is reported as 7600.
                EntityDescriptor samlEntityDescriptor = metadataProviderMap.get(encodedEntityID);
                String providerName = samlEntityDescriptor.getEntityID();

                // The agent's SAMLBinding type sets the response binding. It is upper-cased before
                // comparison, so Artifact, artifact and ARTIFACT all select the artifact handler.
                // Any other value fails with 7201, naming both the provider and the configured
                // type.
                String bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
                LOG.debug("Request Provider : {}", providerName);

                if (bindingType.toUpperCase().equals("ARTIFACT")) {
                    // 아티팩트 처리 [아티팩트 -> 아티팩트]
                    LOG.debug("IDP request binding type : Artifact / SP response binding type : Artifact");
                    artifactProcess(request, response, sessionID, samlEntityDescriptor, inputSamlArtifact, inputSAMLart, RelayState);
                } else if (bindingType.toUpperCase().equals("REDIRECT")) {                
                    // REDIRECT 처리 [아티팩트 -> REDIRECT]
                    LOG.debug("IDP request binding type : Artifact / SP response binding type : MixedRedirect");
                    mixedRedirectProcess(request, response, sessionID, samlEntityDescriptor, inputSamlArtifact, inputSAMLart, RelayState);
                } else if (bindingType.toUpperCase().equals("POST")) {
                    // POST처리 [아티팩트 -> POST]
                    LOG.debug("IDP request binding type : Artifact / SP response binding type : MixedPost");
                    mixedPostProcess(request, response, sessionID, samlEntityDescriptor, inputSamlArtifact, inputSAMLart, RelayState);
                } else {
                    throw new SwiftProcessException(7201, SwiftErrorHandler.getErrorMessage(7201, providerName, bindingType));
                }
            } else {
                // Agent의 EntityID를 가져옴
                String providerName = messageContext.getInboundMessageIssuer();

                String bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
                LOG.debug("Request Provider : {}", providerName);

                // The same case-insensitive dispatch as the artifact route, but to the handlers
                // that take the decoded context. An unknown type again fails with 7201.
                if (bindingType.toUpperCase().equals("ARTIFACT")) {
                    // REDIRECT, POST 처리 [REDIRECT,POST -> 아티팩트]
                    LOG.debug("IDP request binding type : " + requestParameterMap.get("BindingType") + " / SP response binding type : Artifact");
                    mixedArtifactProcess(request, response, sessionID, messageContext);
                } else if (bindingType.toUpperCase().equals("REDIRECT")) {
                    // REDIRECT 처리 [REDIRECT -> REDIRECT][POST -> REDIRECT]
                    LOG.debug("IDP request binding type : " + requestParameterMap.get("BindingType") + " / SP response binding type : Redirect");
                    redirectProcess(request, response, sessionID, messageContext);
                } else if (bindingType.toUpperCase().equals("POST")) {
                    // POST 처리 [REDIRECT -> POST][POST -> POST]
                    LOG.debug("IDP request binding type : " + requestParameterMap.get("BindingType") + " / SP response binding type : Post");
                    postProcess(request, response, sessionID, messageContext);
                } else {
                    throw new SwiftProcessException(7201, SwiftErrorHandler.getErrorMessage(7201, providerName, bindingType));
                }
            }
        } catch (SwiftProcessException e) {
            // Each handler catches its own exceptions and writes the error page, so these catches
            // only see failures raised during dispatch itself.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        } finally {
            // Runs after every dispatch, successful or not, so the cached parameters and decoded
            // context are discarded and the next message starts with a new map.
            session.removeAttribute("RequestParameterMap");
            LOG.debug("session.removeAttribute(\"RequestParameterMap\")");
        }
    }

    // Artifact -> Artifact 처리
    private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, EntityDescriptor samlEntityDescriptor, SAML2ArtifactType0004 inputSamlArtifact,
            String inputSAMLart, String RelayState) throws IOException, ServletException {
        // Artifact request, artifact response. It resolves the incoming artifact over SOAP and
        // validates the resolved ManageNameIDRequest. Instead of changing the federation table, it
        // records the requested operation in the artifact cache under the session ID and posts a
        // new artifact of its own to the configured IdP.
        try {
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            // Agent의 EndPoint를 가져옴
            String endpointURL = samlArtifactManager.getEndpointURL(inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);

            SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();
            String issuer = configurationManager.getElementValue("EntityID");
            // The ArtifactResolve names this provider's EntityID as issuer and carries the
            // received artifact string unchanged.
            ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);

            SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
            Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);

            // The envelope is serialized to a string because SOAPHttpClient sends and returns raw
            // text.
            String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

            SOAPHttpClient soapHttpClient = new SOAPHttpClient();
            // A blocking SOAP round trip to the endpoint URL obtained from the artifact and the
            // agent's metadata. The reply's SOAP body is expected to hold the actual
            // ManageNameIDRequest.
            String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, endpointURL, 30000);

            // The cast throws ClassCastException, reported as 7600, if the resolved message is any
            // other SAML type.
            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);
            // The issuer is read before any check, so a resolved message without an Issuer element
            // throws NullPointerException here.
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID()));
            // Replay check: an ID already in the cache fails with 7218. The ID is marked USED
            // right afterwards, before the issuer and signature checks, so a message that fails
            // those checks still has its ID marked.
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            LOG.debug("Check the register of the sender of the message : {}", spCheckResult);
            // MessageValidator.checkEntityID decides whether the issuer is a registered agent; an
            // unregistered issuer fails with 7002 naming it.
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // The signature is verified only when the agent's useSignature setting equals TRUE
            // ignoring case; any other value skips verification. The key is looked up by the
            // entity ID from the artifact's metadata, not by the message issuer.
            if (useSignature.toUpperCase().equals("TRUE")) {
                String entityID = samlEntityDescriptor.getEntityID();
                RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap.get(entityID);
                // verifySAMLObject checks the XML signature carried inside the resolved request,
                // because a message fetched over SOAP has no query-string signature. A false
                // result fails with 7204.
                boolean validatedFlag = BaseUtil.verifySAMLObject(samlManageNameIDRequest, publicKey);
                LOG.debug("Signature Validation entityID {} : {}", entityID, validatedFlag);
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }

            // Artifact생성함
            LOG.debug("Create Artifact");
            // createArtifact receives this provider's URL with /nameIdentifierManagementArtifact
            // appended, together with this provider's own metadata.
            String requestURL = configurationManager.getElementValue("URL") + "/nameIdentifierManagementArtifact";
            SAML2ArtifactType0004 outputSamlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, SAMLArtifactManager.SP_ARTIFACT);
            // The base64 form of the artifact is the SAMLart value that sendHttpPostBinding posts
            // below, together with RelayState.
            String outputSAMLart = outputSamlArtifact.base64Encode();
            
            LOG.debug("requestURL: {}", requestURL);
            LOG.debug("outputSAMLart : {}", outputSAMLart);
            
            // MessageHandle와 SessionID를 연결함.
            byte[] messageHandle = outputSamlArtifact.getMessageHandle();
            String encodedMessageHandle = Hex.encode(messageHandle);
            // Maps the hex-encoded message handle of the outgoing artifact to the session ID, so
            // the handle inside that artifact can be turned back into this session from the cache.
            artifactReferenceCacheManager.updateCache(encodedMessageHandle, sessionID);

            // The NameID is read unconditionally, so a request without one throws
            // NullPointerException, reported as 7600.
            String federationID = samlManageNameIDRequest.getNameID().getValue();

            NewID samlNewID = samlManageNameIDRequest.getNewID();
            // The operation is chosen from the request. A NewID with no value gives
            // insertFederation, with the current NameID stored under federationID plus the session
            // ID. A NewID with a value gives updateFederation, stored under newFederationID plus
            // the session ID. For example, session abc with NewID x1 caches abc as
            // updateFederation and newFederationIDabc as x1.
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    LOG.debug("NEW Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "insertFederation");
                    artifactReferenceCacheManager.updateCache("federationID" + sessionID, federationID);
                } else {
                    LOG.debug("MODIFY Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "updateFederation");
                    artifactReferenceCacheManager.updateCache("newFederationID" + sessionID, newFederationID);

                }
            } else {
                // Without a NewID, only a Terminate element records deleteFederation, and no
                // identifier is stored. A request with neither element records nothing, yet still
                // receives an artifact.
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    LOG.debug("DELETE Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "deleteFederation");
                }
            }

            // The reply target is the URL configured for the agent whose entity ID is set on the
            // IdP element of the configuration, with /nameIdentifierManagementService appended. It
            // never comes from the request.
            String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            LOG.debug("response URL : {}", responseURL);

            // Artifact를 POST 바인딩으로 전송함.
            BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", outputSAMLart, RelayState);

        } catch (SwiftProcessException e) {
            // The failure is handled here rather than rethrown, so nameIdentifierManagementProcess
            // sees a normal return and only runs its finally block.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }

    // REDIRECT,POST -> Artifact
    private void mixedArtifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, BasicSAMLMessageContext messageContext) throws IOException, ServletException {
        // Redirect or POST request, artifact response. It works like artifactProcess, except that
        // the message comes from the already-decoded context and its signature is checked against
        // the raw request parameters. It also only records the pending operation in the cache.
        try {
            // Re-read from the session because signature checking needs the raw SAMLRequest,
            // Signature and SigAlg values exactly as they were received.
            HashMap requestParameterMap = (HashMap) session.getAttribute("RequestParameterMap");

            // The cast assumes the decoded message is a ManageNameIDRequest; any other message
            // type throws ClassCastException, reported as 7600.
            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext.getInboundSAMLMessage();
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID()));
            // The same replay rule as the artifact route: a cached ID is rejected with 7218,
            // otherwise the ID is marked USED before the remaining checks.
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            LOG.debug("Check the register of the sender of the message : {}", spCheckResult);
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // When signing is required, SAMLRequest, RelayState, Signature and SigAlg must all be
            // present, checked in that order with codes 7225, 7223, 7205 and 7227; SAMLResponse
            // may be null. When signing is off, RelayState is not required.
            if (useSignature.toUpperCase().equals("TRUE")) {
                String SAMLRequest = (String) requestParameterMap.get("SAMLRequest");
                String SAMLResponse = (String) requestParameterMap.get("SAMLResponse");
                String RelayState = (String) requestParameterMap.get("RelayState");
                String Signature = (String) requestParameterMap.get("Signature");
                String SigAlg = (String) requestParameterMap.get("SigAlg");

                LOG.debug("Request Parameter =============");
                LOG.debug("SAMLRequest\t : {}", SAMLRequest);
                LOG.debug("RelayState : {}", RelayState);
                LOG.debug("Signature : {}", Signature);
                LOG.debug("SigAlg : {}", SigAlg);
                LOG.debug("Request Parameter =============");

                if (SAMLRequest == null) {
                    throw new SwiftProcessException(7225, "SAMLRequest 에 값이 없습니다.");
                }
                if (RelayState == null) {
                    throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
                }
                if (Signature == null) {
                    throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
                }
                if (SigAlg == null) {
                    throw new SwiftProcessException(7227, "SigAlg 에 값이 없습니다.");
                }

                // The agent key is looked up by the message issuer. signValidate receives the live
                // request and the raw parameters, not the parsed message object.
                SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) agentPublicKeyMap.get(providerName));
                boolean validatedFlag = samlDigitalSignValidator.signValidate(request, SAMLRequest, SAMLResponse, RelayState, Signature, SigAlg);
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }
            
            // Artifact생성함
            LOG.debug("Create Artifact");
            // The same artifact creation as artifactProcess; the artifact's message handle is then
            // mapped to the session ID in the cache.
            String requestURL = configurationManager.getElementValue("URL") + "/nameIdentifierManagementArtifact";
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            SAML2ArtifactType0004 outputSamlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, SAMLArtifactManager.SP_ARTIFACT);
            String outputSAMLart = outputSamlArtifact.base64Encode();

            // MessageHandle와 SessionID를 연결함.
            byte[] messageHandle = outputSamlArtifact.getMessageHandle();
            String encodedMessageHandle = Hex.encode(messageHandle);
            artifactReferenceCacheManager.updateCache(encodedMessageHandle, sessionID);

            String federationID = samlManageNameIDRequest.getNameID().getValue();

            // The same insert, update and delete selection and cache keys as artifactProcess, and
            // the same outcome of nothing recorded when neither NewID nor Terminate is present.
            NewID samlNewID = samlManageNameIDRequest.getNewID();
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    LOG.debug("NEW Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "insertFederation");
                    artifactReferenceCacheManager.updateCache("federationID" + sessionID, federationID);
                } else {
                    LOG.debug("MODIFY Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "updateFederation");
                    artifactReferenceCacheManager.updateCache("newFederationID" + sessionID, newFederationID);

                }
            } else {
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    LOG.debug("DELETE Federation ID : {}", federationID);

                    artifactReferenceCacheManager.updateCache(sessionID, "deleteFederation");
                }
            }

            String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            LOG.debug("ResponseURL : {}", responseURL);

            // RelayState for the outgoing post comes from the decoded message context, not from
            // the session-map copy checked during signature validation.
            String RelayState = messageContext.getRelayState();

            // Artifact를 POST 바인딩으로 전송함.
            BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", outputSAMLart, RelayState);

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }

    }

    // REDIRECT -> REDIRECT 처리
    // POST -> REDIRECT 처리
    private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, BasicSAMLMessageContext messageContext) throws IOException, ServletException {
        // Redirect or POST request, Redirect response. After the replay, issuer and optional
        // signature checks, it writes the federation change through FederationDAO for the
        // logged-in user. It then sends a Success ManageNameIDResponse over HTTP-Redirect to the
        // configured IdP service URL.
        try {
            HashMap requestParameterMap = (HashMap) session.getAttribute("RequestParameterMap");

            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext.getInboundSAMLMessage();
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID()));
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            LOG.debug("Check the register of the sender of the message : {}", spCheckResult);
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            if (useSignature.toUpperCase().equals("TRUE")) {
                String SAMLRequest = (String) requestParameterMap.get("SAMLRequest");
                String SAMLResponse = (String) requestParameterMap.get("SAMLResponse");
                String RelayState = (String) requestParameterMap.get("RelayState");
                String Signature = (String) requestParameterMap.get("Signature");
                String SigAlg = (String) requestParameterMap.get("SigAlg");

                LOG.debug("Request Parameter =============");
                LOG.debug("SAMLRequest : {}", SAMLRequest);
                LOG.debug("RelayState : {}", RelayState);
                LOG.debug("Signature : {}", Signature);
                LOG.debug("SigAlg : {}", SigAlg);
                LOG.debug("Request Parameter =============");

                if (SAMLRequest == null) {
                    throw new SwiftProcessException(7225, "SAMLRequest 에 값이 없습니다.");
                }
                if (RelayState == null) {
                    throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
                }
                if (Signature == null) {
                    throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
                }
                if (SigAlg == null) {
                    throw new SwiftProcessException(7227, "SigAlg 에 값이 없습니다.");
                }

                SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) agentPublicKeyMap.get(providerName));
                // signValidateRedirect takes the same required parameters and error codes as
                // mixedArtifactProcess, plus an extra string argument that the encoder below also
                // receives.
                boolean validatedFlag = samlDigitalSignValidator.signValidateRedirect(request, SAMLRequest, SAMLResponse, RelayState, Signature, SigAlg, "Initech");
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }

            // 사용자 ID를 가져옴
            Session thisSession = sessionCacheManager.getSession(sessionID);
            String userID = thisSession.getUserID();

            String federationID = samlManageNameIDRequest.getNameID().getValue();

            // Unlike the artifact-response handlers, the change is written at once. A NewID with
            // no value calls insertFederation with the user ID, NameID and issuer. A NewID with a
            // value calls updateFederation with the new value, user ID and issuer. Terminate alone
            // calls deleteFederation with the user ID and issuer.
            NewID samlNewID = samlManageNameIDRequest.getNewID();
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    LOG.debug("NEW Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.insertFederation(userID, federationID, providerName);
                } else {
                    LOG.debug("MODIFY Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.updateFederation(newFederationID, userID, providerName);
                }
            } else {
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    LOG.debug("DELETE Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.deleteFederation(userID, providerName);
                }
            }

            String issuer = configurationManager.getElementValue("EntityID");
            String endpointURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            String uniqueID = BaseUtil.getUniqueID();
            // The status is always the SAML 2.0 Success URI. In this class failures produce only
            // the error page, never a SAML response with an error status.
            String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

            LOG.debug("endpointURL : {}", endpointURL);

            SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
            // The response names this provider's EntityID as issuer and the IdP service URL as
            // destination, and carries a new ID from BaseUtil.getUniqueID.
            ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse(issuer, endpointURL, uniqueID, statusCode);

            // EndPoint생성하는 부분
            LOG.debug("CreateEndPoint");
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(endpointURL);

            // MessageContext생성하는 부분
            LOG.debug("CreateMessageContext");
            // The false flag marks the response transport as not secure. The adapter lets the
            // encoder write headers and body to the servlet response.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
            // The outbound context bundles the transport, the response, the destination endpoint
            // and the relay state; the encoder reads all four from it.
            outputMessageContext.setOutboundMessageTransport(outTransport);
            outputMessageContext.setOutboundSAMLMessage(samlManageNameIDResponse);
            outputMessageContext.setPeerEntityEndpoint(samlEndpoint);

            String RelayState = messageContext.getRelayState();
            outputMessageContext.setRelayState(RelayState);

            // 전자서명 추가하는 부분
            if (useSignature.toUpperCase().equals("TRUE")) {
                RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                outputMessageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }

            HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
            LOG.debug("START REDIRECT Message Encode!!");
            // The extended encoder receives the same extra string argument that was given to
            // signValidateRedirect, and writes the Redirect response to the servlet response.
            encoder.encode(outputMessageContext, "Initech");

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }

    // Artifact -> Redirect 처리
    private void mixedRedirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, EntityDescriptor samlEntityDescriptor, SAML2ArtifactType0004 inputSamlArtifact,
            String inputSAMLart, String RelayState) throws IOException, ServletException {
        // Artifact request, Redirect response. It resolves the artifact over SOAP and checks the
        // embedded signature as artifactProcess does, then writes the change through FederationDAO
        // and redirects a Success response to the IdP as redirectProcess does.
        try {
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            // Agent의 EndPoint를 가져옴
            String endpointURL = samlArtifactManager.getEndpointURL(inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);

            SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();
            String issuer = configurationManager.getElementValue("EntityID");
            // The ArtifactResolve carries the received SAMLart unchanged. This issuer value is
            // reused further down as the response issuer.
            ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);

            SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
            Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);

            String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

            SOAPHttpClient soapHttpClient = new SOAPHttpClient();
            String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, endpointURL, 30000);

            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            LOG.debug("Message reuse confirmation : {}", artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID()));
            // The same replay rule applies: a cached ID fails with 7218, otherwise the ID is
            // marked USED before the issuer and signature checks.
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            LOG.debug("Check the register of the sender of the message : {}", spCheckResult);
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // As in artifactProcess, the key is looked up by the metadata entity ID, and the XML
            // signature inside the resolved message is verified.
            if (useSignature.toUpperCase().equals("TRUE")) {
                String entityID = samlEntityDescriptor.getEntityID();
                RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap.get(entityID);
                boolean validatedFlag = BaseUtil.verifySAMLObject(samlManageNameIDRequest, publicKey);
                LOG.debug("Signature Validation entityID {} : {}", entityID, validatedFlag);
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }

            // 사용자 ID를 가져옴
            Session thisSession = sessionCacheManager.getSession(sessionID);
            String userID = thisSession.getUserID();

            String federationID = samlManageNameIDRequest.getNameID().getValue();

            // The same DAO calls as redirectProcess: insert for an empty NewID, update for a
            // valued NewID, delete for Terminate, and no change when neither is present.
            NewID samlNewID = samlManageNameIDRequest.getNewID();
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    LOG.debug("NEW Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.insertFederation(userID, federationID, providerName);
                } else {
                    LOG.debug("MODIFY Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.updateFederation(newFederationID, userID, providerName);
                }
            } else {
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    LOG.debug("DELETE Federation ID : {}", federationID);

                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.deleteFederation(userID, providerName);
                }
            }

            // ResponseURL을 가져옴
            String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            String uniqueID = BaseUtil.getUniqueID();
            String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

            LOG.debug("ResponseURL : {}", responseURL);

            SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
            // The destination written into the response matches the endpoint Location set below,
            // so both name the IdP service URL.
            ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse(issuer, responseURL, uniqueID, statusCode);

            // EndPoint생성하는 부분
            LOG.debug("CreateEndPoint");
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL);

            // MessageContext생성하는 부분
            LOG.debug("CreateMessageContext");
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
            outputMessageContext.setOutboundMessageTransport(outTransport);
            outputMessageContext.setOutboundSAMLMessage(samlManageNameIDResponse);
            outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
            // RelayState is the parameter passed down by nameIdentifierManagementProcess, which
            // has already been checked by isValidRelayState.
            outputMessageContext.setRelayState(RelayState);

            // 전자서명 추가하는 부분
            if (useSignature.toUpperCase().equals("TRUE")) {
                RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                outputMessageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }

            // The standard OpenSAML HTTP-Redirect encoder deflates and base64-encodes the
            // response, signs the query string when a signing credential is set, and redirects to
            // the endpoint Location.
            HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
            LOG.debug("START REDIRECT Message Encode!!");
            encoder.encode(outputMessageContext);

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }

    /**
     * Redirect or POST request, POST response. It runs the same checks and FederationDAO change as
     * redirectProcess, and requires only the Signature parameter before calling signValidatePost.
     * The Success response is rendered as an HTML form through a Velocity template.
     */
    private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, BasicSAMLMessageContext messageContext) throws IOException, ServletException {
        try {
            HashMap requestParameterMap = (HashMap) session.getAttribute("RequestParameterMap");

            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext.getInboundSAMLMessage();
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            if (useSignature.toUpperCase().equals("TRUE")) {
                // Only Signature is tested for presence. The other parameters are passed on as
                // stored, and any of them may be null.
                if (requestParameterMap.get("Signature") == null) {
                    throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
                }
                String SAMLRequest = (String) requestParameterMap.get("SAMLRequest");
                String SAMLResponse = (String) requestParameterMap.get("SAMLResponse");
                String RelayState = (String) requestParameterMap.get("RelayState");
                String Signature = (String) requestParameterMap.get("Signature");
                String SigAlg = (String) requestParameterMap.get("SigAlg");

                SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) agentPublicKeyMap.get(providerName));
                // signValidatePost receives the live request, the raw parameters and the same
                // extra string argument that the encoder below receives.
                boolean validatedFlag = samlDigitalSignValidator.signValidatePost(request, SAMLRequest, SAMLResponse, RelayState, Signature, SigAlg, "Initech");
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }

            // 사용자 ID를 가져옴
            Session thisSession = sessionCacheManager.getSession(sessionID);
            String userID = thisSession.getUserID();

            String federationID = samlManageNameIDRequest.getNameID().getValue();

            // The same DAO selection as redirectProcess. A request with neither NewID nor
            // Terminate changes nothing but still gets a Success response.
            NewID samlNewID = samlManageNameIDRequest.getNewID();
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.insertFederation(userID, federationID, providerName);
                } else {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.updateFederation(newFederationID, userID, providerName);
                }
            } else {
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.deleteFederation(userID, providerName);
                }
            }

            String issuer = configurationManager.getElementValue("EntityID");
            String endpointURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            String uniqueID = BaseUtil.getUniqueID();
            String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

            SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
            ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse(issuer, endpointURL, uniqueID, statusCode);

            // EndPoint생성하는 부분
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(endpointURL);

            // MessageContext생성하는 부분
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
            outputMessageContext.setOutboundMessageTransport(outTransport);
            outputMessageContext.setOutboundSAMLMessage(samlManageNameIDResponse);
            outputMessageContext.setPeerEntityEndpoint(samlEndpoint);

            // RelayState comes from the decoded context, as in redirectProcess.
            String RelayState = messageContext.getRelayState();
            outputMessageContext.setRelayState(RelayState);

            // 전자서명 추가하는 부분
            if (useSignature.toUpperCase().equals("TRUE")) {
                RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                outputMessageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }

            // A new Velocity engine is built and initialized on every call. It reads templates
            // from the classpath with UTF-8 input and output, so the template path below must
            // resolve from the classpath root.
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("input.encoding", "UTF-8");
            velocityEngine.setProperty("output.encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();

            // The encoder renders the response into /saml2-post-simplesign-binding.vm using the
            // engine above. It uses the signing credential from the context when one was set.
            HTTPPostSimpleSignEncoderEx encoder = new HTTPPostSimpleSignEncoderEx(velocityEngine, "/saml2-post-simplesign-binding.vm");

            encoder.encode(outputMessageContext, "Initech");

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }

    // Artifact -> POST 처리
    private void mixedPostProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, EntityDescriptor samlEntityDescriptor, SAML2ArtifactType0004 inputSamlArtifact,
            String inputSAMLart, String RelayState) throws IOException, ServletException {
        // Artifact request, POST response. It combines the artifact resolution, replay, issuer and
        // embedded-signature checks of mixedRedirectProcess, the FederationDAO change, and the
        // Velocity-rendered POST reply of postProcess.
        try {
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            // Agent의 EndPoint를 가져옴
            String endpointURL = samlArtifactManager.getEndpointURL(inputSamlArtifact, samlEntityDescriptor, SAMLArtifactManager.SP_ARTIFACT);

            SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();
            String issuer = configurationManager.getElementValue("EntityID");
            ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);

            SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
            Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);

            String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

            SOAPHttpClient soapHttpClient = new SOAPHttpClient();
            // The same blocking SOAP resolution as the other artifact handlers. The reply body
            // must hold a ManageNameIDRequest, or the cast below fails with 7600.
            String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, endpointURL, 30000);

            ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);
            String providerName = samlManageNameIDRequest.getIssuer().getValue();

            // 수신한 메세지를 재사용하는지 확인함.
            if (artifactReferenceCacheManager.usedMsgId(samlManageNameIDRequest.getID())) {
                throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
            }
            // 수신하고 처리한 메세지 ID를 저장해둠.
            artifactReferenceCacheManager.updateCache(samlManageNameIDRequest.getID(), "USED");

            // 등록된 Entity인지 확인하는 부분
            boolean spCheckResult = MessageValidator.checkEntityID(configurationManager, providerName);
            if (!spCheckResult) {
                throw new SwiftProcessException(7002, SwiftErrorHandler.getErrorMessage(7002, providerName));
            }
            // 메세지에 서명이 있는지 확인하여 유효한 서명인지 확인함.
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // The embedded XML signature is verified with the key found by the metadata entity ID,
            // and only when useSignature equals TRUE ignoring case.
            if (useSignature.toUpperCase().equals("TRUE")) {
                String entityID = samlEntityDescriptor.getEntityID();
                RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap.get(entityID);
                boolean validatedFlag = BaseUtil.verifySAMLObject(samlManageNameIDRequest, publicKey);
                if (!validatedFlag) {
                    throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
                }
            }

            // 사용자 ID를 가져옴
            Session thisSession = sessionCacheManager.getSession(sessionID);
            String userID = thisSession.getUserID();

            String federationID = samlManageNameIDRequest.getNameID().getValue();

            // The same DAO selection as the other direct-write handlers, keyed by the user ID from
            // the session and the resolved message's issuer.
            NewID samlNewID = samlManageNameIDRequest.getNewID();
            if (samlNewID != null) {
                String newFederationID = samlNewID.getNewID();
                if (newFederationID == null) {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.insertFederation(userID, federationID, providerName);
                } else {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.updateFederation(newFederationID, userID, providerName);
                }
            } else {
                Terminate samlTerminate = samlManageNameIDRequest.getTerminate();
                if (samlTerminate != null) {
                    FederationDAO federationDAO = new FederationDAO();
                    federationDAO.deleteFederation(userID, providerName);
                }
            }

            // ResponseURL을 가져옴
            String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
            String uniqueID = BaseUtil.getUniqueID();
            String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

            SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
            // The response reuses this provider's EntityID, read for the ArtifactResolve, as its
            // issuer, and names the IdP service URL as destination.
            ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse(issuer, responseURL, uniqueID, statusCode);

            // EndPoint생성하는 부분
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
            @SuppressWarnings("unchecked")
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL);

            // MessageContext생성하는 부분
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
            outputMessageContext.setOutboundMessageTransport(outTransport);
            outputMessageContext.setOutboundSAMLMessage(samlManageNameIDResponse);
            outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
            // RelayState is the parameter already checked by isValidRelayState in
            // nameIdentifierManagementProcess, because the resolved message has no decoded
            // context.
            outputMessageContext.setRelayState(RelayState);

            // 전자서명 추가하는 부분
            if (useSignature.toUpperCase().equals("TRUE")) {
                RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                outputMessageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }

            // The same per-call Velocity setup as postProcess, with classpath template loading and
            // UTF-8 on both sides.
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("input.encoding", "UTF-8");
            velocityEngine.setProperty("output.encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();

            HTTPPostSimpleSignEncoderEx encoder = new HTTPPostSimpleSignEncoderEx(velocityEngine, "/saml2-post-simplesign-binding.vm");

            // Writes the rendered form to the servlet response and passes the same extra string
            // argument used by the other extended encoders.
            encoder.encode(outputMessageContext, "Initech");

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
            return;
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
            return;
        }
    }
}
