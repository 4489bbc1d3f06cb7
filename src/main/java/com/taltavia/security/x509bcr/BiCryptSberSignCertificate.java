/*
 * Models a certificate that only wraps a BiCryptPublicKey identified by alias. The static
 * getInstance methods build it either with an explicit alias or, given none, with the verification
 * alias Config supplies through the key's no-argument constructor. Encoding, issuer and subject
 * all come from that key, and signature checks always fail.
 */
package com.taltavia.security.x509bcr;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * That class defines the identity Bicrypt certificate 
 * 
 */
public class BiCryptSberSignCertificate extends Certificate {

    private BiCryptPublicKey pKey = null;
    private String alias = null;
    
    protected BiCryptSberSignCertificate(String alias) {
        // The alias is passed to Certificate as its type, so getType returns the alias, or null
        // for getInstance().
        super(alias);

        // With no alias, the key reads its own from Config and the certificate copies it back, so
        // both agree.
        if (alias == null){
            this.pKey = new BiCryptPublicKey();
            this.alias = this.pKey.getAlias();
        } else {
            this.pKey = new BiCryptPublicKey(alias);
            this.alias = alias;
        }

    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return this.pKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // Both verify overloads throw SignatureException for every key, so this certificate can
        // never be validated.
        throw new SignatureException("BiCrypt certificate carries no signature");
    }

    @Override
    public void verify(PublicKey key, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        throw new SignatureException("BiCrypt certificate carries no signature");
    }

    @Override
    public String toString() {
        return "BiCryptSberSignCertificate [key=" + pKey.toString() + "[cert alias=" + this.alias + "]";
    }


    public PublicKey getPublicKey() {
        return this.pKey;
    }
    
    public static BiCryptSberSignCertificate getInstance() {
        return new BiCryptSberSignCertificate(null);
    }
    
    public static BiCryptSberSignCertificate getInstance(String alias) {
        return new BiCryptSberSignCertificate(alias);
    }

    /**
     * Issuer and subject return the same alias string, not a parsed distinguished name.
     */
    public String getIssuerDN() {
        return this.pKey.getAlias();
    }
    
    public String getSubjectDN() {
        return this.pKey.getAlias();
    }
    
}
