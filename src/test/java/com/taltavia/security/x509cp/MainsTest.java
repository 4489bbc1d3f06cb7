/*
 * Starts three demo mains in child JVMs whose working directory holds the key store and the
 * certificate files they read, then judges each one by its output. CryptoPro2Signature must print
 * "0 true" first. CryptoProSignature must still be running after 8 s with no exception in its
 * stderr. CryptoPro2Message must exit with 0 within 120 s.
 */
package com.taltavia.security.x509cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavia.security.StandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The manual mains, as the README runs them: keys in provider-ftc.p12 of the working directory. */
public class MainsTest {

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void theManualMainsRunTheirFirstRounds() throws Exception {
		File dir = StandIn.keyStore().getParentFile();
		// The file name is used as written, backslashes and colon included, so on a Unix-like file
		// system it becomes a single file directly in dir.
		Files.write(new File(dir, "c:\\Temp\\sign.cer").toPath(), StandIn.key("gss_TEST_2001", "2001", null).getEncoded());
		Files.write(new File(dir, "cft_test_2.cer").toPath(), StandIn.key("cft_test_2", "2001", null).getEncoded());
		File messageErr = new File(dir, "message.err");
		File signatureErr = new File(dir, "signature.err");

		Process message = StandIn.java(CryptoPro2Message.class).directory(dir).redirectError(messageErr).start();
		// After its first round it sleeps for 30 s; a failed round prints its stack trace at once.
		Process signature = StandIn.java(CryptoProSignature.class).directory(dir).redirectError(signatureErr).start();
		Process signature2 = StandIn.java(CryptoPro2Signature.class).directory(dir).start();
		try {
			assertEquals("0 true", new BufferedReader(new InputStreamReader(signature2.getInputStream())).readLine());
			// waitFor returns false while the process is still alive, meaning the first round
			// passed and the main is now sleeping.
			assertFalse(signature.waitFor(8, TimeUnit.SECONDS));
			assertFalse(read(signatureErr), read(signatureErr).contains("Exception"));
			assertTrue(message.waitFor(120, TimeUnit.SECONDS));
			assertEquals(read(messageErr), 0, message.exitValue());
		} finally {
			// Destroying the children in finally means a failed assertion leaves no child JVM
			// running.
			message.destroy();
			signature.destroy();
			signature2.destroy();
		}
	}
}
