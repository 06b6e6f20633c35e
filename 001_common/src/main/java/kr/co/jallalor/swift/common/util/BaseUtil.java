package kr.co.jallalor.swift.common.util;

import com.initech.provider.crypto.InitechProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSigner;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.ssl.util.Hex;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jdom.input.DOMBuilder;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Helpers shared by the SAML profiles: cookies, redirects and forms, IDs and times, and the
 * reading, writing, signing and verifying of SAML objects.
 */
public class BaseUtil {

	static {
		// MessageDigestEncode asks the Initech provider for its digest.
		InitechProvider.addAsProvider(true, false);
	}

	/** Request attribute prefix under which setCookie keeps a value for the rest of the request. */
	public static final String COOKIE_ATTRIBUTE = "SwiftCookie.";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * One line naming this SP, its pages and files, and each IdP agent with its URL and binding.
	 */
	public static String getConfigLog(ConfigurationManager cm) throws SwiftConfigurationException {
		StringBuilder sb = new StringBuilder("SP config: EntityID=").append(cm.getElementValue(ConfigurationManager.EntityID));
		sb.append(", URL=").append(cm.getElementValue(ConfigurationManager.URL));
		sb.append(", ErrorPage=").append(cm.getElementValue(ConfigurationManager.ErrorPage));
		sb.append(", Metadata=").append(cm.getElementValue(ConfigurationManager.MetadataFilePath));
		for (String agentID : cm.getAgentIDList()) {
			sb.append(", IDP[").append(agentID).append("] URL=").append(cm.getAgentElementValue(agentID, ConfigurationManager.URL));
			sb.append(" binding=").append(cm.getAgentAttributeValue(agentID, ConfigurationManager.SAMLBinding, ConfigurationManager.bindingType));
		}
		return sb.toString();
	}

