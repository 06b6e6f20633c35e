/*
 * Creates an XML-RPC web server on the given admin port and keeps it in static fields, so
 * getWebServer on any instance returns the server made by the latest constructor call.
 */
package kr.co.jallalor.swift.common.admin;

import org.apache.xmlrpc.webserver.WebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAdminListener {
	private static int port;
	private static WebServer webServer;

	private static final Logger LOG = LoggerFactory.getLogger(AbstractAdminListener.class);

	public AbstractAdminListener(int port) {
		LOG.debug("initialize admin port : {}", port);
		AbstractAdminListener.port = port;
		webServer = new WebServer(port);
	}

	public WebServer getWebServer(){
		return webServer;
	}
}
