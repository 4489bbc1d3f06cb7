package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SignatureSpi that buffers every update in memory and signs or verifies the whole buffer at once
 * in native code.
 */
public class CryptoPro2Signature extends SignatureSpi {

    private Logger log = LoggerFactory.getLogger(CryptoPro2Signature.class);

    /**
     * Initializes Config, and GPKClient, which loads provider-ftc, before any instance reads
     * configuration or calls a native method; a class literal alone would not initialize GPKClient.
     */
    static
    {
        Config.getString("FAKE CALL");
        try {
            Class.forName(GPKClient.class.getName());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static final String ALIAS = "CryptoProAlias";
    /**
     * Stays null until initSign or initVerify; updates before that are refused.
     */
    private ByteArrayOutputStream data = null;
    private Key key = null;
    private final String alias;

    /**
     * Signature object constructor
     */
    public CryptoPro2Signature() {
        if (log.isDebugEnabled())
            log.debug("CryptoProSignature: <- ");
        // The default alias is read once per instance and used when initSign gets a key that is
        // not a CryptoProPrivateKey.
        alias = Config.getString(Config.CP2_ALIAS);
        if (log.isDebugEnabled())
            log.debug("CryptoProSignature: -> default alias=" + alias);
    }

    /**
     * This method appends a byte to the internal buffer.
     *
     * @param b	 byte value to be appended to the internal buffer
     */
    protected void engineUpdate(byte b) throws SignatureException {
        if (log.isDebugEnabled())
            log.debug("engineUpdate: <- byte=" + b);
        if(data == null) {
            log.error("engineUpdate: Uninitialized signature");
            throw new SignatureException("Uninitialized signature");
        }
        // The whole input is held in memory until sign or verify, so memory grows with the message
        // size.
        this.data.write(b);
        if (log.isDebugEnabled())
            log.debug("engineUpdate: -> ");
    }

    /**
     * This method appends bytes to the internal buffer.
     *
     * @param b	 byte value to be appended to the internal buffer
     * @param off offset inside the buffer to append
     * @param len length of data to the append
     */
    protected void engineUpdate(byte[] b, int off, int len)
            throws SignatureException {
        if (log.isDebugEnabled())
            log.debug("engineUpdate: <- offset =" + off + " len=" + len);
        if(data == null) {
            log.error("engineUpdate: Uninitialized signature");
            throw new SignatureException("Uninitialized signature");
        }
        this.data.write(b, off, len);
        if (log.isDebugEnabled())
            log.debug("engineUpdate: -> ");
    }

    /**
     * This method sign all data appended to the internal buffer.
     *
     * @return signature bytes
     */
    protected byte[] engineSign() throws SignatureException {
        if (log.isDebugEnabled())
            log.debug("engineSign: <- ");

        // After initVerify the key is a public key, so signing is refused until initSign is called
        // again.
        if (!(key instanceof PrivateKey)) {
            log.error("engineSign: Not initialized for signing. Key - " + key);
            throw new SignatureException("Not initialized for signing.");
        }

        if (log.isDebugEnabled())
            log.debug("engineSign: -> ");
        // The cast holds because engineInitSign stores only CryptoProPrivateKey. The buffer is
        // reset, so a second sign without a new init covers only the data given after this one.
        try {
            return cryptoProSign(((CryptoProPrivateKey)key).getAlias(), data.toByteArray());
        } finally {
            data.reset();
        }
    }

    /**
     * This method verifies a passed-in signature
     *
     * @param sigBytes	signature bytes
     *
     * @return true if the signature was verified, false if not
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (log.isDebugEnabled())
            log.debug("engineVerify: <- ");

        // Only engineInitVerify stores a PublicKey here.
        if (!(key instanceof PublicKey)) {
            log.error("engineVerify: Not initialized for verifying. Key - " + key);
            throw new SignatureException("Not initialized for verifying.");
        }

        if (log.isDebugEnabled())
            log.debug("engineVerify: -> ");
        try {
            // Sends the key's encoded form to the native verifier, along with all data buffered
            // since initVerify.
            return cryptoProVerify(sigBytes, data.toByteArray(), key.getEncoded());
        } catch ( GPKClientException e ) {
            log.error("engineVerify: ", e);
            throw new SignatureException(e.getMessage());
        } finally {
            data.reset();
        }
    }

    /**
     * initialize for signing
     *
     * @param privateKey	the private key to use
     */
    protected void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        if (log.isDebugEnabled())
            log.debug("engineInitSign: <- private key - " + privateKey);

        // Use the given key if it is a CryptoPro key, otherwise the default alias
        if(privateKey instanceof CryptoProPrivateKey)
            key = privateKey;
        else
            key = new CryptoProPrivateKey(this.alias);

        // A fresh buffer drops whatever was buffered by an earlier operation.
        data = new ByteArrayOutputStream();

        if (log.isDebugEnabled())
            log.debug("engineInitSign: -> private key - " + this.key);
    }

    /**
     * initialize for verifying
     *
     * @param publicKey the public key to verify
     */
    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (log.isDebugEnabled())
            log.debug("engineInitVerify: <- public key - " + publicKey);

        // Check public key type
        if (!(publicKey instanceof CryptoProPublicKey)) {
            log.error("engineVerify: Invalid Key - " + publicKey);
            throw new InvalidKeyException("Invalid Key.");
        }

        this.key = publicKey;
        this.data = new ByteArrayOutputStream();

        if (log.isDebugEnabled())
            log.debug("engineInitVerify: -> public key - " + this.key);
    }

    /**
     * This method is not supported.
     * @return Object
     * @throws InvalidParameterException
     */
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        // Throws UnsupportedOperationException rather than the declared InvalidParameterException.
        throw new UnsupportedOperationException();
    }

    /**
     * This method is not supported.
     * @throws InvalidParameterException
     */
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    private static native byte[] cryptoProSign(String alias, byte[] data);

    private static native boolean cryptoProVerify(byte[] signature, byte[] data, byte[] publicKey)
            throws GPKClientException;

    /**
     * Manual test: runs sign then verify 20000 times with a fixed alias and a fixed certificate
     * file.
     */
    public static void main(String[] args) throws Exception
    {
        Security.addProvider(new CryptoPro2());

        Signature s = Signature.getInstance("CryptoPro2");

        for( int i = 0; i < 20000; i++ )
        {
            s.initSign(new CryptoProPrivateKey("gss_TEST_2001"));
            s.update("TEST".getBytes());
            byte[] sign = s.sign();

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            FileInputStream in = new FileInputStream("c:\\Temp\\sign.cer");
            Certificate cert = cf.generateCertificate(in);
            in.close();

            s.initVerify(new CryptoProPublicKey(cert));
            s.update("TEST".getBytes());
            System.out.println(i + " " + s.verify(sign));
        }

    }
}
