/*
 * Tests the licensing library's RVLicense and its cache against files in a temporary folder,
 * signed with an RSA key pair the class makes once before any test. Each license is a line for
 * product "prod", signed with SHA256withRSA, written as a header, the line and its Base64
 * signature, then read back through RVLicense. The cache tests point Licensing at a folder, either
 * a temporary one or the one holding Licensing.class, and watch how an RV_LICENSE file there
 * changes what the cache reports.
 */
package com.miletec.licensing;

import com.github.sarxos.securetoken.Hardware;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicensingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and made once in makeKeys rather than for each test.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	/** An RV_LICENSE for the product "prod", signed with the test's own key pair. */
	private RVLicense license(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(text.getBytes());
		File file = tmp.newFile();
		// The file is the header "RV License Key", the text and its signature, each on its own
		// line; text.getBytes() gives the same bytes that were signed.
		Files.write(file.toPath(), ("RV License Key\n" + text + "\n" + Base64.getEncoder().encodeToString(signature.sign()) + "\n").getBytes());
		return new RVLicense(file, "prod");
	}

	@Test
	public void refusesFieldsProductMachineAndAnyOtherSigner() throws Exception {
		String serial = Hardware.getSerialNumber();
		// Only four fields, so it is refused whatever its signature.
		assertFalse(license("prod|2099-01-01|Ann|" + serial).isValid());
		assertFalse(license("other|2099-01-01|Ann|full|" + serial).isValid());
		assertFalse(license("prod|2099-01-01|Ann|full|another-machine").isValid());
		// well-formed for this product and machine: only the built-in key may sign it
		assertFalse(license("prod|2099-01-01|Ann|full|" + serial).isValid());
	}

	@Test
	public void expiredWhenPastOrUnparseable() throws Exception {
		assertFalse(license("prod|2099-01-01|Ann|full|hw").isExpired());
		assertTrue(license("prod|2000-01-01|Ann|full|hw").isExpired());
		assertTrue(license("prod|someday|Ann|full|hw").isExpired());
	}

	@Test
	public void cacheOnAFolder() throws Exception {
		RVLicenseCache cache = new Licensing(tmp.getRoot(), "prod").getLicenseCache();
		assertFalse(cache.isLicenseCached());
		Files.write(new File(tmp.getRoot(), "RV_LICENSE").toPath(), "RV License Key\n".getBytes());
		assertTrue(cache.isLicenseCached());
		// A file holding only the header counts as cached, yet it carries no license, so
		// isLicensed is false.
		assertFalse(cache.isLicensed());
	}

	@Test
	public void baseFolderIsWhereLicensingIsLoadedFrom() throws Exception {
		// Finds the folder that holds Licensing.class, so this only works when classes load from a
		// directory; new File of a jar URI throws.
		File license = new File(new File(Licensing.class.getResource("Licensing.class").toURI()).getParentFile(), "RV_LICENSE");
		RVLicenseCache cache = new Licensing("prod").getLicenseCache();
		assertFalse(cache.isLicenseCached());
		Files.write(license.toPath(), "RV License Key\n".getBytes());
		try {
			assertTrue(cache.isLicenseCached());
		} finally {
			// Removed in finally so a failed assertion does not leave a license file beside the
			// classes for later tests.
			license.delete();
		}
	}
}
