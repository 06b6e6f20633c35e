/*
 * Implements a session whose only extra state is one map from a key to an inner attribute map. The
 * getter returns that same live map, so changes made through it change the session directly.
 */
package kr.co.jallalor.swift.sp.session.impl;

import java.util.HashMap;
import java.util.Map;

import kr.co.jallalor.swift.common.session.impl.AbstractSession;
import kr.co.jallalor.swift.sp.session.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionImpl extends AbstractSession implements Session {

	static final long serialVersionUID = -7774776256576500353L;
	/**
	 * Putting an existing key replaces the whole inner map rather than merging it. Removing an
	 * absent key does nothing.
	 */
	private HashMap<String, HashMap<String, Object>> sessionInfo = new HashMap<String, HashMap<String, Object>>();

	private static final Logger LOG = LoggerFactory
			.getLogger(SessionImpl.class);

	public SessionImpl(String sessionId, String userid) {
		super(sessionId, userid);
	}

	@Override
	public void setSessionInformation(String strKey,
			HashMap<String, Object> userinfo) {
		sessionInfo.put(strKey, userinfo);
	}

	@Override
	public void removeSessionInformation(String strkey) {
		sessionInfo.remove(strkey);
	}

	@Override
	public Map<String, HashMap<String, Object>> getSessionInformation() {

		return sessionInfo;
	}

}
