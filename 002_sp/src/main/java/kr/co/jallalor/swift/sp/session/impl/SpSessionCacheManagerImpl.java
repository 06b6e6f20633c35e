/*
 * Keeps sessions in the Ehcache cache named by CACHE_NAME, keyed by session ID and fetched from
 * the injected CacheManager on each call. A session is created either under a random ID or under
 * an ID the caller supplies. Each create or update puts the session, replacing any entry with the
 * same ID. Expiry comes from the cache's own settings, which isExpiredSession and getSession both
 * rely on.
 */
package kr.co.jallalor.swift.sp.session.impl;

import com.initech.provider.crypto.InitechProvider;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.ssl.util.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSessionCacheManagerImpl implements SpSessionManager {

	/**
	 * 32 random bytes hex-encode to a 64-character session ID.
	 */
	private final int sessionIDSize = 32;
	private final static String CACHE_NAME = "SwiftSpSessionCache";
	private CacheManager cacheManager;
	static {
		// Runs once when the class loads, so the provider is registered before any random
		// generator is requested here.
		InitechProvider.addAsProvider(true, false);
	}
	private static final Logger LOG = LoggerFactory
			.getLogger(SpSessionCacheManagerImpl.class);

	public SpSessionCacheManagerImpl(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	/**
	 * 세션을 생성한다.
	 */
	@Override
	public Session createSession(String userid) throws NoSuchAlgorithmException,
			NoSuchProviderException {

		byte[] sid = new byte[sessionIDSize];
		// A new generator is made on every call; SHA1PRNG seeds itself on the first nextBytes
		// because no seed is set.
		SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
		prng.nextBytes(sid);
		String sessionID = Hex.encode(sid);

		Session session = new SessionImpl(sessionID, userid);
		Cache cache = cacheManager.getCache(CACHE_NAME);
		Element newElement = new Element(sessionID, session);
		// put overwrites any session already stored under the same ID.
		cache.put(newElement);

		return session;
	}

	@Override
	public Session createSession(String userid, String sessionID)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		// The caller's ID is used unchecked, so a duplicate ID silently replaces the existing
		// session.
		Session session = new SessionImpl(sessionID, userid);
		Cache cache = cacheManager.getCache(CACHE_NAME);

		Element newElement = new Element(sessionID, session);
		cache.put(newElement);

		return session;
	}

	/**
	 * Has the same effect as createSession(userid, sessionID), but takes the ID first and throws
	 * no checked exceptions.
	 */
	public Session createSPSession(String sessionID, String userID) {

		Session session = new SessionImpl(sessionID, userID);

		Cache cache = cacheManager.getCache(CACHE_NAME);
		Element newElement = new Element(sessionID, session);
		cache.put(newElement);

		return session;
	}

	/**
	 * 세션을 삭제한다.
	 */
	public void destroySession(String sessionID) {
		Cache cache = cacheManager.getCache(CACHE_NAME);
		// remove returns false when no entry exists, for example one already destroyed or expired.
		// That case is only logged.
		if (!cache.remove(sessionID))
			LOG.error("Destroy Session Failed!!");
	}

	/**
	 * sessionID로 Session을 가져온다.
	 */
	public Session getSession(String sessionID) {
		Session session = null;
		Cache cache = cacheManager.getCache(CACHE_NAME);
		// get yields null for an unknown or expired ID, so the caller gets null rather than an
		// exception.
		Element element = cache.get(sessionID);

		if (element != null)
			session = (Session) element.getObjectValue();

		return session;
	}

	public void updateUserSession(String sessionID, Session session) {
		Cache cache = cacheManager.getCache(CACHE_NAME);

		Element newElement = new Element(sessionID, session);
		cache.put(newElement);

	}

	/**
	 * Produces an ID in the same 64-character hex form as createSession(userid) but stores
	 * nothing. Pass it to createSession(userid, sessionID) to use it.
	 */
	public String generateSessionID() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		byte[] sid = new byte[sessionIDSize];
		SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
		prng.nextBytes(sid);
		return Hex.encode(sid);
	}

	@Override
	public boolean isExpiredSession(String sessionID) {
		Cache cache = cacheManager.getCache(CACHE_NAME);
		Element element = cache.get(sessionID);
		// get gives null for an unknown ID and for an entry that has expired (and removes it).
		return element == null || cache.isExpired(element);
	}
}
