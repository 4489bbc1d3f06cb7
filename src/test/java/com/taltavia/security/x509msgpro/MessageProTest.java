/*
 * Makes one MessagePRO signature for the whole class with the core's own key, chosen through
 * provider-ftc.alias. It then checks that signature with the MessagePRO and Basis2000 verifiers.
 */
package com.taltavia.security.x509msgpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;
import com.taltavia.security.x509b2k.Basis2000;
import com.taltavia.security.x509b2k.Basis2000PublicKey;
import com.taltavia.security.x509cp.CryptoProPrivateKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageProTest {

	/**
	 * Shared by both tests: the certificate of the key that signed, and the signature over
	 * "message" made in sign.
	 */
	private static X509Certificate core;
	private static byte[] sign;

	/** A MessagePRO signature with the core's own key. */
	@BeforeClass
	public static void sign() throws Exception {
		Security.addProvider(new MessagePro());
		Security.addProvider(new Basis2000());
		core = StandIn.key("core", "2001", null);
		System.setProperty("provider-ftc.alias", "core");
		Signature signature = Signature.getInstance("MessagePRO");
		// The private key is null, so the key must come from the provider-ftc.alias property set
		// just above.
		signature.initSign((PrivateKey) null);
		signature.update("message".getBytes());
		sign = signature.sign();
	}

	/**
	 * A new Signature object is made for each call, so no data is left over from an earlier
	 * verify.
	 */
	private static boolean verify(String algorithm, PublicKey key, String message) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(message.getBytes());
		return signature.verify(sign);
	}

	@Test
	public void messageProSignsWithTheCoreKeyOnly() throws Exception {
		assertTrue(verify("MessagePRO", new MessageProPublicKey(core), "message"));
		assertFalse(verify("MessagePRO", new MessageProPublicKey(core), "massage"));
		try {
			// A private key supplied by the caller is refused at initSign, even though it names
			// the same alias as the core's key.
			Signature.getInstance("MessagePRO").initSign(new CryptoProPrivateKey("core"));
			fail("signed with a private key of the caller's");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void basis2000VerifiesAMessageProSignature() throws Exception {
		assertTrue(verify("Basis2000", new Basis2000PublicKey(core), "message"));
		// The MessagePRO signature verifies under Basis2000 with the signer's certificate, but not
		// with the certificate of another 2001 key.
		assertFalse(verify("Basis2000", new Basis2000PublicKey(StandIn.key("another", "2001", null)), "message"));
	}
}
