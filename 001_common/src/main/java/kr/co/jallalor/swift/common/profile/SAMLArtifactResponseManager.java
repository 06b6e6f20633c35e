/*
 * Builds SAML 2.0 ArtifactResponse objects that carry the message an artifact points to.
 * getInstance returns one lazily created instance that holds no state. createArtifactResponse
 * builds the response with OpenSAML's global builder factory, which must already be configured.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * ArtifactResponse 생성용 클래스
 *
 */
public class SAMLArtifactResponseManager {
	private static SAMLArtifactResponseManager samlArtifactResponseManager;

	/**
	 * 생성자
	 */
	private SAMLArtifactResponseManager() {}

	/**
	 * SAMLArtifactResponseManager 인스턴스를 반환한다.
	 * @return SAMLArtifactResponseManager
	 */
	public static SAMLArtifactResponseManager getInstance() {
		// The first call creates the instance, and every later call returns that same instance.
		if(samlArtifactResponseManager == null)
			samlArtifactResponseManager = new SAMLArtifactResponseManager();
		return samlArtifactResponseManager;
	}

	/**
	 * ArtifactResponse 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param statusCode 상태 코드 URI
	 * @param message Artifact 가 가리키는 SAML 메시지
	 * @return ArtifactResponse
	 */
	public ArtifactResponse createArtifactResponse(String issuer, String statusCode, SAMLObject message) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(ArtifactResponse.DEFAULT_ELEMENT_NAME);
		ArtifactResponse samlArtifactResponse = (ArtifactResponse)builder.buildObject();
		// The ID is made here rather than passed in: an underscore followed by 32 hex digits from
		// 16 random bytes.
		samlArtifactResponse.setID(BaseUtil.getUniqueID());
		samlArtifactResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlArtifactResponse.setVersion(SAMLVersion.VERSION_20);
		// BaseUtil attaches the Issuer and a Status whose code is the given URI, with no status
		// message.
		BaseUtil.setIssuerAndStatus(samlArtifactResponse, issuer, statusCode);

		samlArtifactResponse.setMessage(message);
		return samlArtifactResponse;
	}
}
