/*
 * Checks the CryptoPro2 signature with a 2001 key using the helpers of CryptoProSignatureTest. It
 * also checks that a public key of another provider's type is refused at initVerify.
 */
package com.taltavia.security.x509cp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;
import com.taltavia.security.x509msgpro.MessageProPublicKey;

import java.security.InvalidKeyException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CryptoPro2SignatureTest {

	@Test
	public void signsAndVerifiesWithCryptoProKeysOnly() throws Exception {
		// The first call of this JVM into provider-ftc is CryptoPro2Signature's own.
		Security.addProvider(new CryptoPro2());
		X509Certificate certificate = StandIn.key("cp2", "2001", null);
		CryptoProSignatureTest.signAndVerify("CryptoPro2", "cp2", certificate);
		CryptoProSignatureTest.signAndVerifyAgain("CryptoPro2", new CryptoProPrivateKey("cp2"),
				new CryptoProPublicKey(certificate));
		try {
			// A MessageProPublicKey built from the same certificate still throws
			// InvalidKeyException, so the class of the key decides, since its contents are the
			// same.
			Signature.getInstance("CryptoPro2").initVerify(new MessageProPublicKey(certificate));
			fail("verified with another kind of public key");
		} catch (InvalidKeyException expected) {
		}
	}
}
