/*
 * Loads the XML configuration for a SwiftIDP or SwiftSP process, checks it against a schema
 * bundled on the classpath, and answers lookups on it with XPath. The constructor parses and
 * validates the file. It then records the entityID of each element of the opposite role in
 * agentMap, and may replace a static session cookie name. Agent-scoped getters first require the
 * ID to be in agentMap. The setters edit only the in-memory DOM, which toString serializes.
 */
package kr.co.jallalor.swift.common.configuration;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import kr.co.jallalor.swift.common.service.SwiftErrorHandler;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

public class ConfigurationManager {

	/**
	 * Role names passed as swiftType; they are also the element tags whose entityID attributes
	 * list the agents.
	 */
	public static final String SwiftIDP = "SwiftIDP";
	public static final String SwiftSP = "SwiftSP";

	public static final String IDPAgent = "IDPAgent";
	public static final String SPAgent = "SPAgent";
	public static final String EntityID = "EntityID";
	public static final String EntityName = "EntityName";
	public static final String URL = "URL";
	public static final String LoginFormPage = "LoginFormPage";
	public static final String ErrorPage = "ErrorPage";

	public static final String MetadataFilePath = "MetadataFilePath";
	public static final String CacheConfigFilePath = "CacheConfigFilePath";
	public static final String LogConfigFilePath = "LogConfigFilePath";
	public static final String LogFileDirPath = "LogFileDirPath";

	public static final String Security = "Security";
	public static final String PrivateKeyPath = "PrivateKeyPath";
	public static final String PublicKeyPath = "PublicKeyPath";
	public static final String PrivateKeyPasswd = "PrivateKeyPasswd";
	public static final String NotBefore = "NotBefore", NotOnOrAfter = "NotOnOrAfter";

	public static final String Command = "Command";
	public static final String Status = "Status";

	public static final String Port = "Port";
	public static final String DomainName = "DomainName";
	public static final String AgentName = "AgentName";
	public static final String Metadata = "Metadata";
	public static final String MetadataURLPath = "MetadataURLPath";
	public static final String Certificate = "Certificate";
	public static final String SAMLBinding = "SAMLBinding";

	public static final String RequestUserInfo ="RequestUserInfo";

	public static final String SwiftFederation = "SwiftFederation";
	public static final String NameIDMapped = "NameIDMapped";
	public static final String LogOutType = "LogOutType";
	public static final String UseSwiftCert = "UseSwiftCert";
	public static final String isReplayRule ="isReplayRule";
	public static final String name = "name";
	public static final String class_ = "class";

	public static final String entityID = "entityID";
	public static final String isDefault = "isDefault";

    public static final String useSignature = "useSignature";
	/**
	 * The Java name differs from the XML name here: bindingType looks up the attribute named
	 * "type".
	 */
	public static final String bindingType = "type";
	public static final String bindingDuration = "duration";
	public static final String bindingConnectionTimeout = "connectionTimeout";

	public static final String Cookie = "Cookie";
	public static final String CookieName = "CookieName";
	public static final String Domain = "Domain";
	public static final String useDomain = "useDomain";

	public static final String AuthnContext = "AuthnContext";
	public static final String AuthnContextClass = "AuthnContextClass";

	public static final String index = "index";
	public static final String useSLO = "useSLO";

	// 세션 관리 관련 cookie name. tag가 없다면 기본값을 사용한다.
	public static String IDP_SESSION_COOKIE_NAME = "_idp_session";
	/**
	 * These are static, so a CookieName read by any constructor changes the value seen by every
	 * user of the class.
	 */
	public static String SP_SESSION_COOKIE_NAME = "_sp_session";

	protected Document doc;		// xml document
	protected String configFilePath;		// xml file path
	/**
	 * Keys are entity IDs in document order, which LinkedHashMap keeps for getFirstAgentID; each
	 * value repeats its key.
	 */
	protected Map<String, Object> agentMap = new LinkedHashMap<String,Object>();
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * Any swiftType other than SwiftIDP is validated against sp_config.xsd, but only SwiftIDP or
     * SwiftSP fills agentMap. Any other value leaves the map empty, so every agent-scoped getter
     * then throws code 7002.
     */
    public ConfigurationManager(String configFilePath, String swiftType) throws SAXException, ParserConfigurationException, IOException, SwiftConfigurationException {

		String schemaFile;

		// schema validation
		if (SwiftIDP.equals(swiftType)) {
			schemaFile = "idp_config.xsd";
		} else {
			schemaFile = "sp_config.xsd";
		}

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = factory.newSchema(this.getClass().getResource("/kr/co/jallalor/swift/common/schema/" + schemaFile));

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder;

		builder = domFactory.newDocumentBuilder();
		// configFilePath is handed to the parser as a URI string.
		doc = builder.parse(configFilePath);

		Validator validator = schema.newValidator();
		// Validation runs on the parsed DOM before configFilePath or agentMap is set, so a schema
		// violation throws SAXException and no object is created.
		validator.validate(new DOMSource(doc));

		this.configFilePath = configFilePath;



		// agent map 설정
		if (SwiftIDP.equals(swiftType)) {
			readAgentMap(SwiftSP);
			// cookie name 설정 (IDP)
			String cookieName = getElementValue(CookieName);
			if (cookieName != null) {
				IDP_SESSION_COOKIE_NAME = cookieName;
			}
		} else if (SwiftSP.equals(swiftType)) {
			readAgentMap(SwiftIDP);
			// cookie name 설정 (SP)
			String cookieName = getElementValue(CookieName);
			if (cookieName != null) {
				SP_SESSION_COOKIE_NAME = cookieName;
			}
		}
	}

