package kr.co.jallalor.swift.common.binding;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** SOAPHttpClient.sendSOAPMessage, the SOAP call of the artifact bindings, against a peer that never answers. */
public class SOAPHttpClientTest {

	@Test(expected = SocketTimeoutException.class, timeout = 10000)
	public void aPeerThatNeverAnswersEndsAtTheTimeout() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new SOAPHttpClient().sendSOAPMessage("<Envelope/>", "http://127.0.0.1:" + peer.getLocalPort() + "/soap", 300);
		}
	}
}
