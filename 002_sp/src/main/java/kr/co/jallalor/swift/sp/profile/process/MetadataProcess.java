/*
 * Serves this service provider's own SAML metadata as signed XML. requestProcess copies the
 * configuration manager, the shared EntityDescriptor and the RSA key map from servlet context
 * attributes into instance fields, then calls metadataProcess, which reads those fields.
 * metadataProcess builds a new signature from the key pair, attaches it to the shared descriptor,
 * marshals and signs it under a lock, and writes the serialized XML to the response. Marshalling
 * failures are reported with code 7729, signing failures with 7730 and any other error with 7600.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.service.SwiftErrorTemplate;
import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 이 클래스는 Swift Handoff Service Provider Metadata 에 서명하여 xml 형태로 response 에 출력한다.
 * 
 */

public class MetadataProcess implements CommandProcess {
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private EntityDescriptor metadataObject;
	private Map<String, Key> mySignatureKeyMap;
	/** 로그 파일을 생성 Object */
	private static final Logger LOG                     = LoggerFactory.getLogger(MetadataProcess.class);
	/**
	 * Servlet Context 에서 Swift Handoff Service Metadata 와 서명 키를 얻어와 metadataProcess 를 호출한다.<br>
	 * 
	 * @param request
	 *            입력 받은 request 정보
	 * @param response
	 *            metadata 를 출력할 response
	 * @throws IOException
	 *             IOException 발생시 throw
	 * @throws ServletException
	 *             servlet 을 처리하는 중 문제가 발생하면 throw
	 */
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Each call reloads the fields from fixed context attribute names; a missing attribute
		// leaves its field null, which fails inside metadataProcess and is reported as 7600.
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager)application.getAttribute("SwiftConfigurationManager");
		metadataObject = (EntityDescriptor)application.getAttribute("SwiftMetadataObject");		
		mySignatureKeyMap = (Map<String, Key>)application.getAttribute("SwiftMySignatureKeyMap");
		metadataProcess(request, response);
	}
	
	public void metadataProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		try {
			// A new Signature is built on every call, so the one attached to the shared descriptor
			// is replaced by a signature made for this request.
			XMLObjectBuilder sigBuilder = Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME);
			Signature sig = (Signature)sigBuilder.buildObject(Signature.DEFAULT_ELEMENT_NAME);
			
			RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
			RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get("myPrivateKey");			
			// Both keys must be RSA; any other key type fails the cast above and ends in code
			// 7600.
			sig.setSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
			sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA);
			sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			
			String metadataString;
			// The descriptor is one object shared by all requests, so one request at a time signs it.
			synchronized (metadataObject) {
				// The signature must be attached before marshalling so its element exists in the
				// DOM, because Signer.signObject fills in that element, and serializing after
				// signing captures the signed form.
				metadataObject.setSignature(sig);
				Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(metadataObject);
				marshaller.marshall(metadataObject);
				
				Signer.signObject(sig);
				metadataString = BaseUtil.stringFromXMLObject(metadataObject);
			}
			
			OutputStream os = response.getOutputStream();
			os.write(metadataString.getBytes());
			os.close();
		}catch(MarshallingException mae) {
			LOG.error("에러코드 : 7729", mae);
			SwiftErrorTemplate.errorTemplate(response, 7729, mae);
		}catch(SignatureException se) {
			LOG.error("에러코드 : 7730", se);
			SwiftErrorTemplate.errorTemplate(response, 7730, se);
		}catch(Exception e) {
			LOG.error("에러코드 : 7600", e);
			SwiftErrorTemplate.errorTemplate(response, 7600, e);
		}
	}
}
