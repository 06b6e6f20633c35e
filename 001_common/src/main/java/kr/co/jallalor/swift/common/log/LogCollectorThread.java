package kr.co.jallalor.swift.common.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그 수집 스레드
 * 
 */
public class LogCollectorThread extends Thread {

	/**
	 * Each log type name is also its table name and the prefix of its NUM sequence, e.g.
	 * SWIFT_ACCESS_LOG_NUM_SEQ.
	 */
	private static final String SWIFT_ACCESS_LOG = "SWIFT_ACCESS_LOG";
	
	private static final String SWIFT_AUDIT_LOG = "SWIFT_AUDIT_LOG";
	
	private static final String SWIFT_ADMIN_AUDIT_LOG = "SWIFT_ADMIN_AUDIT_LOG";
	
	/**
	 * Columns are pipe-separated in the same order as the fields of a log line. The trailing pipe
	 * adds no empty column because it only ends the last field. REG_DATE must stay first,
	 * since insertDB binds field 0 as a Timestamp.
	 */
	private static final String SWIFT_ACCESS_LOG_FORMAT = "REG_DATE|USER_IP|PROTOCOL|METHOD|REQUEST_URI|SESSION_COOKIE|";

	private static final String SWIFT_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|REQUESTER_BINDING|RESPONSER_BINDING|MESSAGE_PROFILE|RELYING_PARTY_ID|MESSAGE_ID|RELEASED_ATTRIBUTES|USER_IP|";

	private static final String SWIFT_ADMIN_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|ACTION_|TARGET_FILE|KEY_|VALUE_|";
	
	/**
	 * Must give the same text as TO_CHAR(REG_DATE,'YYYY-MM-DD') in isExistData and as the date in
	 * the log file names.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Used as a plain prefix, so it must end with a path separator, e.g. dir/ +
	 * idp-access-<yesterday>.log.
	 */
	private String logFilePath;
	
	private static final Logger LOG = LoggerFactory.getLogger(LogCollectorThread.class);
		
	public LogCollectorThread(String logFilePath) {
		this.logFilePath = logFilePath;
	}
	
