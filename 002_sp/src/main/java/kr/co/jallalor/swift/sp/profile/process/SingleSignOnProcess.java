/*
 * Starts the service provider's side of SAML single sign-on for one request. requestProcess copies
 * the shared objects from the servlet context into instance fields, and the private methods read
 * them from there, so it must run before any of them. singleSignOnProcess picks the identity
 * provider from the entity_id parameter or the configured default, looks up that provider's
 * SAMLBinding type, and hands off to one of three senders. artifactProcess posts a SAMLart,
 * redirectProcess sends a Redirect-encoded AuthnRequest, and postProcess sends a POST-SimpleSign
 * AuthnRequest. Every path catches its own exceptions, logs them and writes a numbered error page
 * into the same response.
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
import kr.co.jallalor.swift.common.profile.SAMLAuthnRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPPostSimpleSignEncoderEx;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each field below is overwritten at the start of every requestProcess call and read by the
 * private methods during that call.
 */
public class SingleSignOnProcess implements CommandProcess
{
    private ServletContext application;
    private HttpSession session;
   
    private ConfigurationManager configurationManager;
    private ArtifactReferenceCacheManager artifactReferenceCacheManager;
    /**
     * Holds the signing keys under the names "myPublicKey" and "myPrivateKey". It is read only
     * when the provider's useSignature setting is true.
     */
    private Map<String, Key> mySignatureKeyMap;
    /**
     * This service provider's own metadata. It feeds the artifact source and the
     * AttributeConsumingService index.
     */
    private EntityDescriptor metadataObject;

