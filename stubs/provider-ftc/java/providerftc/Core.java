/*
 * Stand-in for provider-ftc, the crypto core behind the native library: not the real core.
 * The JNI functions of provider-ftc.c forward each native method of the project here.
 */
package providerftc;

import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.pkcs.PKCS12SafeBag;

/**
 * Sessions of the core, by handle. A session holds a hash, the key chosen by getKeyHandle (else
 * the core's own key, the alias named by the system property provider-ftc.alias) and an exchange
 * of encryption or decryption. Failures throw GPKClientException, or an unchecked exception from
 * the methods whose native side declares none.
 */
public final class Core {

	private interface Work<T> {
		T run() throws Exception;
	}

	private static final AtomicLong handles = new AtomicLong(0x1000);
	private static final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

	private static final class Session {
		Digest digest = Keys.digest(0);
		String alias;
		String password;
		final List<X509CertificateHolder> recipients = new ArrayList<X509CertificateHolder>();
		Boolean cipher;
		ByteArrayOutputStream input;

		String alias() throws GPKClientException {
			String key = alias != null ? alias : System.getProperty("provider-ftc.alias");
			if (key == null)
				throw new GPKClientException("No key handle and no provider-ftc.alias", 3);
			return key;
		}

		ByteArrayOutputStream input() throws GPKClientException {
			if (input == null)
				throw new GPKClientException("No cipherStart", 7);
			return input;
		}
	}

	private static <T> T core(Work<T> work) throws GPKClientException {
		try {
			return work.run();
		} catch (GPKClientException e) {
			throw e;
		} catch (Exception e) {
			throw new GPKClientException(e.toString(), -1);
		}
	}

