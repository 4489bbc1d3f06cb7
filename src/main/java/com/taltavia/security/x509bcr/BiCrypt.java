/*
 * Defines a JCA provider named BiCrypt that registers two signature algorithms, BCR and BCRSBER,
 * each under several alias names, plus a PrivateKey entry naming BiCryptPrivateKey. Registration
 * runs in a privileged block. Config.initProvider is called once per algorithm after its entries
 * are put, Config.refreshOIDs once after all of them, and Config.logProvider after the block
 * returns.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCrypt extends Provider {

    private final Logger log = LoggerFactory.getLogger(BiCrypt.class);

    static {
        // Forces Config to load and run its static initialization before any BiCrypt instance
        // exists; the result is ignored.
        Config.getString("FAKE CALL");
    }

    /**
     * Constructs a provider with the specified name, version number, and
     * information.
     */
    public BiCrypt() {

        super("BiCrypt", 1.2, "BiCrypt (sign/verify)");
        if(log.isDebugEnabled()) log.debug("BiCrypt: <- Initialization...");

        Object o = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if(log.isDebugEnabled() ) log.debug(new StringBuffer("run: <- Registering BiCrypt algorithms").toString());

  
                put("Signature.BCR", "com.taltavia.security.x509bcr.BiCryptSignature");
                put("Alg.Alias.Signature.BicryptSG", "BCR");
                // The OID is registered both bare and with the OID. prefix, so lookups by either
                // spelling resolve to BCR.
                put("Alg.Alias.Signature.1.3.643.3.3.19", "BCR");
                put("Alg.Alias.Signature.OID.1.3.643.3.3.19", "BCR");
                put("Alg.Alias.Signature.GOST_R34.11-94withBicryptSG", "BCR");
                Config.initProvider("BCR", BiCrypt.this);
                
                // The second algorithm follows the same pattern, and its OID extends the BCR one
                // by a trailing .1.
                put("Signature.BCRSBER", "com.taltavia.security.x509bcr.BiCryptSberSignature");
                put("Alg.Alias.Signature.BicryptSberSign", "BCRSBER");
                put("Alg.Alias.Signature.BicryptSberSign", "BCRSBER");
                put("Alg.Alias.Signature.1.3.643.3.3.19.1", "BCRSBER");
                put("Alg.Alias.Signature.OID.1.3.643.3.3.19.1", "BCRSBER");
                Config.initProvider("BCRSBER", BiCrypt.this);
                
                // приватный ключ передачи значений от провайдера 
                put("PrivateKey.BCR", "com.taltavia.security.x509bcr.BiCryptPrivateKey");
                Config.refreshOIDs(BiCrypt.this);

 
                if(log.isDebugEnabled() ) log.debug("run: -> BiCrypt algorithms registered");
                return BiCrypt.this;

            }
        });
        if (o == null)
            log.debug(new StringBuffer("BiCrypt: -> Initialization failed").toString());
        else
        {
            Config.logProvider(this, log);
            if(log.isDebugEnabled()) log.debug(new StringBuffer("BiCrypt: -> Initialization complete").toString());
        }
    }

}
