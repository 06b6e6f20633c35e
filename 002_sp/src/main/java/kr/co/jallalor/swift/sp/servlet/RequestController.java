/*
 * Serves as the front servlet of a SAML service provider. It builds the configuration, logging, an
 * ehcache manager, the session and artifact caches, the metadata named by MetadataFilePath and the
 * signature keys, and publishes each of them as a ServletContext attribute. init builds all of
 * these once and starts the admin listener; the /SSO/reload command rebuilds them without touching
 * the admin listener. Each request is access-logged, reduced to its path inside the web app and
 * mapped through SwiftCommandMap to a CommandProcess class, which is instantiated and given the
 * request. Before dispatch, the metadata of each agent listed under SwiftIDP is loaded from a file
 * or URL into a map keyed by digested entity ID, and a session cookie is issued if the request has
 * none. createManager must run first because the other loaders read SwiftConfigurationManager, and
 * the keys must be loaded before URL metadata, whose signature is checked against
 * SwiftAgentPublicKeyMap.
 */
package kr.co.jallalor.swift.sp.servlet;

import com.initech.provider.crypto.InitechProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.log.AccessLogMessage;
import kr.co.jallalor.swift.common.log.SetupLog4j;
import kr.co.jallalor.swift.common.log.SetupLogback;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.security.SecurityHelper;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlBootstrap;
import kr.co.jallalor.swift.common.util.StrUtils;
import kr.co.jallalor.swift.sp.admin.AdminConnector;
import kr.co.jallalor.swift.sp.admin.AdminProcess;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;
import kr.co.jallalor.swift.sp.session.impl.SpSessionCacheManagerImpl;

import net.sf.ehcache.CacheManager;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.SignatureValidationFilter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.credential.StaticCredentialResolver;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One instance serves concurrent requests through service, so the fields below are shared by those
 * requests; the objects built here are handed on as ServletContext attributes.
 */
public class RequestController extends HttpServlet {
	
	/**
	 * Set at the start of init; every loader reads and writes the Swift* attributes through it.
	 */
	private ServletContext application;

	/**
	 * Loaded agent metadata, keyed by MessageDigestEncode of the entity ID.
	 * initMetadataProviderMap creates it on the first request after init, and again after reload
	 * sets it to null. It is published under SwiftMetadataProviderMap as the same object, so later
	 * puts are visible through that attribute.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap;

	static {
		// Registers the imported JCA provider once, when the class is loaded, before init reads
		// any key.
		InitechProvider.addAsProvider(true, false);
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(RequestController.class);
	/**
	 * Access lines go to a logger named SwiftAccessLog, so the logging configuration can route
	 * them apart from LOG.
	 */
	private static final Logger ACCESS_LOG = LoggerFactory.getLogger("SwiftAccessLog");

	/**
	 * Base directory set by createManager, ending in a slash; each configured relative path
	 * (logging, cache, metadata, keys) is appended to it as a plain string.
	 */
	private String SwiftHomeDir = null;
	
	
	/**
     * <p>
     * 함수설명 : Servlet Initialize
     * </p>
     */
	public void init() {
		try {
			// Sets a JVM-wide JAXP property, so from here on every
			// DocumentBuilderFactory.newInstance in the process, not only in this web app, creates
			// Xerces builders.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
			application = this.getServletContext();
			createManager();
			// Runs before createMetadataObject, whose unmarshaller lookup goes through OpenSAML's
			// global Configuration; reload does not run it again.
			SamlBootstrap.bootstrap();
			createMetadataObject();
			
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			loadSignatureKeys(configurationManager);
			
			Map<String, String> commandMap = configurationManager.getCommandMap();
			// service reads the command map from this attribute on each request, and reload
			// replaces it.
			application.setAttribute("SwiftCommandMap", commandMap);

			// Admin listener. CacheManager.create in AdminProcess returns the unnamed manager that
			// createManager built from the same file; made first, it would make createManager fail.
			new AdminProcess(SwiftHomeDir + configurationManager.getElementValue("CacheConfigFilePath"), (String) application.getAttribute("SPConfigFilePath"),
					SwiftHomeDir + configurationManager.getElementValue("LogConfigFilePath"));
			// Port comes from the configuration; a non-numeric value throws NumberFormatException,
			// which the last catch logs.
			new AdminConnector(Integer.parseInt(configurationManager.getElementValue("Port")), application);

		} catch (ClassNotFoundException e) {
			LOG.error("Error", e);
		} catch (InstantiationException e) {
			LOG.error("Error", e);
		} catch (IllegalAccessException e) {
			LOG.error("Error", e);
		} catch (ConfigurationException e) {
			LOG.error("Error", e);
		} catch (Exception e) {
			// Each failure is only logged and init returns normally, so the container keeps the
			// servlet; later requests run against whichever attributes were set before the
			// failure.
			LOG.error("Error", e);
		}
	}

