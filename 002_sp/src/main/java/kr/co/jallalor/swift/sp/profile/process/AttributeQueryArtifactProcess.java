/*
 * Answers a SOAP ArtifactResolve from the IdP with an ArtifactResponse that carries a new
 * AttributeQuery for the user whose SP session the artifact points to. requestProcess copies
 * shared collaborators from servlet context attributes into instance fields and then calls
 * attributeQueryArtifactProcess, which reads those fields, so that order of calls is required. The
 * work runs in this order: decode the SOAP message, read the artifact's message handle, look up
 * the session and user, build the requested attribute names from SP metadata, create and
 * optionally sign the query, wrap it and encode it back. Any failure is written to the response
 * through SwiftErrorTemplate with a numeric code instead of being rethrown.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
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

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResponseManager;
import kr.co.jallalor.swift.common.profile.SAMLAttributeQueryManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlException;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateful per call: every field below is overwritten at the start of each requestProcess call.
 */
public class AttributeQueryArtifactProcess implements CommandProcess {

    private ServletContext application;

    private HttpSession session;

    private ConfigurationManager configurationManager;

    private SpSessionManager sessionCacheManager;

    private ArtifactReferenceCacheManager artifactReferenceCacheManager;

    /**
     * Must hold the entries "myPublicKey" and "myPrivateKey", which are cast to RSA keys only when
     * signing is enabled.
     */
    private Map<String, Key> mySignatureKeyMap;

    /**
     * This SP's own metadata; the attribute names to request are taken from its SPSSODescriptor.
     */
    private EntityDescriptor metadataObject;

    private static final Logger LOG =
            LoggerFactory.getLogger(AttributeQueryArtifactProcess.class);

    @Override
    public void requestProcess(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // getSession() creates a session when the request has none, so the servlet context is
        // always reachable here.
        this.session = request.getSession();
        this.application = session.getServletContext();

        this.configurationManager =
                (ConfigurationManager) application
                        .getAttribute("SwiftConfigurationManager");

        this.sessionCacheManager =
                (SpSessionManager) application
                        .getAttribute("SwiftSessionCacheManager");

        this.artifactReferenceCacheManager =
                (ArtifactReferenceCacheManager) application
                        .getAttribute("SwiftArtifactReferenceCacheManager");

        // Unchecked cast: the attribute's real type is only checked when a key is read and cast
        // later.
        this.mySignatureKeyMap =
                (Map<String, Key>) application
                        .getAttribute("SwiftMySignatureKeyMap");

        this.metadataObject =
                (EntityDescriptor) application
                        .getAttribute("SwiftMetadataObject");

        attributeQueryArtifactProcess(request, response);

    }

