/*
 * Stand-in for the IdP, a sign-in service that is not rebuilt here: the state and SAML plumbing of
 * a small IdP that builds, signs, sends and reads SAML 2.0 messages with OpenSAML so that the SP's
 * profiles can run against it. It has its own RSA key and a users file; it keeps no sessions.
 */
package stub.idp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.ssl.util.Hex;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostSimpleSignDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public final class Idp {

	public static final String ENTITY_ID = "http://localhost:9090/idp";
	public static final String REDIRECT = SAMLConstants.SAML2_REDIRECT_BINDING_URI;
	public static final String SIMPLE_SIGN = SAMLConstants.SAML2_POST_SIMPLE_SIGN_BINDING_URI;
	public static final String ARTIFACT = SAMLConstants.SAML2_ARTIFACT_BINDING_URI;
	public static final String SUCCESS = StatusCode.SUCCESS_URI;
	private static final String SIG_ALG = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1;
	/** Index of this IdP's ArtifactResolutionService in its metadata. */
	private static final byte[] ARS_INDEX = {0, 1};

	private static Credential credential;
	private static PublicKey spKey;
	private static Path usersFile;
	private static String spMetadataURL;
	private static EntityDescriptor spMetadata;
	/** Messages waiting for the SP to resolve their artifact, each given out once. */
	private static final Map<String, SAMLObject> ARTIFACTS = new ConcurrentHashMap<String, SAMLObject>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Idp() {
	}

	/** A SAML message the SP sent, the RelayState that came with it, and the binding it came in. */
	public static class Received {
		public final SAMLObject message;
		public final String relayState;
		public final String binding;

		Received(SAMLObject message, String relayState, String binding) {
			this.message = message;
			this.relayState = relayState;
			this.binding = binding;
		}
	}

	static void init(Path users, Path spPublicKey, String spMetadata) throws Exception {
		DefaultBootstrap.bootstrap();
		InputStream in = Idp.class.getResourceAsStream("/idp_private.der");
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			der.write(b);
		}
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(der.toByteArray()));
		credential = SecurityHelper.getSimpleCredential(rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
		spKey = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(spPublicKey)));
		usersFile = users;
		spMetadataURL = spMetadata;
	}

	/** The user's line of the users file, read anew: id, the attribute values, the federation id; null if unknown. */
	public static String[] user(String userID) throws IOException {
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (!line.startsWith("#") && fields[0].equals(userID)) {
				return fields;
			}
		}
		return null;
	}

	/** A URL of the SP's, beside its metadata URL: path "/singleLogOutService" gives .../sp/SSO/singleLogOutService. */
	public static String sp(String path) {
		return spMetadataURL.substring(0, spMetadataURL.lastIndexOf('/')) + path;
	}

	@SuppressWarnings("unchecked")
	public static <T extends XMLObject> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	public static String newID() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return "_" + Hex.encode(bytes);
	}

	public static Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(ENTITY_ID);
		return issuer;
	}

	public static Status status(String code) {
		StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
		statusCode.setValue(code);
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode(statusCode);
		return status;
	}

	/** Fills the ID, version, time, issuer and destination that every request and response carries. */
	public static <T extends SAMLObject> T message(QName name, String destination) {
		T message = build(name);
		if (message instanceof RequestAbstractType) {
			RequestAbstractType request = (RequestAbstractType) message;
			request.setID(newID());
			request.setVersion(SAMLVersion.VERSION_20);
			request.setIssueInstant(new DateTime());
			request.setIssuer(issuer());
			request.setDestination(destination);
		} else {
			StatusResponseType response = (StatusResponseType) message;
			response.setID(newID());
			response.setVersion(SAMLVersion.VERSION_20);
			response.setIssueInstant(new DateTime());
			response.setIssuer(issuer());
			response.setDestination(destination);
		}
		return message;
	}

	/** Adds this IdP's enveloped XML signature. */
	public static void sign(SignableSAMLObject message) throws Exception {
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SIG_ALG);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		message.setSignature(signature);
		Configuration.getMarshallerFactory().getMarshaller(message).marshall(message);
		Signer.signObject(signature);
	}

	public static String xml(XMLObject object) throws MarshallingException {
		Element element = object.getDOM() != null ? object.getDOM() : Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
		return XMLHelper.nodeToString(element);
	}

	/**
	 * Reads the SP's message in the binding it came in: a SAMLart resolved at the SP, a POST-SimpleSign
	 * form or a redirect. A signature, where there is one, must verify with the SP's key.
	 */
	public static Received receive(HttpServletRequest request) throws Exception {
		String relayState = request.getParameter("RelayState");
		if (request.getParameter("SAMLart") != null) {
			SAMLObject message = resolve(request.getParameter("SAMLart"));
			if (message instanceof SignableSAMLObject && ((SignableSAMLObject) message).getSignature() != null) {
				new SignatureValidator(SecurityHelper.getSimpleCredential(spKey, null)).validate(((SignableSAMLObject) message).getSignature());
			}
			return new Received(message, relayState, ARTIFACT);
		}
		BasicSAMLMessageContext context = new BasicSAMLMessageContext();
		context.setInboundMessageTransport(new HttpServletRequestAdapter(request));
		String signature = request.getParameter("Signature");
		String field = request.getParameter("SAMLRequest") != null ? "SAMLRequest" : "SAMLResponse";
		if ("GET".equals(request.getMethod())) {
			new HTTPRedirectDeflateDecoder().decode(context);
			if (signature != null) {
				// the signed octets are the raw query parameters, in the binding's order
				StringBuilder signed = new StringBuilder();
				for (String name : new String[] {field, "RelayState", "SigAlg"}) {
					for (String pair : request.getQueryString().split("&")) {
						if (pair.startsWith(name + "=")) {
							signed.append(signed.length() > 0 ? "&" : "").append(pair);
						}
					}
				}
				verify(signed.toString(), request.getParameter("SigAlg"), signature);
			}
		} else {
			new HTTPPostSimpleSignDecoder().decode(context);
			if (signature != null) {
				String signed = field + "=" + new String(Base64.decode(request.getParameter(field)), "UTF-8")
						+ (relayState != null ? "&RelayState=" + relayState : "") + "&SigAlg=" + request.getParameter("SigAlg");
				verify(signed, request.getParameter("SigAlg"), signature);
			}
		}
		return new Received(context.getInboundSAMLMessage(), relayState, "GET".equals(request.getMethod()) ? REDIRECT : SIMPLE_SIGN);
	}

	private static void verify(String signed, String sigAlg, String signature) throws Exception {
		java.security.Signature verifier = java.security.Signature.getInstance(SecurityHelper.getAlgorithmIDFromURI(sigAlg));
		verifier.initVerify(spKey);
		verifier.update(signed.getBytes("UTF-8"));
		if (!verifier.verify(Base64.decode(signature))) {
			throw new SecurityException("The SP's signature does not verify");
		}
	}

	/**
	 * Sends the message to the SP's URL in the binding, XML-signed; redirect and POST-SimpleSign are
	 * also signed as those bindings sign.
	 */
	public static void send(HttpServletResponse response, SignableSAMLObject message, String binding, String url, String relayState) throws Exception {
		sign(message);
		if (REDIRECT.equals(binding)) {
			AssertionConsumerService endpoint = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			endpoint.setLocation(url);
			BasicSAMLMessageContext context = new BasicSAMLMessageContext();
			context.setOutboundMessageTransport(new HttpServletResponseAdapter(response, false));
			context.setOutboundSAMLMessage(message);
			context.setPeerEntityEndpoint(endpoint);
			context.setRelayState(relayState);
			context.setOutboundSAMLMessageSigningCredential(credential);
			new HTTPRedirectDeflateEncoder().encode(context);
		} else if (ARTIFACT.equals(binding)) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("SAMLart", artifact(message));
			fields.put("RelayState", relayState);
			postForm(response, url, fields);
		} else {
			postForm(response, url, simpleSignFields(message, relayState));
		}
	}

	/** The form fields of the HTTP-POST-SimpleSign binding for a message that is already XML-signed. */
	public static Map<String, String> simpleSignFields(SAMLObject message, String relayState) throws Exception {
		String field = message instanceof RequestAbstractType ? "SAMLRequest" : "SAMLResponse";
		String xml = xml(message);
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(credential.getPrivateKey());
		signer.update((field + "=" + xml + (relayState != null ? "&RelayState=" + relayState : "") + "&SigAlg=" + SIG_ALG).getBytes("UTF-8"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(field, Base64.encodeBytes(xml.getBytes("UTF-8"), Base64.DONT_BREAK_LINES));
		fields.put("RelayState", relayState);
		fields.put("SigAlg", SIG_ALG);
		fields.put("Signature", Base64.encodeBytes(signer.sign(), Base64.DONT_BREAK_LINES));
		return fields;
	}

	/** A type 0004 artifact for the message, to be resolved once at this IdP's ArtifactResolutionService. */
	public static String artifact(SAMLObject message) throws Exception {
		byte[] handle = new byte[20];
		RANDOM.nextBytes(handle);
		byte[] source = MessageDigest.getInstance("SHA-1").digest(ENTITY_ID.getBytes("UTF-8"));
		String artifact = new SAML2ArtifactType0004(ARS_INDEX, source, handle).base64Encode();
		ARTIFACTS.put(artifact, message);
		return artifact;
	}

	static SAMLObject takeArtifact(String artifact) {
		return ARTIFACTS.remove(artifact);
	}

	/** Resolves the SP's artifact at the SP endpoint that its metadata lists under the artifact's index. */
	private static SAMLObject resolve(String samlArt) throws Exception {
		int index = SAML2ArtifactType0004.parseArtifact(Base64.decode(samlArt)).getEndpointIndex()[1];
		String location = null;
		for (AssertionConsumerService acs : spMetadata().getSPSSODescriptor(SAMLConstants.SAML20P_NS).getAssertionConsumerServices()) {
			if (acs.getIndex() == index) {
				location = acs.getLocation();
			}
		}
		ArtifactResolve resolve = message(ArtifactResolve.DEFAULT_ELEMENT_NAME, location);
		Artifact artifact = build(Artifact.DEFAULT_ELEMENT_NAME);
		artifact.setArtifact(samlArt);
		resolve.setArtifact(artifact);
		return ((ArtifactResponse) soap(location, resolve)).getMessage();
	}

	/** The SP's metadata, read from its URL the first time. */
	public static EntityDescriptor spMetadata() throws Exception {
		if (spMetadata == null) {
			spMetadata = (EntityDescriptor) unmarshall(get(spMetadataURL));
		}
		return spMetadata;
	}

	/** Posts the message in a SOAP envelope and returns what the answer's Body holds. */
	public static XMLObject soap(String url, XMLObject message) throws Exception {
		Body body = build(Body.DEFAULT_ELEMENT_NAME);
		body.getUnknownXMLObjects().add(message);
		Envelope envelope = build(Envelope.DEFAULT_ELEMENT_NAME);
		envelope.setBody(body);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(xml(envelope).getBytes("UTF-8"));
		out.close();
		Envelope answer = (Envelope) unmarshall(connection.getInputStream());
		return answer.getBody().getUnknownXMLObjects().get(0);
	}

	private static InputStream get(String url) throws IOException {
		return new URL(url).openStream();
	}

	public static XMLObject unmarshall(InputStream in) throws Exception {
		BasicParserPool parser = new BasicParserPool();
		parser.setNamespaceAware(true);
		Element root = parser.parse(in).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	/** A page whose form posts the fields to the URL on loading. */
	public static void postForm(HttpServletResponse response, String url, Map<String, String> fields) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + url + "\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue() != null) {
				out.println("<input type=\"hidden\" name=\"" + field.getKey() + "\" value=\"" + escape(field.getValue()) + "\"/>");
			}
		}
		out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
	}

	/** A page of the stand-in itself, for what it shows the user. */
	public static void page(HttpServletResponse response, String title, String html) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().println("<html><head><title>IdP stand-in</title></head><body><h2>" + escape(title) + "</h2>" + html + "</body></html>");
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
