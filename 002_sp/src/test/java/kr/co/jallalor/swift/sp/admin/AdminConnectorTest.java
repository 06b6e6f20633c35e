/*
 * Exercises the SP's admin listener through AdminClient against the SP that SpTestServer starts
 * once. AdminClient builds a request document, signs it, encodes it and calls the listener over
 * XML-RPC. STATUS and GET are checked by their answer map; UPDATE and DELETE are checked again by
 * reading back the files in the copied WEB-INF. Both UPDATE tests build their new content from the
 * files in src/main/webapp, not from the copy, so they do not rest on what earlier tests wrote.
 * Unsigned or altered requests must be refused with error 7505.
 */
package kr.co.jallalor.swift.sp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import kr.co.jallalor.swift.admin.client.AdminClient;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.sp.SpTestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The admin listener on sp_config.xml's Port, called through the admin console's stand-in. */
public class AdminConnectorTest {

	/**
	 * The admin listener's port, which AdminConnector takes from sp_config.xml's Port, so this
	 * must equal that value.
	 */
	private static final String URL = "http://localhost:9091/";
	private static final Path WEB_INF = SpTestServer.WEBAPP.resolve("WEB-INF");

	@BeforeClass
	public static void startSp() throws Exception {
		SpTestServer.start();
	}

	private static Map<?, ?> send(String cmd, String fileName, String content) throws Exception {
		// Signing comes before encoding; the 7505 test skips sign to send unsigned or altered
		// documents.
		return AdminClient.call(URL, AdminClient.encode(AdminClient.sign(AdminClient.request(cmd, fileName, content))));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), "UTF-8");
	}

	/** Sends the UPDATE and returns the content of the one backup file it wrote. */
	private static String update(String fileName, String content) throws Exception {
		// The backup folder is listed before and after the call so that the one new file stands
		// out from backups left by earlier UPDATEs.
		Set<Path> before;
		try (Stream<Path> files = Files.list(WEB_INF.resolve("backup"))) {
			before = files.collect(Collectors.toSet());
		}
		// CD is 0 on success; on a refusal it holds SwiftErrorHandler.getErrorMessage of the error
		// code, as the 7505 and 7510 checks compare.
		assertEquals(0, send("UPDATE", fileName, content).get("CD"));
		try (Stream<Path> files = Files.list(WEB_INF.resolve("backup"))) {
			Set<Path> added = files.filter(file -> !before.contains(file)).collect(Collectors.toSet());
			assertEquals(1, added.size());
			// A backup's name starts with the file name with ".xml" replaced by "-", e.g.
			// "sp_config-"; the rest of the name is not checked.
			assertTrue(added.iterator().next().getFileName().toString().startsWith(fileName.replace(".xml", "-")));
			// The callers check this content for the old value, so the backup must hold the file
			// as it was before the update.
			return read(added.iterator().next());
		}
	}

	private static ConfigurationManager writtenConfig() throws Exception {
		// Loads the file as written on disk, not the running SP's configuration, so the check sees
		// what UPDATE or DELETE put in the file.
		return new ConfigurationManager(WEB_INF.resolve("sp_config.xml").toString(), "SwiftSP");
	}

	@Test
	public void statusAnswersEveryCheckTrue() throws Exception {
		Map<?, ?> result = send("STATUS", "sp_config.xml", null);
		// Each of these keys must answer the string "true"; the key is passed as the assertion
		// message so a failure names the check.
		for (String check : new String[] {"conn", "rc", "conf", "cache", "admin", "meta"}) {
			assertEquals(check, "true", result.get(check));
		}
	}

	@Test
	public void getAnswersTheFileAndAnUnknownNameAnswers7510() throws Exception {
		for (String fileName : new String[] {"sp_config.xml", "sp_log.xml"}) {
			Map<?, ?> result = send("GET", fileName, null);
			assertEquals(0, result.get("CD"));
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// MSG carries the file as Base64, and the decoded answer is compared with the file on
			// disk as DOM trees through isEqualNode, so every node, whitespace text included, must
			// match.
			Document answer = parser.parse(new ByteArrayInputStream(Base64.getDecoder().decode((String) result.get("MSG"))));
			assertTrue(parser.parse(WEB_INF.resolve(fileName).toFile()).getDocumentElement().isEqualNode(answer.getDocumentElement()));
		}
		// GET refuses sp_metadata.xml and answers error 7510.
		assertEquals(SwiftErrorHandler.getErrorMessage(7510), send("GET", "sp_metadata.xml", null).get("CD"));
	}

	@Test
	public void updateOfSpConfigWritesABackupAndAFileThatLoads() throws Exception {
		String source = read(Paths.get("src/main/webapp/WEB-INF/sp_config.xml"));
		// The backup must still hold the old NotBefore of 300 while the written file must load
		// with 600.
		assertTrue(update("sp_config.xml", source.replace("<NotBefore>300<", "<NotBefore>600<")).contains("<NotBefore>300<"));
		assertEquals("600", writtenConfig().getElementValue("NotBefore"));
	}

	@Test
	public void updateOfSpLogWritesABackupAndAFileThatLoads() throws Exception {
		String source = read(Paths.get("src/main/webapp/WEB-INF/sp_log.xml"));
		assertTrue(update("sp_log.xml", source.replace("<root level=\"WARN\">", "<root level=\"ERROR\">")).contains("<root level=\"WARN\">"));
		LoggerContext context = new LoggerContext();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		// A separate LoggerContext reads the written file without touching the running logging
		// setup, and stop() releases it afterwards.
		configurator.doConfigure(WEB_INF.resolve("sp_log.xml").toFile());
		assertEquals(Level.ERROR, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
		context.stop();
	}

	@Test
	public void deleteMarksTheStatusRemoved() throws Exception {
		assertEquals(0, send("DELETE", "sp_config.xml", null).get("CD"));
		// DELETE leaves sp_config.xml in place and sets its status element to "removed".
		assertEquals("removed", writtenConfig().getElementValue("status"));
	}

	@Test
	public void unsignedAndTamperedRequestsAnswer7505() throws Exception {
		Document tampered = AdminClient.sign(AdminClient.request("GET", "sp_config.xml", null));
		// Changing the file name after signing must break the signature, so this request is
		// refused just as an unsigned one is.
		tampered.getElementsByTagName("filename").item(0).setTextContent("sp_log.xml");
		// Neither request goes through this class's send(): the first is never signed, the second
		// is altered after signing, and both are encoded and called directly.
		for (Document request : new Document[] {AdminClient.request("DELETE", "sp_config.xml", null), tampered}) {
			assertEquals(SwiftErrorHandler.getErrorMessage(7505), AdminClient.call(URL, AdminClient.encode(request)).get("CD"));
		}
	}
}
