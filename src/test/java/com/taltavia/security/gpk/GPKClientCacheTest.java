/*
 * Exercises the pooling of GPKClient sessions in GPKClientCache and a client's encrypt and decrypt
 * exchange. Each pool test uses a port of its own, so the limits set through Config for one port
 * leave the other ports alone. A client whose session has ended is recognized by getHash throwing.
 */
package com.taltavia.security.gpk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.taltavia.security.StandIn;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class GPKClientCacheTest {

	private static GPKClient client(int port) throws GPKClientException {
		return GPKClientCache.getGPKClient("localhost", port, null);
	}

	/** Decrypts with a pooled client that holds the key of alias. */
	public static byte[] decrypt(String alias, byte[] enveloped) throws GPKClientException {
		GPKClient client = GPKClientCache.getGPKClient("localhost", 9000, alias);
		// false starts a decryption. The exchange runs start, write, read and end before close
		// hands the client back to the pool.
		client.cipherStart(false);
		client.cipherWrite(enveloped);
		byte[] content = client.cipherRead();
		client.cipherEnd();
		client.close();
		return content;
	}

	/**
	 * A client that is still open returns a hash, so the fail call is reached only if the session
	 * was not ended.
	 */
	private static void assertEnded(GPKClient client) {
		try {
			client.getHash();
			fail("the session of " + client + " is still open");
		} catch (GPKClientException expected) {
		}
	}

	@Test
	public void encryptsToACertificateAndDecryptsWithItsKey() throws Exception {
		X509Certificate certificate = StandIn.key("cipher", "2012_256", null);
		// A second key in the same store, used below to check that only the recipient's key opens
		// the envelope.
		StandIn.key("stranger", "2012_256", null);
		GPKClient client = client(9000);
		client.addCipherCertificate(certificate.getEncoded());
		client.cipherStart(true);
		client.cipherWrite("secret".getBytes());
		byte[] enveloped = client.cipherRead();
		client.cipherEnd();
		client.close();

		assertArrayEquals("secret".getBytes(), decrypt("cipher", enveloped));
		try {
			decrypt("stranger", enveloped);
			fail("decrypted without the recipient's key");
		} catch (GPKClientException expected) {
		}
	}

	@Test
	public void aReturnedClientServesTheNextCall() throws Exception {
		GPKClient client = client(7001);
		client.close();
		// Closing returns the client to the pool of port 7001, so the next checkout gets the very
		// same object.
		assertSame(client, client(7001));
	}

	@Test
	public void atMaxsizeAReturnedClientIsEnded() throws Exception {
		// With maxsize 1 the pool keeps one idle client: the second one returned is ended, and the
		// first is handed out again.
		Config.setString("signers.cache.maxsize.localhost.7002", "1");
		GPKClient first = client(7002);
		GPKClient second = client(7002);
		first.close();
		second.close();
		assertEnded(second);
		assertSame(first, client(7002));
	}

	@Test
	public void minsizeRefillsThePool() throws Exception {
		Config.setString("signers.cache.minsize.localhost.7003", "1");
		Config.setString("signers.cache.maxsize.localhost.7003", "1");
		GPKClient client = client(7003);
		// The pool was refilled at checkout, so it is full and the returned client is ended.
		client.close();
		assertEnded(client);
		GPKClient pooled = client(7003);
		assertNotSame(client, pooled);
		// The replacement client taken from the pool still has a live session.
		pooled.createHash(0);
		pooled.getHash();

		// With maxsize unset (no limit) minsize holds too: the next call takes the older session.
		Config.setString("signers.cache.minsize.localhost.7005", "1");
		client = client(7005);
		client.close();
		assertNotSame(client, client(7005));
	}

	@Test
	public void anIdleClientEndsAfterTheCheckPeriod() throws Exception {
		// With a check period of 1, the test sleeps 2 s and expects the idle client to have been
		// ended and replaced by a new one.
		Config.setString("signers.cache.checkperiod.localhost.7004", "1");
		GPKClient client = client(7004);
		client.close();
		Thread.sleep(2000);
		assertEnded(client);
		assertNotSame(client, client(7004));
	}
}
