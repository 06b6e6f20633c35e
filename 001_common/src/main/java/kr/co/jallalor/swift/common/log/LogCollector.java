package kr.co.jallalor.swift.common.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect Access Log & Audit Log
 * <p>
 */
public class LogCollector {

	/**
	 * Each log type is also the table name. The row number comes from the sequence named type +
	 * "_NUM_SEQ".
	 */
	public static final String SWIFT_ACCESS_LOG = "SWIFT_ACCESS_LOG";
	public static final String SWIFT_AUDIT_LOG = "SWIFT_AUDIT_LOG";
	public static final String SWIFT_ADMIN_AUDIT_LOG = "SWIFT_ADMIN_AUDIT_LOG";
	
	/**
	 * Column names are listed in the same order as the fields of the matching message. They are
	 * split the same way as the data.
	 */
	private static final String SWIFT_ACCESS_LOG_FORMAT = "REG_DATE|USER_IP|PROTOCOL|METHOD|REQUEST_URI|SESSION_COOKIE|";
	private static final String SWIFT_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|REQUESTER_BINDING|RESPONSER_BINDING|MESSAGE_PROFILE|RELYING_PARTY_ID|MESSAGE_ID|RELEASED_ATTRIBUTES|USER_IP|";
	private static final String SWIFT_ADMIN_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|ACTION_|TARGET_FILE|KEY_|VALUE_|";
	
	private static final Logger LOG = LoggerFactory.getLogger(LogCollector.class);
	
	/**
	 * getConnection
	 * 
	 * @return DB Connection
	 * @throws SQLException
	 * @throws NamingException
	 */
	private Connection getConnection() throws SQLException, NamingException {
		// Looks up the container data source "jdbc/iniswift" under java:comp/env on every call.
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/iniswift");
		return ds.getConnection();
	}
	
	/**
	 * @param logType
	 * @param logMessage
	 * @return resultFlag
	 */
	public int execute(String logType, String logMessage) {
		// Returns the insert's row count, or 0 on any failure. Errors are logged, not thrown.
		int resultFlag = 0;
		
		try {
			ArrayList<String> dataList = getDataList(logMessage);
			ArrayList<String> columnList = getColumnList(logType);
			resultFlag = insertDB(logType, columnList, dataList);
		}
		catch (SQLException e) {
			LOG.error("Error", e);
		}
		
		return resultFlag; 
	}
	
	/**
	 * Parsing LogMessage 
	 * 
	 * @param logMessage
	 * @return dataList
	 * @throws SQLException
	 */
	public ArrayList<String> getDataList(String logMessage) throws SQLException {
		ArrayList<String> dataList = new ArrayList<String>();
		// Empty fields are kept, so "a||b|" gives [a, , b]: the "|" that ends the last field adds no
		// token.
		String[] dataTokens = logMessage.split("\\|", -1);
		
		for (int i = 0; i < dataTokens.length; i++) {
			if (i < dataTokens.length - 1 || dataTokens[i].length() > 0) {
				dataList.add(dataTokens[i]);
			}
		}
		
		return dataList;
	}
	
	/**
	 * Get Column List
	 * 
	 * @param logType
	 * @return columnList
	 * @throws SQLException
	 */
	public ArrayList<String> getColumnList(String logType) throws SQLException {
		String logFormat = null;
		
		if (logType.equals(SWIFT_ACCESS_LOG)) {
			logFormat = SWIFT_ACCESS_LOG_FORMAT;
		}
		else if (logType.equals(SWIFT_AUDIT_LOG)) {
			logFormat = SWIFT_AUDIT_LOG_FORMAT;
		}
		else if (logType.equals(SWIFT_ADMIN_AUDIT_LOG)) {
			logFormat = SWIFT_ADMIN_AUDIT_LOG_FORMAT;
		}
		else {
			// For an unknown type this returns null. insertDB then fails inside its try block and
			// returns 0.
			return null;
		}
		
		return getDataList(logFormat);
	}
	
	/**
	 * insert columnList & dataList to DB
	 * 
	 * @param logType
	 * @param columnList
	 * @param dataList
	 * @return resultFlag
	 * @throws SQLException
	 */
	public int insertDB(String logType, ArrayList<String> columnList, ArrayList<String> dataList) throws SQLException {
		int resultFlag = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = getConnection();
			// Auto-commit is turned off so the insert can be committed or rolled back explicitly.
			// The finally block turns it back on before close, so the connection is returned in
			// its default mode.
			conn.setAutoCommit(false);

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ");
			// For SWIFT_ACCESS_LOG this builds "INSERT INTO
			// SWIFT_ACCESS_LOG(NUM,REG_DATE,...,SESSION_COOKIE)
			// VALUES(SWIFT_ACCESS_LOG_NUM_SEQ.NEXTVAL,?,?,?,?,?,?)".
			sqlBuilder.append(logType + "(NUM,");

			for (int i = 0; i < columnList.size(); i++) {
				sqlBuilder.append(columnList.get(i));

				if (i != columnList.size() - 1) {
					sqlBuilder.append(",");
				}
			}

			sqlBuilder.append(") VALUES(");
			sqlBuilder.append(logType + "_NUM_SEQ.NEXTVAL,");

			// The placeholder count follows dataList, so it must equal the column count.
			for (int i = 0; i < dataList.size(); i++) {
				sqlBuilder.append("?");

				if (i != dataList.size() - 1) {
					sqlBuilder.append(",");
				}
			}

			sqlBuilder.append(")");
			String sql = sqlBuilder.toString();
			LOG.debug("sql : " + sql);

			pstmt = conn.prepareStatement(sql);

			for (int i = 0; i < dataList.size(); i++) {
				if (i == 0) {
					// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f...]". Any other first field
					// throws, and the insert is rolled back with 0 returned.
					pstmt.setTimestamp(i + 1, Timestamp.valueOf(dataList.get(i))); // REG_DATE - Timestamp
				}
				else {
					pstmt.setString(i + 1, dataList.get(i));
				}
			}
			
			resultFlag = pstmt.executeUpdate();
			conn.commit();
		}
		catch (Exception e) {
			LOG.error("Error", e);
			if (conn != null) conn.rollback();
		}
		finally {
			if (pstmt != null) {
				try { pstmt.close(); } catch (Exception e) {}
			}

			if (conn != null) {
				try {
					conn.setAutoCommit(true);
					conn.close();
				} catch (Exception e) {}
			}
		}
		return resultFlag;
	}
}
