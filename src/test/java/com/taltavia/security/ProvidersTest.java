/*
 * Checks that each provider, built under the test configuration, registers its signature names and
 * answers to the OIDs that this configuration maps to them.
 */
package com.taltavia.security;

import static org.junit.Assert.assertEquals;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.x509b2k.Basis2000;
import com.taltavia.security.x509bcr.BiCrypt;
import com.taltavia.security.x509cp.CryptoPro2;
import com.taltavia.security.x509cp.CryptoPro4;
import com.taltavia.security.x509msgpro.MessagePro;

import java.security.Provider;

import org.junit.Test;

public class ProvidersTest {

	/**
	 * Runs three checks for each name: the Signature service is found under its own name, the same
	 * service is found through the configured OID as an alias, and Config maps that OID back to
	 * the name.
	 */
	private static void assertRegistered(Provider provider, String signature, String configuredOid) {
		assertEquals(signature, provider.getService("Signature", signature).getAlgorithm());
		assertEquals(signature, provider.getService("Signature", configuredOid).getAlgorithm());
		assertEquals(signature, Config.getProviderByOID(configuredOid));
	}

	@Test
	public void eachProviderRegistersItsSignaturesAndTheConfiguredAliases() {
		// Set before the first provider is built, so that the aliases checked below come from
		// test-provider.properties.
		System.setProperty("provider-ftc.configuration", "test-provider.properties");

		CryptoPro2 cryptoPro2 = new CryptoPro2();
		assertRegistered(cryptoPro2, "CryptoPro", "1.2.643.2.2.3.1");
		// Besides CryptoPro, CryptoPro2 also offers a signature named CryptoPro2 and a GOST R
		// 34.11-94 digest that is reached through an OID alias.
		assertEquals("CryptoPro2", cryptoPro2.getService("Signature", "CryptoPro2").getAlgorithm());
		assertEquals("GOST_R34.11-94", cryptoPro2.getService("MessageDigest", "1.2.643.2.2.9").getAlgorithm());

		CryptoPro4 cryptoPro4 = new CryptoPro4();
		assertRegistered(cryptoPro4, "FtcCryptoPro4", "1.2.643.7.1.1.3.2");
		assertEquals("GOST3411_2012_512", cryptoPro4.getService("MessageDigest", "GOST3411-2012-512").getAlgorithm());
		assertEquals("FtcCryptoPro4", cryptoPro4.getService("Signature", "1.2.643.7.1.1.1.2").getAlgorithm());

		BiCrypt biCrypt = new BiCrypt();
		assertRegistered(biCrypt, "BCR", "1.3.643.3.3.20");
		assertRegistered(biCrypt, "BCRSBER", "1.3.643.3.3.20.1");
		assertRegistered(new MessagePro(), "MessagePRO", "1.3.6.1.4.1.5849.1.1.6");
		assertRegistered(new Basis2000(), "Basis2000", "1.3.6.1.4.1.5849.1.1.7");
	}
}
