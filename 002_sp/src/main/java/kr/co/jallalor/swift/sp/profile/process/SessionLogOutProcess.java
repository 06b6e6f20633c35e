/*
 * Ends a user's SP session without a SAML message exchange and sends the browser on to a partner's
 * "/sessionLogOut" endpoint. requestProcess loads managers from ServletContext attributes into
 * instance fields and requires the SP session cookie. It then calls sessionLogOutProcess whether
 * or not the cache still holds that session. sessionLogOutProcess destroys the cached session,
 * removes the cookie and invalidates the HttpSession, then picks the target URL from the entity_id
 * parameter or the configured SwiftIDP entity. It checks RelayState and RSP and redirects. Errors
 * are logged and rendered through SwiftErrorTemplate.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.PublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.configuration.SwiftConfigurationException;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.StrUtils;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 세션 로그아웃 요청에 대한 처리 클래스
 * SwiftSP에서 켄텍스트 자원에 적절한값을 설정하기 위한 콘트롤러
 */
public class SessionLogOutProcess implements CommandProcess {

	/**
	 * These fields are set by requestProcess and read by sessionLogOutProcess, so
	 * sessionLogOutProcess depends on requestProcess having run first.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private Map<String, PublicKey> agentPublicKeyMap;
	private static final Logger LOG = LoggerFactory.getLogger(SessionLogOutProcess.class);
	private static final Logger AUDIT_LOG = LoggerFactory.getLogger("SwiftAuditLog");

	public void requestProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			session = request.getSession();
			application = session.getServletContext();
			configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			artifactReferenceCacheManager = 
					(ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
			mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
			agentPublicKeyMap = (Map<String, PublicKey>) application.getAttribute("SwiftAgentPublicKeyMap");
			
			// A missing cookie is the only condition here that stops logout, with code 7210.
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			if (userSessionToken == null) {
				throw new SwiftProcessException(7210, 
						SwiftErrorHandler.getErrorMessage(7210, ConfigurationManager.SP_SESSION_COOKIE_NAME));
			}
			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
			
			String sessionID = userSessionToken;
			Session thisSession = sessionCacheManager.getSession(sessionID);
			// Both branches make the same call, so a cookie naming an expired or unknown session
			// is still cleared and the browser is still redirected.
			if (thisSession != null) {
				LOG.debug("기존 Session 값이 있습니다.");
				sessionLogOutProcess(request, response, sessionID);
			}
			else {
				LOG.debug("캐시 세션에 해당 세션이 없습니다.");
				sessionLogOutProcess(request, response, sessionID);
			}
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

	/**
	 * Clears local session state first, then builds the partner's logout URL from request
	 * parameters and configuration, then redirects.
	 */
	private void sessionLogOutProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 
			throws IOException, ServletException {
		try {
			// Cleanup comes before the RelayState and RSP checks, so an invalid parameter still
			// leaves the user logged out and only the redirect is replaced by an error page.
			sessionCacheManager.destroySession(sessionID);
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			session.invalidate();
			LOG.debug("Session Remove : {}", sessionID);
			
			String entity_id = request.getParameter("entity_id");
			String RelayState = request.getParameter("RelayState");
			String RSP = request.getParameter("RSP");
			
			String returnUrl = "";
			// Without entity_id, the entityID attribute of the SwiftIDP configuration element
			// picks the agent whose URL is used; with it, that entity's own configured URL is
			// used.
			if (entity_id == null) {
				String idp_entity_id = configurationManager.getAttributeValue("SwiftIDP", "entityID");
				LOG.info("SessionLogOut : IDP Entity ID=" + idp_entity_id);
				returnUrl = configurationManager.getAgentElementValue(idp_entity_id, "URL");
			} else {
				returnUrl =	configurationManager.getAgentElementValue(entity_id, "URL");
			}

			// Only non-empty values are checked, so an absent or empty RelayState or RSP passes
			// and becomes an empty query value below.
			if (StrUtils.isNotEmpty(RelayState) && !BaseUtil.isValidRelayState(RelayState))
			{
				throw new SwiftProcessException(7237, "Parameter RelayState 이 올바르지 않습니다.");
			}
			if (StrUtils.isNotEmpty(RSP) && !BaseUtil.isValidRelayState(RSP))
			{
				throw new SwiftProcessException(7238, "Parameter RSP 이 올바르지 않습니다.");
			}

			// A null RelayState or RSP becomes an empty value, and a present one is URL-encoded. For
			// example, URL X, RelayState "a b" and RSP r1 give
			// X/sessionLogOut?RelayState=a+b&RSP=r1.
			String responseURL = returnUrl + "/sessionLogOut?RelayState="
					+ (RelayState == null ? "" : URLEncoder.encode(RelayState, "UTF-8"))
					+ "&RSP=" + (RSP == null ? "" : URLEncoder.encode(RSP, "UTF-8"));

			LOG.info("SessionLogOut : responseURL=" + responseURL);
			// The redirect is the only output on success.
			response.sendRedirect(responseURL);
		} catch (SwiftConfigurationException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			SwiftErrorTemplate.errorTemplate(response, e.getCode(), e);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}

}
