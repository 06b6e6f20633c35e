package kr.co.jallalor.swift.sp.admin;

import java.io.IOException;

import javax.servlet.ServletContext;

import kr.co.jallalor.swift.common.admin.AbstractAdminListener;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SP's admin listener: serves AdminProcess over XML-RPC as "AdminProcess.requestProcess".<br>
 * 
 */
public class AdminConnector extends AbstractAdminListener {

	private static ServletContext servletContext;

	private static final Logger LOG = LoggerFactory.getLogger(AdminConnector.class);

	/**
	 * Create the listener and start it; each request gets a new AdminProcess.<br>
	 * 
	 * @param port - admin port (sp_config.xml Port)
	 * @param application - the SP's servlet context, read by the STATUS command
	 */
	public AdminConnector(int port, ServletContext application) throws XmlRpcException, IOException {
		super(port);
		servletContext = application;
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.addHandler("AdminProcess", AdminProcess.class);
		getWebServer().getXmlRpcServer().setHandlerMapping(mapping);
		getWebServer().start();
		LOG.info("admin listener started on port {}", port);
	}

	/**
	 * Get the SP's servlet context.<br>
	 * 
	 * @return <b>ServletContext</b><br>
	 */
	public static ServletContext getServletContext() {
		return servletContext;
	}
}
