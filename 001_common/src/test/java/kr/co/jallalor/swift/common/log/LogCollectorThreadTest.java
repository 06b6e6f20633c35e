/*
 * Writes yesterday's idp access, audit and admin-audit files into a temporary folder, then runs
 * LogCollectorThread over that folder and checks each table's row count for that day. A second
 * pass over the same files must leave the counts unchanged, so loading a day again must not
 * duplicate rows. Each pass starts a new thread and stops it by interrupt once it is waiting.
 */
package kr.co.jallalor.swift.common.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LogCollectorThread: yesterday's log files go into the database once. */
public class LogCollectorThreadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void bindDataSource() {
		IniswiftContextFactory.install();
	}

	@Test
	public void loadsEachLineOfYesterdaysFilesOnceAndNotAgainOnALaterPass() throws Exception {
		// The same date string names the files, opens every line, and is what the count queries
		// filter REG_DATE on.
		String day = new DateTime(System.currentTimeMillis() - 1000 * 60 * 60 * 24).toString("yyyy-MM-dd");
		// The second access line has an empty cookie field and is still loaded, which gives the
		// count of 2.
		write("idp-access-" + day + ".log", day + " 01:00:00.000|10.0.0.1|HTTP/1.1|GET|http://localhost/idp/a|c1|", day + " 02:00:00.000|10.0.0.2|HTTP/1.1|POST|http://localhost/idp/b||");
		write("idp-audit-" + day + ".log", day + " 03:00:00.000|http://localhost/idp|user1|SSO|redirect|POST|WebSSO|http://localhost/sp|_m1|name,|10.0.0.3|");
		write("idp-admin-audit-" + day + ".log", day + " 04:00:00.000|http://localhost/idp|admin|ADMIN|UPDATE|idp_config.xml|LogLevel|DEBUG|");

		onePass();
		assertEquals(2, countOf("SWIFT_ACCESS_LOG", day));
		assertEquals(1, countOf("SWIFT_AUDIT_LOG", day));
		assertEquals(1, countOf("SWIFT_ADMIN_AUDIT_LOG", day));

		onePass();
		assertEquals(2, countOf("SWIFT_ACCESS_LOG", day));
		assertEquals(1, countOf("SWIFT_AUDIT_LOG", day));
		assertEquals(1, countOf("SWIFT_ADMIN_AUDIT_LOG", day));
	}

	private void write(String name, String... lines) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the thread until it sleeps for the hour after its pass, then interrupts it, which ends it. */
	private void onePass() throws Exception {
		LogCollectorThread thread = new LogCollectorThread(folder.getRoot().getPath() + File.separator);
		thread.start();
		// At most 1000 polls of 10 ms, so a thread that never reaches a timed wait is still
		// interrupted after about ten seconds.
		for (int i = 0; i < 1000 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(10);
		}
		thread.interrupt();
		// Waits at most ten seconds; the test goes on to count even if the thread has not ended by
		// then.
		thread.join(10000);
	}

	private static int countOf(String table, String day) throws Exception {
		// A table name cannot be bound as a parameter, so it is concatenated into the SQL and only
		// the day is bound.
		return IniswiftContextFactory.count("SELECT COUNT(*) FROM " + table + " WHERE TO_CHAR(REG_DATE,'YYYY-MM-DD')=?", day);
	}
}