    private static final Logger LOG = LoggerFactory.getLogger(SingleSignOnProcess.class);
    @Override
    public void requestProcess(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
    {   
        // getSession() with no argument creates a session when the request has none, so the
        // servlet context can always be reached from here.
        session = request.getSession();
        application = session.getServletContext();
        
        // These attributes are looked up by fixed names. A missing one gives null, and the first
        // use inside singleSignOnProcess then fails into its generic catch as code 7600.
        configurationManager = (ConfigurationManager)application.getAttribute("SwiftConfigurationManager");
        artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute("SwiftArtifactReferenceCacheManager");
        // Unchecked cast: the map's entries are cast to RSA key types only later, when signing is
        // enabled.
        mySignatureKeyMap = (Map<String, Key>)application.getAttribute("SwiftMySignatureKeyMap");
        metadataObject = (EntityDescriptor)application.getAttribute("SwiftMetadataObject");
        
        singleSignOnProcess(request, response);
    }
    
    private void singleSignOnProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String providerName;
        String bindingType;
        try
        {
            // providerName 확인 (없으면 기본 IDP 사용)
            providerName = request.getParameter("entity_id");
            // A missing or empty entity_id falls through to the default provider, so both null and
            // "" select the configured SwiftIDP.
            if(providerName != null && !providerName.equals(""))
            {
                boolean isExist = false;
                // Linear scan over the configured provider IDs using exact, case-sensitive equals.
                // For example, "idp1" does not match "IDP1".
                List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
                for(String agentID : agentIDList)
                {
                    if(agentID.equals(providerName))
                    {
                        isExist = true;
                        break;
                    }
                }
                // A value that was supplied but is not in the list is rejected with 7219 before
                // any binding is chosen.
                if(!isExist)
                    throw new SwiftProcessException(7219, SwiftErrorHandler.getErrorMessage(7219, providerName));
            }
            else
            {
                // The default provider is the entityID attribute of the SwiftIDP element. The name
                // returned here is then used as the agent key for every later lookup.
                providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");
            }
                       
            // providerName(entityID)를 이용해서 binding type을 확인한다.
            bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
            // Upper-casing makes the match case-insensitive, so "artifact", "Artifact" and
            // "ARTIFACT" all take this branch. A null type fails here and ends as 7600.
            if(bindingType.toUpperCase().equals("ARTIFACT"))
            {
                LOG.debug("SP ARTIFACT Binding");
                artifactProcess(request, response, providerName);
            }
            else if(bindingType.toUpperCase().equals("REDIRECT"))
            {
                LOG.debug("SP REDIRECT Binding");
                redirectProcess(request, response, providerName);
            }
            else if(bindingType.toUpperCase().equals("POST"))
            {
                LOG.debug("SP POST Binding");
                postProcess(request, response, providerName);
            }
            else
            {
                // Any other type, for example "SOAP", is reported as 7201 with both the provider
                // name and the type in the message.
                throw new SwiftProcessException(7201, SwiftErrorHandler.getErrorMessage(7201, providerName, bindingType));
            }
        }
        catch(SwiftProcessException e)
        {
            // Each of the three catches renders the error into the response itself. Errors caught
            // here are therefore not rethrown to the servlet container.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(SwiftConfigurationException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(Exception e)
        {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }
    }
    
    /**
     * [기능] 사용자에게 보여질 ResouceURL, IDP의 URL, 인증 후 return될 URL 생성
     *  
     * [업무 내용]
     *    - agent와 Artifact resolution service를 이용하기 위한 설정 파라미터 생성
     *    - 생성한 SAMLart를 HTTP POST Form으로 IDP에 전송
     */
    private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String providerName) throws IOException, ServletException
    {             
        // Order: the artifact is created and its handle cached first, then the IdP URL is read and
        // RelayState checked, and only then is the form written. A request that fails the
        // RelayState checks has therefore already stored a cache entry.
        try
        {     
            // message handle 생성을 위한 SAMLArtifactManager instance 생성
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            
            // 생성할 artifact의 sourceID 설정
            String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnArtifact";
           
            // This URL is given to createArtifact as the artifact's source location, so the IdP is
            // sent back to this service provider's /singleSignOnArtifact.
            LOG.debug("The URL which will return from IDP : {}",requestURL);
                        
            // messageHandle을 이용해서 SAMLart 생성
            LOG.debug("Create Artifact ");
            // SP_ARTIFACT tells the shared manager that the artifact is issued on the service
            // provider side. It returns a type 0004 artifact that carries a message handle.
            SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, SAMLArtifactManager.SP_ARTIFACT);
            // The base64 text is the value posted as the SAMLart form field.
            String SAMLart = samlArtifact.base64Encode();
            
            LOG.debug("The SAMLart which SP sends : {}",SAMLart);
             
            // MessageHandle 캐시에 저장
            // 세션 설정 변경되면 변경 필요
            byte[] messageHandle = samlArtifact.getMessageHandle();
            // The raw handle bytes are hex-encoded to make a string cache key. For example, bytes
            // 0x0A 0xFF become "0aff".
            String encodedMessageHandle = Hex.encode(messageHandle);
            // The cached value is the fixed string "sessionID", not the current session's id.
            artifactReferenceCacheManager.updateCache(encodedMessageHandle, "sessionID");
            
            // 사용자가 요청한 자원을 제공할 IDP의 URL 설정            
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
                   
            // The IdP's address is its configured URL plus "/singleSignOn", the same target used
            // by the Redirect and POST paths.
            LOG.debug("IDP URL which will transmit a message : {}", responseURL);

            // RelayState 설정
            String RelayState = request.getParameter("RelayState");
            // RelayState is the address the user returns to after authentication. It is required
            // by all three bindings.
            LOG.debug("Return URL after authentication : {}" , RelayState);
            // Only null is caught here. An empty string passes on to isValidRelayState.
            if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            
            // A RelayState that fails BaseUtil's check ends as 7237, and no form is written.
            if(!BaseUtil.isValidRelayState(RelayState))
                throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
            
            // Http Form Binding 방식으로 데이터 전송          
            BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", SAMLart, RelayState);
        }
        catch(SwiftProcessException e)
        {
            // Exceptions map to codes as follows: the process and configuration exceptions keep
            // their own codes, NoSuchAlgorithmException becomes 7229, NoSuchProviderException
            // becomes 7230, and anything else becomes 7600.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(SwiftConfigurationException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(NoSuchAlgorithmException e)
        {
            LOG.error("에러코드 : 7229", e);
            SwiftErrorTemplate.errorTemplate(response, 7229, e);
        }
        catch(NoSuchProviderException e)
        {
            LOG.error("에러코드 : 7230", e);
            SwiftErrorTemplate.errorTemplate(response, 7230, e);
        }  
        catch(Exception e)
        {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }
    }
    
