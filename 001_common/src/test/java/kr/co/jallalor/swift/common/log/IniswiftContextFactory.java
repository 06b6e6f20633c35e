/*
 * Supplies JNDI to tests without a servlet container. install() names this class as the initial
 * context factory, so each new InitialContext() gets a chain of two proxies:
 * lookup("java:comp/env") and then lookup("jdbc/iniswift") answer an H2 DataSource. Tests then
 * read what the code under test wrote through count(), which opens the same named in-memory
 * database directly by URL.
 */
package kr.co.jallalor.swift.common.log;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Lets new InitialContext() find java:comp/env and in it jdbc/iniswift: an in-memory H2 database in
 * Oracle mode with the webapp's schema.
 */
public class IniswiftContextFactory implements InitialContextFactory {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so rows written through the DataSource are still there for count(). The schema script path
	 * is resolved against the working directory.
	 */
	static final String URL = "jdbc:h2:mem:iniswift;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '../002_sp/src/main/webapp/WEB-INF/schema.sql'";

	static void install() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, IniswiftContextFactory.class.getName());
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(URL);
		return context("java:comp/env", context("jdbc/iniswift", dataSource));
	}

	private static Context context(String name, Object bound) {
		// Any call other than lookup of exactly this name throws NameNotFoundException, close()
		// included. args is null for methods without arguments, which the message guards against.
		return (Context) Proxy.newProxyInstance(IniswiftContextFactory.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
			if (method.getName().equals("lookup") && name.equals(String.valueOf(args[0]))) return bound;
			throw new NameNotFoundException(method.getName() + " " + (args == null ? "" : args[0]));
		});
	}

	/** The count that the query gives, its parameters bound in order. */
	static int count(String sql, String... parameters) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				pstmt.setString(i + 1, parameters[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				// next() is not checked because the query must return a row, as a COUNT(*) does.
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