    private void attributeQueryArtifactProcess(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        LOG.debug("attributeQueryArtifactProcess() start.");

        try {

            SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();

            BasicSAMLMessageContext samlMessageContext =
                    soapHttpDecoder.messageDecode(request);

            ArtifactResolve samlArtifactResolve =
                    (ArtifactResolve) samlMessageContext
                            .getInboundSAMLMessage();

            Artifact artifact = samlArtifactResolve.getArtifact();
            // A missing Artifact element and an element without a value both end up as null, and
            // the check below reports either as code 7224.
            String SAMLart = artifact == null ? null : artifact.getArtifact();

            LOG.debug("The SAMLart which IDP sends : {}", SAMLart);

            if (SAMLart == null) {
                throw new SwiftProcessException(7224,
                        "Parameter SAMLart 에 값이 없습니다.");
            }

            SAMLArtifactManager samlArtifactManager =
                    SAMLArtifactManager.getInstance();

            // Parses the SAMLart string as a type 0004 artifact so that its message handle can be
            // read.
            SAML2ArtifactType0004 samlArtifact =
                    samlArtifactManager.getArtifact(SAMLart);

            byte[] messageHandle = samlArtifact.getMessageHandle();

            // The hex form of the handle is the key in the artifact reference cache, and the value
            // stored under it is an SP session ID.
            String encodedMessageHandle = Hex.encode(messageHandle);

            String sessionID =
                    artifactReferenceCacheManager
                            .getValue(encodedMessageHandle);

            if (sessionID == null) {
                throw new SwiftProcessException(7222,
                "ArtifactReferenceManager 에 messageHandle 에" +
                " 해당하는 userID 가 없습니다.");
            }

            String issuer =
                    configurationManager.getElementValue("EntityID");

            String uniqueID = BaseUtil.getUniqueID();

            // The user ID comes from the SP session that the artifact led to, not from anything
            // the IdP sent.
            String userID =
                    sessionCacheManager.getSession(sessionID).getUserID();

            // requestURL is only logged; the query itself uses responseURL.
            String requestURL =
                    configurationManager.getElementValue("URL") +
                    "/attributeQueryService";

            // Built from the URL configured for the agent whose id is the SwiftIDP entityID. For
            // example, a configured URL X gives X/attributeQuery.
            String responseURL =
                    configurationManager
                            .getAgentElementValue(configurationManager
                                    .getAttributeValue("SwiftIDP",
                                            "entityID"),
                                    "URL") + "/attributeQuery";

            LOG.debug("The URL which will return from IDP : {}", requestURL);

            // Only the first AttributeConsumingService is used, and only the first
            // RequestedAttribute below it; an empty list throws IndexOutOfBoundsException, which
            // ends as code 7600.
            AttributeConsumingService samlAttributeConsumingService =
                    metadataObject
                            .getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
                            .getAttributeConsumingServices().get(0);

            List<XSAny> list =
                    (List) samlAttributeConsumingService
                            .getRequestAttributes().get(0)
                            .getAttributeValues();

            List<XSAny> attributeNameList = new ArrayList<XSAny>();

            XMLObjectBuilderFactory builderFactory =
                    Configuration.getBuilderFactory();

            XSAnyBuilder xsAnyBuilder =
                    (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);

            // Each metadata value's text is copied into a newly built AttributeValue element, so
            // the metadata's own XML objects are never attached to the query; three values in
            // metadata give three names in the query.
            for (int i = 0; i < list.size(); i++) {
                XSAny samlXSAny =
                        xsAnyBuilder.buildObject(
                                AttributeValue.DEFAULT_ELEMENT_NAME,
                                XSAny.TYPE_NAME);

                samlXSAny.setTextContent(list.get(i).getTextContent());
                attributeNameList.add(samlXSAny);
            }

            LOG.debug("CreateAttributeQuery");

            SAMLAttributeQueryManager samlAttributeQueryManager =
                    SAMLAttributeQueryManager.getInstance();

            // uniqueID becomes the query's ID here and is passed again as the signature reference
            // below, so both calls must get the same value.
            AttributeQuery samlAttributeQuery =
                    samlAttributeQueryManager.createAttributeQuery(issuer,
                            userID, uniqueID, responseURL, attributeNameList);

            LOG.debug("SAML messages sent to the IDP \n {}",
                        BaseUtil.stringFromXMLObject(samlAttributeQuery));

            // The IdP's Issuer picks which agent configuration controls signing; a missing Issuer
            // throws NullPointerException and ends as code 7600.
            String providerName = samlArtifactResolve.getIssuer().getValue();

            String useSignature =
                    configurationManager
                            .getAgentAttributeValue(providerName,
                                    "Certificate", "useSignature");

            // Case-insensitive: "true", "TRUE" and "True" all enable signing, and any other value
            // sends the query unsigned.
            if (useSignature.toUpperCase().equals("TRUE")) {
                RSAPublicKey publicKey =
                        (RSAPublicKey) mySignatureKeyMap
                                .get("myPublicKey");

                RSAPrivateKey privateKey =
                        (RSAPrivateKey) mySignatureKeyMap
                                .get("myPrivateKey");

                // The query is signed before it is wrapped in the ArtifactResponse, so the
                // signature travels inside the embedded query.
                BaseUtil.signSAMLObject(samlAttributeQuery, uniqueID,
                        publicKey, privateKey);
            }

            // Success is the only status produced here; failures never yield an ArtifactResponse
            // and go to the error template instead.
            String statusCode =
                    "urn:oasis:names:tc:SAML:2.0:status:Success";

            SAMLArtifactResponseManager samlArtifactResponseManager =
                    SAMLArtifactResponseManager.getInstance();

            ArtifactResponse samlArtifactResponse =
                    samlArtifactResponseManager.createArtifactResponse(issuer,
                            statusCode, samlAttributeQuery);

            LOG.debug("The Artifact Response which SP sends \n {}",
                        BaseUtil.stringFromXMLObject(samlArtifactResponse));

            SOAPHttpEncoder soapHttpEncoder =
                    new SOAPHttpEncoder(samlArtifactResponse);

            LOG.debug("START ARTIFACT Message Encode!!");

            // Writes the SOAP envelope with the ArtifactResponse to the HTTP response, which
            // answers the IdP's back-channel request.
            soapHttpEncoder.messageEncode(response);

        } catch (SwiftProcessException e) {
            // Process and configuration exceptions carry their own code, which is passed on as it
            // is.
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);

        } catch (SwiftConfigurationException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);

        } catch (MessageDecodingException e) {
            // Library exceptions without a code are each given a fixed code: decoding gives 7344,
            // security 7717, marshalling 7718, SAML 7719 and encoding 7345.
            LOG.error("에러코드 : 7344", e);
            SwiftErrorTemplate.errorTemplate(response, 7344, e);

        } catch (org.opensaml.xml.security.SecurityException e) {
            // The OpenSAML SecurityException is written fully qualified so that it is not confused
            // with java.lang.SecurityException.
            LOG.error("에러코드 : 7717", e);
            SwiftErrorTemplate.errorTemplate(response, 7717, e);

        } catch (MarshallingException e) {
            LOG.error("에러코드 : 7718", e);
            SwiftErrorTemplate.errorTemplate(response, 7718, e);

        } catch (SamlException e) {
            LOG.error("에러코드 : 7719", e);
            SwiftErrorTemplate.errorTemplate(response, 7719, e);

        } catch (MessageEncodingException e) {
            LOG.error("에러코드 : 7345", e);
            SwiftErrorTemplate.errorTemplate(response, 7345, e);

        } catch(Exception e) {
            // Last catch: runtime failures such as a NullPointerException, ClassCastException or
            // IndexOutOfBoundsException from the steps above become code 7600, so the handlers
            // above must stay before it.
            LOG.error("에러코드 : 7600", e);
            SwiftErrorTemplate.errorTemplate(response, 7600, e);

        }

    }

}