	/**
	 * Hex of the SHA-1 of the text's bytes, the same value as Hex.encode of a type 0004 artifact's
	 * source ID for that entity ID.
	 */
	public static String MessageDigestEncode(String text) throws NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1", "Initech");
		return Hex.encode(digest.digest(text.getBytes()));
	}

	/**
	 * The value set by setCookie earlier in this request, else the request's cookie, else null.
	 */
	public static String getCookie(HttpServletRequest request, String name) throws UnsupportedEncodingException {
		Object stored = request.getAttribute(COOKIE_ATTRIBUTE + name);
		if (stored != null) {
			return "".equals(stored) ? null : (String) stored;
		}
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return URLDecoder.decode(cookie.getValue(), "UTF-8");
				}
			}
		}
		return null;
	}

	public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) throws UnsupportedEncodingException {
		setCookie(request, response, name, value, null);
	}

	/** A session cookie on the path "/", for the domain when one is given. */
	public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, String domain) throws UnsupportedEncodingException {
		Cookie cookie = new Cookie(name, URLEncoder.encode(value, "UTF-8"));
		cookie.setPath("/");
		if (domain != null) {
			cookie.setDomain(domain);
		}
		response.addCookie(cookie);
		request.setAttribute(COOKIE_ATTRIBUTE + name, value);
	}

	/** Expires the cookie in the browser; getCookie returns null for the rest of the request. */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
		request.setAttribute(COOKIE_ATTRIBUTE + name, "");
	}

	/** Redirects to the error page with the code as its errorCode parameter. */
	public static void sendRedirectErrorPage(HttpServletResponse response, String errorPageUrl, int errorCode) throws IOException {
		response.sendRedirect(errorPageUrl + (errorPageUrl.indexOf('?') < 0 ? "?" : "&") + "errorCode=" + errorCode);
	}

	/**
	 * A RelayState is a path on this site: not empty, with no scheme, no "//" host part and no line
	 * breaks, so a redirect to it cannot leave the site.
	 */
	public static boolean isValidRelayState(String relayState) {
		if (relayState == null || relayState.trim().length() == 0) {
			return false;
		}
		String value = relayState.replace('\\', '/');
		return value.indexOf(':') < 0 && !value.startsWith("//") && value.indexOf('\r') < 0 && value.indexOf('\n') < 0;
	}

	/** Writes a page whose form posts the value (and the RelayState) to the URL on loading. */
	public static void sendHttpPostBinding(HttpServletResponse response, String url, String name, String value, String relayState) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		HttpUtils.addNoCacheHeader(response);
		PrintWriter out = response.getWriter();
		out.println("<html><body onload=\"document.forms[0].submit()\">");
		out.println("<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml(url) + "\">");
		out.println("<input type=\"hidden\" name=\"" + name + "\" value=\"" + StringEscapeUtils.escapeHtml(value) + "\"/>");
		if (relayState != null) {
			out.println("<input type=\"hidden\" name=\"RelayState\" value=\"" + StringEscapeUtils.escapeHtml(relayState) + "\"/>");
		}
		out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>");
		out.println("</form></body></html>");
		out.flush();
	}

	/**
	 * The XML of the object. An object that already has a DOM is written from it unchanged, so a
	 * signature over it still verifies; otherwise it is marshalled first.
	 */
	public static String stringFromXMLObject(XMLObject xmlObject) throws MarshallingException {
		Element element = xmlObject.getDOM();
		if (element == null) {
			element = Configuration.getMarshallerFactory().getMarshaller(xmlObject).marshall(xmlObject);
		}
		return XMLHelper.nodeToString(element);
	}

	/**
	 * The SAML message that an ArtifactResponse carries in the Body of the SOAP message.
	 */
	public static XMLObject getXMLObjectFromSOAP(String soapMessage) throws XMLParserException, UnmarshallingException {
		BasicParserPool parser = new BasicParserPool();
		parser.setNamespaceAware(true);
		Element root = parser.parse(new ByteArrayInputStream(soapMessage.getBytes())).getDocumentElement();
		Envelope envelope = (Envelope) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
		ArtifactResponse artifactResponse = (ArtifactResponse) envelope.getBody().getUnknownXMLObjects().get(0);
		return artifactResponse.getMessage();
	}

	/**
	 * True when the object carries an XML signature that verifies with the key. The object is read
	 * anew from its XML, so the signed element's ID resolves even after it was marshalled again.
	 */
	public static boolean verifySAMLObject(SignableSAMLObject samlObject, RSAPublicKey publicKey)
			throws SamlException, MarshallingException, XMLParserException, UnmarshallingException {
		BasicParserPool parser = new BasicParserPool();
		parser.setNamespaceAware(true);
		Element element = parser.parse(new StringReader(stringFromXMLObject(samlObject))).getDocumentElement();
		Signature signature = ((SignableSAMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element)).getSignature();
		if (signature == null) {
			return false;
		}
		return new SAMLDigitalSignValidator(publicKey).signValidate(signature);
	}

	/** Adds an enveloped XML signature over the element whose ID is given. */
	public static void signSAMLObject(SignableSAMLObject samlObject, String id, RSAPublicKey publicKey, RSAPrivateKey privateKey)
			throws SamlException, MarshallingException, SignatureException {
		SAMLDigitalSigner signer = new SAMLDigitalSigner(publicKey, privateKey);
		Signature signature = signer.getSignature(id);
		samlObject.setSignature(signature);
		Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
		Signer.signObject(signature);
	}

	/** A new xs:ID: an underscore and 32 hex digits. */
	public static String getUniqueID() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return "_" + Hex.encode(bytes);
	}

	public static DateTime getCurrentUTCDateTime() {
		return new DateTime(DateTimeZone.UTC);
	}

	/** Sets the response's Issuer and its Status with the given status code URI. */
	public static void setIssuerAndStatus(StatusResponseType response, String issuer, String statusCode) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		response.setIssuer(samlIssuer);

		builder = (SAMLObjectBuilder)builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode samlStatusCode = (StatusCode)builder.buildObject();
		samlStatusCode.setValue(statusCode);
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status samlStatus = (Status)builder.buildObject();
		samlStatus.setStatusCode(samlStatusCode);
		response.setStatus(samlStatus);
	}

	public static org.jdom.Element toJdom(Element element) {
		return new DOMBuilder().build(element);
	}
}
