/*
 * Tests the two signatures of the BiCrypt provider. BCR signs with the alias and password set in
 * Config. BCRSBER signs by alias and verifies against a key store file. The Config values set here
 * are not restored afterwards.
 */
package com.taltavia.security.x509bcr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;
import com.taltavia.security.gpk.Config;
import com.taltavia.security.x509cp.CryptoProSignatureTest;

import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class BiCryptTest {

	@BeforeClass
	public static void provider() {
		Security.addProvider(new BiCrypt());
	}

	/**
	 * The private key passed is null, so BCR must take the alias and password from Config.
	 */
	private static byte[] sign(Signature signature) throws Exception {
		signature.initSign(null);
		signature.update("message".getBytes());
		return signature.sign();
	}

	@Test
	public void bcrSignsWithTheConfiguredAliasAndPassword() throws Exception {
		// The key is created under the configured alias and password, so signing with those values
		// has a key to find.
		X509Certificate certificate = StandIn.key(Config.getString(Config.BCR_ALIAS), "2001",
				Config.getString(Config.BCR_PASSWORD));
		byte[] sign = sign(Signature.getInstance("BCR"));

		Signature signature = Signature.getInstance("BCR");
		signature.initVerify(certificate);
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));

		Config.setString(Config.BCR_PASSWORD, "wrong");
		try {
			sign(Signature.getInstance("BCR"));
			fail("signed with a wrong password");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void bcrsberVerifiesByAliasInAKeyStore() throws Exception {
		// Aliases travel to the engine as windows-1251 bytes.
		String alias = "\u043a\u043b\u044e\u0447";
		StandIn.key(alias, "2001", null);
		StandIn.key("other", "2001", null);
		String keyStore = StandIn.keyStore().getPath();
		Config.setString(Config.CB_KEYSTORE, keyStore);

		Signature signature = Signature.getInstance("BCRSBER");
		signature.initSign(new BiCryptPrivateKey(alias));
		signature.update("message".getBytes());
		byte[] sign = signature.sign();

		signature = Signature.getInstance("BCRSBER");
		// Verifies with a key store file and an alias. The test expects true for the signer's
		// alias and false for the other alias held in the same store.
		signature.initVerify(new BiCryptPublicKey(alias, keyStore));
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));
		signature.initVerify(new BiCryptPublicKey("other", keyStore));
		signature.update("message".getBytes());
		assertFalse(signature.verify(sign));
		// A certificate for the alias also works as a key for verifying. It carries no signature
		// of its own, though, so verifying the certificate itself throws.
		BiCryptSberSignCertificate certificate = BiCryptSberSignCertificate.getInstance(alias);
		signature.initVerify(certificate);
		signature.update("message".getBytes());
		assertTrue(signature.verify(sign));
		try {
			certificate.verify(certificate.getPublicKey());
			fail("a certificate without a signature verified");
		} catch (SignatureException expected) {
		}

		// Repeated init and sign calls on one Signature object, checked the same way
		// CryptoProSignatureTest checks them for its own providers.
		CryptoProSignatureTest.signAndVerifyAgain("BCRSBER", new BiCryptPrivateKey(alias),
				new BiCryptPublicKey(alias, keyStore));

		// A key store path that does not exist makes verify throw instead of returning false.
		signature.initVerify(new BiCryptPublicKey(alias, keyStore + ".missing"));
		signature.update("message".getBytes());
		try {
			signature.verify(sign);
			fail("verified with a key store that does not exist");
		} catch (SignatureException expected) {
		}
	}
}
