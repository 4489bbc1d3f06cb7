/*
 * Wraps an encoded certificate as a PublicKey so that a certificate can be given where a
 * verification key is expected. The key's encoded form is the whole certificate, and getEncoded
 * returns exactly the bytes that either constructor stored.
 */
package com.taltavia.security.x509msgpro;

import com.taltavia.security.Utils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProPublicKey implements PublicKey {

	public final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Holds the certificate's encoding. The byte-array constructor keeps the caller's array
	 * itself, so later changes to that array show through getEncoded.
	 */
	private byte[] certificate = null;

	public MessageProPublicKey(Certificate cert) throws CertificateEncodingException {
		if (log.isDebugEnabled())
			log.debug("MessageProPublicKey: <- Cert = " + cert);
		// If the certificate cannot be encoded, CertificateEncodingException propagates out and no
		// key is built.
		certificate = cert.getEncoded();
		if (log.isDebugEnabled())
			log.debug("MessageProPublicKey: -> ");
	}


	public MessageProPublicKey(byte[] certificate) {
		if (log.isDebugEnabled())
			log.debug("MessageProPublicKey: Hex = " + Utils.toHexString(certificate));
		this.certificate = certificate;
		if (log.isDebugEnabled())
			log.debug("MessageProPublicKey: -> ");
	}


	
	public String getAlgorithm() {
		if (log.isDebugEnabled())
			log.debug("getAlgorithm: <-> Algorithm = MESSAGEPRO");
		return "MessagePro";
	}

	
	public String getFormat() {
		if (log.isDebugEnabled())
			log.debug("getFormat: <-> Format = CERTIFICATE");
		// This is a fixed label for the certificate content, not a standard key encoding name.
		return "CERTIFICATE";
	}

	
	public byte[] getEncoded() {
		if (log.isDebugEnabled())
			log.debug("getEncoded: <-> Hex = " + Utils.toHexString(certificate));
		return certificate;
	}

	
	public String toString() {
		return "MessageProPublicKey [algorith=" + getAlgorithm() + ", format="+getFormat()+", certificate = "+Utils.encodeBase64(certificate)+"]";
	}
}
