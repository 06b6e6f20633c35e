/*
 * Contract for a serializable user session carrying its ID, its owner's user ID and a settable
 * last-activity time.
 */
package kr.co.jallalor.swift.common.session;

import java.io.Serializable;

import org.joda.time.DateTime;

public interface Session
    extends Serializable
{
    String getSessionID();

    String getUserID();

    DateTime getLastActivityInstant();

    void setLastActivityInstant(DateTime activity);

}
