/*
 * Per-request facade that a service-provider web application uses to create, look up and remove
 * its own login session and to read SP and IdP settings. The constructor takes the shared
 * ConfigurationManager and SpSessionManager from servlet context attributes, so both must be
 * registered there before an instance is built. Sessions are found through the SP session cookie.
 * The create methods store a session in the cache and write its ID into that cookie, and later
 * calls read the cookie back to fetch the Session. The void and boolean methods log checked
 * crypto, decoding and configuration exceptions and return their default result, while the getters
 * pass those exceptions to the caller.
 */
package kr.co.jallalor.swift.sp.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPApiManager {

	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ServletContext application;
	/**
	 * The request and response are kept so that every cookie read and write acts on the same
	 * exchange, which ties an instance to a single request.
	 */
	private HttpServletRequest userRequest;
	private HttpServletResponse userResponse;

	private final static Logger LOG = LoggerFactory.getLogger(SPApiManager.class);

	public SPApiManager(HttpServletRequest request, HttpServletResponse response){
		// getSession() with no argument creates a container session if the request has none, so
		// building this object always leaves one behind.
		application = request.getSession().getServletContext();
		configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
		userRequest = request;
		userResponse = response;
	}

	/**
	 * Creates a cache session with an ID chosen by SpSessionManager and returns that ID. If the
	 * cookie already resolves to a session, nothing is created and null is returned. Null is also
	 * returned when an exception is logged.
	 */
	public String createSPSession(String userID){
		String sessionID = null;
		try{
			Session session = getUserSession();
			if(session == null){
				String useDomain = configurationManager.getAttributeValue("Cookie", "useDomain");
				// The useDomain attribute of the Cookie setting is compared case-insensitively, so
				// "true" or "True" both scope the cookie to the configured Domain. Any other value
				// writes the cookie without a domain.
				if("TRUE".equals(useDomain.toUpperCase())){
					String domain = configurationManager.getElementValue("Domain");
					session = sessionCacheManager.createSession(userID);
					sessionID = session.getSessionID();
					BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, sessionID, domain);
				}else{
					session = sessionCacheManager.createSession(userID);
					sessionID = session.getSessionID();
					BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, sessionID);

				}
				LOG.debug("Create New User Session!! - userid:{}", userID);
			}else{
				LOG.debug("Exist User Session!!, userid:{}", userID);

			}

		}catch(InvalidKeyException e){
			LOG.error("Error", e);
		}catch(NoSuchAlgorithmException e){
			LOG.error("Error", e);
		}catch(InvalidKeySpecException e){
			LOG.error("Error", e);
		}catch(Base64DecodingException e){
			LOG.error("Error", e);
		}catch(UnsupportedEncodingException e){
			LOG.error("Error", e);
		}catch (NoSuchProviderException e) {
			LOG.error("Error", e);
		}catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
		}
		return sessionID;
	}

	/**
	 * Variant where the caller supplies the session ID. It returns true only when a new session
	 * was created, so an existing session yields false, unlike the three-argument form.
	 */
	public boolean createSPSession(String sessionID, String userID) {
		boolean result = false;

		try {
			Session session = getUserSession();
			if(session == null){
				String useDomain = configurationManager.getAttributeValue("Cookie", "useDomain");
				if("TRUE".equals(useDomain.toUpperCase())){
					String domain = configurationManager.getElementValue("Domain");
					// Delegates so that the domain-scoped cookie is written. That method looks up
					// the cookie's session again, and here that session is already known to be
					// absent.
					result = createSPSession(sessionID, userID, domain);
				}else{
					session = sessionCacheManager.createSPSession(sessionID, userID);
					BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, session.getSessionID());
					LOG.debug("Create New User Session!! - sessionid:{}, userid:{}",sessionID, userID);
					result = true;
				}

			}
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}  catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
		}


		return result;
	}

	/**
	 * Writes the cookie with the given domain. It returns true whenever no exception occurs,
	 * including when a session already exists and nothing is created.
	 */
	public boolean createSPSession(String sessionID, String userID, String domain) {

		boolean result = false;
		try {
			Session session = getUserSession();
			if(session == null){
				session = sessionCacheManager.createSPSession(sessionID, userID);
				BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, session.getSessionID(), domain);
				LOG.debug("Create New User Session!! - sessionid:{}, userid:{}, domain{}", sessionID, userID, domain);
			}
			result = true;
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	/**
	 * Destroys the cache entry named by the cookie when the cookie resolves to a session. The
	 * cookie itself is not rewritten here. Returns false when no session is found or an exception
	 * is logged.
	 */
	public boolean removeSPUserSession() {
		boolean result = false;
		try {
			Session session = getUserSession();
			if(session != null){
				String sessionid = BaseUtil.getCookie(userRequest, ConfigurationManager.SP_SESSION_COOKIE_NAME);
				if(sessionCacheManager.getSession(sessionid) != null){
					sessionCacheManager.destroySession(sessionid);
				}
				result = true;
			}else{
				LOG.info("Is not exist Session!!");
			}
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	public boolean existSPUserSession(){
		boolean result = false;
		try {
			Session session = getUserSession();
			if(session != null){
				result = true;
			}else{
				LOG.debug("Is not exist Session!!");
			}
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	/**
	 * Checks a session ID given by the caller instead of the cookie. A null ID counts as absent.
	 */
	public boolean existSPUserSession(String sessionid){
		boolean result = false;
		try {
			Session session = getUserSession(sessionid);
			if(session != null){
				result = true;
			}else{
				LOG.debug("Is not exist Session!!");
			}
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	/**
	 * Stores the info map under the info object's entity ID in the named session, then writes the
	 * changed session back with updateUserSession so the cache holds the new state.
	 */
	public boolean addUserSessionInfo(String sessionID, SPSessionInformation sessionInfo){

		boolean result = false;
		try {
			Session session = getUserSession(sessionID);
			if(session != null){
				session.setSessionInformation(sessionInfo.getEntityID(), sessionInfo.getInfoMap());
				sessionCacheManager.updateUserSession(sessionID, session);
				result = true;
			}else{
				LOG.info("Is not exist Session!!");
			}

		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	/**
	 * Removes one entry, keyed as in addUserSessionInfo, from the session object that the cookie
	 * resolves to. Returns false when there is no such session.
	 */
	public boolean removeUserSessionInfo(String key){

		boolean result = false;
		try {
			Session session = getUserSession();
			if(session != null){
				session.removeSessionInformation(key);
				result = true;
			}else{
				LOG.info("Is not exist Session!!");
			}
		} catch (Base64DecodingException e) {
			LOG.error("Error", e);
		} catch (InvalidKeyException e) {
			LOG.error("Error", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Error", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error", e);
		}
		return result;
	}

	/**
	 * Returns null when the request carries no SP session cookie. Otherwise it returns whatever
	 * the cache holds for the cookie value, which may also be null.
	 */
	public Session getUserSession()
			throws Base64DecodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		String userSessionCookie = BaseUtil.getCookie(userRequest, ConfigurationManager.SP_SESSION_COOKIE_NAME);
		if(userSessionCookie != null)
			return sessionCacheManager.getSession(userSessionCookie);
		else
			return null;
	}

	public Session getUserSession(String sessionID)
			throws Base64DecodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		if(sessionID != null)
			return sessionCacheManager.getSession(sessionID);
		else
			return null;
	}

	/**
	 * Precondition: the cookie must resolve to a session, because the lookup result is
	 * dereferenced directly.
	 */
	public String getUserID() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		return getUserSession().getUserID();
	}

	/**
	 * The authentication context index is kept in the session information under the key
	 * SwiftAuthnContextIndex, in an inner map that uses the same key. When that entry is absent,
	 * the default index "0" is returned.
	 */
	public String getAuthnIndex() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
		String authnIndex= null;
		Map<String, Object> swiftAuthnContextIndex = getUserSession().getSessionInformation().get("SwiftAuthnContextIndex");
		if(swiftAuthnContextIndex != null){
			authnIndex = (String) swiftAuthnContextIndex.get("SwiftAuthnContextIndex");
		}else{
			authnIndex = "0";
		}
		return authnIndex;
	}

	/**
	 * Maps the stored index to an AuthnContextClass class attribute. A stored "2" is parsed to 2
	 * and passed as the element index, while a missing entry falls back to the lookup without an
	 * index. A non-numeric stored value makes Integer.parseInt throw NumberFormatException.
	 */
	public String getAuthnClass() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, SwiftConfigurationException {
		String authnContextClass= null;
		Map<String, Object> swiftAuthnContextIndex = getUserSession().getSessionInformation().get("SwiftAuthnContextIndex");
		if(swiftAuthnContextIndex != null){
			int index = Integer.parseInt((String)swiftAuthnContextIndex.get("SwiftAuthnContextIndex"));
			authnContextClass = configurationManager.getAttributeValue("AuthnContextClass", "class",  index);
		}else{
			authnContextClass = configurationManager.getAttributeValue("AuthnContextClass", "class");
		}
		return authnContextClass;
	}

	/**
	 * Redirects the browser to the SP's own singleSignOn endpoint. With URL configured as U,
	 * RelayState r and entity_id e, the target is U/singleSignOn?RelayState=r&entity_id=e. Both
	 * values are appended exactly as passed, with no URL encoding here.
	 */
	public void executeSingleSignOn(String RelayState, String entity_id){

		try {
			// A configuration error here is logged before any redirect is attempted.
			StringBuilder responseURL = new StringBuilder(configurationManager.getElementValue("URL"));
			responseURL.append("/singleSignOn?");
			responseURL.append("RelayState=");
			responseURL.append(RelayState);
			responseURL.append("&entity_id=");
			responseURL.append(entity_id);

			userResponse.sendRedirect(responseURL.toString());
		} catch (IOException e) {
			LOG.error("Error", e);
		} catch (SwiftConfigurationException e) {
			LOG.error("Error", e);
		}

	}

	public String getEntityID() throws SwiftConfigurationException{
		return configurationManager.getElementValue("EntityID");
	}

	public String getUrl() throws SwiftConfigurationException{
		return configurationManager.getElementValue("URL");
	}

	public String getSLOUrl() throws SwiftConfigurationException{
		// The single logout endpoint is formed by appending /singleLogOutRequest to the configured
		// URL.
		return configurationManager.getElementValue("URL")+"/singleLogOutRequest";
	}

	public String getDefaultIdpEntityID() throws SwiftConfigurationException{
		return configurationManager.getAttributeValue("SwiftIDP", "entityID");
	}

	public String getDefaultIdpUrl() throws SwiftConfigurationException{
		// Resolves the default IdP in two steps: first the entityID attribute of SwiftIDP, then
		// that agent's URL element.
		return configurationManager.getAgentElementValue(getDefaultIdpEntityID(), "URL");
	}

	public String getAgentIdpUrl(String entityID) throws SwiftConfigurationException{
		return configurationManager.getAgentElementValue(entityID, "URL");
	}

	// 이부분 어떻게 처리할지 고민해야된다.
	public boolean isExpiredSession(String sessionID){
		// The expiry decision is left entirely to the session cache manager.
		return sessionCacheManager.isExpiredSession(sessionID);
	}

	/**
	 * The user's attributes are kept in the session information with the user ID itself as the
	 * key. The cookie session is looked up twice, once for the ID and once for the map.
	 */
	public HashMap<String, Object> getUserInfo() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		String userid = getUserSession().getUserID();
		return getUserSession().getSessionInformation().get(userid);
	}

	/**
	 * Raw cookie value, returned without checking that a cache session exists for it.
	 */
	public String getUserSessionID() throws UnsupportedEncodingException{
		return BaseUtil.getCookie(userRequest, ConfigurationManager.SP_SESSION_COOKIE_NAME);
	}
}
