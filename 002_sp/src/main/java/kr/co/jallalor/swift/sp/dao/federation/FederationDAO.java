/*
 * Reads and writes SWIFT_FEDERATION, which pairs a local user ID with the federation ID an IdP
 * gave that user under a provider ID. Each method opens its own connection from the DataSource
 * bound as jdbc/iniswift under java:comp/env and closes it in finally. getUserID reports failures
 * as SQLException. Insert, update and delete go through update(), which logs any failure and
 * returns normally, so their callers cannot tell whether a row changed.
 */
package kr.co.jallalor.swift.sp.dao.federation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ID 연계 정보 (SWIFT_FEDERATION: 로컬 사용자 ID, IDP 가 준 연계 ID, IDP entityID) 를 다룬다.
 */
public class FederationDAO {

	private static final Logger LOG = LoggerFactory.getLogger(FederationDAO.class);

	/**
	 * Builds a new InitialContext and does both lookups on every call, so a JNDI environment, from
	 * a container or a test factory, must exist whenever any method runs.
	 */
	private Connection getConnection() throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/iniswift");
		return ds.getConnection();
	}

	/**
	 * 연계 ID 에 연결된 로컬 사용자 ID, 없으면 null.
	 */
	public String getUserID(String federationID, String providerID) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement("SELECT USER_ID FROM SWIFT_FEDERATION WHERE FEDERATION_ID = ? AND PROVIDER_ID = ?");
			pstmt.setString(1, federationID);
			pstmt.setString(2, providerID);
			ResultSet rs = pstmt.executeQuery();
			// Only the first matching row is read; if several rows share the federation and
			// provider IDs, which one comes back is up to the database.
			return rs.next() ? rs.getString(1) : null;
		} catch (NamingException e) {
			throw new SQLException("DataSource jdbc/iniswift not found", e);
		} finally {
			close(conn);
		}
	}

	public void insertFederation(String userID, String federationID, String providerID) {
		update("INSERT INTO SWIFT_FEDERATION (USER_ID, FEDERATION_ID, PROVIDER_ID) VALUES (?, ?, ?)", userID, federationID, providerID);
	}

	/**
	 * Keyed on user and provider, so the user's federation ID for that IdP is replaced; with no
	 * such row nothing changes and no error is raised.
	 */
	public void updateFederation(String newFederationID, String userID, String providerID) {
		update("UPDATE SWIFT_FEDERATION SET FEDERATION_ID = ? WHERE USER_ID = ? AND PROVIDER_ID = ?", newFederationID, userID, providerID);
	}

	public void deleteFederation(String userID, String providerID) {
		update("DELETE FROM SWIFT_FEDERATION WHERE USER_ID = ? AND PROVIDER_ID = ?", userID, providerID);
	}

	/**
	 * Runs the statement with the values in order; a failure is logged, as the callers go on to
	 * answer the IDP.
	 */
	private void update(String sql, String... values) {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				pstmt.setString(i + 1, values[i]);
			}
			// The affected row count appears only in this debug message, so an update that matched
			// no row leaves no other trace.
			LOG.debug("{} : {} row(s)", sql, pstmt.executeUpdate());
		} catch (Exception e) {
			LOG.error("Error", e);
		} finally {
			close(conn);
		}
	}

	private void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("Error", e);
			}
		}
	}
}
