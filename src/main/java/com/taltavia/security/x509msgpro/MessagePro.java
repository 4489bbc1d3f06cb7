/*
 * Sets up a JCA security provider named Message-Pro whose Signature service is implemented by
 * MessageProSignature and can be looked up under its own name or under several alias keys. The
 * constructor registers these entries inside a privileged block. It then hands the provider to
 * Config for further setup and an OID refresh, and logs the provider's details only when that
 * block returns a non-null result.
 */
package com.taltavia.security.x509msgpro;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePro extends Provider {
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	static {
		// The return value is ignored: the call only makes Config's static initialization run when
		// this class loads, before the constructor relies on Config.
		Config.getString("FAKE CALL");		/*	Triggers Config class initialization */
	}
	
	public MessagePro() {
		super("Message-Pro", 1.1, "Message-Pro Cryptographic Service Provider for Java (sign/verify)");
		if (log.isDebugEnabled())
			log.debug("MessagePro: <- Initialization...");
		
		// The entries are changed inside doPrivileged so that permission checks on changing this
		// provider's entries use this class's own permissions, not those of its callers. The null
		// check below relies on run returning the provider.
		Object result = AccessController.doPrivileged(new PrivilegedAction() {
        	public Object run() {
        		if (log.isDebugEnabled())
        			log.debug(new StringBuffer("run: <- Registering MessagePRO algorithms").toString());
				MessagePro.this.put("Signature.MessagePRO", "com.taltavia.security.x509msgpro.MessageProSignature");

				// Each alias entry maps another lookup name to MessagePRO, so
				// Signature.getInstance accepts any of them.
				MessagePro.this.put("Alg.Alias.Signature.1.3.6.1.4.1.5849.1.1.5",
						"MessagePRO");

				MessagePro.this.put(
						"Alg.Alias.Signature.OID.1.3.6.1.4.1.5849.1.1.5", "MessagePRO");

				MessagePro.this.put(
						"Alg.Alias.Signature.GOST_R34.11-94withMessage-PRO", "MessagePRO");
				MessagePro.this
						.put("Alg.Alias.Signature.1.2.643.2.2.9with1.3.6.1.4.1.5849.1.1.5",
								"MessagePRO");

				Config.initProvider("MessagePRO", MessagePro.this);

				Config.refreshOIDs(MessagePro.this);
				if (log.isDebugEnabled())
        			log.debug("run: -> MessagePro algorithms registered");
				return MessagePro.this;
			}
		});
		if (result == null) {
			log.debug(new StringBuffer("MessagePro: -> ").append("Initialization failed")
				.toString());
		} else {
			Config.logProvider(this, log);
			if (log.isDebugEnabled())
				log.debug(new StringBuffer("MessagePro: -> ").append("Initialization complete")
					.toString());
		}
	}
}
