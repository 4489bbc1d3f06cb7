/*
 * Compares the GOST hashes of the CryptoPro2 and CryptoPro4 providers with fixed expected values
 * written in lowercase hex, as Utils.toHexString gives them. The provider is named in each call,
 * so every answer comes from the provider meant.
 */
package com.taltavia.security.x509cp;

import static org.junit.Assert.assertEquals;

import com.taltavia.security.Utils;

import java.security.MessageDigest;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

/** Published test vectors: GOST R 34.11-94 with the CryptoPro parameter set, GOST R 34.11-2012 M1. */
public class CryptoProMessageDigestTest {

	/**
	 * 63 ASCII digits. getBytes uses the platform charset, and any ASCII-compatible charset
	 * encodes each digit as one byte.
	 */
	private static final byte[] M1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes();

	@BeforeClass
	public static void providers() {
		Security.addProvider(new CryptoPro2());
		Security.addProvider(new CryptoPro4());
	}

	/**
	 * The provider name is passed, so a digest of the same name from another installed provider is
	 * never picked up.
	 */
	private static String digest(String algorithm, String provider, byte[] message) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm, provider);
		digest.update(message);
		return Utils.toHexString(digest.digest());
	}

	@Test
	public void gostR3411_94FromBothProviders() throws Exception {
		String abc = "b285056dbf18d7392d7677369524dd14747459ed8143997e163b2986f92fd42c";
		// Both providers must give the same value; Crypto-Pro-2 and FtcCryptoPro4 are the names
		// they are installed under.
		assertEquals(abc, digest("GOST_R34.11-94", "Crypto-Pro-2", "abc".getBytes()));
		assertEquals(abc, digest("GOST_R34.11-94", "FtcCryptoPro4", "abc".getBytes()));
		// No update at all: the hash of the empty message.
		assertEquals("981e5f3ca30c841487830f84fb433e13ac1101569b9c13584ac483234cd656c0",
				Utils.toHexString(MessageDigest.getInstance("GOST_R34.11-94", "Crypto-Pro-2").digest()));
	}

	@Test
	public void gostR3411_2012() throws Exception {
		assertEquals("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500",
				digest("GOST3411_2012_256", "FtcCryptoPro4", M1));
		assertEquals("1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa"
				+ "00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48",
				digest("GOST3411_2012_512", "FtcCryptoPro4", M1));
	}
}
