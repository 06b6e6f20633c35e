/*
 * Stand-in for the admin console (not rebuilt): builds an admin request (cmd, filename and, for
 * UPDATE, fileContent), signs it with an enveloped XML signature whose KeyInfo carries the key,
 * Base64-encodes it and calls AdminProcess.requestProcess on the SP's XML-RPC admin listener.
 */
package kr.co.jallalor.swift.admin.client;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AdminClient {

	/** Usage: AdminClient url GET|UPDATE|DELETE|STATUS filename [file holding the new content] */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: AdminClient <url, e.g. http://localhost:9091/> <GET|UPDATE|DELETE|STATUS> <sp_config.xml|sp_log.xml> [content file]");
			System.exit(2);
		}
		String content = args.length > 3 ? new String(Files.readAllBytes(Paths.get(args[3])), "UTF-8") : null;
		Map<?, ?> result = call(args[0], encode(sign(request(args[1], args[2], content))));
		for (Map.Entry<?, ?> entry : result.entrySet()) {
			// MSG of GET holds the file, Base64-encoded.
			Object value = "MSG".equals(entry.getKey()) ? new String(Base64.getDecoder().decode((String) entry.getValue()), "UTF-8") : entry.getValue();
			System.out.println(entry.getKey() + "=" + value);
		}
	}

	/** The request document; fileContent (an XML document whose root is copied in) only when not null. */
	public static Document request(String cmd, String fileName, String fileContent) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("AdminRequest"));
		root.appendChild(doc.createElement("cmd")).setTextContent(cmd);
		root.appendChild(doc.createElement("filename")).setTextContent(fileName);
		if (fileContent != null) {
			Element content = builder.parse(new InputSource(new StringReader(fileContent))).getDocumentElement();
			root.appendChild(doc.createElement("fileContent")).appendChild(doc.importNode(content, true));
		}
		return doc;
	}

	/** Signs the whole document (enveloped, RSA-SHA256) with a new key pair, the public key in KeyInfo. */
	public static Document sign(Document doc) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newKeyValue(keyPair.getPublic()))))
				.sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));
		return doc;
	}

	/** The document as XML text, Base64-encoded. */
	public static String encode(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return Base64.getEncoder().encodeToString(writer.toString().getBytes("UTF-8"));
	}

	/** Calls AdminProcess.requestProcess at the listener's URL and returns its result map. */
	public static Map<?, ?> call(String url, String msg) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(url));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (Map<?, ?>) client.execute("AdminProcess.requestProcess", new Object[] {msg});
	}
}
