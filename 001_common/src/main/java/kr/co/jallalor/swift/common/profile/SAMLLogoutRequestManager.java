package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * LogoutRequest 생성용 클래스
 *
 */
public class SAMLLogoutRequestManager {
	private static SAMLLogoutRequestManager samlLogoutRequestManager;

	/**
	 * 생성자
	 */
	private SAMLLogoutRequestManager() {}

	/**
	 * SAMLLogoutRequestManager 인스턴스를 반환한다.
	 * @return SAMLLogoutRequestManager
	 */
	public static SAMLLogoutRequestManager getInstance() {
		if(samlLogoutRequestManager == null)
			samlLogoutRequestManager = new SAMLLogoutRequestManager();
		return samlLogoutRequestManager;
	}

	/**
	 * LogoutRequest 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param id 메시지 ID
	 * @param destination 요청을 받을 URL
	 * @param userID 로그아웃할 사용자 ID (NameID)
	 * @param notOnOrAfter 지금부터 몇 밀리초 후까지 유효한지 (MessageValidator.validateMessageTime 이 읽는다)
	 * @return LogoutRequest
	 */
	public LogoutRequest createLogoutRequest(String issuer, String id, String destination, String userID, long notOnOrAfter) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME);
		LogoutRequest samlLogoutRequest = (LogoutRequest)builder.buildObject();

		DateTime now = BaseUtil.getCurrentUTCDateTime();
		samlLogoutRequest.setID(id);
		samlLogoutRequest.setVersion(SAMLVersion.VERSION_20);
		samlLogoutRequest.setIssueInstant(now);
		samlLogoutRequest.setDestination(destination);
		samlLogoutRequest.setNotOnOrAfter(now.plus(notOnOrAfter));

		// set Issuer
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		samlLogoutRequest.setIssuer(samlIssuer);

		// set NameID
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID)builder.buildObject();
		samlNameID.setValue(userID);
		samlLogoutRequest.setNameID(samlNameID);

		return samlLogoutRequest;
	}
}
