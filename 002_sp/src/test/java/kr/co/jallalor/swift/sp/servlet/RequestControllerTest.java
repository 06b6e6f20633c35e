/*
 * Calls the running SP over plain HTTP to check its request controller. It covers the metadata
 * endpoint's signature against the SP's public key file, the reload command's refusal without the
 * emergency key, the error page for an unknown command, and the access log. All requests go
 * through one shared HttpClient. A default HttpClient doesn't follow redirects, which lets the
 * reload test read the 302 status and its Location header.
 */
package kr.co.jallalor.swift.sp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import kr.co.jallalor.swift.sp.SpTestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

/** The start, the signed metadata, the emergency-key reload and the error answers. */
public class RequestControllerTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(SpTestServer.BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void metadataIsSignedWithTheSpKey() throws Exception {
		HttpResponse<String> response = get("/SSO/metadata");
		assertEquals(200, response.statusCode());

		BasicParserPool parser = new BasicParserPool();
		// Namespace awareness is needed for the unmarshaller lookup, which is keyed on the root
		// element's qualified name.
		parser.setNamespaceAware(true);
		Element root = parser.parse(new ByteArrayInputStream(response.body().getBytes("UTF-8"))).getDocumentElement();
		// The OpenSAML unmarshaller chosen for the root element builds the EntityDescriptor,
		// including its Signature object.
		EntityDescriptor metadata = (EntityDescriptor) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
		assertEquals("http://localhost:8080/sp", metadata.getEntityID());

		// The path is relative to the working directory, so the test must run from the SP module's
		// folder. The file holds the X.509-encoded RSA public key.
		byte[] der = Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/keys/sp_public.der"));
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		// The profile check comes first and validates the signature's SAML form (its reference and
		// transforms). The second check verifies the cryptographic value against the SP key.
		new SAMLSignatureProfileValidator().validate(metadata.getSignature());
		new SignatureValidator(SecurityHelper.getSimpleCredential(key, null)).validate(metadata.getSignature());
	}

	@Test
	public void reloadWithoutTheEmergencyKeyIsRefusedAndTheConfigurationStays() throws Exception {
		// Both a missing key and a wrong key must be refused with a redirect to the 7905 error
		// page.
		for (String path : new String[] {"/SSO/reload", "/SSO/reload?ek=00"}) {
			HttpResponse<String> response = get(path);
			assertEquals(302, response.statusCode());
			assertEquals(SpTestServer.BASE + "/error.jsp?errorCode=7905", response.headers().firstValue("Location").get());
		}
		assertTrue(get("/error.jsp?errorCode=7905").body().contains("Error 7905"));
		// Metadata is still served after the refused reloads, which shows the configuration stayed
		// loaded.
		assertEquals(200, get("/SSO/metadata").statusCode());
	}

	@Test
	public void unknownCommandAnswersTheErrorPageWith7600() throws Exception {
		assertTrue(get("/SSO/noSuchCommand").body().contains("Error 7600"));
	}

	@Test
	public void eachRequestWritesAnAccessLogLine() throws Exception {
		get("/SSO/noSuchCommand?accessLogCheck=1");
		// The log file path is relative to the working directory, and the file is read whole.
		String log = new String(Files.readAllBytes(Paths.get("target/logs/sp-access.log")), "UTF-8");
		// The pipe expected right after the path shows the line records the request URL without
		// its query string.
		assertTrue(log.contains("|GET|" + SpTestServer.BASE + "/SSO/noSuchCommand|"));
	}
}
