/*
 * Stores string values under string keys in the Ehcache cache named by ARTIFACT_CACHE_NAME, which
 * must already exist in the injected CacheManager. getValue is a one-time read: it consumes the
 * entry. usedMsgId only checks for presence and leaves the entry in place.
 */
package kr.co.jallalor.swift.sp.session;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactReferenceCacheManager {
	private static final Logger LOG = LoggerFactory
			.getLogger(ArtifactReferenceCacheManager.class);
	private static final String ARTIFACT_CACHE_NAME = "SwiftArtifactCache";
	private CacheManager cacheManager;

	public ArtifactReferenceCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void updateCache(String key, String value) {
		Cache cache = cacheManager.getCache(ARTIFACT_CACHE_NAME);
		Element newElement = new Element(key, value);
		cache.put(newElement);

		LOG.debug("Update Artifact Cache key={}, value={}", key, value);
	}

	public String getValue(String key) {
		Cache cache = cacheManager.getCache(ARTIFACT_CACHE_NAME);
		Element element = cache.get(key);

		if (element == null)
			return null;

		String value = (String) element.getObjectValue();

		LOG.debug("Get UserID in Cache key={}, value={}", key, value);

		// The value is returned only if this call's remove succeeded. A second read of the same
		// key, or a read racing another one that removed the entry first, gets null.
		if (deleteCache(key))
			return value;
		else
			return null;

	}

	public boolean usedMsgId(String key) {
		Cache cache = cacheManager.getCache(ARTIFACT_CACHE_NAME);
		return cache.get(key) != null;

	}

	public boolean deleteCache(String key) {
		Cache cache = cacheManager.getCache(ARTIFACT_CACHE_NAME);
		boolean result = cache.remove(key);
		LOG.debug("Remove Artifact Cache key={}, Result={}", key, result);
		return result;
	}

}
