package kr.co.jallalor.swift.sp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import stub.idp.IdpServer;

/**
 * The SP webapp (a copy of src/main/webapp in target/test-webapp, so that tests which change its
 * files leave the sources alone) in an embedded Jetty on port 8080 under /sp, started once for all
 * tests of the JVM, as the README's start command runs it, beside the IdP stand-in on
 * localhost:9090 (with a copy of its users file in target/idp-users.txt). The key password
 * is given on System.in, where RequestController prompts for it. The system property sp.port moves
 * it to another port for tests that do not need the URLs of sp_config.xml.
 */
public final class SpTestServer {

	public static final int PORT = Integer.getInteger("sp.port", 8080);
	public static final String BASE = "http://localhost:" + PORT + "/sp";
	public static final String KEY_PASSWORD = "swiftsp";
	public static final Path WEBAPP = Paths.get("target/test-webapp");
	public static final Path IDP_USERS = Paths.get("target/idp-users.txt");
	public static final String IDP = "http://localhost:9090/idp";

	private static Server server;
	private static WebAppContext context;

	private SpTestServer() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		System.setProperty("swift.log.dir", "target/logs");
		copy(Paths.get("src/main/webapp"), WEBAPP);
		System.setIn(new ByteArrayInputStream((KEY_PASSWORD + "\n").getBytes()));

		server = new Server(PORT);
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		context = new WebAppContext(WEBAPP.toString(), "/sp");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();

		Files.copy(Paths.get("../stubs/idp/users.txt"), IDP_USERS, StandardCopyOption.REPLACE_EXISTING);
		IdpServer.start(9090, IDP_USERS.toString(), "src/main/webapp/WEB-INF/keys/sp_public.der", BASE + "/SSO/metadata");
	}

	/** The running SP's configuration, whose setters the tests use to switch binding and signing. */
	public static ConfigurationManager configuration() {
		return (ConfigurationManager) context.getServletContext().getAttribute("SwiftConfigurationManager");
	}

	/** The running SP's session cache, as its pages reach it through SPApiManager. */
	public static SpSessionManager sessions() {
		return (SpSessionManager) context.getServletContext().getAttribute("SwiftSessionCacheManager");
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path source : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
