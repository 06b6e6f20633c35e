/*
 * Handles signed admin requests that read or rewrite the service provider's sp_config.xml and
 * sp_log.xml files, or that report component status. requestProcess decodes the Base64 message,
 * checks its signature, parses it and dispatches on the cmd element to a GET, UPDATE, DELETE or
 * STATUS handler. The file handlers return a map whose CD entry is Integer 0 on success or an
 * error message from setErrorMsg. File paths and a log-reload flag live in a static Ehcache cache
 * shared by all instances, so the three-argument constructor must have run once to store the paths
 * before any instance can serve file commands. UPDATE backs up the current file before overwriting
 * it.
 */
package kr.co.jallalor.swift.sp.admin;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.rmi.MarshalException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.crypto.dsig.XMLSignatureException;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.security.AdminDigitalSignValidator;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.bouncycastle.util.encoders.Base64;
import org.jdom.Content;
import org.jdom.output.XMLOutputter;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * This is a class for processing Admin Request.<br>
 * 
 */
public class AdminProcess {

	/**
	 * Created once by whichever constructor runs first; a later cacheConfigFilePath is ignored
	 * because the manager already exists.
	 */
	private static CacheManager adminCacheManager;

	/**
	 * Static and reassigned by every constructor, so all instances read and write the same
	 * SwiftAdminCache entries.
	 */
	private static Cache cache;

	/**
	 * Created lazily by setErrorMsg on the first error.
	 */
	private static SwiftErrorHandler swiftErrorHandler;

	private static final String ADMIN_CACHE_NAME = "SwiftAdminCache";

	private static final String CONFIG_FILE_PATH_KEY = "ConfigFilePath";

	private static final String LOGCONFIG_FILE_PATH_KEY = "LogConfigFilePath";

	private static final String LOGCONFIG_RELOAD_KEY = "LogConfigReload";

	private static final Logger LOG = LoggerFactory.getLogger(AdminProcess.class);

	/**
	 * Create instance of the Admin Process.<br>
	 */
	public AdminProcess() {
		// This constructor stores no paths, so its file commands depend on entries put earlier by
		// init.
		if (adminCacheManager == null) {
			adminCacheManager = CacheManager.create();
		}
		cache = adminCacheManager.getCache(ADMIN_CACHE_NAME);
	}

	/**
	 * Create instance of the Admin Process.<br>
	 * 
	 * @param cacheConfigFilePath - cache configuration file path
	 * @param configFilePath - sp_config.xml file path
	 * @param logConfigFilePath - sp_log.xml file path
	 */
	public AdminProcess(String cacheConfigFilePath, String configFilePath, String logConfigFilePath) {
		if (adminCacheManager == null) {
			adminCacheManager = CacheManager.create(cacheConfigFilePath);
		}
		cache = adminCacheManager.getCache(ADMIN_CACHE_NAME);

		// Overwrites any paths stored by an earlier instance and resets the log reload flag to
		// false.
		init(configFilePath, logConfigFilePath);
	}

	/**
	 * Initialize file's path.<br>
	 * 
	 * @param configFilePath - sp_config.xml file path
	 * @param logConfigFilePath - sp_log.xml file path
	 */
	private void init(String configFilePath, String logConfigFilePath) {
		Element configFilePathElement = new Element(CONFIG_FILE_PATH_KEY, configFilePath);
		Element logConfigFilePathElement = new Element(LOGCONFIG_FILE_PATH_KEY, logConfigFilePath);
		cache.put(configFilePathElement);
		cache.put(logConfigFilePathElement);

		//가장 처음은 reload 필요없음
		Element logConfigReloadElement = new Element(LOGCONFIG_RELOAD_KEY, false);
		cache.put(logConfigReloadElement);
	}

	/**
	 * Check whether reload or not.<br>
	 * 
	 * @return <b>LogConfigReload</b><br>
	 */
	public boolean isReload() {
		// A missing entry makes get return null; the resulting exception is logged and the method
		// answers false instead of throwing.
		try {
			return ((Boolean) cache.get(LOGCONFIG_RELOAD_KEY).getValue()).booleanValue();
		}
		catch (Exception e) {
			LOG.error("Error", e);
		}

		return false;
	}