	@Override
	public void run() {
		try {
			while(true) {				
				try {
					// Yesterday is now minus 1000*60*60*24 = 86,400,000 ms, which still fits in an
					// int, formatted in the JVM default time zone.
					String yesterday = new DateTime(System.currentTimeMillis() - 1000 * 60 * 60 * 24).toString(DateTimeFormat.forPattern(DATE_TIME_FORMAT));
					LOG.debug(yesterday);
					File idpAccessFile = new File(logFilePath + "idp-access-" + yesterday + ".log");
					File idpAuditFile = new File(logFilePath + "idp-audit-" + yesterday + ".log");
					File idpAdminAuditFile = new File(logFilePath + "idp-admin-audit-" + yesterday + ".log");				
				
					// 1. 전날에 생성된 로그 파일이 있으면 수행한다.
					if(idpAccessFile.exists()) {
						// A day is loaded only while its table has no row for that date. Once one row
						// is in, the file is not read again, and the hourly loop stops loading it.
						boolean resultFlag = isExistData(SWIFT_ACCESS_LOG, yesterday);
						if(!resultFlag) {
							// 2. 로그 파일의 로그 정보(REG_DATE,USER_IP, PROTOCOL, METHOD, REQUEST_URI, SESSION_COOKIE...)를 가져온다.(dataList)
							// 3. 로그 정보의 컬럼 정보(REG_DATE|USER_IP|PROTOCOL|METHOD|REQUEST_URI|SESSION_COOKIE|...)를 가져온다.(columnList)
							// 4. dataList와 columnList를 통해 DB에 insert한다.
							execute(SWIFT_ACCESS_LOG, idpAccessFile);
						}
					}
					if(idpAuditFile.exists()) {
						boolean resultFlag = isExistData(SWIFT_AUDIT_LOG, yesterday);
						if(!resultFlag) {
							// 2. 로그 파일의 로그 정보(REG_DATE,ENTITY_ID, USER_ID, EVENT_NAME, REQUESTER_BINDING, RESPONSER_BINDING, MESSAGE_PROFILE, RELYING_PARTY_ID, MESSAGE_ID, RELEASED_ATTRIBUTES, USER_IP...)를 가져온다.(dataList)
							// 3. 로그 정보의 컬럼 정보(REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|REQUESTER_BINDING|RESPONSER_BINDING|MESSAGE_PROFILE|RELYING_PARTY_ID|MESSAGE_ID|RELEASED_ATTRIBUTES|USER_IP|)를 가져온다.(columnList)
							// 4. dataList와 columnList를 통해 DB에 insert한다.
							execute(SWIFT_AUDIT_LOG, idpAuditFile);
						}
					}
					if(idpAdminAuditFile.exists()) {
						boolean resultFlag = isExistData(SWIFT_ADMIN_AUDIT_LOG, yesterday);
						if(!resultFlag) {
							// 2. 로그 파일의 로그 정보(REG_DATE,ENTITY_ID, USER_ID, EVENT_NAME, ACTION_, TARGET_FILE, KEY_, VALUE_...)를 가져온다.(dataList)
							// 3. 로그 정보의 컬럼 정보(REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|ACTION_|TARGET_FILE|KEY_|VALUE_|)를 가져온다.(columnList)
							// 4. dataList와 columnList를 통해 DB에 insert한다.
							execute(SWIFT_ADMIN_AUDIT_LOG, idpAdminAuditFile);
						}
					}
				} catch(Exception e) {
					// A failed pass is logged, and its files are tried again at the next one.
					LOG.error("Error", e);
				}
				// 5. 1시간 대기
				sleep(1000 * 60 * 60);
			}
		} catch(Exception e) {
			// An interrupt during sleep leaves the loop and ends the thread.
			LOG.error("Error", e);
		}
	}
	
