package com.taltavia.security.x509cp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;
import com.taltavia.security.gpk.Config;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoProSignatureTest {

	@BeforeClass
	public static void providers() {
		Security.addProvider(new CryptoPro2());
		// Both providers, so CryptoPro and FtcCryptoPro4 can be asked for by name.
		Security.addProvider(new CryptoPro4());
	}

	/** Signs with the alias, then verifies the same and changed data with the certificate. */
	static void signAndVerify(String algorithm, String alias, X509Certificate certificate) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(new CryptoProPrivateKey(alias));
		signature.update("message".getBytes());
		byte[] sign = signature.sign();

		signature = Signature.getInstance(algorithm);
		signature.initVerify(new CryptoProPublicKey(certificate));
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));
		// A new init before the changed data; "massage" differs by one letter and must fail.
		signature.initVerify(new CryptoProPublicKey(certificate));
		signature.update("massage".getBytes());
		assertFalse(signature.verify(sign));
	}

	/**
	 * Signs after a second init, then signs and verifies again with no new init: each signature
	 * covers only the data given since the last init, sign or verify.
	 */
	public static void signAndVerifyAgain(String algorithm, PrivateKey privateKey, PublicKey publicKey) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(privateKey);
		// A second initSign must leave nothing over from the first.
		signature.initSign(privateKey);
		signature.update("first".getBytes());
		// This signature is thrown away; it only shows that sign resets the data.
		signature.sign();
		signature.update("message".getBytes());
		byte[] sign = signature.sign();

		signature.initVerify(publicKey);
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));
		// verify reset the data, so the same message verifies again.
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));
	}

	@Test
	public void signsAndVerifiesWithBothProviders() throws Exception {
		signAndVerify("CryptoPro", "cp2001", StandIn.key("cp2001", "2001", null));

		// A 2012 key signs with the hash that the setting names, and verifies with its key's.
		Config.setString(Config.CP4_ALGORITHM, "GOST2012_256");
		signAndVerify("FtcCryptoPro4", "cp2012", StandIn.key("cp2012", "2012_256", null));
	}

	@Test
	public void anAliasThatTheKeyStoreLacksGivesNoSignature() throws Exception {
		// The store holds a key, only not under this alias, so the failure comes from the alias.
		StandIn.key("present", "2001", null);
		Signature signature = Signature.getInstance("CryptoPro");
		// initSign accepts an unknown alias; the failure only shows at sign.
		signature.initSign(new CryptoProPrivateKey("absent"));
		signature.update("message".getBytes());
		try {
			signature.sign();
			fail("signed with a key that does not exist");
		} catch (SignatureException expected) {
		}
	}
}
