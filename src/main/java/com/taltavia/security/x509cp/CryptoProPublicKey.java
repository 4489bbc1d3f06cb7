/*
 * Wraps a certificate as a public key. getEncoded returns the encoding of the whole certificate,
 * while the algorithm and format are delegated to the certificate's own public key.
 */
package com.taltavia.security.x509cp;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoProPublicKey implements PublicKey {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    private Certificate cert;

    public CryptoProPublicKey(Certificate cert) {
        // The certificate is stored as given. With a null certificate, every method throws
        // NullPointerException.
        this.cert = cert;
    }

    @Override
    public byte[] getEncoded() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            // The encoding failure is turned into an unchecked exception with it as the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getAlgorithm() {
        return cert.getPublicKey().getAlgorithm();
    }

    @Override
    public String getFormat() {
        return cert.getPublicKey().getFormat();
    }

}
