package com.taltavia.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import providerftc.Keys;

/**
 * Keys for the tests, made by the stand-in for provider-ftc in a key store of the test's own.
 */
public final class StandIn {

	private static File keyStore;

	public static synchronized File keyStore() throws Exception {
		// Made once per JVM, so every test of a run shares one key store.
		if (keyStore == null) {
			keyStore = new File(Files.createTempDirectory("provider-ftc").toFile(), "provider-ftc.p12");
			// Names the temporary store in provider-ftc.keystore.
			System.setProperty("provider-ftc.keystore", keyStore.getPath());
		}
		return keyStore;
	}

	/** A child JVM that runs main with the classpath and the library path of the tests. */
	public static ProcessBuilder java(Class<?> main, String... args) {
		// Passing java.library.path lets the child load the same native library as the tests.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	/** Adds a key of the kind (2001, 2012_256, 2012_512) and gives its certificate. */
	public static X509Certificate key(String alias, String kind, String password) throws Exception {
		// Makes sure provider-ftc.keystore is set before the first key is added.
		keyStore();
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Keys.add(alias, kind, password)));
	}
}
