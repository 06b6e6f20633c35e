/*
 * Builds SAML 2.0 LogoutResponse objects. getInstance returns one lazily created, stateless
 * instance. createLogoutResponse fills a new response from OpenSAML's global builder factory with
 * the caller's ID, the current UTC time and version 2.0, and BaseUtil adds the Issuer and Status.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * LogoutResponse 생성용 클래스
 *
 */
public class SAMLLogoutResponseManager {
	private static SAMLLogoutResponseManager samlLogoutResponseManager;

	/**
	 * 생성자
	 */
	private SAMLLogoutResponseManager() {}

	/**
	 * SAMLLogoutResponseManager 인스턴스를 반환한다.
	 * @return SAMLLogoutResponseManager
	 */
	public static SAMLLogoutResponseManager getInstance() {
		// The first call creates the instance, and later calls return the same one.
		if(samlLogoutResponseManager == null)
			samlLogoutResponseManager = new SAMLLogoutResponseManager();
		return samlLogoutResponseManager;
	}

	/**
	 * LogoutResponse 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param id 메시지 ID
	 * @param statusCode 상태 코드 URI
	 * @return LogoutResponse
	 */
	public LogoutResponse createLogoutResponse(String issuer, String id, String statusCode) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(LogoutResponse.DEFAULT_ELEMENT_NAME);
		LogoutResponse samlLogoutResponse = (LogoutResponse)builder.buildObject();
		// No Destination or InResponseTo is set here; a caller that needs them must set them on
		// the returned object.
		samlLogoutResponse.setID(id);
		samlLogoutResponse.setVersion(SAMLVersion.VERSION_20);
		samlLogoutResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		BaseUtil.setIssuerAndStatus(samlLogoutResponse, issuer, statusCode);

		return samlLogoutResponse;
	}
}
