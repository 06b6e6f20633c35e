/*
 * Builds SAML 2.0 AttributeQuery requests that ask an identity provider for one user's attributes.
 * getInstance returns one lazily created, stateless instance. createAttributeQuery uses OpenSAML's
 * global builder factory, which must already be configured, to assemble the query with an Issuer,
 * a Subject whose NameID names the user, and a single Attribute that holds the requested values.
 */
package kr.co.jallalor.swift.common.profile;

import java.util.List;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;

/**
 * AttributeQuery 생성용 클래스
 *
 */
public class SAMLAttributeQueryManager {
	private static SAMLAttributeQueryManager samlAttributeQueryManager;

	/**
	 * 생성자
	 */
	private SAMLAttributeQueryManager() {}

	/**
	 * SAMLAttributeQueryManager 인스턴스를 반환한다.
	 * @return SAMLAttributeQueryManager
	 */
	public static SAMLAttributeQueryManager getInstance() {
		// The first call creates the instance, and every later call returns that same instance.
		if(samlAttributeQueryManager == null)
			samlAttributeQueryManager = new SAMLAttributeQueryManager();
		return samlAttributeQueryManager;
	}

	/**
	 * AttributeQuery 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param userID 속성을 요청할 사용자 ID (Subject의 NameID)
	 * @param id 메시지 ID
	 * @param destination IDP의 URL
	 * @param names 요청할 속성 이름들 (AttributeValue 요소), 한 Attribute 에 담는다
	 * @return AttributeQuery
	 */
	public AttributeQuery createAttributeQuery(String issuer, String userID, String id, String destination, List<XSAny> names) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(AttributeQuery.DEFAULT_ELEMENT_NAME);
		AttributeQuery samlAttributeQuery = (AttributeQuery)builder.buildObject();
		// The ID comes from the caller, not from BaseUtil.getUniqueID, so the caller decides its
		// format and can keep it.
		samlAttributeQuery.setID(id);
		samlAttributeQuery.setVersion(SAMLVersion.VERSION_20);
		samlAttributeQuery.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlAttributeQuery.setDestination(destination);

		// set Issuer
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		samlAttributeQuery.setIssuer(samlIssuer);

		// set Subject
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID)builder.buildObject();
		// A null userID leaves the NameID without a value, and the Subject is still added.
		samlNameID.setValue(userID);
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject samlSubject = (Subject)builder.buildObject();
		samlSubject.setNameID(samlNameID);
		samlAttributeQuery.setSubject(samlSubject);

		// set Attribute
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute samlAttribute = (Attribute)builder.buildObject();
		samlAttribute.getAttributeValues().addAll(names);
		samlAttributeQuery.getAttributes().add(samlAttribute);

		return samlAttributeQuery;
	}
}
