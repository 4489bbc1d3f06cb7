/*
 * Provides a signature engine that fills in the hook methods of SVC4JAVASignature. The constructor
 * adds host, port, key alias and algorithm to the supported parameters and seeds them from Config.
 * Before a sign init, the alias comes from a CryptoProPrivateKey or the key alias parameter, and
 * the algorithm from the algorithm parameter. Before a verify init, the alias is cleared and the
 * algorithm comes from the public key. After either init the client starts a hash for that
 * algorithm, and afterUpdateBuffer streams buffered bytes into it.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKAlgorithm;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

/**
 * Signs data using a key alias. The alias is taken from a supplied CryptoProPrivateKey or,
 * otherwise, from the configured key alias parameter.
 * 
 * An optional algorithm parameter names the key algorithm. If no algorithm is configured,
 * it is taken from the public key when verifying.
 * 
 */
public class CryptoProSignature extends SVC4JAVASignature {

    public CryptoProSignature() {
        super();
        if (log.isDebugEnabled()) {
            log.debug("CryptoProSignature: <- ");
        }

        // Extend list of supported parameters
        supportedParams.add(SVC4JAVA_HOST);
        supportedParams.add(SVC4JAVA_PORT);
        supportedParams.add(SVC4JAVA_KEYALIAS);
        supportedParams.add(SVC4JAVA_ALGORITHM);

        // Try to set parameters from configuration
        String cfg_Host = Config.getString(Config.CP2_HOST);
        String cfg_Port = Config.getString(Config.CP2_PORT);
        String cfg_KeyAlias = Config.getString(Config.CP2_ALIAS);
        String cfg_Algorithm = Config.getString(Config.CP4_ALGORITHM);

        // Default host
        if (cfg_Host != null) {
            // Each value is set only when Config returns non-null, so a missing entry leaves that
            // parameter untouched by this constructor.
            engineSetParameter(SVC4JAVA_HOST, cfg_Host);
        }
        // Default port
        if (cfg_Port != null) {
            // new Integer parses the string, so a non-numeric configured port throws
            // NumberFormatException from the constructor.
            engineSetParameter(SVC4JAVA_PORT, new Integer(cfg_Port));
        }
        // Default key alias
        if (cfg_KeyAlias != null) {
            engineSetParameter(SVC4JAVA_KEYALIAS, cfg_KeyAlias);
        }
        // Default algorithm
        if (cfg_Algorithm != null) {
            engineSetParameter(SVC4JAVA_ALGORITHM, cfg_Algorithm);
        }

        if (log.isDebugEnabled()) {
            log.debug("CryptoProSignature: -> params=" + parameters);
        }
    }

    /**
     * A CryptoProPrivateKey takes priority over the configured alias. For any other key type, the
     * configured alias is used and the key itself is not consulted.
     */
    @Override
    protected void beforeInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (log.isDebugEnabled()) {
            log.debug("beforeInitSign: <- private key=" + privateKey);
        }

        // If key is based upon alias within user store
        if (privateKey instanceof CryptoProPrivateKey) {
            // Extract key alias
            alias = ((CryptoProPrivateKey) privateKey).getAlias();
            if (log.isDebugEnabled()) {
                log.debug("beforeInitSign: Extract key alias from supplied private key - " + alias);
            }
        } else {
            // Extract key alias
            alias = (String) engineGetParameter(SVC4JAVA_KEYALIAS);
            if (log.isDebugEnabled()) {
                log.debug("beforeInitSign: Extract key alias from configuration - " + alias);
            }
        }

        // Private key alias not defined
        if (alias == null) {
            // If neither source gives an alias, init fails here with InvalidKeyException, before
            // the hash is started.
            log.error("beforeInitSign: Null private key alias");
            throw new InvalidKeyException("Unable to initalize sign - Private key alias not defined");
        }

        // Each init takes the algorithm from configuration
        algorithm = engineGetParameter(SVC4JAVA_ALGORITHM, String.class);
        if (log.isDebugEnabled()) {
            log.debug("beforeInitSign: Extract key algorithm from configuration - " + algorithm);
        }
        // The configured algorithm is written into the caller's CryptoProPrivateKey, which changes
        // that object's getAlgorithm and getEncoded. When no algorithm is configured, the key
        // keeps its current name.
        if (algorithm != null
                && privateKey instanceof CryptoProPrivateKey) {
            log.debug("beforeInitSign: Setting key algorithm - "
                    + algorithm);
            // Setting key algorithm
            ((CryptoProPrivateKey) privateKey).setAlgorithm(algorithm);
        }

