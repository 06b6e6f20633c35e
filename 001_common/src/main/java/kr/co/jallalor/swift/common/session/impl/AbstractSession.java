/*
 * Base Session that keeps the session ID and user ID given to its constructor, plus a
 * last-activity time that starts at construction and is replaced through the setter. The session
 * ID is final, and the user ID has no setter here.
 */
package kr.co.jallalor.swift.common.session.impl;

import kr.co.jallalor.swift.common.session.Session;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSession
    implements Session
{
    /**
     * Serial version UID.
     */
    static final long serialVersionUID = -8873829174695959923L;

    /** ID of this session. */
    private final String sessionID;

    private String userID;

    private DateTime lastActivity;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSession.class);

    public AbstractSession(String sessionid, String userid)
    {
        super();
        this.sessionID = sessionid;
        this.userID = userid;
        // Joda's no-argument DateTime is the current instant in the default zone, so a new session
        // counts as active from creation.
        lastActivity = new DateTime();
    }

    /** {@inheritDoc} */
    public String getSessionID()
    {
        return sessionID;
    }

    public String getUserID()
    {
        return userID;
    }

    public DateTime getLastActivityInstant()
    {
        return this.lastActivity;
    }

    public void setLastActivityInstant(DateTime activity)
    {
        this.lastActivity = activity;
    }

}
