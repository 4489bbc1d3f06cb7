/*
 * Registers a JCA security provider named FtcCryptoPro4 that maps signature, private key and
 * message digest names to classes in this package. Inside one privileged action the constructor
 * adds the older signature and digest aliases, then the 256-bit and 512-bit 2012 sets through two
 * helper methods. Only after that does it pass the filled provider to Config for setup and OID
 * refresh. When registration returns a result, the provider is logged through Config.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crypto-Pro security provider.
 */
public class CryptoPro4 extends Provider {

    private final Logger log = LoggerFactory.getLogger(getClass());

    static
    {
        // Touch Config class to initialize it.
        Config.getString("FAKE CALL");
    }

    /**
     * Creates CryptoPro security provider instance.
     */
    public CryptoPro4()
    {
        super("FtcCryptoPro4", 1.0, "Crypto-Pro Cryptographic Service Provider for Java (hash/sign/verify)");
        if (log.isDebugEnabled())
            log.debug("FtcCryptoPro4: <- Initialization...");

        // doPrivileged lets the table be filled with this code's own permissions, whichever caller
        // constructs the provider.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {

                if (log.isDebugEnabled())
                    log.debug("run: <- Registering FtcCryptoPro4 algorithms");

                // Set signature algorithms names and alias.
                // ---------------------------------------------------------------------------------------------------
                put("PrivateKey.FtcCryptoPro4", "com.taltavia.security.x509cp.CryptoProPrivateKey");
                // Signature.FtcCryptoPro4 is served by CryptoProSignature, and every signature
                // alias below, older or 2012, resolves to this single entry.
                put("Signature.FtcCryptoPro4", "com.taltavia.security.x509cp.CryptoProSignature");
                // CryptoPro2 registers several of these same alias names for its own entry. With
                // both providers installed, Signature.getInstance by such a name picks whichever
                // provider comes earlier in the installed order.
                put("Alg.Alias.Signature.GOST_R34.10-2001", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST_R34.10-2001withGOST_R34.11", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST_R34.10-94", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.2.2.19", "FtcCryptoPro4");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.19", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.2.2.20", "FtcCryptoPro4");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.20", "FtcCryptoPro4");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.4", "FtcCryptoPro4");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.3", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-94", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-2001", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.20", "FtcCryptoPro4");

                // Define aliases for hash function
                put("MessageDigest.GOST_R34.11-94", "com.taltavia.security.x509cp.CryptoProMessageDigest");
                put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST_R34.11-94");
                put("Alg.Alias.MessageDigest.OID.1.2.643.2.2.9", "GOST_R34.11-94");

                // The helpers run before Config.initProvider and refreshOIDs, so every entry is
                // already present when the provider reaches Config.
                registerGOST2012_256();
                registerGOST2012_512();

                Config.initProvider("FtcCryptoPro4", CryptoPro4.this);
                Config.refreshOIDs(CryptoPro4.this);

                if (log.isDebugEnabled())
                    log.debug("run: -> FtcCryptoPro4 algorithms registered");
                return CryptoPro4.this;
            }

            // Although this method is declared on the anonymous action, the bare put calls bind to
            // the enclosing provider, because PrivilegedAction declares no put.
            private void registerGOST2012_256() {
                put("Alg.Alias.Signature.GOSTR3410_2012_256", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOSTR3410-2012-256", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.1", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST3411_2012_256withGOST3410_2012_256", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.1with1.2.643.7.1.1.2.2", "FtcCryptoPro4");

                // Define aliases for hash function
                put("MessageDigest.GOST3411_2012_256", "com.taltavia.security.x509cp.CryptoProGost2012_256MessageDigest");
                // Digest aliases point at the GOST3411_2012_256 entry name, not at the class.
                put("Alg.Alias.MessageDigest.GOST3411-2012-256", "GOST3411_2012_256");
                put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.2", "GOST3411_2012_256");
                put("Alg.Alias.MessageDigest.OID.1.2.643.7.1.1.2.2", "GOST3411_2012_256");
            }

            // Same layout as the 256-bit helper: its signature aliases also resolve to
            // FtcCryptoPro4, while its digest entry uses the 512-bit class.
            private void registerGOST2012_512() {
                put("Alg.Alias.Signature.GOST3410_2012_512", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST3410-2012-512", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.2", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST3411_2012_512withGOST3410_2012_512", "FtcCryptoPro4");
                put("Alg.Alias.Signature.GOST3411-2012-512withGOST3410-2012-512", "FtcCryptoPro4");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.2with1.2.643.7.1.1.2.3", "FtcCryptoPro4");

                // Define aliases for hash function
                put("MessageDigest.GOST3411_2012_512", "com.taltavia.security.x509cp.CryptoProGost2012_512MessageDigest");
                put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.3", "GOST3411_2012_512");
                put("Alg.Alias.MessageDigest.GOST3411-2012-512", "GOST3411_2012_512");
                put("Alg.Alias.MessageDigest.OID.1.2.643.7.1.1.2.3", "GOST3411_2012_512");
            }
        });

        // run always returns this provider, so this branch is taken only if doPrivileged hands
        // back null, and in that case Config.logProvider is skipped.
        if (result == null)
            log.debug(new StringBuffer().append("FtcCryptoPro4: -> Initialization failed").toString());
        else
        {
            Config.logProvider(this, log);
            if (log.isDebugEnabled())
                log.debug(new StringBuffer().append("FtcCryptoPro4: -> Initialization complete").toString());
        }
    }
}
