package kr.co.jallalor.swift.common.session;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Generic over the concrete Session type, so callers get their own subtype back without casting.
 * Both create methods and generateSessionID declare NoSuchAlgorithmException and
 * NoSuchProviderException, and callers must handle them. getSession returns null rather than
 * throwing for an unknown ID.
 */
public interface SessionManager<SessionType extends Session>
{
    /**
     * Creates a new session
     * 
     * @param userID
     *            The ID of the user owning the session.
     * @return A new session
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    SessionType createSession(String userID)
        throws NoSuchAlgorithmException,
            NoSuchProviderException;

    /**
     * Creates a new session with specified id
     * 
     * @param sessionID
     *            The ID for this session
     * @param userid
     *            The ID of the user owning the session.
     * @return The newly created session
     */
    SessionType createSession(String sessionID,
                              String userid)
        throws NoSuchAlgorithmException,
            NoSuchProviderException;

    /**
     * Returns the Session uniquely identified through sessionId
     * 
     * @param sessionID
     *            ID of a desired Session
     * @return The Session that matches the given sessionId, if it does not exist returns null
     */
    SessionType getSession(String sessionID);

    /**
     * Removes the Session object that corresponds to the specified sessionID.
     * 
     * @param sessionID
     *            ID of a desired Session
     */
    void destroySession(String sessionID);

    /**
     * Generates a session ID
     * 
     * @return The session ID
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    String generateSessionID()
        throws NoSuchAlgorithmException,
            NoSuchProviderException;

}