        if (log.isDebugEnabled()) {
            log.debug("beforeInitSign: -> ");
        }
    }

    /**
     * Starts a hash for the algorithm chosen in beforeInitSign and empties the buffer, so bytes
     * left from an earlier session are not hashed.
     */
    @Override
    protected void afterInitSign(PrivateKey privateKey,
            GPKClient gpkClient, ByteArrayOutputStream data)
            throws InvalidKeyException, GPKClientException {

        if (log.isDebugEnabled()) {
            log.debug("afterInitSign: <- gpkClient=" + gpkClient + " privateKey=" + privateKey);
        }

        // Prepare hash algorithm
        gpkClient.createHash(GPKAlgorithm.parse(algorithm));

        // Reset data from beginning
        data.reset();

        if (log.isDebugEnabled()) {
            log.debug("afterInitSign: -> ");
        }
    }

    /**
     * Verification never uses an alias, so it is cleared. The algorithm comes from the public key;
     * for a CryptoProPublicKey, that is the algorithm of the certificate's key.
     */
    @Override
    protected void beforeInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (log.isDebugEnabled()) {
            log.debug("beforeInitVerify: <- public key=" + publicKey);
        }

        // Reset key alias
        alias = null;

        // Public key not defined
        if (publicKey == null) {
            // A null key is rejected here, before getAlgorithm could be called on it.
            log.error("beforeInitVerify: Null public key");
            throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
        }

        // Each init takes the algorithm from the public key
        algorithm = publicKey.getAlgorithm();
        if (log.isDebugEnabled()) {
            log.debug("beforeInitVerify: Extract algorithm from public key - " + algorithm);
        }
        if (log.isDebugEnabled()) {
            log.debug("beforeInitVerify: -> ");
        }
    }

    /**
     * Works the same way as afterInitSign, but uses the algorithm taken from the public key in
     * beforeInitVerify.
     */
    @Override
    protected void afterInitVerify(PublicKey publicKey, GPKClient gpkClient,
            ByteArrayOutputStream data) throws InvalidKeyException,
            GPKClientException {
        if (log.isDebugEnabled()) {
            log.debug("afterInitVerify: <- gpkClient=" + gpkClient + " public key=" + publicKey);
        }

        // Prepare hash algorithm
        gpkClient.createHash(GPKAlgorithm.parse(algorithm));

        // Reset data from beginning
        data.reset();

        if (log.isDebugEnabled()) {
            log.debug("afterInitVerify: -> ");
        }
    }

    /**
     * Left empty because hashing is started at init and fed in afterUpdateBuffer, so nothing more
     * is added before signing.
     */
    @Override
    protected void beforeSign(GPKClient gpkClient, Key privateKey,
            ByteArrayOutputStream data) throws GPKClientException {
        // Nothing to do
    }

    /**
     * Left empty for the same reason as beforeSign.
     */
    @Override
    protected void beforeVerify(GPKClient gpkClient, Key key,
            ByteArrayOutputStream data) throws GPKClientException {
        // Nothing to do
    }

    /**
     * Sends the buffered bytes to the client's running hash and then empties the buffer. For
     * example, a 4-byte buffer goes in one hashData call and its size returns to 0. With an empty
     * buffer, hashData is not called.
     */
    @Override
    protected void afterUpdateBuffer(GPKClient gpkClient,
            ByteArrayOutputStream data) throws GPKClientException {
        if (log.isDebugEnabled()) {
            log.debug("afterUpdateBuffer: <- gpkClient="
                    + gpkClient + " data length=" + data.size());
        }

        // Put data into gpk client buffer
        if (data.size() > 0) {
            gpkClient.hashData(data.toByteArray());
        }

        // Reset internal buffer to clear memory
        data.reset();

        if (log.isDebugEnabled()) {
            log.debug("afterUpdateBuffer: -> ");
        }
    }

    /**
     * Runs a loop that registers the CryptoPro2 provider, then 1000 times computes a digest of
     * "test" by name and signs "TEST" with an alias-based key. It pauses 30 seconds after each
     * signature and finally prints the elapsed milliseconds. An exception in one iteration is
     * printed and the loop continues.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, InterruptedException {

        Security.addProvider(new CryptoPro2());

        PrivateKey key = new CryptoProPrivateKey("gss_TEST_2001");

        Date start = new Date();
        for (int i = 0; i < 1000; i++) {
            try {
                // Calculate digest
                {
                    MessageDigest md = MessageDigest.getInstance("GOST_R34.11-94");
                    md.update("test".getBytes());
                    md.digest();
                }

                // Calculate signature
                {
                    Signature sig = Signature.getInstance("CryptoPro");
                    // Passing a CryptoProPrivateKey makes beforeInitSign take the alias from the
                    // key instead of from the configuration.
                    sig.initSign(key);
                    sig.update("TEST".getBytes());
                    sig.sign();

                    Thread.sleep(30000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        System.out.println(new Date().getTime() - start.getTime());
    }
}
