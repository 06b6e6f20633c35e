/*
 * Builds SAML 2.0 ArtifactResolve messages through OpenSAML's global builder factory. A shared
 * instance is created on first use, and each call gives a resolve with a new ID, the current UTC
 * issue instant, version 2.0, and an Issuer and Artifact set from the arguments. The OpenSAML
 * Configuration must already have builders registered for ArtifactResolve, Issuer and Artifact
 * before this is called.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArtifactResolve 생성용 클래스
 * 
 *
 */
public class SAMLArtifactResolveManager {
	private static SAMLArtifactResolveManager samlArtifactResolveManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLArtifactResolveManager.class);
	
	/**
	 * 생성자
	 */
	private SAMLArtifactResolveManager() {}
	
	/**
	 * SAMLArtifactResolveManager 인스턴스를 반환한다.
	 * @return SAMLArtifactResolveManager
	 */
	public static SAMLArtifactResolveManager getInstance() {
		// Created on the first call and reused afterwards.
		if(samlArtifactResolveManager == null)
			samlArtifactResolveManager = new SAMLArtifactResolveManager();
		return samlArtifactResolveManager;	
	}
	
	/**
	 * ArtifactResolve 생성한다.
	 * @param issuer 메타데이터 내용중 EntityID
	 * @param SAMLart
	 * @return ArtifactResolve
	 */
	public ArtifactResolve createArtifactResolve(String issuer, String SAMLart) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(ArtifactResolve.DEFAULT_ELEMENT_NAME);
		ArtifactResolve samlArtifactResolve = (ArtifactResolve)builder.buildObject();
		
		// No prefix is set, so the assertion namespace is declared as the default one, while
		// protocol elements take the samlp prefix.
		Namespace assertionNamespace = new Namespace();
		assertionNamespace.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlArtifactResolve.addNamespace(assertionNamespace);
		
		Namespace protocolNamespace = new Namespace();
		protocolNamespace.setNamespacePrefix("samlp");
		protocolNamespace.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlArtifactResolve.addNamespace(protocolNamespace);
		
		samlArtifactResolve.setID(BaseUtil.getUniqueID());
		samlArtifactResolve.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlArtifactResolve.setVersion(SAMLVersion.VERSION_20);
				
		// set Issuer
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		
		// set Artifact
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Artifact.DEFAULT_ELEMENT_NAME);
		Artifact samlArtifact = (Artifact)builder.buildObject();
		// SAMLart is stored unchanged, so it must be the encoded artifact string and not decoded
		// bytes.
		samlArtifact.setArtifact(SAMLart);
		
		samlArtifactResolve.setIssuer(samlIssuer);
		samlArtifactResolve.setArtifact(samlArtifact);
		
		// The object is returned neither marshalled nor signed.
		return samlArtifactResolve;
	}
}