    /**
     * [기능] AuthnRequest를 생성하여 HTTP-Redirect binding으로 IDP에 전송
     *  
     * [업무 내용]
     *    - AuthnRequest, Endpoint, Message Context 생성
     *    - 설정에 따라 서명 후 Redirect 인코딩하여 전송
     */
    private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String providerName) throws IOException, ServletException
    {       
        // Builds an AuthnRequest, wraps it in an OpenSAML message context with the IdP endpoint,
        // optionally attaches an RSA signing credential, and Redirect-encodes it into the
        // response.
        try
        {
            // SAML message 생성을 위한 파라미터 생성
            String issuer = configurationManager.getElementValue("EntityID");
            // The generated unique value is passed to createAuthnRequest as the request's ID.
            String uniqueID= BaseUtil.getUniqueID();
            // requestURL is this service provider's /singleSignOnService, where the IdP answers.
            // responseURL is the IdP's /singleSignOn, where the request goes.
            String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnService";
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
            String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
            // The NotBefore and NotOnOrAfter settings are multiplied by 1000, so a configured 60
            // becomes 60000. A non-numeric value throws NumberFormatException and ends as 7600.
            long notBeforeValue = Long.parseLong(configurationManager.getElementValue("NotBefore")) * 1000L;
            long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000L;
            // Only the first AttributeConsumingService is used. A missing SP descriptor or an
            // empty list ends in the generic catch as 7600.
            int attributeConsumingServiceIndex = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getIndex();
            
            LOG.debug("The URL which will return from IDP : {}",requestURL);
            LOG.debug("IDP URL which will transmit a SAML message : {}",responseURL);
         
            // AuthnRequest 생성
            LOG.debug("Create Authn Request");
            SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager.getInstance();
            AuthnRequest samlAuthnRequest = samlAuthnRequestManager.createAuthnRequest(issuer, uniqueID, requestURL, responseURL,
                    attributeConsumingServiceIndex, bindingURI, notBeforeValue, notOnOrAfterValue);
            
            LOG.debug("SAML messages sent to the IDP \n {}", BaseUtil.stringFromXMLObject(samlAuthnRequest));
            
            // Endpoint 생성
            LOG.debug("Create End Point");
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory(); 
            // The AssertionConsumerService builder is used to get an Endpoint object. Only its
            // Location and ResponseLocation are set.
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject(); 
            // Location is the IdP address the encoder sends the request to. ResponseLocation
            // records where replies come back.
            samlEndpoint.setLocation(responseURL);
            samlEndpoint.setResponseLocation(requestURL);
            
            // Message Context 생성
            LOG.debug("Create Message Context");
            // The second argument marks the outbound transport as not secure.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
            messageContext.setOutboundMessageTransport(outTransport);
            messageContext.setOutboundSAMLMessage(samlAuthnRequest);
            messageContext.setPeerEntityEndpoint(samlEndpoint);
            // The issuer set here is the same EntityID that is written into the AuthnRequest.
            messageContext.setOutboundMessageIssuer(issuer);
            
            String RelayState = request.getParameter("RelayState");
            
            LOG.debug("Return URL after authentication : {}",RelayState);
            if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            
            // RelayState is attached to the context before it is validated. Validation still
            // happens before encoding, so an invalid value never reaches the response.
            messageContext.setRelayState(RelayState);
            
            // signature 사용 유무
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // Upper-casing accepts "true" in any case. Any other value, including "false", leaves
            // the context without a credential. A null setting ends as 7600.
            if(useSignature.toUpperCase().equals("TRUE")) //대문자 맞춰야 함
            {                
                LOG.debug("Signature Key load");
                // Both keys must be present, or the request fails with 9003 before anything is
                // encoded. The casts below expect RSA keys; any other key type ends in the final
                // catch.
                if(mySignatureKeyMap == null || mySignatureKeyMap.get("myPublicKey") == null ||  mySignatureKeyMap.get("myPrivateKey") == null)
                    throw new SwiftProcessException(9003, SwiftErrorHandler.getErrorMessage(9003));
                
                RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");
                
                // The credential pairs this service provider's public and private RSA keys. The
                // encoder signs with it when it is present.
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }
            
            // The check comes after the signing setup but before encode, so the 7237 error page is
            // written in place of the redirect.
            if(!BaseUtil.isValidRelayState(RelayState))
                throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
            
            // saml message encode : binding(Redirect)
            HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
            
            LOG.debug("START REDIRECT Message Encode!!");
            encoder.encode(messageContext, "Initech");
        }
        catch(SwiftProcessException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(SwiftConfigurationException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(MarshallingException e)
        {
            // Marshalling failures become 7520 and encoding failures 7270. The POST path uses 7521
            // and 7271 instead, so the code shows which binding failed.
            LOG.error("에러코드 : 7520", e);
            SwiftErrorTemplate.errorTemplate(response, 7520, e);
        }
        catch(MessageEncodingException e)
        {
            LOG.error("에러코드 : 7270", e);
            SwiftErrorTemplate.errorTemplate(response, 7270, e);
        }    
        catch(Exception e)
        {
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);
        }    
    }
    
    /**
     * [기능] AuthnRequest를 생성하여 HTTP-POST-SimpleSign binding으로 IDP에 전송
     *  
     * [업무 내용]
     *    - AuthnRequest, Endpoint, Message Context 생성
     *    - 설정에 따라 서명 후 Velocity 템플릿으로 POST 인코딩하여 전송
     */
    private void postProcess(HttpServletRequest request, HttpServletResponse response, String providerName) throws IOException, ServletException
    {       
        // Follows the same steps as redirectProcess, but renders the request with a Velocity
        // template and uses its own error codes.
        try
        {
            // SAML message 생성을 위한 파라미터 생성
            String issuer = configurationManager.getElementValue("EntityID");
            String uniqueID= BaseUtil.getUniqueID();
            String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnService";
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
            // The SimpleSign binding URI is written into the AuthnRequest, so the IdP knows which
            // binding the request came in on.
            String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST-SimpleSign";
            long notBeforeValue = Long.parseLong(configurationManager.getElementValue("NotBefore")) * 1000L;
            long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000L;
            // Same first-entry rule as the Redirect path: a missing descriptor or an empty list
            // ends in the final catch, here as 7280.
            int attributeConsumingServiceIndex = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getIndex();
            
            LOG.debug("The URL which will return from IDP : {}",requestURL);
            LOG.debug("IDP URL which will transmit a SAML message : {}",responseURL);

            // AuthnRequest 생성
            LOG.debug("Create Authn Request");
            SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager.getInstance();
            AuthnRequest samlAuthnRequest = samlAuthnRequestManager.createAuthnRequest(issuer, uniqueID, requestURL, responseURL,
                    attributeConsumingServiceIndex, bindingURI, notBeforeValue, notOnOrAfterValue);
            LOG.debug("SAML messages sent to the IDP \n {}", BaseUtil.stringFromXMLObject(samlAuthnRequest));

            // Endpoint 생성
            LOG.debug("Create End Point");
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory(); 
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject(); 
            samlEndpoint.setLocation(responseURL);
            samlEndpoint.setResponseLocation(requestURL);
            
            // Message Context 생성
            LOG.debug("Create Message Context");
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
            messageContext.setOutboundMessageTransport(outTransport);
            messageContext.setOutboundSAMLMessage(samlAuthnRequest);
            messageContext.setPeerEntityEndpoint(samlEndpoint);
            messageContext.setOutboundMessageIssuer(issuer);
            
            String RelayState = request.getParameter("RelayState");
            
            LOG.debug("Return URL after authentication : {}",RelayState);
            // Same rule as the other bindings: null is rejected with 7223, and anything else is
            // checked later by isValidRelayState.
            if(RelayState == null) throw new SwiftProcessException(7223, "Parameter RelayState 에 값이 없습니다.");
            
            messageContext.setRelayState(RelayState);

            // signature 사용 유무
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
            // Only a case-insensitive "true" attaches the signing credential. Otherwise the
            // encoder gets no credential.
            if(useSignature.toUpperCase().equals("TRUE")) //대문자 맞춰야 함
            {                
                LOG.debug("Signature Key load");
                // Both keys must be present, or the request fails with 9003. Keys that are not RSA
                // end in the final catch as 7280.
                if(mySignatureKeyMap == null || mySignatureKeyMap.get("myPublicKey") == null ||  mySignatureKeyMap.get("myPrivateKey") == null)
                    throw new SwiftProcessException(9003, SwiftErrorHandler.getErrorMessage(9003));

                RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");
                
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
            }

            // velocity engine 설정
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("input.encoding", "UTF-8");
            velocityEngine.setProperty("output.encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader","classpath");
            velocityEngine.setProperty("classpath.resource.loader.class","org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            // init() must run after the properties are set and before the encoder uses the engine,
            // or the settings would not take effect.
            velocityEngine.init();

            // The RelayState check runs after the engine is ready but before encoding, so an
            // invalid value writes only the 7237 error page.
            if(!BaseUtil.isValidRelayState(RelayState))
                throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");

            // saml message encode : binding(POST-SimpleSign)
            HTTPPostSimpleSignEncoderEx encoder = new HTTPPostSimpleSignEncoderEx(velocityEngine, "/saml2-post-simplesign-binding.vm");

            LOG.debug("START POST Message Encode!!");              
            encoder.encode(messageContext, "Initech");
        }
        catch(SwiftProcessException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(SwiftConfigurationException e)
        {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
        }
        catch(MarshallingException e)
        {
            // Marshalling becomes 7521, encoding 7271, and every other exception, including a
            // non-RSA signing key, becomes 7280 rather than the 7600 used by the other paths.
            LOG.error("에러코드 : 7521", e);
            SwiftErrorTemplate.errorTemplate(response, 7521, e);
        }
        catch(MessageEncodingException e)
        {
            LOG.error("에러코드 : 7271", e);
            SwiftErrorTemplate.errorTemplate(response, 7271, e);
        }    
        catch(Exception e)
        {
            LOG.error("에러코드 : 7280", e);
            SwiftErrorTemplate.errorTemplate(response, 7280, e);
        }    
    }

}