	/**
	 * Set the LogConfigReload parameter.<br>
	 * 
	 * @param logConfigReload - Boolean to check reload process
	 */
	public void setLogConfigReload(boolean logConfigReload) {
		// Writes the same entry that updateProcess sets to true after rewriting sp_log.xml, so
		// passing false clears a pending reload.
		Element logConfigReloadElement = new Element(LOGCONFIG_RELOAD_KEY, logConfigReload);
		cache.put(logConfigReloadElement);
	}

	/**
	 * Get the sp_config.xml file's path.<br>
	 * 
	 * @return <b>ConfigFilePath</b><br>
	 */
	private String getConfigFilePath() {
		// Throws if init never stored the path; the file handlers catch that and report 7510.
		return (String) cache.get(CONFIG_FILE_PATH_KEY).getValue();
	}

	/**
	 * Get the sp_log.xml file's path.<br>
	 * 
	 * @return <b>LogConfigFilePath</b><br>
	 */
	private String getLogConfigFilePath() {
		return (String) cache.get(LOGCONFIG_FILE_PATH_KEY).getValue();
	}

	/**
	 * Process Admin Request.<br>
	 * 
	 * @param msg - Base64-encoded signed request message
	 * @return result map
	 */
	public HashMap requestProcess(String msg) {
		Map<Object, Object> resultMap = new HashMap<Object, Object>();
		String requestXMLString = null;
		try {
			// The decoded bytes become a string in the platform default charset, and that string
			// is re-encoded for both the signature check and parsing.
			requestXMLString = new String(Base64.decode(msg));
			LOG.debug("requestXMLString : " + requestXMLString);

			// Only a message that the validator accepts is parsed; a rejection yields 7505 without
			// touching any file.
			if (!AdminDigitalSignValidator.Validate(requestXMLString.getBytes())) {
				resultMap = this.setErrorMsg(7505);
			} else {
				BasicParserPool parser = new BasicParserPool();
				Document requestDoc = parser.parse(new ByteArrayInputStream(requestXMLString.getBytes()));

				// The first cmd and the first filename element must both exist with a text child,
				// even for DELETE and STATUS, which ignore the name; a missing one throws and is
				// reported as 7510.
				String cmd = requestDoc.getElementsByTagName("cmd").item(0).getFirstChild().getNodeValue();
				String fileName = requestDoc.getElementsByTagName("filename").item(0).getFirstChild().getNodeValue();
				// Matching is case-sensitive; an unrecognised command leaves the map empty, with
				// no CD entry.
				if (cmd.equals("GET")) {
					resultMap = this.getProcess(fileName);
				} else if (cmd.equals("UPDATE")) {
					resultMap = this.updateProcess(requestDoc, fileName);
				} else if (cmd.equals("DELETE")) {
					resultMap = this.deleteProcess();
				} else if (cmd.equals("STATUS")) {
					resultMap = this.statusCheckProcess();
				}
			}
		} catch (XMLParserException e) {
			// The handlers catch their own exceptions, so these codes mostly cover decoding,
			// validation and parsing of the request itself.
			resultMap = this.setErrorMsg(7500);
			LOG.error("Error", e);
		} catch (MarshalException e) {
			resultMap = this.setErrorMsg(7502);
			LOG.error("Error", e);
		} catch (XMLSignatureException e) {
			resultMap = this.setErrorMsg(7501);
			LOG.error("Error", e);
		} catch (Exception e) {
			resultMap = this.setErrorMsg(7510);
			LOG.error("Error", e);
		}
		// The cast holds because every branch assigns a HashMap.
		return (HashMap) resultMap;
	}

