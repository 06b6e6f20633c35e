/*
 * Posts a SOAP message to an HTTP endpoint and returns the reply as a serialized XML string.
 * sendSOAPMessage encodes the message as UTF-8 and sets the headers and timeouts. It then writes
 * the body, parses the response stream into a DOM and re-serializes the root element. It
 * disconnects whether or not a step fails. Failures reach the caller as the declared exceptions,
 * or as ClassCastException for non-HTTP URLs.
 */
package kr.co.jallalor.swift.common.binding;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPHttpClient {

	private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpClient.class);

	public String sendSOAPMessage (String soapMessage, String endpointURL, int timeout) throws IOException, MalformedURLException, XMLParserException
	{
		String receiveSOAPMessage = null;

		LOG.debug("[SOAPHttpClient][sendSOAPMessage()]soapMessage : " + soapMessage);
		LOG.info("[SOAPHttpClient][sendSOAPMessage()]endpointURL : " + endpointURL);
		LOG.debug("[SOAPHttpClient][sendSOAPMessage()]timeout : " + timeout);

		HttpURLConnection httpConn = null;

		try {
			//setup connection
			// The cast assumes an http or https URL. Other schemes fail here with
			// ClassCastException.
			httpConn=(HttpURLConnection)new URL(endpointURL).openConnection();

			//setup stream
			byte[] body = soapMessage.getBytes("UTF-8");

			//setup HTTP Header
			httpConn.setRequestProperty("Content-Length",String.valueOf(body.length));
			// Content-Length comes from the encoded byte array rather than the string length, so
			// multibyte characters are counted as the bytes actually sent.
			httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpConn.setUseCaches(false);
			// timeout is in milliseconds, for connecting and for each read of the answer.
			httpConn.setConnectTimeout(timeout);
			httpConn.setReadTimeout(timeout);
			httpConn.setRequestMethod("POST");

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);

			//request send
			OutputStream out = httpConn.getOutputStream();
			out.write(body);
			out.close();

			// getResponseCode sends the request and reads the status line. For a status of 400 or
			// above, getInputStream below throws an IOException, so an error body is never parsed.
			LOG.info("[SOAPHttpClient][sendSOAPMessage()]response Code : " + httpConn.getResponseCode());
			LOG.debug("[SOAPHttpClient][sendSOAPMessage()]response Message : " + httpConn.getResponseMessage());

			BasicParserPool parser = new BasicParserPool();
			// The reply must be well-formed XML; otherwise XMLParserException propagates and
			// nothing is returned.
			Document doc = parser.parse(httpConn.getInputStream());
			Element element = doc.getDocumentElement();

			// Only the root element and its descendants are written out, so content outside the
			// root, such as a leading comment, is not in the result.
			Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties( "xml" ));
			StringWriter sw = new StringWriter();
			serializer.setWriter(sw);
			serializer.asDOMSerializer().serialize(element);

			receiveSOAPMessage = sw.toString();
			LOG.debug("[SOAPHttpClient][sendSOAPMessage()] receiveSOAPMessage : " + receiveSOAPMessage);

		} finally {
			// This runs even when a step above throws. Errors from disconnect are swallowed so
			// they cannot replace the exception already in flight.
			if (httpConn != null)
				try {
					httpConn.disconnect();
				} catch (Exception ex) {}
		}

		return receiveSOAPMessage;
	}

}