	/**
     * <p>
     * 함수설명 : 종료시
     * </p>
     */
	public void destroy() {
		// The cache manager is looked up through the attribute, so after a reload the current
		// manager is shut down, not the one made in init.
		try {
			/* * ehCacheManager close
			 * ***************************************** */
			CacheManager cacheManager = (CacheManager) application.getAttribute("SwiftCacheManager");
			// Null when the first createManager failed before publishing it.
			if (cacheManager != null) {
				cacheManager.shutdown();
			}

		} catch (Exception e) {
			LOG.error("Error", e);
		}
	}

	/**
     * <p>
     * 함수설명 : 재기동
     * </p>
     */
	public void reload(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			//비상키 miss - 비상키 인증에 실패하였습니다.
			String encVal = request.getParameter("ek");
			// A missing ek parameter, or a key that checkEmgcKey rejects, stops here before
			// anything is torn down and redirects with code 7905.
			if(encVal==null || !SecurityHelper.checkEmgcKey(encVal)) {
				BaseUtil.sendRedirectErrorPage(response, this.getErrorUrl(), 7905);
				return;
			}
			
			// CacheManger Shutdown
			CacheManager cacheManager = (CacheManager) application.getAttribute("SwiftCacheManager");
			// Shut down before createManager builds its replacement from the configured cache
			// file; until the new one is published, the SwiftCacheManager attribute still points
			// at this closed manager.
			if (cacheManager != null) {
				cacheManager.shutdown();
			}

			// Clearing the map makes the next service call rebuild it. metaLoadTimeMap is kept, so
			// a URL agent fetched within the last hour logs "Meta Not Loaded" until its hour has
			// passed.
			metadataProviderMap = null;

			// 재 로딩
			createManager();
			// Both this call and loadSignatureKeys read the SwiftConfigurationManager attribute
			// that createManager has just replaced, so they pick up the new configuration.
			createMetadataObject();

			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");

			loadSignatureKeys(configurationManager);

			Map<String, String> commandMap = configurationManager.getCommandMap();
			application.setAttribute("SwiftCommandMap", commandMap);

			// Reached only when every step above returned; the reply is a small page whose script
			// shows an alert in the browser.
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<script language='javascript'>");
			out.println("	alert('Initialization has been completed.')");
			out.println("</script>");
			return;

		} catch (SwiftConfigurationException e) {
			// Configuration errors render the error template with their own code instead of
			// redirecting.
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			return;
		} catch (Exception e) {
			// Any other failure is logged and answered with a redirect carrying code 7905 to the
			// page from getErrorUrl.
			LOG.error("에러코드 : 7905", e);
			BaseUtil.sendRedirectErrorPage(response, this.getErrorUrl(), 7905);
			return;
		}
	}

	/**
     * <p>
     * 함수설명 : PrivateKeyPasswd@use 에 따라 서명 키를 읽는다 (init, reload 공용)
     * </p>
     */
	private void loadSignatureKeys(ConfigurationManager configurationManager) throws SwiftConfigurationException, IOException {
		// PrivateKeyPasswd 사용 여부
		String usePrivateKeyPasswd = configurationManager.getAttributeValue("PrivateKeyPasswd", "use");

		// Any value other than FALSE, in any letter case, takes the password from the
		// configuration; a null value makes toUpperCase throw, and the exception reaches the
		// caller.
		if (!"FALSE".equals(usePrivateKeyPasswd.toUpperCase())) {
			// Password를 사용하는 경우
			initSignatureKeyMap();
		} else {
			// PrivateKeyPasswd를 사용하지 않으면 콘솔창에서 Password를 받는다.

			boolean isSuccess = true;
			// This loop blocks the calling thread (servlet init or the reload request) until a
			// console password loads every key.
			// isSuccess starts true, so a null read on the first pass (end of input) ends the
			// loop with no keys loaded. After a failed attempt, a null read keeps it looping.
			do {
				if (!isSuccess) {
					System.out.println("Swift SSO PrivateKey Password is invalid.");
				}

				// Returns null at end of input; initSignatureKeyMap is then skipped and isSuccess
				// keeps its last value.
				String inputPasswd = this.inputPrivateKeyPasswd();

				if (inputPasswd != null) {
					isSuccess = initSignatureKeyMap(inputPasswd);
				}
			} while (!isSuccess);
		}
	}

	/**
     * <p>
     * 함수설명 : Process Service
     * </p>
     */
	public void service(HttpServletRequest request, HttpServletResponse response) {

		try {
			LOG.debug("[RQ]RequestController Service Called!");
			/**
			 * *** Access Log 남기기 작업
			 */
			AccessLogMessage accessLogMessage = new AccessLogMessage(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// The access line is written before the command is parsed, so reload calls and failing
			// requests are logged too.
			ACCESS_LOG.info(accessLogMessage.getAccessLogMessage());
			LOG.debug("[RQ]Write Access Log Complete!");

			/* * Request command 생성
			 * **************************************** */
			String command = request.getRequestURI();
			// Strips the context path: with context /sp, /sp/SSO/login becomes /SSO/login. In the
			// root context the path is empty, indexOf returns 0 and substring(0) leaves the URI
			// unchanged.
			if (command.indexOf(request.getContextPath()) == 0) {
				command = command.substring(request.getContextPath().length());
			}

			LOG.debug("[RQ] Request command was {}!", command);

			/*
			 * 재기동을 위한 부분이 여기서 처리된다. 특정 명령어가 들어올때
			 */
			if ("/SSO/reload".equals(command)) {
				// 재기동
				LOG.info("Configuration Reload called! request USER IP:{}", request.getRemoteAddr());
				// /SSO/reload is handled here, ahead of the command map, so it needs no entry in
				// that map.
				reload(request, response);
				return;
			}

			/* * ConfigurationManager 조회
			 * **************************************** */
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			/* * SessionCacheManager 조회
			 * **************************************** */
			SpSessionManager sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");

			/* * Metadata Object 초기화
			 * **************************************** */
			this.initMetadataProviderMap();

			/* * 커맨드에 맞는 명령 구문 실행
			 * **************************************** */
			CommandProcess commandProcess = null;

			// Unchecked cast: the attribute holds the Map from configurationManager.getCommandMap,
			// set by init and reload.
			@SuppressWarnings("unchecked")
			Map<String, String> commandMap = (Map<String, String>) application.getAttribute("SwiftCommandMap");
			// The map gives a fully qualified class name for each command path. A new instance is
			// made for every request, so implementations need an accessible no-argument
			// constructor, and each request gets its own object.
			Class<?> commandClass = Class.forName(commandMap.get(command));
			commandProcess = (CommandProcess) commandClass.newInstance();

			if (commandProcess == null) {
				LOG.debug("[RQ] Getting CommandProcess Failed!");
				throw new SwiftProcessException(7214, SwiftErrorHandler.getErrorMessage(7214, command));
			}

			LOG.debug("[RQ] Getting CommandProcess complete!");

			/* * SessionID 체크 하고 쿠키에 sessionID 생성하기
			 * **************************************** */
			String userSessionCookie = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);

			// Only a request without the SP session cookie gets a new session ID; an existing
			// cookie value is not checked against the session cache here.
			if (userSessionCookie == null) {
				// Session ID를 생성합니다.
				LOG.debug("[RQ] Start set SP Session ID!");
				String sessionID = sessionCacheManager.generateSessionID();

				LOG.debug("[RQ] Generate Session ID complete");

				// A Cookie@useDomain value of TRUE, in any letter case, scopes the cookie to the
				// configured Domain; any other value calls the setCookie overload without a
				// domain, and a null value throws.
				String useDomain = configurationManager.getAttributeValue("Cookie", "useDomain");
				// domain을 이용할 경우
				if ("TRUE".equals(useDomain.toUpperCase())) {
					LOG.debug("[RQ] useDomain true");
					String domain = configurationManager.getElementValue("Domain");
					BaseUtil.setCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME, sessionID, domain);

				}
				// domain을 이용하지 않을때
				else {
					LOG.debug("[RQ] useDomain false");
					BaseUtil.setCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME, sessionID);
				}
				// setCookie keeps the value for the request; the new cookie is the browser's only.
				request.removeAttribute(BaseUtil.COOKIE_ATTRIBUTE + ConfigurationManager.SP_SESSION_COOKIE_NAME);
			}

			LOG.debug("[RQ] Starting CommandProcess!");
			// The command writes the response itself; exceptions it throws fall into the catches
			// below.
			commandProcess.requestProcess(request, response);
			return;

		} catch (SwiftProcessException e) {
			// Process and configuration errors are shown with their own codes; an IOException
			// while writing the error page is ignored.
			LOG.error("에러코드 : " + e.getCode(), e);
			try {
				SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			} catch (IOException ix) {
			}
			return;
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			try {
				SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
			} catch (IOException ix) {
			}
			return;
		} catch (Exception e) {
			// Every other exception is reported as 7600, for example a command path with no
			// mapping (Class.forName gets null) or a null configuration value.
			LOG.error("에러코드 : 7600", e);

			try {
				SwiftErrorTemplate.errorTemplate(response, 7600, e);
			} catch (IOException ix) {
			}
			return;
		}
	}

	/**
     * <p>
     * 함수설명 : Create Manager
     * </p>
     */
	private void createManager() throws SwiftProcessException {
		// Rebuilds configuration, logging and caches. SPConfigFilePath and SwiftCacheManager are
		// published as soon as they are known; the configuration and the cache-backed managers are
		// published only at the end, after everything else succeeded.
		try {

			boolean SPSystemFirst = false;

			// web.xml Parameter
			SPSystemFirst = StrUtils.isTrue(this.getServletConfig().getInitParameter("SPSystemFirst"), SPSystemFirst);
			String SPConfigFilePath = this.getServletConfig().getInitParameter("SPConfigFilePath");
			SwiftHomeDir = this.getServletConfig().getInitParameter("SwiftHomeDir");

			String sysSPConfigFilePath = System.getProperty("SPConfigFilePath");
			// Falls back from the init parameter to the system property, and the property also
			// wins when SPSystemFirst is set and the property is not empty. Example: with an empty
			// init parameter and the property /etc/sp.xml, the result is /etc/sp.xml whatever
			// SPSystemFirst is.
			if (StrUtils.isEmpty(SPConfigFilePath)) {
				SPConfigFilePath = sysSPConfigFilePath;
			}
			if (SPSystemFirst && StrUtils.isNotEmpty(sysSPConfigFilePath)) {
				SPConfigFilePath = sysSPConfigFilePath;
			}

			String sysSwiftHomeDir = System.getProperty("SwiftHomeDir");
			// SwiftHomeDir falls back to the web app's real root, not to the system property; the
			// property is used only when SPSystemFirst is set. Example: with no init parameter,
			// SPSystemFirst false and the property /opt/swift, the result is the web app root.
			if (StrUtils.isEmpty(SwiftHomeDir)) {
				SwiftHomeDir = application.getRealPath("/");
			}
			if (SPSystemFirst && StrUtils.isNotEmpty(sysSwiftHomeDir)) {
				SwiftHomeDir = sysSwiftHomeDir;
			}
			// Adds a trailing slash, so /opt/swift plus conf/log.xml becomes
			// /opt/swift/conf/log.xml.
			if (!SwiftHomeDir.endsWith("/")) {
				SwiftHomeDir += "/";
			}

			// Paths under WEB-INF are resolved inside the deployed web app and others are used as
			// given; if neither source gave a path, startsWith throws NullPointerException here.
			if (SPConfigFilePath.startsWith("/WEB-INF/") || SPConfigFilePath.startsWith("WEB-INF/")) {
				SPConfigFilePath = application.getRealPath(SPConfigFilePath);
			}

			LOG.debug("[RQ]SP Config File Path {}", SPConfigFilePath);
			LOG.debug("[RQ]SP SWIFT Home Dir {}", SwiftHomeDir);

			// Published early; init passes it on to AdminProcess.
			application.setAttribute("SPConfigFilePath", SPConfigFilePath);

			/* * ConfigurationManager 생성
			 * **************************************** */
			ConfigurationManager configurationManager = new ConfigurationManager(SPConfigFilePath, "SwiftSP");

			/* * Log Configuration
			 * **************************************** */
			String logConfigFilePath = SwiftHomeDir + configurationManager.getElementValue("LogConfigFilePath");

			// A missing logging file throws SwiftProcessException with code 9005, which the last
			// catch passes on.
			checkFileExists(logConfigFilePath, 9005);

			String SPLogConfigType = this.getServletConfig().getInitParameter("SPLogConfigType");
			// Only the exact value logback selects Logback; null or any other value sets up Log4j
			// from the same path.
			if(SPLogConfigType!=null && SPLogConfigType.equals("logback")) {
				//Setup logback with standard xml configuration
				SetupLogback setupLogback = new SetupLogback();
				setupLogback.setup(logConfigFilePath);
			}
			else {
				//Setup Log4j with standard xml configuration.
				SetupLog4j setupLog4j = new SetupLog4j();
				setupLog4j.setup(logConfigFilePath);
			}
			//alert log4j logger info
			String configLog = configurationManager.toString();
			// Puts a line break between adjacent tags, so <a><b> is logged as <a> and <b> on
			// separate lines.
			configLog = configLog.replaceAll("><", ">" + System.getProperty("line.separator") + "<");
			LOG.info("sp_config setting info String : " + configLog);

			LOG.info(BaseUtil.getConfigLog(configurationManager));
			
			/**
			 * ehCache 설정
			 * *****************************************
			 */
			String cacheConfigFilePath = SwiftHomeDir + configurationManager.getElementValue("CacheConfigFilePath");

			// Code 9004 marks a missing cache file.
			checkFileExists(cacheConfigFilePath, 9004);

			// Built from the file on every call; both managers below are constructed with this one
			// instance.
			CacheManager cacheManager = new CacheManager(cacheConfigFilePath);
			application.setAttribute("SwiftCacheManager", cacheManager);

			SpSessionManager sessionManager = new SpSessionCacheManagerImpl(cacheManager);
			ArtifactReferenceCacheManager artifactReferenceCacheManager = new ArtifactReferenceCacheManager(cacheManager);

			application.setAttribute("SwiftConfigurationManager", configurationManager);
			application.setAttribute("SwiftSessionCacheManager", sessionManager);
			application.setAttribute("SwiftArtifactReferenceCacheManager", artifactReferenceCacheManager); 

		} catch (FileNotFoundException e) {
			LOG.error("Error", e);
			throw new SwiftProcessException(e.getMessage());
		} catch (SAXException e) {
			LOG.error("Error", e);
			throw new SwiftProcessException(e.getMessage());
		} catch (ParserConfigurationException e) {
			LOG.error("Error", e);
			throw new SwiftProcessException(e.getMessage());
		} catch (IOException e) {
			LOG.error("Error", e);
			throw new SwiftProcessException(e.getMessage());
		} catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
			throw new SwiftProcessException(e.getCode(), e.getMessage());
		} catch (Exception e) {
			// Every failure here, including SwiftProcessException from checkFileExists, is logged
			// and passed on, so init and reload stop instead of going on with the old attributes.
			LOG.error("Error", e);
			throw e instanceof SwiftProcessException ? (SwiftProcessException) e : new SwiftProcessException(e.getMessage());
		}
	}

	/**
     * <p>
     * 함수설명 : Metadata Object 생성
     * </p>
     */
	private void createMetadataObject() throws SwiftProcessException {
		// Parses the file named by MetadataFilePath into the SwiftMetadataObject attribute. A
		// missing file throws 9001 to the caller, but parse, unmarshalling and configuration
		// errors are only logged and leave any previous attribute in place.
		FileInputStream fis = null;
		try {
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");

			// Saml 2.0 Metadata
			String metadataFilePath = SwiftHomeDir + configurationManager.getElementValue("MetadataFilePath");
			checkFileExists(metadataFilePath, 9001);
			/* * Create Root Metadata Object
			 * **************************************** */
			BasicParserPool parser = new BasicParserPool();
			fis = new FileInputStream(metadataFilePath);
			Document doc = parser.parse(fis);
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(doc.getDocumentElement());
			// The root element must be an EntityDescriptor; any other root throws
			// ClassCastException, which is not caught here and reaches init or reload.
			EntityDescriptor metadataObject = (EntityDescriptor) unmarshaller.unmarshall(doc.getDocumentElement());
			application.setAttribute("SwiftMetadataObject", metadataObject);

		} catch (FileNotFoundException e) {
			LOG.error("Error", e);
		} catch (XMLParserException e) {
			LOG.error("Error", e);
		} catch (UnmarshallingException e) {
			LOG.error("Error", e);
		} catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
		} catch (IOException e) {
			LOG.error("Error", e);
		} finally {
			// The stream is closed on every path, including a parse failure.
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
		}
	}

	/**
     * <p>
     * 함수설명 : Metadata Object 생성
     * </p>
     */
	private void initMetadataProviderMap() {

		// SAML 2.0 Metadata
		LOG.debug("[RQ] Start Metadata initializing!");
		// Created on the first request and after each reload; later requests only add missing
		// agents to the existing map.
		if (metadataProviderMap == null) {
			LOG.debug("[RQ] metadataProviderMap is null!");
			metadataProviderMap = new Hashtable<String, EntityDescriptor>();
			application.setAttribute("SwiftMetadataProviderMap", metadataProviderMap);
		} else {
			LOG.debug("[RQ] metadataProviderMap is not null!");
		}

		try {
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");

			// An unchecked exception for one agent, such as a null Metadata@isDefault, leaves the
			// loop through the outer catch, so the agents after it are not tried until the next
			// request.
			List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
			for (String agentID : agentIDList) {

				// Entries are stored under the digest of the entity ID read from the metadata,
				// while this check digests the agent ID, so an agent is skipped only when its ID
				// digests to the key of a loaded entity.
				if (!metadataProviderMap.containsKey(BaseUtil.MessageDigestEncode(agentID))) {

					String metadataType = configurationManager.getAgentAttributeValue(agentID, "Metadata", "isDefault");

					// FILE agents have no time gate: whenever the check above finds no entry, the
					// file is parsed again on that request. Values other than FILE or URL load
					// nothing.
					if ("FILE".equals(metadataType.toUpperCase())) {
						this.createMetadataProvider(agentID);
					} else if ("URL".equals(metadataType.toUpperCase())) {
						/*
						 * 시간 설정 시작 meta file 생성 시간 확인
						 */
						long lastTime = this.getTouchMetaLastTime(agentID);
						// For an agent with no recorded time, getTouchMetaLastTime returns one
						// hour before its own call, so lastTime + META_LOAD_DUR is at most curTime
						// and the hour test below lets the first fetch through.
						long curTime = System.currentTimeMillis();

						//최초 생성
						if (lastTime == 0) {
							this.createMetadataProviderUrl(agentID);
							this.setTouchMetaLastTime(agentID, curTime);
						}
						//1시간 이후
						else if ((lastTime + META_LOAD_DUR) <= curTime) {
							// Example: after a fetch at 10:00, a request at 10:30 gives 10:00 + 1h
							// > 10:30 and is skipped, while one at 11:00 or later fetches again.
							this.createMetadataProviderUrl(agentID);
							// createMetadataProviderUrl logs its checked failures itself, so the
							// time is recorded even when nothing was loaded and the next try waits
							// an hour; an unchecked failure skips this line.
							this.setTouchMetaLastTime(agentID, curTime);
						}
						else {
							LOG.info(agentID + " Meta Not Loaded");
						}
						/* 시간 설정 끝 */
						
					}
				}
			}
			LOG.debug("[RQ] metadataProviderMap initializing complete!");

		} catch (Exception e) {
			// Errors are only logged, so service goes on to the command even when metadata is
			// incomplete.
			LOG.error("Error", e);
		}
	}

	/* 시간 설정용 변수 시작 */
	private static final long META_LOAD_DUR = 60*60*1000;
	/**
	 * Maps each agent ID to the System.currentTimeMillis of its last URL fetch attempt;
	 * META_LOAD_DUR is 60*60*1000 = 3,600,000 ms, one hour.
	 */
	private Map<String,Long> metaLoadTimeMap = new Hashtable<String,Long>();
	private long getTouchMetaLastTime(String agentID){
		long lastTime = 0;
		if(metaLoadTimeMap.get(agentID)!=null) {
			lastTime = metaLoadTimeMap.get(agentID).longValue();
		}

		// A missing or zero entry becomes now minus one hour, so callers never get 0 back.
		if(lastTime==0) {
			lastTime = System.currentTimeMillis()-META_LOAD_DUR;
		}
		return lastTime;
	}
	private void setTouchMetaLastTime(String agentID, long lastTime){
		metaLoadTimeMap.put(agentID, lastTime);
	}
	/* 시간 설정용 변수 끝 */

	/**
     * <p>
     * 함수설명 : Metadata Provider 생성
     * </p>
     */
	private void createMetadataProvider(String agentID) {

		// Loads one agent's metadata from its own MetadataFilePath into metadataProviderMap. Each
		// checked failure, a missing file (9001) included, is logged and adds nothing for this
		// agent.
		FileInputStream fis = null;
		try {

			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");

			// Saml 2.0 Metadata
			String metadataFilePath = SwiftHomeDir + configurationManager.getAgentElementValue(agentID, "MetadataFilePath");
			checkFileExists(metadataFilePath, 9001);
			/* * Create Root Metadata Object
			 * **************************************** */
			BasicParserPool parser = new BasicParserPool();
			fis = new FileInputStream(metadataFilePath);
			Document doc = parser.parse(fis);
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(doc.getDocumentElement());
			EntityDescriptor samlEntityDescriptor = (EntityDescriptor) unmarshaller.unmarshall(doc.getDocumentElement());

			// The map key comes from the entityID inside the file, not from agentID.
			String entityID = samlEntityDescriptor.getEntityID();

			metadataProviderMap.put(BaseUtil.MessageDigestEncode(entityID), samlEntityDescriptor);
		} catch (FileNotFoundException e) {
			LOG.error("Error", e);
		} catch (XMLParserException e) {
			LOG.error("Error", e);
		} catch (UnmarshallingException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (NoSuchProviderException e) {
			LOG.error("Error", e);
		} catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
	    } catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
	    } catch (IOException e) {
			LOG.error("Error", e);
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
		}
	}

	/**
     * <p>
     * 함수설명 : Metadata Provider 생성
     * </p>
     */
	private void createMetadataProviderUrl(String agentID) {

		// Fetches one agent's metadata from MetadataURLPath, checks its signature against the
		// agent's key and stores the EntityDescriptor under the digest of its entity ID.
		try {

			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");

			// Saml 2.0 Metadata
			String metadataURLPath = configurationManager.getAgentElementValue(agentID, "MetadataURLPath");

			Map<String, PublicKey> agentPublicKeyMap = (Map<String, PublicKey>) application.getAttribute("SwiftAgentPublicKeyMap");
			// If SwiftAgentPublicKeyMap was never published, agentPublicKeyMap is null and this
			// get throws, which ends the caller's agent loop.
			RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap.get(agentID);

			BasicCredential credential = org.opensaml.xml.security.SecurityHelper.getSimpleCredential(publicKey, null);
			StaticCredentialResolver credResolver = new StaticCredentialResolver(credential);
			// Explicit-key trust: a signature is accepted only when it verifies with the key in
			// the credential above, and one that does not makes initialize throw
			// MetadataProviderException.
			SignatureTrustEngine signatureTrustEngine = new ExplicitKeySignatureTrustEngine(credResolver, Configuration.getGlobalSecurityConfiguration()
			    .getDefaultKeyInfoCredentialResolver());
			SignatureValidationFilter filter = new SignatureValidationFilter(signatureTrustEngine);
			/* * Create Root Metadata Object
			 * **************************************** */
			BasicParserPool parser = new BasicParserPool();
			// 5000 is the HTTP request timeout in milliseconds.
			HTTPMetadataProvider metadataProvider = new HTTPMetadataProvider(metadataURLPath, 5000);
			metadataProvider.setParserPool(parser);
			metadataProvider.setMetadataFilter(filter);
			metadataProvider.initialize();
			// getMetadata returns the root object; any root other than an EntityDescriptor throws
			// ClassCastException here, which this method does not catch.
			EntityDescriptor samlEntityDescriptor = (EntityDescriptor) metadataProvider.getMetadata();
			// Only this copy is kept, so the provider and its refresh timer are released here.
			metadataProvider.destroy();

			String entityID = samlEntityDescriptor.getEntityID();
			metadataProviderMap.put(BaseUtil.MessageDigestEncode(entityID), samlEntityDescriptor);
		} catch (MetadataProviderException e) {
			// Fetch, parse and signature failures are logged, and nothing is stored for the agent.
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (NoSuchProviderException e) {
			LOG.error("Error", e);
		} catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
		}
	}

	/**
     * <p>
     * 함수설명 : RequestController의 서명용 공개키 및 개인키를 Map 형식으로 설정합니다. 설정이 완료된 후에는
     * SwiftMySignatureKeyMap 이름으로 application 변수에 저장합니다.
     * 상대 Agent의 공개키는 SwiftAgentPublicKeyMap 이름으로 application 변수에 저장합니다.
     * </p>
     */
	private void initSignatureKeyMap() {

		// Takes the private key password from the PrivateKeyPasswd element. UseSwiftCert TRUE
		// selects GetSamlPubKey and GetSamlKey; any other value selects GetPubKey and GetPriKey.
		try {
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			Map<String, Key> mySignatureKeyMap = new Hashtable<String, Key>();
			/*
			 * RequestController의 서명용 공개키/개인키를 설정합니다.
			 */
			String myPublicKeyFilePath = SwiftHomeDir + configurationManager.getElementValue("PublicKeyPath");
			String myPrivateKeyFilePath = SwiftHomeDir + configurationManager.getElementValue("PrivateKeyPath");
			String encPrivateKeyPasswd = configurationManager.getElementValue("PrivateKeyPasswd");
			// Both key files must exist (code 9002) before either is read; the agents' key files
			// get no such check.
			checkFileExists(myPublicKeyFilePath, 9002);
			checkFileExists(myPrivateKeyFilePath, 9002);
			RSAPublicKey myPublicKey;
			RSAPrivateKey myPrivateKey;

			String useSwiftCert = configurationManager.getElementValue("UseSwiftCert");
			if ("TRUE".equals(useSwiftCert.toUpperCase())) {
				myPublicKey = (RSAPublicKey) SecurityHelper.GetSamlPubKey(myPublicKeyFilePath);
				myPrivateKey = (RSAPrivateKey) SecurityHelper.GetSamlKey(myPrivateKeyFilePath, encPrivateKeyPasswd);
				mySignatureKeyMap.put("myPublicKey", myPublicKey);
				mySignatureKeyMap.put("myPrivateKey", myPrivateKey);
			} else {
				myPublicKey = (RSAPublicKey) SecurityHelper.GetPubKey(myPublicKeyFilePath);
				myPrivateKey = (RSAPrivateKey) SecurityHelper.GetPriKey(SecurityHelper.ReadFile(myPrivateKeyFilePath), encPrivateKeyPasswd);
				mySignatureKeyMap.put("myPublicKey", myPublicKey);
				mySignatureKeyMap.put("myPrivateKey", myPrivateKey);
			}
			// Published before the agent keys are read, so if an agent key fails, the new own-key
			// map is in place while SwiftAgentPublicKeyMap keeps its previous value.
			application.setAttribute("SwiftMySignatureKeyMap", mySignatureKeyMap);

			/*
			 * 상대 Agent의 key를 설정합니다.
			 */
			Map<String, PublicKey> agentPublicKeyMap = new Hashtable<String, PublicKey>();

			List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
			for (String agentID : agentIDList) {
				String publicKeyFilePath = SwiftHomeDir + configurationManager.getAgentElementValue(agentID, "PublicKeyPath");
				RSAPublicKey publicKey = null;
				String agentUseSwiftCert = configurationManager.getAgentElementValue(agentID, "UseSwiftCert");
				if ("TRUE".equals(agentUseSwiftCert.toUpperCase())) {
					publicKey = (RSAPublicKey) SecurityHelper.GetSamlPubKey(publicKeyFilePath);
				} else {
					publicKey = (RSAPublicKey) SecurityHelper.GetPubKey(publicKeyFilePath);
				}

				// Keyed by agent ID, the same ID that createMetadataProviderUrl uses to find the
				// key.
				agentPublicKeyMap.put(agentID, publicKey);
			}

			application.setAttribute("SwiftAgentPublicKeyMap", agentPublicKeyMap);
		} catch (Exception e) {
			// Failures are only logged, and this form returns nothing, so its caller cannot tell
			// whether the keys loaded.
			LOG.error("Error", e);
		}
	}

	/**
     * <p>
     * 함수설명 : 콘솔에서 입력받은 Password로 RequestController의 서명용 공개키 및 개인키를 Map 형식으로 설정합니다.
     * 설정이 완료된 후에는 SwiftMySignatureKeyMap 이름으로 application 변수에 저장합니다.
     * 상대 Agent의 공개키는 SwiftAgentPublicKeyMap 이름으로 application 변수에 저장합니다.
     * </p>
     */
	private boolean initSignatureKeyMap(String inputPasswd) {

		// Same steps as the no-argument form, but the private key is read with the console
		// password, and true is returned only after both maps were published.
		try {
			ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			Map<String, Key> mySignatureKeyMap = new Hashtable<String, Key>();
			/*
			 * RequestController의 서명용 공개키/개인키를 설정합니다.
			 */
			String myPublicKeyFilePath = SwiftHomeDir + configurationManager.getElementValue("PublicKeyPath");
			String myPrivateKeyFilePath = SwiftHomeDir + configurationManager.getElementValue("PrivateKeyPath");
			checkFileExists(myPublicKeyFilePath, 9002);
			checkFileExists(myPrivateKeyFilePath, 9002);
			RSAPublicKey myPublicKey;
			RSAPrivateKey myPrivateKey;

			String useSwiftCert = configurationManager.getElementValue("UseSwiftCert");
			if ("TRUE".equals(useSwiftCert.toUpperCase())) {
				myPublicKey = (RSAPublicKey) SecurityHelper.GetSamlPubKey(myPublicKeyFilePath);
				myPrivateKey = (RSAPrivateKey) SecurityHelper.GetSamlKeyByInputPasswd(myPrivateKeyFilePath, inputPasswd);
				mySignatureKeyMap.put("myPublicKey", myPublicKey);
				mySignatureKeyMap.put("myPrivateKey", myPrivateKey);
			} else {
				myPublicKey = (RSAPublicKey) SecurityHelper.GetPubKey(myPublicKeyFilePath);
				myPrivateKey = (RSAPrivateKey) SecurityHelper.GetPriKeyByInputPasswd(SecurityHelper.ReadFile(myPrivateKeyFilePath), inputPasswd);
				mySignatureKeyMap.put("myPublicKey", myPublicKey);
				mySignatureKeyMap.put("myPrivateKey", myPrivateKey);
			}
			application.setAttribute("SwiftMySignatureKeyMap", mySignatureKeyMap);

			/*
			 * 상대 Agent의 key를 설정합니다.
			 */
			Map<String, PublicKey> agentPublicKeyMap = new Hashtable<String, PublicKey>();

			List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
			for (String agentID : agentIDList) {
				String publicKeyFilePath = SwiftHomeDir + configurationManager.getAgentElementValue(agentID, "PublicKeyPath");
				RSAPublicKey publicKey = null;
				String agentUseSwiftCert = configurationManager.getAgentElementValue(agentID, "UseSwiftCert");
				if ("TRUE".equals(agentUseSwiftCert.toUpperCase())) {
					publicKey = (RSAPublicKey) SecurityHelper.GetSamlPubKey(publicKeyFilePath);
				} else {
					publicKey = (RSAPublicKey) SecurityHelper.GetPubKey(publicKeyFilePath);
				}

				agentPublicKeyMap.put(agentID, publicKey);
			}

			application.setAttribute("SwiftAgentPublicKeyMap", agentPublicKeyMap);
			return true;
		} catch (Exception e) {
			LOG.error("Error", e);
			// Any failure returns false, which makes loadSignatureKeys prompt again.
			return false;
		}
	}

	/**
     * <p>
     * 설명 : System/Cache Failure Error Url
     * </p>
     */
	private String getErrorUrl() {

		ConfigurationManager configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		try {
			// Puts ../ before the ErrorPage element value; returns null when reading that element
			// fails.
			return "../" + configurationManager.getElementValue("ErrorPage");
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			return null;
		}
	}

	/**
     * <p>
     * 함수설명 : PrivateKey Password
     * </p>
     */
	private String inputPrivateKeyPasswd() throws IOException {

		// Writes the prompt to standard output; the answer is read from standard input.
		System.out.println("Please Input type to Swift SSO PrivateKey Password : ");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		// Returns the line without its terminator, or null at end of input.
		return in.readLine();

	}
	/**
     * <p>
     * 설명 : File Exist Check
     * </p>
     * 
     * @param filePath
     *            , errorCode
     */
	public void checkFileExists(String filePath, int errorCode) throws SwiftProcessException {
		// A null path fails with code 9000 and a missing file with the caller's code; both
		// messages end with the path.
		if(filePath != null) {
			File f = new File(filePath);
			if(!f.exists()) {
				throw new SwiftProcessException(errorCode, SwiftErrorHandler.getErrorMessage(errorCode) + filePath);
			}
		} else {
			throw new SwiftProcessException(9000, SwiftErrorHandler.getErrorMessage(9000) + filePath);
			
		}
	}
}
