/*
 * Stand-in for provider-ftc, the crypto core behind the native library: not the real core.
 * This part holds the core's keys and its GOST algorithms, handed on to BouncyCastle, which is
 * never registered as a JCA provider.
 */
package providerftc;

import com.taltavia.security.gpk.GPKClientException;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyAgreeRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.BigIntegers;

/**
 * The key store is a PKCS#12 file named by the system property provider-ftc.keystore (default
 * provider-ftc.p12): per alias a self-signed certificate and its private key, encrypted with the
 * key's password. Main: alias [2001|2012_256|2012_512 [password]] adds a key
 * and writes alias.cer.
 */
public final class Keys {

	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/** Kinds of key; the ordinal is the algorithm code of the core. */
	enum Kind {
		GOST2001(CryptoProObjectIdentifiers.gostR3410_2001, "ECGOST3410", "GostR3410-2001-CryptoPro-A",
				"GOST3411WITHECGOST3410", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_ESDH),
		GOST2012_256(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256, "ECGOST3410-2012",
				"Tc26-Gost-3410-12-256-paramSetA", "GOST3411-2012-256WITHECGOST3410-2012-256",
				CMSAlgorithm.ECDHGOST3410_2012_256),
		GOST2012_512(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512, "ECGOST3410-2012",
				"Tc26-Gost-3410-12-512-paramSetA", "GOST3411-2012-512WITHECGOST3410-2012-512",
				CMSAlgorithm.ECDHGOST3410_2012_512);

		final ASN1ObjectIdentifier oid;
		final String keyAlgorithm, curve, signature;
		final ASN1ObjectIdentifier agreement;

		Kind(ASN1ObjectIdentifier oid, String keyAlgorithm, String curve, String signature, ASN1ObjectIdentifier agreement) {
			this.oid = oid;
			this.keyAlgorithm = keyAlgorithm;
			this.curve = curve;
			this.signature = signature;
			this.agreement = agreement;
		}

		static Kind of(ASN1ObjectIdentifier oid) throws GPKClientException {
			for (Kind kind : values())
				if (kind.oid.equals(oid))
					return kind;
			throw new GPKClientException("Not a GOST key: " + oid, 5);
		}
	}

	static Digest digest(int code) {
		switch (code) {
		case 0: return new GOST3411Digest();
		case 1: return new GOST3411_2012_256Digest();
		case 2: return new GOST3411_2012_512Digest();
		default: throw new IllegalArgumentException("Unknown algorithm code " + code);
		}
	}

	static byte[] hash(int code, byte[] data) {
		Digest digest = digest(code);
		digest.update(data, 0, data.length);
		return value(digest);
	}

