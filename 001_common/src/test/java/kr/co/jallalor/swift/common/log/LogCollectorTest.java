/*
 * Drives LogCollector.execute for the three log tables against the in-memory H2 database bound by
 * IniswiftContextFactory. It then counts matching rows with plain SQL to see which column each
 * pipe-separated field reached. The access line comes from a proxied request, the audit line from
 * an AuditLogMessage, and the admin audit line is written by hand. Rows stay in the database
 * across tests, so each check filters on values unique to its test or compares counts before and
 * after.
 */
package kr.co.jallalor.swift.common.log;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** LogCollector.execute with the DataSource found through JNDI. */
public class LogCollectorTest {

	/**
	 * The unfiltered access count, extended with a WHERE clause in the first test and used as is
	 * for the before and after counts in the last.
	 */
	private static final String ACCESS_LINE = "SELECT COUNT(*) FROM SWIFT_ACCESS_LOG";

	@BeforeClass
	public static void bindDataSource() {
		// This must run before LogCollector creates its first InitialContext, because that context
		// reads the factory from this system property.
		IniswiftContextFactory.install();
	}

	@Test
	public void insertsOneRowForAnAccessAnAuditAndAnAdminAuditLine() throws Exception {
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getRemoteAddr", "10.0.0.7");
		answers.put("getProtocol", "HTTP/1.1");
		answers.put("getMethod", "GET");
		answers.put("getRequestURL", new StringBuffer("http://localhost/sp/SSO/metadata"));
		answers.put("getCookies", new Cookie[] {new Cookie("SP_SESSION", "access-cookie")});
		// Each HttpServletRequest method answers the value stored under its name, and any method
		// not in the map answers null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> answers.get(method.getName()));
		AuditLogMessage audit = new AuditLogMessage("http://localhost/sp", "user1", "SSO", "redirect", "POST", "WebSSO", "http://localhost/idp", "_audit1", "10.0.0.8");
		// The released attributes end up stored as a comma-terminated list, so the row check below
		// looks for "name,".
		audit.getReleasedAttributes().add("name");
		String adminAudit = "2020-03-04 05:06:07.000|http://localhost/sp|admin|ADMIN|UPDATE|sp_config.xml|LogLevel|DEBUG|";

		LogCollector collector = new LogCollector();
		assertEquals(1, collector.execute(LogCollector.SWIFT_ACCESS_LOG, new AccessLogMessage(request, "SP_SESSION").getAccessLogMessage()));
		assertEquals(1, collector.execute(LogCollector.SWIFT_AUDIT_LOG, audit.getAuditLogMessage()));
		assertEquals(1, collector.execute(LogCollector.SWIFT_ADMIN_AUDIT_LOG, adminAudit));

		assertEquals(1, IniswiftContextFactory.count(ACCESS_LINE + " WHERE USER_IP=? AND REQUEST_URI=? AND SESSION_COOKIE=?", "10.0.0.7", "http://localhost/sp/SSO/metadata", "access-cookie"));
		assertEquals(1, IniswiftContextFactory.count("SELECT COUNT(*) FROM SWIFT_AUDIT_LOG WHERE MESSAGE_ID=? AND RELEASED_ATTRIBUTES=? AND USER_IP=?", "_audit1", "name,", "10.0.0.8"));
		assertEquals(1, IniswiftContextFactory.count("SELECT COUNT(*) FROM SWIFT_ADMIN_AUDIT_LOG WHERE TO_CHAR(REG_DATE,'YYYY-MM-DD')=? AND KEY_=? AND VALUE_=?", "2020-03-04", "LogLevel", "DEBUG"));
	}

	@Test
	public void anEmptyFieldKeepsTheLaterValuesInTheirColumns() throws Exception {
		// The seventh field is empty but still counts as a column, so "sp_config.xml" must land in
		// TARGET_FILE and "removed" in VALUE_, not shifted one place left.
		String adminAudit = "2020-03-05 05:06:07.000|http://localhost/sp|admin|ADMIN|DELETE|sp_config.xml||removed|";
		assertEquals(1, new LogCollector().execute(LogCollector.SWIFT_ADMIN_AUDIT_LOG, adminAudit));
		assertEquals(1, IniswiftContextFactory.count("SELECT COUNT(*) FROM SWIFT_ADMIN_AUDIT_LOG WHERE TARGET_FILE=? AND VALUE_=?", "sp_config.xml", "removed"));
	}

	@Test
	public void aMalformedDateOrAnUnknownTypeInsertsNothing() throws Exception {
		int before = IniswiftContextFactory.count(ACCESS_LINE);
		LogCollector collector = new LogCollector();
		// The date here is not in the yyyy-MM-dd HH:mm:ss.SSS form that every accepted line uses,
		// and execute answers 0.
		assertEquals(0, collector.execute(LogCollector.SWIFT_ACCESS_LOG, "04/03/2020 05:06|10.0.0.7|HTTP/1.1|GET|http://localhost/sp|c|"));
		// An unknown table name is refused even with a well-formed line.
		assertEquals(0, collector.execute("SWIFT_OTHER_LOG", "2020-03-04 05:06:07.000|10.0.0.7|HTTP/1.1|GET|http://localhost/sp|c|"));
		// Comparing with the count taken first keeps this check true whatever earlier tests
		// inserted.
		assertEquals(before, IniswiftContextFactory.count(ACCESS_LINE));
	}
}
