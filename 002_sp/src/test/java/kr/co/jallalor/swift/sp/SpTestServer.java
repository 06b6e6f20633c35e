package kr.co.jallalor.swift.sp;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The SP webapp (src/main/webapp with its web.xml) in an embedded Jetty on port 8080 under /sp,
 * started once for all tests of the JVM, as the README's start command runs it. The key password
 * is given on System.in, where RequestController prompts for it. The system property sp.port moves
 * it to another port for tests that do not need the URLs of sp_config.xml.
 */
public final class SpTestServer {

	public static final int PORT = Integer.getInteger("sp.port", 8080);
	public static final String BASE = "http://localhost:" + PORT + "/sp";
	public static final String KEY_PASSWORD = "swiftsp";

	private static Server server;

	private SpTestServer() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		System.setProperty("swift.log.dir", "target/logs");
		System.setIn(new ByteArrayInputStream((KEY_PASSWORD + "\n").getBytes()));

		server = new Server(PORT);
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/sp");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
	}
}