	/**
	 * Maps the name attribute of each RequestProcess/Command element to its class attribute.
	 * Hashtable rejects nulls, so a Command lacking either attribute makes put throw
	 * NullPointerException. A repeated name keeps the last class.
	 */
	public Map<String, String> getCommandMap() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SwiftConfigurationException {
		Map<String, String> commandMap = new Hashtable<String, String>();
		NodeIterator nl = null;
		Node n;
		String command, className;

		try {
			nl = XPathAPI.selectNodeIterator(doc, "//RequestProcess/" + Command);

	      	while ((n = nl.nextNode()) != null) {
	      		command = getAttrValue(n, name);
	      		className = getAttrValue(n, class_);
	      		LOG.info("URI command : " + command + ", className : " + className);
	      		commandMap.put(command, className);
	      	}
		} catch (TransformerException e) {
			// An XPath failure is reported as code 7220, with the looked-up name inserted into the
			// message.
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, Command));
		}

		return commandMap;
	}

    /**
     * Replaces the text of the first element with this tag, in memory only. If no such element
     * exists, or the element has no child node, a NullPointerException is thrown.
     */
    public void setElementValue(String elementName, String value) {
        doc.getElementsByTagName(elementName).item(0).getFirstChild().setNodeValue(value);
    }

	/**
	 * Returns the whole text content of the first element with this tag at any depth, or null when
	 * there is none; for example, <Cookie><CookieName>s</CookieName></Cookie> gives "s" for
	 * CookieName.
	 */
	public String getElementValue(String elementName) throws SwiftConfigurationException {
		NodeIterator nl = null;
		Node n;
		String elementValue = null;

		try {
			nl = XPathAPI.selectNodeIterator(doc, "//" + elementName);

			if ((n = nl.nextNode()) == null) {
				return elementValue;
			}
			elementValue = n.getTextContent();

		} catch (TransformerException e) {
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, elementName));
		}

		return elementValue;
	}

    /**
     * Sets the attribute on the first element with this tag; item(0) is null when none exists, so
     * the cast call throws NullPointerException.
     */
    public void setAttributeValue(String elementName, String attributeName, String value) {
        ((Element) doc.getElementsByTagName(elementName).item(0)).setAttribute(attributeName, value);
    }

	/**
	 * Reads an attribute of the first element with this tag. The result is null when the element
	 * is missing or has no attribute of that name, compared case-insensitively.
	 */
	public String getAttributeValue(String elementName, String attributeName) throws SwiftConfigurationException {
		NodeIterator nl = null;
		Node n;
		String elementValue = null;

		try {
			nl = XPathAPI.selectNodeIterator(doc, "//" + elementName);

			if ((n = nl.nextNode()) == null) {
				return elementValue;
			}
			elementValue = getAttrValue(n, attributeName);

		} catch (TransformerException e) {
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, attributeName));
		}

		return elementValue;
	}

	public String getAttributeValue(String elementName, String attributeName, int index) throws SwiftConfigurationException {
		NodeIterator nl = null;
		Node n;
		String elementValue = null;

		try {
			nl = XPathAPI.selectNodeIterator(doc, "//" + elementName + "[@" + attributeName + "][@" + ConfigurationManager.index + "='" + index + "']");

			if ((n = nl.nextNode()) == null) {
				return elementValue;
			}
			elementValue = getAttrValue(n, attributeName);

		} catch (TransformerException e) {
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, attributeName + "의" + index));
		}

		return elementValue;
	}

    /**
     * Unlike the getters, this finds the agent through getElementById rather than the entityID
     * attribute, and it does not check agentMap.
     */
    public void setAgentElementValue(String agentID, String elementName, String value) {
        doc.getElementById(agentID).getElementsByTagName(elementName).item(0).getFirstChild().setNodeValue(value);
    }

	/**
	 * Rejects IDs missing from agentMap with code 7002. It then returns the text of the first
	 * elementName descendant, at any depth, of the element whose entityID equals agentID. An
	 * agentID containing a single quote breaks the built expression and is reported as 7220.
	 */
	public String getAgentElementValue(String agentID, String elementName) throws SwiftConfigurationException {
		if (!isValidAgentId(agentID)) {
			throw new SwiftConfigurationException(7002, "agentID not registered");
		}

		NodeIterator nl = null;
		Node n;
		String elementValue = null;

		try {
			nl = XPathAPI.selectNodeIterator(doc, "//*[@" + entityID + "='" + agentID + "']" + "//" + elementName);

			if ((n = nl.nextNode()) == null) {
				return elementValue;
			}
			elementValue = n.getTextContent();

		} catch (TransformerException e) {
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, agentID + " 의" + elementName));
		}

		return elementValue;
	}

    public void setAgentAttributeValue(String agentID, String elementName, String attributeName, String value) {
        ((Element) doc.getElementById(agentID).getElementsByTagName(elementName).item(0)).setAttribute(attributeName, value);
    }

    public String getAgentAttributeValue(String agentID, String elementName, String attributeName) throws SwiftConfigurationException {
		if (!isValidAgentId(agentID)) {
			throw new SwiftConfigurationException(7002, "agentID not registered");
		}

		NodeIterator nl = null;
		Node n;
		String elementValue = null;

		try {
			// A single "/" matches only direct children of the agent element, whereas
			// getAgentElementValue searches at any depth.
			nl = XPathAPI.selectNodeIterator(doc, "//*[@" + entityID + "='" + agentID + "']/" + elementName);

			if ((n = nl.nextNode()) == null) {
				return elementValue;
			}
			elementValue = getAttrValue(n, attributeName);

		} catch (TransformerException e) {
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, agentID + " 의" + attributeName));
		}

		return elementValue;
	}

	@Override
	public String toString() {
		// Serializes the current DOM, including edits made through the setters; after an
		// IOException it logs the error and returns null.
		Serializer serializer;
		StringWriter sw;
		String xmlString = null;

		try {
			serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties( "xml" ));
			sw = new StringWriter();
			serializer.setWriter(sw);
			serializer.asDOMSerializer().serialize(doc.getDocumentElement());
			xmlString = sw.toString();
		} catch (IOException ioe) {
			LOG.error("Error", ioe);
		}
        return xmlString;
    }

	/**
	 * Reads IDs straight from the DOM for any tag, independent of agentMap. Duplicates are kept,
	 * and an element without entityID adds an empty string, since getAttribute returns "" for a
	 * missing attribute.
	 */
	public List<String> getAgentIDList(String swiftType) {
		List<String> agentIDList = new ArrayList<String>();
		NodeList nodeList = doc.getElementsByTagName(swiftType);
		Element element;

		for (int i=0; i<nodeList.getLength(); i++) {
			element = (Element) nodeList.item(i);
			String agentID = element.getAttribute(entityID);
			agentIDList.add(agentID);
		}
		return agentIDList;
	}

	public NodeList getNodeList(String elementName) {
		return doc.getElementsByTagName(elementName);
	}

	/**
	 * Matches getNodeName ignoring case, so "EntityID" finds an entityID attribute; returns null
	 * when nothing matches or the node has no attributes.
	 */
	public static String getAttrValue(Node elemNode, String attrName) {

		Node attrNode = null;

		if (!elemNode.hasAttributes()) {
			return null;
		}
		NamedNodeMap atts = elemNode.getAttributes();

		for (int i = 0; i < atts.getLength(); i++) {
			attrNode = atts.item(i);
			String name = attrNode.getNodeName();
			if (attrName.compareToIgnoreCase(name) == 0) {
				return attrNode.getNodeValue();
			}
		}

		return null;
	}

	// agent list를 file에서 setting한다.
	private synchronized void readAgentMap(String swiftType) {
		agentMap.clear();
		NodeList nodeList = doc.getElementsByTagName(swiftType);
		Element element;

		for (int i=0; i<nodeList.getLength(); i++) {
			element = (Element) nodeList.item(i);
			String agentID = element.getAttribute(entityID);
			agentMap.put(agentID, agentID);
		}
	}

	public boolean isValidAgentId(String agentId) {
		return agentMap.containsKey(agentId);
	}

	/**
	 * Returns a new list, so changes to it do not reach agentMap.
	 */
	public List<String> getAgentIDList() {
		return new ArrayList<String>(agentMap.keySet());
	}

	/**
	 * Because agentMap is a LinkedHashMap filled by readAgentMap, this returns the agent appearing
	 * first in the file; an empty map gives code 7220.
	 */
	public String getFirstAgentID() throws SwiftConfigurationException {
		Iterator<String> it = agentMap.keySet().iterator();
		if (it.hasNext()) {
			return it.next();
		} else {
			// 값이 없을 경우
			throw new SwiftConfigurationException(7220, SwiftErrorHandler.getErrorMessage(7220, entityID));
		}
	}
}
