/*
 * Represents a private key only by an alias and an algorithm name, with no key material. Signing
 * code reads the alias through getAlias, and the algorithm is GOST until setAlgorithm replaces it.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.Utils;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Private key used to sign via specifying key alias
 *
 */
public class CryptoProPrivateKey implements PrivateKey {
    
    public final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Key alias
     */
    private String alias = null;
    /**
     * Key algorithm
     */
    private String algorithm = "GOST";

    public CryptoProPrivateKey(String alias) {
        if (log.isDebugEnabled()) {
            log.debug("CryptoProPrivateKey: Alias = " + alias);
        }

        this.alias = alias;

        if (log.isDebugEnabled()) {
            log.debug("CryptoProPrivateKey: -> ");
        }
    }

    /**
     * Changes what getAlgorithm, toString and getEncoded report. CryptoProSignature calls this on
     * keys passed to initSign.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        if (log.isDebugEnabled()) {
            log.debug("getAlgorithm: <-> Algorithm = " + algorithm);
        }

        return algorithm;
    }

    @Override
    public String getFormat() {
        if (log.isDebugEnabled()) {
            log.debug("getFormat: <-> Format = ALIAS");
        }

        // The format is the fixed string ALIAS, because the key is named rather than encoded.
        return "ALIAS";
    }

    @Override
    public byte[] getEncoded() {
        if (log.isDebugEnabled()) {
            log.debug("getEncoded: <- ");
        }

        // The encoding is the text of toString in the platform default charset, so it holds the
        // algorithm, format and alias, not key material.
        byte[] bytes = this.toString().getBytes();
        if (log.isDebugEnabled()) {
            log.debug("getEncoded: -> hex = " + Utils.toHexString(bytes));
        }
        return bytes;
    }

    public String getAlias() {
        if (log.isDebugEnabled()) {
            log.debug("getAlias: <-> " + alias);
        }
        return alias;
    }

    @Override
    public String toString() {
        return "CryptoProPrivateKey [algorith=" + getAlgorithm() + ", format=" + getFormat() + ", alias=" + getAlias() + "]";
    }
}