	/**
	 * Looks up the container DataSource jdbc/iniswift through JNDI on every call. The caller owns
	 * the returned connection and must close it.
	 */
	public Connection getConnection() throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context)initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource)envCtx.lookup("jdbc/iniswift");
		return ds.getConnection();
	}
	
	/**
	 * True if any row has REG_DATE on the given day. A failed query is logged and thrown, so the
	 * file is not loaded again over rows that may already be in.
	 */
	private boolean isExistData(String logType, String yesterday) throws SQLException {
		boolean resultFlag = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "SELECT * FROM " + logType + " WHERE TO_CHAR(REG_DATE,'YYYY-MM-DD')='" + yesterday + "'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				resultFlag = true;
			}
		} catch(Exception e) {
			LOG.error("Error", e);
			throw new SQLException(e);
		} finally {
			if(rs != null) { try { rs.close(); } catch(Exception ex) {}}
			if(pstmt != null) { try { pstmt.close(); } catch(Exception ex) {}}
			if(conn != null) { try { conn.close(); } catch(Exception ex) {}}
		}
		return resultFlag;
	}
	
	/**
	 * Each line is inserted and committed separately on its own connection. A failing line is
	 * rolled back and skipped while later lines still load. Returns the count of the last line
	 * only, or 0 for an empty file. The file is read in the platform default charset.
	 */
	private int execute(String logType, File logFile) throws IOException, SQLException {
		int resultFlag = 0;
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
		String readLine = null;
		try {
			while((readLine=br.readLine()) != null) {
				// dataList 생성
				ArrayList<String> dataList = getDataList(readLine);
				// columnList 생성
				ArrayList<String> columnList = getColumnList(logType);
				// insertDB 수행
				resultFlag = insertDB(logType, columnList, dataList);
			}
		} finally {
			br.close();
		}
		return resultFlag;
	}

	/**
	 * dataList 생성
	 * 
	 * @param logMessage
	 * @return ArrayList<String> dataList
	 * @throws SQLException
	 */
	public ArrayList<String> getDataList(String logMessage) throws SQLException {
		// Empty fields are kept, so "a||b|" gives [a, , b]: the "|" that ends the last field adds no
		// token.
		ArrayList<String> dataList = new ArrayList<String>();
		String[] dataTokens = logMessage.split("\\|", -1);
		for(int i=0; i<dataTokens.length; i++) {
			if(i < dataTokens.length-1 || dataTokens[i].length() > 0) {
				dataList.add(dataTokens[i]);
			}
		}
		return dataList;
	}
	
	/**
	 * columnList 생성
	 * 
	 * @param logType
	 * @return ArrayList<String> columnList
	 * @throws SQLException
	 */
	public ArrayList<String> getColumnList(String logType) throws SQLException {
		String logFormat = null;
		if(logType.equals(SWIFT_ACCESS_LOG)) {
			logFormat = SWIFT_ACCESS_LOG_FORMAT;
		} else if(logType.equals(SWIFT_AUDIT_LOG)) {
			logFormat = SWIFT_AUDIT_LOG_FORMAT;
		} else if(logType.equals(SWIFT_ADMIN_AUDIT_LOG)) {
			logFormat = SWIFT_ADMIN_AUDIT_LOG_FORMAT;
		} else {
			// Unknown log types have no format and give null.
			return null;
		}
		return getDataList(logFormat);
	}
	
	/**
	 * IDP 서버의 로그를 SWIFT 시스템의 DB로 저장
	 * 
	 * @param logType
	 * @param columnList
	 * @param dataList
	 * @return int resultFlag 
	 * @throws SQLException
	 */
	public int insertDB(String logType, ArrayList<String> columnList, ArrayList<String> dataList) throws SQLException {
		int resultFlag = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
	
		try {		
			conn = getConnection();
			conn.setAutoCommit(false);
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ");
			// NUM is not in the log line. It comes from the <logType>_NUM_SEQ sequence.
			sqlBuilder.append(logType + "(NUM,");
			for(int i=0; i<columnList.size(); i++) {
				sqlBuilder.append(columnList.get(i));				
				if(i!=columnList.size()-1) {
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(") VALUES(");
			sqlBuilder.append(logType+"_NUM_SEQ.NEXTVAL,");
			// The number of placeholders follows the line's field count, not the column count. A
			// line whose count differs from its format makes the statement fail, and that line is
			// rolled back.
			for(int i=0; i<dataList.size(); i++) {
				sqlBuilder.append("?");
				if(i!=dataList.size()-1) {
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(")");
			
			String sql = sqlBuilder.toString();
			LOG.debug("sql : " + sql);
			pstmt = conn.prepareStatement(sql);
			for(int i=0; i<dataList.size(); i++) {
				if(i==0) {
					// Field 0 must match Timestamp.valueOf, yyyy-[m]m-[d]d hh:mm:ss[.f...].
					// Otherwise it throws and the row is rolled back.
					pstmt.setTimestamp(i+1, Timestamp.valueOf(dataList.get(i)));
				} else {
					pstmt.setString(i+1, dataList.get(i));
				}
			}
			resultFlag=pstmt.executeUpdate();
			
			// debug
			LOG.debug("insertDB() : " + resultFlag);
			
			conn.commit();
		} catch(Exception e) {
			LOG.error("Error", e);
			if(conn != null) {
				conn.rollback();
			}
		} finally {
			if(pstmt != null) { try { pstmt.close(); } catch(Exception ex) {}}
			// Auto-commit is turned back on before close, so the connection returns to the pool in
			// its default mode.
			if(conn != null) { try { conn.setAutoCommit(true); conn.close(); } catch(Exception ex) {}}
		}
		return resultFlag;
	}
	
	
}