	private static <T> T unchecked(Work<T> work) {
		try {
			return core(work);
		} catch (GPKClientException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Session session(long handle) throws GPKClientException {
		Session session = sessions.get(handle);
		if (session == null)
			throw new GPKClientException("No session 0x" + Long.toHexString(handle), 1);
		return session;
	}

	// --- GPKClient

	public static long startSession(String host, String port) {
		long handle = handles.incrementAndGet();
		sessions.put(handle, new Session());
		return handle;
	}

	public static void endSession(long handle) throws GPKClientException {
		if (sessions.remove(handle) == null)
			session(handle);
	}

	public static void createHash(final long handle, final int code) {
		unchecked(() -> session(handle).digest = Keys.digest(code));
	}

	public static void hashData(long handle, byte[] data) throws GPKClientException {
		session(handle).digest.update(data, 0, data.length);
	}

	public static byte[] getHash(long handle) throws GPKClientException {
		return Keys.value(session(handle).digest);
	}

	public static void getKeyHandle(final long handle, int code, final String alias, final String password) {
		unchecked(() -> {
			Session session = session(handle);
			session.alias = alias;
			session.password = password;
			return session;
		});
	}

	public static byte[] signHash(final long handle) throws GPKClientException {
		return core(() -> {
			Session session = session(handle);
			return Keys.signHash(Keys.privateKey(session.alias(), session.password), getHash(handle));
		});
	}

	public static boolean verifySignature(final long handle, final byte[] sign, final byte[] publicKey)
			throws GPKClientException {
		return core(() -> Keys.verifyHash(Keys.publicKey(publicKey), getHash(handle), sign));
	}

	public static byte[] signMsgPro(final long handle, final byte[] data) throws GPKClientException {
		return core(() -> {
			Session session = session(handle);
			return Keys.signedData(Keys.privateKey(session.alias(), session.password),
					Keys.certificate(session.alias()), data, false);
		});
	}

	/** True when a signer of cms signed data with the key of the certificate. */
	public static boolean verifyMsgPro(final long handle, final byte[] cms, final byte[] data, final byte[] certificate)
			throws GPKClientException {
		return core(() -> {
			session(handle);
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), cms);
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(Keys.BC)
					.build(new X509CertificateHolder(certificate));
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				try {
					if (signer.verify(verifier))
						return true;
				} catch (CMSException e) {
					// signed by another kind of key
				}
			}
			return false;
		});
	}

	public static void addCipherCertificate(final long handle, final byte[] certificate) throws GPKClientException {
		core(() -> session(handle).recipients.add(new X509CertificateHolder(certificate)));
	}

	public static void cipherStart(long handle, boolean cipher) throws GPKClientException {
		Session session = session(handle);
		session.cipher = cipher;
		session.input = new ByteArrayOutputStream();
	}

	public static void cipherWrite(long handle, byte[] src) throws GPKClientException {
		session(handle).input().write(src, 0, src.length);
	}

	/** Encrypting: CMS EnvelopedData for the recipients; decrypting: the content, with the session's key. */
	public static byte[] cipherRead(final long handle) throws GPKClientException {
		return core(() -> {
			Session session = session(handle);
			byte[] input = session.input().toByteArray();
			if (session.cipher)
				return Keys.envelope(session.recipients, input);
			return Keys.open(Keys.privateKey(session.alias(), session.password), Keys.certificate(session.alias()), input);
		});
	}

	public static void cipherEnd(long handle) throws GPKClientException {
		Session session = session(handle);
		session.cipher = null;
		session.input = null;
		session.recipients.clear();
	}

	// --- CryptoPro2Signature and CryptoPro2Message

	public static byte[] cryptoProSign(final String alias, final byte[] data) {
		return unchecked(() -> Keys.sign(Keys.privateKey(alias, null), data));
	}

	public static boolean cryptoProVerify(final byte[] sign, final byte[] data, final byte[] certificate)
			throws GPKClientException {
		return core(() -> Keys.verify(Keys.publicKey(certificate), data, sign));
	}

	public static byte[] cryptoProSignMessage(final String alias, final byte[] certificate, final byte[] data)
			throws GPKClientException {
		return core(() -> Keys.signedData(Keys.privateKey(alias, null), new X509CertificateHolder(certificate), data, true));
	}

	public static byte[] cryptoProEncryptMessage(String alias, final byte[][] certificates, final byte[] data)
			throws GPKClientException {
		return core(() -> {
			List<X509CertificateHolder> recipients = new ArrayList<X509CertificateHolder>();
			for (byte[] certificate : certificates)
				recipients.add(new X509CertificateHolder(certificate));
			return Keys.envelope(recipients, data);
		});
	}

	// --- BiCryptEngine: a session handle travels as its 8 bytes, aliases as windows-1251 bytes

	public static byte[] bcrBegin(String host, String port) {
		return ByteBuffer.allocate(8).putLong(startSession(host, port)).array();
	}

	public static void bcrEnd(byte[] handle) throws GPKClientException {
		endSession(ByteBuffer.wrap(handle).getLong());
	}

	public static byte[] bcrSign(final byte[] handle, final byte[] alias, final byte[] data) throws GPKClientException {
		return core(() -> {
			session(ByteBuffer.wrap(handle).getLong());
			return Keys.sign(Keys.privateKey(new String(alias, "windows-1251"), null), data);
		});
	}

	/** The alias of the certificate in the key store file keyStorage whose key verifies sign, or null. */
	public static byte[] bcrVerify(final byte[] handle, final String keyStorage, final byte[] data, final byte[] sign)
			throws GPKClientException {
		return core(() -> {
			session(ByteBuffer.wrap(handle).getLong());
			for (PKCS12SafeBag bag : Keys.bags(new File(keyStorage)))
				if (bag.getType().equals(PKCSObjectIdentifiers.certBag)
						&& Keys.verify(((X509CertificateHolder) bag.getBagValue()).getSubjectPublicKeyInfo(), data, sign))
					return Keys.alias(bag).getBytes("windows-1251");
			return null;
		});
	}
}
