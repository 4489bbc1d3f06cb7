/*
 * Defines a JCA security provider named Basis2000 that registers one signature algorithm,
 * implemented by Basis2000Signature, which can only verify. The constructor puts the entry inside
 * a privileged block, then hands the provider to Config for setup and OID refresh, and finally
 * asks Config to log it.
 */
package com.taltavia.security.x509b2k;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basis2000 Java Cryptographic Provider
 */
public class Basis2000 extends Provider {
    private final Logger log = LoggerFactory.getLogger(getClass());

    static {
        // Calling a static method of Config forces that class to load and run its static
        // initialization before any provider instance is built; the returned value is discarded.
        Config.getString("FAKE CALL");
    }

    /**
     * Constructs a provider with the specified name, version number, and
     * information.
     */
    public Basis2000() {
        super("Basis2000", 1.1, "Basis2000 Verifi only provider");
        if(log.isDebugEnabled()) log.debug("Basis2000: <- Initialization...");

        Object o = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            
                if(log.isDebugEnabled() ) log.debug(new StringBuffer("run: <- Registering MessagePRO algorithms").toString());

                // Maps the algorithm name Basis2000 to its implementation class, so
                // Signature.getInstance("Basis2000") on this provider creates a
                // Basis2000Signature.
                put("Signature.Basis2000", "com.taltavia.security.x509b2k.Basis2000Signature");
                
                Config.initProvider("Basis2000", Basis2000.this);
                Config.refreshOIDs(Basis2000.this);
                
                if(log.isDebugEnabled() ) log.debug("run: -> Basis2000 algorithms registered");
                return Basis2000.this;

            }
        });
        if (o == null)
            log.debug(new StringBuffer("Basis2000: -> Initialization failed").toString());
        else
        {
            Config.logProvider(this, log);
            if(log.isDebugEnabled()) log.debug(new StringBuffer("Basis2000: -> Initialization complete").toString());
        }
    }

}
