/*
 * Captures a servlet request's time, client address, protocol, method, URL and a named session
 * cookie when constructed. It renders them as one pipe-delimited access log line.
 */
package kr.co.jallalor.swift.common.log;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogMessage {

	private static final String LOGGER_NAME = "SwiftAccessLog";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DELIMITER = "|";

	private Timestamp requestDate;
	private String remoteAddr;
	private String protocol;
	private String method;
	private String requestURL;
	private String sessionCookie = "";
	
	private static final Logger LOG = LoggerFactory.getLogger(AccessLogMessage.class);

	/**
	 * The timestamp is taken at construction, not when the message is formatted. The cookie value
	 * comes from BaseUtil.getCookie using the given cookie name.
	 */
	public AccessLogMessage(HttpServletRequest request, String sessionCookieName) throws UnsupportedEncodingException {
		requestDate = new Timestamp(System.currentTimeMillis());
		remoteAddr = request.getRemoteAddr();
		protocol = request.getProtocol();
		method = request.getMethod();
		requestURL = request.getRequestURL().toString();
		sessionCookie = BaseUtil.getCookie(request, sessionCookieName);
	}

	public Timestamp getRequestDate() {
		return requestDate;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public String getSessionCookie() {
		return sessionCookie;
	}

	/**
	 * Six fields are written in a fixed order, each followed by "|", so the line ends with a
	 * delimiter. A null value is appended as the text "null".
	 */
	public String getAccessLogMessage() {
		StringBuilder accessLog = new StringBuilder();

		// REG_DATE
		accessLog.append(new SimpleDateFormat(DATE_FORMAT).format(getRequestDate()));
		accessLog.append(DELIMITER);

		// USER_IP
		accessLog.append(getRemoteAddr());
		accessLog.append(DELIMITER);

		// PROTOCOL
		accessLog.append(getProtocol());
		accessLog.append(DELIMITER);

		// METHOD
		accessLog.append(getMethod());
		accessLog.append(DELIMITER);

		// REQUEST_URI
		accessLog.append(getRequestURL());
		accessLog.append(DELIMITER);

		// SESSION_COOKIE
		accessLog.append(getSessionCookie());
		accessLog.append(DELIMITER);

		return accessLog.toString();
	}
}