	/** The hash of all that the digest took; the digest starts again. */
	static byte[] value(Digest digest) {
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/** GOST R 34.10 signature of a hash, as s then r, each as long as the curve's order. */
	static byte[] signHash(PrivateKeyInfo key, byte[] hash) throws Exception {
		ECPrivateKeyParameters parameters = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(key);
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(true, new ParametersWithRandom(parameters, new SecureRandom()));
		BigInteger[] rs = signer.generateSignature(hash);
		int size = size(parameters);
		return org.bouncycastle.util.Arrays.concatenate(
				BigIntegers.asUnsignedByteArray(size, rs[1]), BigIntegers.asUnsignedByteArray(size, rs[0]));
	}

	static boolean verifyHash(SubjectPublicKeyInfo key, byte[] hash, byte[] sign) throws Exception {
		ECPublicKeyParameters parameters = (ECPublicKeyParameters) PublicKeyFactory.createKey(key);
		int size = size(parameters);
		if (sign == null || sign.length != 2 * size)
			return false;
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(false, parameters);
		return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(sign, size, 2 * size)),
				new BigInteger(1, Arrays.copyOf(sign, size)));
	}

	private static int size(ECKeyParameters key) {
		return (key.getParameters().getN().bitLength() + 7) / 8;
	}

	/** Hashes data with the hash of the key's kind and signs it. */
	static byte[] sign(PrivateKeyInfo key, byte[] data) throws Exception {
		return signHash(key, hash(Kind.of(key.getPrivateKeyAlgorithm().getAlgorithm()).ordinal(), data));
	}

	static boolean verify(SubjectPublicKeyInfo key, byte[] data, byte[] sign) throws Exception {
		return verifyHash(key, hash(Kind.of(key.getAlgorithm().getAlgorithm()).ordinal(), data), sign);
	}

	/** The public key of a DER certificate or of a DER SubjectPublicKeyInfo. */
	static SubjectPublicKeyInfo publicKey(byte[] certificateOrKey) {
		ASN1Sequence sequence = ASN1Sequence.getInstance(certificateOrKey);
		return sequence.size() == 3 ? Certificate.getInstance(sequence).getSubjectPublicKeyInfo()
				: SubjectPublicKeyInfo.getInstance(sequence);
	}

	static byte[] signedData(PrivateKeyInfo key, X509CertificateHolder certificate, byte[] data, boolean encapsulate)
			throws Exception {
		PrivateKey privateKey = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(key);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(
				new JcaContentSignerBuilder(Kind.of(key.getPrivateKeyAlgorithm().getAlgorithm()).signature)
						.setProvider(BC).build(privateKey), certificate));
		generator.addCertificate(certificate);
		return generator.generate(new CMSProcessableByteArray(data), encapsulate).getEncoded();
	}

	/** CMS EnvelopedData for the recipients, by key agreement with a new key on each one's curve. */
	static byte[] envelope(List<X509CertificateHolder> recipients, byte[] data) throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		for (X509CertificateHolder recipient : recipients) {
			SubjectPublicKeyInfo info = recipient.getSubjectPublicKeyInfo();
			Kind kind = Kind.of(info.getAlgorithm().getAlgorithm());
			KeyPair originator = keyPair(kind, ECGOST3410NamedCurves.getName(
					GOST3410PublicKeyAlgParameters.getInstance(info.getAlgorithm().getParameters()).getPublicKeyParamSet()));
			byte[] keyingMaterial = new byte[8];
			new SecureRandom().nextBytes(keyingMaterial);
			generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(kind.agreement,
					originator.getPrivate(), originator.getPublic(), CMSAlgorithm.GOST28147_CRYPTOPRO_WRAP)
					.setUserKeyingMaterial(keyingMaterial).setProvider(BC).addRecipient(new JcaX509CertificateConverter().setProvider(BC).getCertificate(recipient)));
		}
		return generator.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setProvider(BC).build()).getEncoded();
	}

	/** A new key pair of the kind on the named curve. */
	private static KeyPair keyPair(Kind kind, String curve) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(kind.keyAlgorithm, BC);
		generator.initialize(new ECGenParameterSpec(curve));
		return generator.generateKeyPair();
	}

	/** The content of a CMS EnvelopedData for the key with that certificate. */
	static byte[] open(PrivateKeyInfo key, X509CertificateHolder certificate, byte[] enveloped) throws Exception {
		RecipientInformation recipient = new CMSEnvelopedData(enveloped).getRecipientInfos()
				.get(new KeyAgreeRecipientId(certificate.getIssuer(), certificate.getSerialNumber()));
		if (recipient == null)
			throw new GPKClientException("Not a recipient: " + certificate.getSubject(), 6);
		return recipient.getContent(new JceKeyAgreeEnvelopedRecipient(
				new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(key)).setProvider(BC));
	}

	// --- the key store file

	static File file() {
		return new File(System.getProperty("provider-ftc.keystore", "provider-ftc.p12"));
	}

	static List<PKCS12SafeBag> bags(File file) throws Exception {
		List<PKCS12SafeBag> bags = new ArrayList<PKCS12SafeBag>();
		for (ContentInfo info : new PKCS12PfxPdu(Files.readAllBytes(file.toPath())).getContentInfos())
			bags.addAll(Arrays.asList(new PKCS12SafeBagFactory(info).getSafeBags()));
		return bags;
	}

	static String alias(PKCS12SafeBag bag) {
		for (Attribute attribute : bag.getAttributes())
			if (PKCS12SafeBag.friendlyNameAttribute.equals(attribute.getAttrType()))
				return DERBMPString.getInstance(attribute.getAttrValues().getObjectAt(0)).getString();
		return null;
	}

	private static Object find(String alias, ASN1ObjectIdentifier type) throws Exception {
		for (PKCS12SafeBag bag : bags(file()))
			if (bag.getType().equals(type) && alias.equals(alias(bag)))
				return bag.getBagValue();
		throw new GPKClientException("No key " + alias + " in " + file(), 2);
	}

	static X509CertificateHolder certificate(String alias) throws Exception {
		return (X509CertificateHolder) find(alias, PKCSObjectIdentifiers.certBag);
	}

	/** A wrong password fails here. */
	static PrivateKeyInfo privateKey(String alias, String password) throws Exception {
		return ((PKCS8EncryptedPrivateKeyInfo) find(alias, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
				.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password(password)));
	}

	/** A key made without a password is encrypted with the name of the core. */
	private static char[] password(String password) {
		return (password == null ? "provider-ftc" : password).toCharArray();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: providerftc.Keys ALIAS [2001|2012_256|2012_512 [PASSWORD]]");
			System.exit(2);
		}
		byte[] certificate = add(args[0], args.length > 1 ? args[1] : "2001", args.length > 2 ? args[2] : null);
		Files.write(Paths.get(args[0] + ".cer"), certificate);
		System.out.println("Added key " + args[0] + " to " + file() + ", its certificate in " + args[0] + ".cer");
	}

	/** Makes a key of the kind (2001, 2012_256 or 2012_512) under alias; gives its certificate, DER. */
	public static byte[] add(String alias, String kind, String password) throws Exception {
		Kind algorithm = Kind.valueOf("GOST" + kind);
		KeyPair pair = keyPair(algorithm, algorithm.curve);
		X500Name name = new X500Name("CN=" + alias);
		Date now = new Date();
		X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), now,
				new Date(now.getTime() + 10L * 365 * 24 * 3600 * 1000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder(algorithm.signature).setProvider(BC).build(pair.getPrivate()));

		// The bags of the other aliases stay as they are, still encrypted with their own passwords.
		File file = file();
		PKCS12PfxPduBuilder store = new PKCS12PfxPduBuilder();
		if (file.exists())
			for (PKCS12SafeBag bag : bags(file))
				if (!alias.equals(alias(bag)))
					store.addData(bag);
		PKCS12SafeBagBuilder certificateBag = new PKCS12SafeBagBuilder(certificate);
		certificateBag.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias));
		store.addData(certificateBag.build());
		PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(pair.getPrivate(),
				new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC)
						.build(password(password)));
		keyBag.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias));
		store.addData(keyBag.build());
		Files.write(file.toPath(), store.build(null, null).getEncoded());
		return certificate.getEncoded();
	}
}
