/*
 * Checks CryptoPro2Message end to end. The signed message must be CMS SignedData that Bouncy
 * Castle parses and verifies with the signer's certificate. The encrypted message must open with
 * the recipient's key through a pooled client. Empty data must not be signed.
 */
package com.taltavia.security.x509cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;
import com.taltavia.security.gpk.GPKClientCacheTest;

import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class CryptoPro2MessageTest {

	@Test
	public void signsAndEncryptsTheMessage() throws Exception {
		X509Certificate signer = StandIn.key("signer", "2001", null);
		X509Certificate recipient = StandIn.key("recipient", "2001", null);
		CryptoPro2Message message = new CryptoPro2Message();
		message.setData("message".getBytes());

		// The content is embedded in the signed data, so getSignedContent gives back the message
		// bytes themselves.
		CMSSignedData signed = new CMSSignedData(message.signMessage(new CryptoProPrivateKey("signer"), signer));
		assertArrayEquals("message".getBytes(), (byte[]) signed.getSignedContent().getContent());
		SignerInformation information = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(information.verify(new JcaSimpleSignerInfoVerifierBuilder()
				.setProvider(new BouncyCastleProvider()).build(new X509CertificateHolder(signer.getEncoded()))));

		// Encrypts for the recipient's certificate; decrypt then opens the result through
		// GPKClientCache with the key of the alias recipient.
		byte[] enveloped = message.encryptMessage(new CryptoProPrivateKey("signer"), new Certificate[] { recipient });
		assertArrayEquals("message".getBytes(), GPKClientCacheTest.decrypt("recipient", enveloped));

		// An empty array is refused with SignatureException instead of being signed.
		message.setData(new byte[0]);
		try {
			message.signMessage(new CryptoProPrivateKey("signer"), signer);
			fail("signed an empty message");
		} catch (SignatureException expected) {
		}
	}
}
