/*
 * Registers a JCA security provider named Crypto-Pro-2 whose entries map signature, private key
 * and message digest names to implementation classes in this package. The constructor fills the
 * provider's table inside a privileged action, passes the provider to Config for setup and OID
 * refresh, and then logs it through Config when registration yields a result.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoPro2 extends Provider {

    private final Logger log = LoggerFactory.getLogger(getClass());

    static
    {
        // Touch Config class to initialize it.
        Config.getString("FAKE CALL");
    }

    /**
     * Creates CryptoPro security provider instance.
     */
    public CryptoPro2() {
        super("Crypto-Pro-2", 1.2, "Crypto-Pro Cryptographic Service Provider for Java (hash/sign/verify)");
        if (log.isDebugEnabled())
            log.debug("CryptoPro2: <- Initialization...");

        // Entries are put inside doPrivileged so that registration runs with this code's own
        // permissions, not those of whatever caller constructs the provider.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer().append("run: <- Registering CryptoPro2 algorithms").toString());

                // Set signature algorithms names and alias.
                // ---------------------------------------------------------------------------------------------------
                put("PrivateKey.CryptoPro", "com.taltavia.security.x509cp.CryptoProPrivateKey");
                put("Signature.CryptoPro", "com.taltavia.security.x509cp.CryptoProSignature");
                // Each Alg.Alias.Signature entry makes Signature.getInstance with that name, or
                // with its OID. form, resolve to the Signature.CryptoPro entry rather than to a
                // class of its own.
                put("Alg.Alias.Signature.GOST_R34.10-2001", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.10-94", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.4", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.3", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-94", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-2001", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.20", "CryptoPro");

                // CryptoPro2Signature buffers every updated byte and hands the buffer to native
                // code on sign or verify; no alias here points at this entry.
                put("Signature.CryptoPro2", "com.taltavia.security.x509cp.CryptoPro2Signature");
                // Config.initProvider runs before the digest entries below are added, while
                // refreshOIDs runs only after every entry is in the table.
                Config.initProvider("CryptoPro", CryptoPro2.this);

                // Define aliases for hash function
                put("MessageDigest.GOST_R34.11-94", "com.taltavia.security.x509cp.CryptoProMessageDigest");
                put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST_R34.11-94");
                put("Alg.Alias.MessageDigest.OID.1.2.643.2.2.9", "GOST_R34.11-94");

                Config.refreshOIDs(CryptoPro2.this);

                if (log.isDebugEnabled())
                    log.debug("run: -> CryptoPro2 algorithms registered");
                return CryptoPro2.this;
            }
        });

        // Config.logProvider runs only when doPrivileged returns a non-null result, and run itself
        // always returns this provider.
        if (result == null) {
            log.debug(new StringBuffer().append("CryptoPro2: -> Initialization failed").toString());
        } else {
            Config.logProvider(this, log);
            if (log.isDebugEnabled())
                log.debug(new StringBuffer().append("CryptoPro2: -> Initialization complete").toString());
        }
    }
}
