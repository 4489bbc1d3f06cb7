package com.taltavia.security.x509bcr;

import com.taltavia.security.Utils;
import com.taltavia.security.gpk.Config;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCryptPrivateKey implements PrivateKey {

    private Logger log = LoggerFactory.getLogger(getClass());

    private String alias = null;
    
    public BiCryptPrivateKey(String alias) {
        
        if (log.isDebugEnabled())
            log.debug("BiCryptPrivateKey: <- " + alias);
        this.alias = alias;
        if (log.isDebugEnabled())
            log.debug("BiCryptPrivateKey: -> " + this.alias);
        
    }
    
    public BiCryptPrivateKey() {
        // Takes the alias from configuration; if that key is unset the alias is null and shows as
        // "null" in toString.
        this(Config.getString(Config.CB_ALIAS));
    }

    public String getAlgorithm() {
        // Logs without an isDebugEnabled guard, unlike the other methods.
        log.debug("getAlgorithm: <-> Algorithm = BicryptSberSign");
        return "BicryptSberSign";
    }

    public String getFormat() {
        log.debug("getFormat: <-> Format = ALIAS");
        return "ALIAS";
    }

    public byte[] getEncoded() {
        
        /**
         * by contract of PrivateKey
         * If this key uses the ASN.1 standard’s PrivateKeyInfo format, and it has not been modified since the key was decoded, then this will be the DER-encoding of a PrivateKeyInfo.
         * Otherwise, the format is implementation-specific, and determined by the particular provider.
         * 
         * 
         * Since the private key is plain alias, convert to string and return as plain text array 
         */
        if (log.isDebugEnabled())
            log.debug("getEncoded: <- ");
        // The encoding is the full toString text, not the bare alias, and uses the platform
        // default charset.
        byte[] alias = this.toString().getBytes();
        if (log.isDebugEnabled())
            log.debug("getEncoded: -> hex = " + Utils.toHexString(alias));
        return alias;
    }

    @Override
    public String toString() {
        // Builds the text that getEncoded returns, so changing it changes the encoded key.
        return "BiCryptPrivateKey [algorith=" + getAlgorithm() + ", format=" + getFormat() + ", alias=" + getAlias() 
               + "]";
    }

    public String getAlias() {
        if(log.isDebugEnabled() ) log.debug("getAlias: <-> " + this.alias);

        return this.alias;
    }

}
