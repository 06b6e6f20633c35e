/*
 * Adds to the common session a map of named groups, each group a map from attribute name to value.
 */
package kr.co.jallalor.swift.sp.session;

import java.util.HashMap;
import java.util.Map;

public interface Session extends kr.co.jallalor.swift.common.session.Session {

	Map<String, HashMap<String, Object>> getSessionInformation();

	void setSessionInformation(String strKey, HashMap<String, Object> userinfo);

	void removeSessionInformation(String strKey);

}