	/**
	 * Process Admin Request's GET command.<br>
	 * 
	 * @param fileName - config file name
	 * @return result map
	 */
	private Map getProcess(String fileName) {
		Map resultMap = new HashMap<Object, Object>();

		FileInputStream fis = null;

		try {
			Document basicDoc = null;
			BasicParserPool parser = new BasicParserPool();
			// Only these two exact names are accepted; any other name leaves basicDoc null and is
			// reported as 7510 below.
			if (fileName.equals("sp_config.xml")) {
				String filePath = this.getConfigFilePath();
				fis = new FileInputStream(filePath);
				basicDoc = parser.parse(fis);
			} else if (fileName.equals("sp_log.xml")) {
				String filePath = this.getLogConfigFilePath();
				fis = new FileInputStream(filePath);
				basicDoc = parser.parse(fis);
			}

			if (basicDoc == null) {
				throw new Exception("Document Null");
			}

			org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
			Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
			StringWriter sw = new StringWriter();
			serializer.setWriter(sw);
			serializer.asDOMSerializer().serialize(basicElement);
			String responseXMLString = sw.toString();
			LOG.debug("responseXMLString : {}", responseXMLString);
			// The serialized root element is Base64-encoded and returned under MSG, alongside CD
			// 0.
			String encMsg = new String(Base64.encode(responseXMLString.getBytes()));

			resultMap.put("CD", Integer.valueOf(0));
			resultMap.put("MSG", encMsg);
		} catch (FileNotFoundException e) {
			resultMap = this.setErrorMsg(7503);
			LOG.error("Error", e);
		} catch (XMLParserException e) {
			// Parse failures of the stored file report 7500 without being logged.
			resultMap = this.setErrorMsg(7500);
		} catch (Exception e) {
			resultMap = this.setErrorMsg(7510);
			LOG.error("Error", e);
		} finally {
			// Close errors are ignored so they cannot replace the result already built.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Process Admin Request's UPDATE command.<br>
	 * 
	 * @param requestDoc - Admin request document
	 * @param fileName - config file name
	 * @return result map
	 * @throws IOException
	 * @throws ServletException
	 */
	private Map updateProcess(Document requestDoc, String fileName) throws IOException, ServletException {
		Map resultMap = new HashMap<Object, Object>();
		FileInputStream fis = null;

		try {
			BasicParserPool parser = new BasicParserPool();
			Document basicDoc = null;
			// Any name other than these two skips both branches and still returns CD 0.
			if (fileName.equals("sp_config.xml")) {
				String filePath = this.getConfigFilePath();
				fis = new FileInputStream(filePath);
				basicDoc = parser.parse(fis);

				org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
				Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
				StringWriter sw = new StringWriter();
				serializer.setWriter(sw);
				serializer.asDOMSerializer().serialize(basicElement);
				String basicXMLString = sw.toString();

				Date date = new Date(System.currentTimeMillis());
				// Hyphens in the time part keep colons out of the backup file name.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				String thisTime = df.format(date);

				// Everything before the file name is kept as the directory, e.g.
				// /opt/conf/sp_config.xml gives /opt/conf/backup/sp_config-<timestamp>.xml; the
				// backup directory must already exist, otherwise createNewFile throws and the live
				// file is left unchanged.
				String backupFilePath = filePath.split("sp_config.xml")[0] + "backup/" + "sp_config-" + thisTime + ".xml";
				File backupFile = new File(backupFilePath);
				backupFile.createNewFile();

				StringBuilder builder = new StringBuilder();
				// Serializing only the root element leaves out the DOCTYPE, so the text is split
				// at the root start tag and the internal subset is reinserted between the
				// declaration and the root. This needs the root written exactly as <Swift>;
				// otherwise index 1 is out of bounds and the update fails with 7510 before the
				// live file is rewritten.
				builder.append(basicXMLString.split("<Swift>")[0]);
				builder.append("\n");
				builder.append("<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n");
				builder.append("<Swift>\n");
				builder.append(basicXMLString.split("<Swift>")[1]);
				String backupXMLString = builder.toString();

				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"));
				bw.write(backupXMLString);
				bw.flush();
				bw.close();

				org.jdom.Element requestElement = BaseUtil.toJdom(requestDoc.getDocumentElement());
				// The SP element at fileContent/Swift/SP in the request is detached so it can take
				// a new parent; the written file holds a Swift root with only that child, so other
				// children of the old root are not carried over.
				Content requestContent = requestElement.getChild("fileContent").getChild("Swift").getChild("SP").detach();
				org.jdom.Element root = new org.jdom.Element("Swift");
				root.addContent(requestContent);

				XMLOutputter xmlOutputter = new XMLOutputter();
				StringWriter strWriter = new StringWriter();
				// Outputting a bare element produces no XML declaration, so index 0 of the split
				// below is empty and the declaration is written explicitly.
				xmlOutputter.output(root, strWriter);

				StringBuilder builder2 = new StringBuilder();
				builder2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				builder2.append(strWriter.toString().split("<Swift>")[0]);
				builder2.append("\n");
				builder2.append("<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n");
				builder2.append("<Swift>\n");
				builder2.append(strWriter.toString().split("<Swift>")[1]);
				String updateXMLString = builder2.toString();
				LOG.debug("sp_config.xml updateXMLString : {}", updateXMLString);

				File updateFile = new File(filePath);
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateFile), "UTF-8"));
				bw.write(updateXMLString);
				bw.flush();
				bw.close();

				// Stored under ConfigReload, a key that isReload does not read.
				Element newElement = new Element("ConfigReload", true);
				cache.put(newElement);
			} else if (fileName.equals("sp_log.xml")) {
				String filePath = this.getLogConfigFilePath();
				fis = new FileInputStream(filePath);
				basicDoc = parser.parse(fis);

				org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
				Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
				StringWriter sw = new StringWriter();
				serializer.setWriter(sw);
				serializer.asDOMSerializer().serialize(basicElement);
				String basicXMLString = sw.toString();

				Date date = new Date(System.currentTimeMillis());
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				String thisTime = df.format(date);

				String backupFilePath = filePath.split("sp_log.xml")[0] + "backup/" + "sp_log-" + thisTime + ".xml";
				File backupFile = new File(backupFilePath);
				backupFile.createNewFile();
				// Unlike sp_config.xml, the log backup is written as serialized, with no DOCTYPE
				// reinserted.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"));

				bw.write(basicXMLString);
				bw.flush();
				bw.close();


				org.jdom.Element requestElement = BaseUtil.toJdom(requestDoc.getDocumentElement());
				// The request's configuration element becomes the root of a new document, which
				// XMLOutputter writes with its own declaration; no DOCTYPE is added.
				Content requestContent = requestElement.getChild("fileContent").getChild("configuration").detach();
				org.jdom.Document root = new org.jdom.Document((org.jdom.Element) requestContent);

				XMLOutputter xmlOutputter = new XMLOutputter();
				StringWriter strWriter = new StringWriter();
				xmlOutputter.output(root, strWriter);

				String updateXMLString = strWriter.toString();
				LOG.debug("sp_log.xml updateXMLString : {}", updateXMLString);

				File updateFile = new File(filePath);
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateFile), "UTF-8"));
				bw.write(updateXMLString);
				bw.flush();
				bw.close();

				// isReload returns true after this.
				Element newElement = new Element(LOGCONFIG_RELOAD_KEY, true);
				cache.put(newElement);
			}
			resultMap.put("CD", Integer.valueOf(0));
		}
		catch (XMLParserException e) {
			resultMap = this.setErrorMsg(7500);
			LOG.error("Error", e);
		} catch (Exception e) {
			resultMap = this.setErrorMsg(7510);
			LOG.error("Error", e);
		} finally {
			// A failure while closing propagates as IOException to requestProcess, which reports
			// 7510.
			if (fis != null) {
				fis.close();
			}
		}

		return resultMap;
	}

	/**
	 * Process Admin Request's DELETE command.<br>
	 * 
	 * @return result map
	 * @throws IOException
	 * @throws ServletException
	 */
	private Map deleteProcess() throws IOException, ServletException {
		Map resultMap = new HashMap<Object, Object>();
		FileInputStream fis = null;

		try {
			BasicParserPool parser = new BasicParserPool();
			// Works only on sp_config.xml and, unlike UPDATE, makes no backup before rewriting it.
			String filePath = this.getConfigFilePath();
			fis = new FileInputStream(filePath);
			Document basicDoc = parser.parse(fis);
			// Marks only the first status element as removed; a file without one throws and is
			// reported as 7510.
			basicDoc.getElementsByTagName("status").item(0).getFirstChild().setNodeValue("removed");

			org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
			Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
			StringWriter sw = new StringWriter();
			serializer.setWriter(sw);
			serializer.asDOMSerializer().serialize(basicElement);
			String basicXMLString = sw.toString();

			File file = new File(filePath);
			// The file was just read, so createNewFile normally returns false and changes nothing.
			file.createNewFile();
			StringBuilder builder = new StringBuilder();
			// Same DOCTYPE reinsertion as updateProcess, with the same need for a plain <Swift>
			// root tag.
			builder.append(basicXMLString.split("<Swift>")[0]);
			builder.append("\n");
			builder.append("<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n");
			builder.append("<Swift>\n");
			builder.append(basicXMLString.split("<Swift>")[1]);
			String backupXMLString = builder.toString();

			// Opened only now, so a content that cannot be built leaves the file as it was.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			bw.write(backupXMLString);
			bw.flush();
			bw.close();

			resultMap.put("CD", Integer.valueOf(0));
		} catch (XMLParserException e) {
			resultMap = this.setErrorMsg(7500);
			LOG.error("Error", e);
		} catch (Exception e) {
			resultMap = this.setErrorMsg(7510);
			LOG.error("Error", e);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		return resultMap;
	}

	/**
	 * Process Admin Request's STATUS command.<br>
	 * 
	 * @return result map
	 * @throws IOException
	 * @throws ServletException
	 */
	private Map statusCheckProcess() throws IOException, ServletException {
		HashMap resultMap = new HashMap();

		// Every flag starts as false and turns true when its check passes; an exception stops the
		// remaining checks, so later flags stay false. This map has no CD entry.
		resultMap.put("conn", "false");
		resultMap.put("rc", "false");
		resultMap.put("conf", "false");
		resultMap.put("cache", "false");
		resultMap.put("admin", "false");
		resultMap.put("meta", "false");

		try {
			// conn and rc both turn true as soon as getServletContext returns without throwing.
			ServletContext application = AdminConnector.getServletContext();
			resultMap.put("conn", "true");

			resultMap.put("rc", "true");

			// conf is true when the configuration manager yields a non-null EntityID.
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			String entityID = configurationManager.getElementValue("EntityID");
			if (entityID != null) {
				resultMap.put("conf", "true");
			}

			SpSessionManager sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			// Round-trips a probe session: cache is true only if it is found after creation and
			// gone after destroySession.
			Session sessionCache = sessionCacheManager.createSession("sessionCacheCheck");
			String sessionID = sessionCache.getSessionID();
			sessionCache = sessionCacheManager.getSession(sessionID);
			if (sessionCache != null) {
				sessionCacheManager.destroySession(sessionID);
				sessionCache = sessionCacheManager.getSession(sessionID);
				if (sessionCache == null) {
					resultMap.put("cache", "true");
				}
			}

			// admin is true once every earlier step has run without throwing.
			resultMap.put("admin", "true");

			// meta needs a metadata object in the context with a non-null entity ID.
			EntityDescriptor metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");
			if (metadataObject != null) {
				entityID = metadataObject.getEntityID();
				if (entityID != null) {
					resultMap.put("meta", "true");
				}
			}
		} catch (Exception e) {
			LOG.error("Error", e);
		}
		return resultMap;
	}

	/**
	 * Set the error message.<br>
	 * 
	 * @param errorcode - Error code value
	 * @return map holding the error message under "CD"
	 */
	private Map setErrorMsg(int errorcode) {
		Map returnMap = new HashMap();
		if (swiftErrorHandler == null) {
			swiftErrorHandler = new SwiftErrorHandler();
		}
		// CD holds the looked-up message here, whereas success paths store Integer 0 under the
		// same key.
		returnMap.put("CD", SwiftErrorHandler.getErrorMessage(errorcode));
		return returnMap;
	}
}
