/*
 * Collects attributes that one entity contributes to an SP session, for
 * SPApiManager.addUserSessionInfo to store under the entity ID.
 */
package kr.co.jallalor.swift.sp.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPSessionInformation {

	private String entityID;
	private HashMap<String, Object> infoMap;

	private final static Logger LOG = LoggerFactory.getLogger(SPSessionInformation.class);

	public SPSessionInformation(String entityid){
		entityID = entityid;
		infoMap = new HashMap<String, Object>();
	}

	public String getEntityID() {
		return entityID;
	}

	public HashMap<String, Object> getInfoMap() {
		return infoMap;
	}

	/**
	 * Values are stored URL-encoded as UTF-8, so "a b" is kept as "a+b". get decodes them back.
	 */
	public void put(String key, String value) throws UnsupportedEncodingException{
		infoMap.put(key, URLEncoder.encode(value, "utf-8"));
	}

	public String get(String key) throws UnsupportedEncodingException{
		return URLDecoder.decode((String) infoMap.get(key), "utf-8");
	}
}
