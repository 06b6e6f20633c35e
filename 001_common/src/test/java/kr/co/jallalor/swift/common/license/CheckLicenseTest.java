/*
 * Checks CheckLicense against licence files written to a temporary folder. A file whose signature
 * was made with none of the code's keys must fail Checked(). A path with no file must already fail
 * in the constructor with FileNotFoundException.
 */
package kr.co.jallalor.swift.common.license;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CheckLicense stays in force. */
public class CheckLicenseTest {

	/**
	 * Each test gets a fresh folder, which JUnit deletes afterwards, so no licence file touches
	 * the working directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void refusesALicenceNotSignedWithItsKeys() throws Exception {
		File licence = folder.newFile("license.properties");
		// Twenty bytes 1..20 in Base64, a signature made with no key of the code.
		Files.write(licence.toPath(), "domain=localhost\nvalidity=Unlimited\nsignature=AQIDBAUGBwgJCgsMDQ4PEBESExQ=\n".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(new CheckLicense("localhost", licence.getPath()).Checked());
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingLicenceFileThrows() throws Exception {
		// Only the constructor runs here, so the expected exception shows that the file is read at
		// construction and not in Checked().
		new CheckLicense("localhost", new File(folder.getRoot(), "none.properties").getPath());
	}
}
