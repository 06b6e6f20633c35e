/*
 * Starts a JDK HttpServer on a free loopback port with three paths: one answers 200, one answers a
 * 302 to /ok, and one holds the exchange open until a latch is released. It checks what
 * HealthCheckStatus answers for each. getResponse reports the 302 itself, getResponse2 ends at the
 * 200, and a read that outlives the timeout answers status "0" with a message naming the
 * milliseconds.
 */
package kr.co.jallalor.swift.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** HealthCheckStatus.getResponse against a local server. */
public class HealthCheckStatusTest {

	@Test
	public void answersTheStatusOfA200AndAnUnfollowed302AndZeroOnTimeoutWhileGetResponse2StillFollows() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/ok");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/stalled", exchange -> {
			try {
				// Blocks this handler until the finally block releases the latch, so the client's
				// 300 ms read runs out first.
				release.await();
			}
			catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			HealthCheckStatus healthCheck = HealthCheckStatus.getInstance();
			assertArrayEquals(new String[] {"200", "OK"}, healthCheck.getResponse(base + "/ok", 2000));
			assertEquals("302", healthCheck.getResponse(base + "/moved", 2000)[0]);
			assertEquals("200", healthCheck.getResponse2(base + "/moved", 2000)[0]);
			assertArrayEquals(new String[] {"0", "Read timed out(300 milli secound)"}, healthCheck.getResponse(base + "/stalled", 300));
		}
		finally {
			release.countDown();
			server.stop(0);
		}
	}
}
