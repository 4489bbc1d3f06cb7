/*
 * Runs ImportCPCertificate in a child JVM on a certificate made by StandIn. It checks the key file
 * the tool writes and how the tool fails when an argument is missing.
 */
package com.taltavia.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class ImportCPCertificateTest {

	/** Runs the tool in a child process, since it calls System.exit; gives its exit status. */
	static int run(File stderr, String... args) throws Exception {
		return StandIn.java(ImportCPCertificate.class, args).redirectError(stderr).start().waitFor();
	}

	@Test
	public void writesThePublicKeyOfTheCertificate() throws Exception {
		X509Certificate certificate = StandIn.key("import", "2012_256", null);
		File dir = StandIn.keyStore().getParentFile();
		File cer = new File(dir, "import.cer");
		Files.write(cer.toPath(), certificate.getEncoded());
		File out = new File(dir, "import.key");
		File stderr = new File(dir, "import.err");

		// When given a certificate path and an output path, the tool must exit with 0 and write
		// exactly the DER encoding of the certificate's public key.
		assertEquals(0, run(stderr, cer.getPath(), out.getPath()));
		assertArrayEquals(certificate.getPublicKey().getEncoded(), Files.readAllBytes(out.toPath()));

		// With the output path left out, the test expects exit status 1, which is what an uncaught
		// exception in main gives, and an ArrayIndexOutOfBoundsException in the stderr that run
		// captured to a file.
		assertEquals(1, run(stderr, cer.getPath()));
		assertTrue(new String(Files.readAllBytes(stderr.toPath()), "UTF-8").contains("ArrayIndexOutOfBoundsException"));
	}
}
