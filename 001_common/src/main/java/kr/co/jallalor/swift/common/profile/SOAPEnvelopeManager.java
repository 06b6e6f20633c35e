/*
 * Wraps an XML object, such as a SAML message, in a new SOAP 1.1 Envelope. getInstance returns one
 * lazily created, stateless instance. createSOAPMessage builds the Body and the Envelope from
 * OpenSAML's global builder factory.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.ws.soap.common.SOAPObjectBuilder;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * SOAP 1.1 Envelope 생성용 클래스
 *
 */
public class SOAPEnvelopeManager {
	private static SOAPEnvelopeManager soapEnvelopeManager;

	/**
	 * 생성자
	 */
	private SOAPEnvelopeManager() {}

	/**
	 * SOAPEnvelopeManager 인스턴스를 반환한다.
	 * @return SOAPEnvelopeManager
	 */
	public static SOAPEnvelopeManager getInstance() {
		// The first call creates the instance, and every later call returns it.
		if(soapEnvelopeManager == null)
			soapEnvelopeManager = new SOAPEnvelopeManager();
		return soapEnvelopeManager;
	}

	/**
	 * 메시지를 Body 에 담은 Envelope 를 생성한다.
	 * @param message SAML 메시지
	 * @return Envelope
	 */
	public Envelope createSOAPMessage(XMLObject message) {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SOAPObjectBuilder<Envelope> envelopeBuilder = (SOAPObjectBuilder<Envelope>)builderFactory.getBuilder(Envelope.DEFAULT_ELEMENT_NAME);
		SOAPObjectBuilder<Body> bodyBuilder = (SOAPObjectBuilder<Body>)builderFactory.getBuilder(Body.DEFAULT_ELEMENT_NAME);
		Body body = bodyBuilder.buildObject();
		// The message becomes the Body's only child, and the Envelope gets no Header.
		body.getUnknownXMLObjects().add(message);
		Envelope envelope = envelopeBuilder.buildObject();
		envelope.setBody(body);
		return envelope;
	}
}
