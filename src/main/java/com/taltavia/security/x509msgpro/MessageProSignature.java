/*
 * Provides the MessagePRO Signature service by filling in the hooks of SVC4JAVASignature. Signing
 * and verifying are delegated to a GPKClient, which receives the buffered message bytes. The
 * constructor declares host and port as supported parameters and presets each one from Config when
 * a value exists. Signing must be initialized with a null private key, and verification accepts
 * only a MessageProPublicKey, whose certificate bytes are sent to the client along with the data
 * and the signature. Both init hooks reset the buffer so that bytes left from an earlier operation
 * are not included.
 */
package com.taltavia.security.x509msgpro;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public class MessageProSignature extends SVC4JAVASignature {

	public MessageProSignature() {
		if (log.isDebugEnabled())
			log.debug("CryptoProSignature: <- ");
		supportedParams.add(SVC4JAVA_HOST);
		supportedParams.add(SVC4JAVA_PORT);
		
		String host = Config.getString(Config.MP_HOST);
		String port = Config.getString(Config.MP_PORT);
		if (host != null)
			engineSetParameter(SVC4JAVA_HOST, host);
		if (port != null)
			engineSetParameter(SVC4JAVA_PORT, new Integer(port));
		if (log.isDebugEnabled())
			log.debug("CryptoProSignature: -> params=" + parameters);
	}

	protected void beforeInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (log.isDebugEnabled())
			log.debug("beforeInitSign: <- private key=" + privateKey);
		// No local key is used for signing, since sign passes only the buffered data to the
		// client, so any non-null key is refused.
		if (privateKey != null) {
			log.error("engineInitSign: Not null key");
			throw new InvalidKeyException("Unable to initalize sign - Private key error must be NULL"
					+ " [" + privateKey + "]");
		}
		if (log.isDebugEnabled()) {
			log.debug("beforeInitSign: -> ");
		}
	}

	protected void afterInitSign(PrivateKey privateKey, GPKClient gpk, ByteArrayOutputStream buffer)
			throws InvalidKeyException, GPKClientException {
		if (log.isDebugEnabled())
			log.debug("afterInitSign: <- gpkClient=" + gpk + " privateKey=" + privateKey);
		buffer.reset();
		if (log.isDebugEnabled())
			log.debug("afterInitSign: -> ");
	}

	protected void beforeInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (log.isDebugEnabled())
			log.debug("beforeInitVerify: <- public key=" + publicKey);
		if (publicKey == null) {
			log.error("engineInitVerify: Null public key");
			throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
		}
		// The instanceof check comes after the null check. A key of any other PublicKey type is
		// refused because verify sends the key's encoding as a certificate.
		if (!(publicKey instanceof MessageProPublicKey)) {
			log.error("engineInitVerify: Wrong public key "+ publicKey);
			throw new InvalidKeyException("Unable to initalize verify - Unsupported public key");
		}
		if (log.isDebugEnabled()) {
			log.debug("beforeInitVerify: -> ");
		}
	}

	protected void afterInitVerify(PublicKey publicKey, GPKClient gpk, ByteArrayOutputStream buffer) throws InvalidKeyException, GPKClientException {
		if (log.isDebugEnabled())
			log.debug("afterInitVerify: <- gpkClient=" + gpk + " public key=" + publicKey);
		buffer.reset();
		if (log.isDebugEnabled())
			log.debug("afterInitVerify: -> ");
	}
	
	protected void beforeSign(GPKClient gpk, Key privateKey, ByteArrayOutputStream buffer) throws GPKClientException {
	}

	protected void beforeVerify(GPKClient gpk, Key publicKey, ByteArrayOutputStream buffer) throws GPKClientException {
	}

	
	protected void afterUpdateBuffer(GPKClient gpk, ByteArrayOutputStream buffer) throws GPKClientException {
	}

	protected byte[] sign(GPKClient gpk, Key privateKey, ByteArrayOutputStream buffer) throws GPKClientException {
		// The whole message collected since the last init is sent to the client in a single call.
		return gpk.signMsgPro(buffer.toByteArray());
	}

	protected boolean verify(GPKClient gpk, Key publicKey, ByteArrayOutputStream buffer, byte[] sign) throws GPKClientException {
		// For a MessageProPublicKey, getEncoded gives the full certificate encoding, so the client
		// receives the certificate rather than a bare key.
		return gpk.verifyMsgPro(sign, buffer.toByteArray(), publicKey.getEncoded());
	}
}
