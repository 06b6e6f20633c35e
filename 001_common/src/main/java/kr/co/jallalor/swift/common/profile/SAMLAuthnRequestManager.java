package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuthnRequest 생성용 클래스
 *
 */
public class SAMLAuthnRequestManager {
	private static SAMLAuthnRequestManager samlAuthnRequestManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLAuthnRequestManager.class);

	/**
	 * 생성자
	 */
	private SAMLAuthnRequestManager() {}

	/**
	 * SAMLAuthnRequestManager 인스턴스를 반환한다.
	 * @return SAMLAuthnRequestManager
	 */
	public static SAMLAuthnRequestManager getInstance() {
		if(samlAuthnRequestManager == null)
			samlAuthnRequestManager = new SAMLAuthnRequestManager();
		return samlAuthnRequestManager;
	}

	/**
	 * AuthnRequest 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param id 메시지 ID
	 * @param assertionConsumerServiceURL IDP가 응답을 보낼 SP의 URL
	 * @param destination IDP의 URL (빈 문자열이면 넣지 않는다)
	 * @param attributeConsumingServiceIndex 메타데이터의 AttributeConsumingService index
	 * @param protocolBinding IDP가 응답할 binding URI
	 * @param notBefore 지금부터 몇 밀리초 전부터 유효한지
	 * @param notOnOrAfter 지금부터 몇 밀리초 후까지 유효한지
	 * @return AuthnRequest
	 */
	public AuthnRequest createAuthnRequest(String issuer, String id, String assertionConsumerServiceURL, String destination,
			int attributeConsumingServiceIndex, String protocolBinding, long notBefore, long notOnOrAfter) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME);
		AuthnRequest samlAuthnRequest = (AuthnRequest)builder.buildObject();

		DateTime now = BaseUtil.getCurrentUTCDateTime();
		samlAuthnRequest.setID(id);
		samlAuthnRequest.setVersion(SAMLVersion.VERSION_20);
		samlAuthnRequest.setIssueInstant(now);
		if(destination != null && destination.length() > 0)
			samlAuthnRequest.setDestination(destination);
		samlAuthnRequest.setAssertionConsumerServiceURL(assertionConsumerServiceURL);
		samlAuthnRequest.setProtocolBinding(protocolBinding);
		samlAuthnRequest.setAttributeConsumingServiceIndex(attributeConsumingServiceIndex);

		// set Issuer
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		samlAuthnRequest.setIssuer(samlIssuer);

		// set Conditions (MessageValidator.validateMessageTime reads them)
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		Conditions samlConditions = (Conditions)builder.buildObject();
		samlConditions.setNotBefore(now.minus(notBefore));
		samlConditions.setNotOnOrAfter(now.plus(notOnOrAfter));
		samlAuthnRequest.setConditions(samlConditions);

		LOG.debug("AuthnRequest {} for {}", id, assertionConsumerServiceURL);
		return samlAuthnRequest;
	}
}
