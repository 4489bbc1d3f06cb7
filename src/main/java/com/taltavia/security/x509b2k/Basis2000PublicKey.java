package com.taltavia.security.x509b2k;

import com.taltavia.security.Utils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фиктивный открытый ключ Basis2000. Использовать совместно с приватногм ключом типа ALIAS
 * 
 */

public class Basis2000PublicKey implements PublicKey {


    public final Logger log = LoggerFactory.getLogger(getClass());

    private byte[] certificate = null;

    
    /**
     * Create into holder with appropriate certificate.
     * 
     * @param certificate
     *            X509 certificate
     * @throws CertificateEncodingException 
     */
    public Basis2000PublicKey(Certificate certificate) throws CertificateEncodingException {
        if(log.isDebugEnabled()) log.debug("Basis2000PublicKey: <- Cert = " + certificate);
        // Only the DER bytes are kept; a CertificateEncodingException leaves no key built.
        this.certificate = certificate.getEncoded();
        if(log.isDebugEnabled()) log.debug("Basis2000PublicKey: -> ");
    }

    /**
     * Create into holder with appropriate certificate.
     * 
     * @param certificate
     *            X509 certificate encoded
     */
    public Basis2000PublicKey(byte[] certificate) {
        // The array is kept as given, not copied, so later changes by the caller show through this
        // key.
        if(log.isDebugEnabled()) log.debug("Basis2000PublicKey: Hex = " + Utils.toHexString(certificate));
        this.certificate = certificate;
        if(log.isDebugEnabled()) log.debug("Basis2000PublicKey: -> ");
    }

    /**
     * Get algorithm and always returned 'Basis2000'
     */
    public String getAlgorithm() {
        if(log.isDebugEnabled()) log.debug("getAlgorithm: <-> Algorithm = BASIS2000");
        return "Basis2000";
    }

    /**
     * Get format and always returned 'CERTIFICATE'
     */
    public String getFormat() {
        if(log.isDebugEnabled()) log.debug("getFormat: <-> Format = CERTIFICATE");
        return "CERTIFICATE";
    }

    /**
     * Get encoded data (the encoded certificate)
     */
    public byte[] getEncoded() {
        if(log.isDebugEnabled()) log.debug("getEncoded: <-> Hex = " + Utils.toHexString(certificate));
        // Returns the stored array itself; callers that modify it change this key.
        return certificate;
    }

    /**
     * To string method
     */
    public String toString() {
        // A null byte array reaches encodeBase64 here; what happens then depends on Utils.
        return "Basis2000PublicKey [algorith=" + getAlgorithm() + ", format=" + getFormat()
                + ", certificate = " + Utils.encodeBase64(certificate) + "]";
    }
 
}
