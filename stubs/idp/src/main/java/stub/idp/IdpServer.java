/*
 * Stand-in for the IdP (a sign-in service, not rebuilt): starts the stand-in's servlets in Jetty on
 * localhost:9090 under /idp. Settings (system properties, with defaults for a start from the
 * repository root): idp.port, idp.users (the users file), idp.spKey (the SP's public key, DER) and
 * idp.spMetadata (the URL of the SP's metadata).
 */
package stub.idp;

import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class IdpServer {

	public static Server start(int port, String users, String spKey, String spMetadata) throws Exception {
		Idp.init(Paths.get(users), Paths.get(spKey), spMetadata);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/idp");
		context.addServlet(SingleSignOnServlet.class, "/singleSignOn");
		context.addServlet(ArtifactResolveServlet.class, "/artifactResolve");
		context.addServlet(AttributeQueryServlet.class, "/attributeQuery");
		for (String path : new String[] {"/singleLogOutResponse", "/soapLogOut", "/redirectLogOut", "/redirectSLO", "/sessionLogOut"}) {
			context.addServlet(SingleLogOutServlet.class, path);
		}
		context.addServlet(NameIdentifierManagementRequestServlet.class, "/nameIdentifierManagementRequest");
		context.addServlet(NameIdentifierManagementServiceServlet.class, "/nameIdentifierManagementService");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("idp.port", 9090),
				System.getProperty("idp.users", "stubs/idp/users.txt"),
				System.getProperty("idp.spKey", "002_sp/src/main/webapp/WEB-INF/keys/sp_public.der"),
				System.getProperty("idp.spMetadata", "http://localhost:8080/sp/SSO/metadata")).join();
	}
}
