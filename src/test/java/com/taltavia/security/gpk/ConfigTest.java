/*
 * Tests the order in which Config looks up a file, how values are decoded, integer defaults and
 * the version string, against test-provider.properties on the classpath. Config is static and
 * shared across the tests, and values set with setString are not cleared, so each test uses keys
 * of its own.
 */
package com.taltavia.security.gpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {

	@BeforeClass
	public static void configuration() {
		// Not a file in the working directory, so the first use of Config finds it on the classpath.
		System.setProperty("provider-ftc.configuration", "test-provider.properties");
	}

	@Test
	public void readsTheOverrideThenAPathThenTheClasspath() throws Exception {
		assertEquals("classpath", Config.getString("test.source"));

		File file = File.createTempFile("settings", ".properties");
		Files.write(file.toPath(), "test.source=path\n".getBytes("ISO-8859-1"));
		// Loading a file by path replaces the values read before, so the same key now gives the
		// file's value.
		Config.load(file.getPath());
		assertEquals("path", Config.getString("test.source"));

		// Reloading the default name drops test.source, which that file lacks, while that file's
		// own keys, such as CP2_HOST, appear.
		Config.load(Config.cfgFileName);
		assertNull(Config.getString("test.source"));
		assertEquals("localhost", Config.getString(Config.CP2_HOST));
	}

	@Test
	public void getStringDecodesWithCfgfileEncoding() {
		System.setProperty("cfgfile.encoding", "UTF-8");
		// The two stored chars come back as one char under UTF-8 and unchanged under ISO-8859-1.
		// So the encoding property is read at each getString call, not once when Config loads.
		Config.setString("test.decoded", "\u00c3\u00a9");
		assertEquals("\u00e9", Config.getString("test.decoded"));
		System.setProperty("cfgfile.encoding", "ISO-8859-1");
		assertEquals("\u00c3\u00a9", Config.getString("test.decoded"));
	}

	@Test
	public void getIntegerFallsBackToItsDefault() {
		Config.setString("test.number", "42");
		Config.setString("test.bad", "forty-two");
		assertEquals(42, Config.getInteger("test.number", 7));
		assertEquals(7, Config.getInteger("test.bad", 7));
		assertEquals(7, Config.getInteger("test.missing", 7));
	}

	@Test
	public void getVersionReadsBuildInfo() {
		assertEquals("1.2.0", Config.getVersion(false));
		assertEquals("1.2.0, build: 1", Config.getVersion(true));
	}
}
