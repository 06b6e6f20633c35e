/*
 * Adds to the common session manager the storing of a changed session, creation under a given ID,
 * and an expiry check.
 */
package kr.co.jallalor.swift.sp.session;

import kr.co.jallalor.swift.common.session.SessionManager;

public interface SpSessionManager extends SessionManager<Session> {

	void updateUserSession(String sessionId, Session session);

	Session createSPSession(String sessionId, String userId);

	boolean isExpiredSession(String sessionId);

}
