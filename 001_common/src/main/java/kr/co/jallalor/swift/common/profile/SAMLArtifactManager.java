package kr.co.jallalor.swift.common.profile;

import com.initech.provider.crypto.InitechProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.List;

import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004Builder;
import org.opensaml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAMLArtifact를 생성하기 위한 클래스 
 *
 */
public class SAMLArtifactManager {
	private static SAMLArtifactManager samlArtifactManager;
	
	static {
		// Registers the Initech provider once, when the class loads. The SecureRandom lookup in
		// createArtifact needs it.
		InitechProvider.addAsProvider(true,false);
	}
	
	/** SP에서 수행하기 위한 Artifact Type */
	public static final int SP_ARTIFACT = 0;
	/** IdP에서 수행하기 위한 Artifact Type */
	public static final int IDP_ARTIFACT = 1;
	
	private static final Logger LOG = LoggerFactory.getLogger(SAMLArtifactManager.class);

	/**
	 * 생성자
	 */
	private SAMLArtifactManager() {}
	
	/**
	 * SAMLArtifactManager 인스턴스 반환한다.
	 * @return SAMLArtifactManager
	 */
	public static SAMLArtifactManager getInstance() {
		if(samlArtifactManager == null)
			samlArtifactManager = new SAMLArtifactManager();
		return samlArtifactManager;
	}
	
	/**
	 * SAMLArtifact 생성한다.
	 * @param requestURL 
	 * @param samlEntityDescriptor 메타데이터 EntityDescriptor 객체
	 * @param providerFlag SP_ARTIFACT 또는 IDP_ARTIFACT
	 * @return SAMLArtifact
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public SAML2ArtifactType0004 createArtifact(String requestURL, EntityDescriptor samlEntityDescriptor, int providerFlag) 
			throws NoSuchAlgorithmException, NoSuchProviderException {
		// endpoint index
		int endpointIndex = getEndpointIndex(requestURL, samlEntityDescriptor, providerFlag);
		// The endpoint index is two big-endian bytes with the high byte fixed at 0, so only 0..255
		// fit. byteValue keeps the low 8 bits, e.g. 300 becomes 44. An unmatched URL gives index
		// 0.
		byte[] endpointIndexArray = {0x00, (byte) endpointIndex};

		// assertion handle
		SecureRandom handleGenerator = SecureRandom.getInstance("FIPS186-2Appendix3", "Initech");
		// A type 0004 artifact carries a 20-byte message handle and a 20-byte source ID. SHA-1
		// output is exactly 20 bytes.
		byte[] assertionHandle = new byte[20];
		handleGenerator.nextBytes(assertionHandle);
		
		// source id
		String sourceID = samlEntityDescriptor.getEntityID();
		MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
		// getBytes uses the platform default charset, so the side that resolves the artifact must
		// hash the entity ID the same way.
		byte[] source = sha1Digest.digest(sourceID.getBytes());
		
		return SAML2ArtifactType0004.parseArtifact(new SAML2ArtifactType0004(endpointIndexArray, source, assertionHandle).getArtifactBytes());
	}
	
	/**
	 * 전달 받은 인자값으로 SAMLArtifact를 생성한다.
	 * @param SAMLart 전달 받은 SAMLArtifact의 Base64 인코딩 데이터
	 * @return SAMLArtifact
	 */
	public SAML2ArtifactType0004 getArtifact(String SAMLart) {
		byte[] decodedSAMLart = Base64.decode(SAMLart);
		SAML2ArtifactType0004Builder builder = new SAML2ArtifactType0004Builder();
		return builder.buildArtifact(decodedSAMLart);
	 }
	
	/**
	 * Artifact를 파라미터로 EndPoint URL을 반환한다.
	 * @param samlArtifact SAMLArtifact
	 * @param samlEntityDescriptor 메타데이터 EntityDescriptor 객체
	 * @param providerFlag SP_ARTIFACT 또는 IDP_ARTIFACT
	 * @return EndPoint URL
	 */
	public String getEndpointURL(SAML2ArtifactType0004 samlArtifact, EntityDescriptor samlEntityDescriptor, int providerFlag) {
		// Null when no endpoint has the artifact's index or providerFlag is neither constant.
		String endpointURL = null;
		
		byte[] endpointIndexArray = samlArtifact.getEndpointIndex();
		// Read unsigned, as createArtifact writes 0..255 into the low byte.
		int endpointIndex = endpointIndexArray[1] & 0xff;
		
		// The roles are the reverse of getEndpointIndex. An SP resolves against the IdP's
		// ArtifactResolutionService, and an IdP against the SP's AssertionConsumerService.
		if(providerFlag == SP_ARTIFACT) {
			List <ArtifactResolutionService> list = samlEntityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getArtifactResolutionServices();
			for(int i=0; i<list.size(); i++) {
				ArtifactResolutionService ars = list.get(i);
				if(ars.getIndex().intValue() == endpointIndex) {
					endpointURL = ars.getLocation();
					break;
				}
			}
		} else if(providerFlag == IDP_ARTIFACT) {
			List <AssertionConsumerService> list = samlEntityDescriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAssertionConsumerServices();
			for(int i=0; i<list.size(); i++) {
				AssertionConsumerService acs = list.get(i);
				if(acs.getIndex().intValue() == endpointIndex) {
					endpointURL = acs.getLocation();
					break;
				}
			}
		}
		return endpointURL;
	}

	/**
	 * Artifact 생성에 필요한 Endpoint Index를 반환한다.
	 * @param endpointURL EndPoint URL
	 * @param samlEntityDescriptor 메타데이터 EntityDescriptor 객체
	 * @param providerFlag SP_ARTIFACT 또는 IDP_ARTIFACT
	 * @return Endpoint Index
	 */
	public int getEndpointIndex(String endpointURL, EntityDescriptor samlEntityDescriptor, int providerFlag) {
		// Stays 0 when no endpoint location equals the URL exactly or providerFlag is neither
		// constant.
		int endpointIndex = 0;
		
		if(providerFlag == SP_ARTIFACT) {
			List <AssertionConsumerService> list = samlEntityDescriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAssertionConsumerServices();
			for(int i=0; i<list.size(); i++) {
				AssertionConsumerService acs = list.get(i);
				if(acs.getLocation().equals(endpointURL)) {
					endpointIndex = acs.getIndex();		
					break;
				}
			}
			
		} else if(providerFlag == IDP_ARTIFACT) {
			List <ArtifactResolutionService> list = samlEntityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getArtifactResolutionServices();
			for(int i=0; i<list.size(); i++) {
				ArtifactResolutionService ars = list.get(i);
				if(ars.getLocation().equals(endpointURL)) {
					endpointIndex = ars.getIndex();
					break;
				}
			}	
		}	
		
		return endpointIndex;	
		
	}
}
