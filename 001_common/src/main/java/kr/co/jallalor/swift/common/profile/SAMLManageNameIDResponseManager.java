/*
 * Builds SAML 2.0 ManageNameIDResponse objects. getInstance returns one lazily created, stateless
 * instance. createManageNameIDResponse takes a new response from OpenSAML's global builder factory
 * and sets the caller's ID, the current UTC time, version 2.0 and the destination; BaseUtil then
 * adds the Issuer and Status.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * ManageNameIDResponse 생성용 클래스
 *
 */
public class SAMLManageNameIDResponseManager {
	private static SAMLManageNameIDResponseManager samlManageNameIDResponseManager;

	/**
	 * 생성자
	 */
	private SAMLManageNameIDResponseManager() {}

	/**
	 * SAMLManageNameIDResponseManager 인스턴스를 반환한다.
	 * @return SAMLManageNameIDResponseManager
	 */
	public static SAMLManageNameIDResponseManager getInstance() {
		// The first call creates the instance, and every later call hands back that same instance.
		if(samlManageNameIDResponseManager == null)
			samlManageNameIDResponseManager = new SAMLManageNameIDResponseManager();
		return samlManageNameIDResponseManager;
	}

	/**
	 * ManageNameIDResponse 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param destination 응답을 받을 IDP의 URL
	 * @param id 메시지 ID
	 * @param statusCode 상태 코드 URI
	 * @return ManageNameIDResponse
	 */
	public ManageNameIDResponse createManageNameIDResponse(String issuer, String destination, String id, String statusCode) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(ManageNameIDResponse.DEFAULT_ELEMENT_NAME);
		ManageNameIDResponse samlManageNameIDResponse = (ManageNameIDResponse)builder.buildObject();
		// In the parameter list, destination comes before id. Both are Strings, so a caller that
		// swaps them still compiles.
		samlManageNameIDResponse.setID(id);
		samlManageNameIDResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlManageNameIDResponse.setVersion(SAMLVersion.VERSION_20);
		samlManageNameIDResponse.setDestination(destination);
		BaseUtil.setIssuerAndStatus(samlManageNameIDResponse, issuer, statusCode);

		return samlManageNameIDResponse;
	}
}
