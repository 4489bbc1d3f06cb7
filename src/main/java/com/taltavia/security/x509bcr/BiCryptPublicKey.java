/*
 * Stands in for a public key by naming it: it holds an alias and an optional keystore name and
 * exposes them with a fixed algorithm and format, in place of key material. The no-argument
 * constructor takes the alias from Config, and getEncoded returns the text of toString as bytes.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.Utils;
import com.taltavia.security.gpk.Config;

import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCryptPublicKey implements PublicKey {

    private Logger log = LoggerFactory.getLogger(getClass());

    private String alias = null;
    /**
     * Stays null unless the two-argument constructor is used; toString then prints keystore=null.
     */
    private String keystore = null;
    
    public BiCryptPublicKey(String alias) {
        
        if (log.isDebugEnabled())
            log.debug("BiCryptPublicKey: <- alias=" + alias);
        this.alias = alias;
        if (log.isDebugEnabled())
            log.debug("BiCryptPublicKey: -> alias=" + this.alias + " store=" + this.keystore);
        
    }
    
    public BiCryptPublicKey() {
        // Reads the verification alias from the Config entry CB_VERIFYALIAS.
        this(Config.getString(Config.CB_VERIFYALIAS));
    }

    
    public BiCryptPublicKey(String alias, String keystore) {
        
        if (log.isDebugEnabled())
            log.debug("BiCryptPublicKey: <- alias=" + alias + " store=" + keystore);
        this.alias = alias;
        this.keystore = keystore;
        if (log.isDebugEnabled())
            log.debug("BiCryptPublicKey: -> alias=" + this.alias + " store=" + this.keystore);
        
    }

    public String getAlgorithm() {
        if(log.isDebugEnabled() ) log.debug("getAlgorithm: <-> Algorithm = BicryptSberSign");
        return "BicryptSberSign";
    }

    public String getFormat() {
        if(log.isDebugEnabled() ) log.debug("getFormat: <-> Format = KEYSTORE:ALIAS");
        return "KEYSTORE:ALIAS";
    }

    public byte[] getEncoded() {
        
        /**
         * Since the public key is a plain keystore/alias reference, convert to string and return as plain text array 
         */
        if (log.isDebugEnabled())
            log.debug("getEncoded: <- ");
        // Uses the platform default charset. For alias k1 and no keystore the bytes spell
        // "BiCryptPublicKey [algorith=BicryptSberSign, format=KEYSTORE:ALIAS, keystore=null,
        // alias=k1]", so two keys with equal alias and keystore encode identically.
        byte[] alias = this.toString().getBytes();
        if (log.isDebugEnabled())
            log.debug("getEncoded: -> hex = " + Utils.toHexString(alias));
        return alias;
    }

    /**
     * Calls the getters, so each call also emits their debug log lines.
     */
    @Override
    public String toString() {
        return "BiCryptPublicKey [algorith=" + getAlgorithm() + ", format=" + getFormat() + ", keystore="
                + getKeyStore() + ", alias=" + getAlias() + "]";
    }

    public String getKeyStore() {
        if(log.isDebugEnabled() ) log.debug("getKeyStore: <-> " + this.keystore);

        return this.keystore;
    }
    
    public String getAlias() {
        if(log.isDebugEnabled() ) log.debug("getAlias: <-> " + this.alias);

        return this.alias;
    }

}
