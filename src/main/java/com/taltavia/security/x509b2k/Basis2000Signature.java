/*
 * Implements the Basis2000 signature engine as a set of hooks on SVC4JAVASignature that hand the
 * real work to a GPKClient. Only verification is usable, because initializing for signing always
 * throws. Verify initialization accepts only a Basis2000PublicKey and clears the data buffer. At
 * verify time the buffered bytes, the signature and the key's encoded certificate are passed to
 * the client.
 */
package com.taltavia.security.x509b2k;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Взаимодействие с сервером SVC Java
 */

public class Basis2000Signature extends SVC4JAVASignature {
    /**
     * CTOR
     * 
     */
    public Basis2000Signature() {
        if (log.isDebugEnabled())
            log.debug("Basis2000Signature: <- ");
        // Host and port become the two parameters this engine declares as supported. They are
        // added before the configured values are set below.
        supportedParams.add(SVC4JAVA_HOST);
        supportedParams.add(SVC4JAVA_PORT);

        String host = Config.getString(Config.B2K_HOST);
        String port = Config.getString(Config.B2K_PORT);
        // Each setting is applied only when Config has a value. The port string must be a decimal
        // integer, otherwise the Integer conversion throws NumberFormatException and construction
        // fails.
        if (host!=null) engineSetParameter(SVC4JAVA_HOST, host);
        if (port!=null) engineSetParameter(SVC4JAVA_PORT, new Integer(port));

        if (log.isDebugEnabled())
            log.debug("Basis2000Signature: -> params=" + parameters);
    }
    
    @Override
    protected void beforeInitSign(PrivateKey key) throws InvalidKeyException {
        log.error("beforeInitSign: Signature not implemented");
        // Signing is rejected for every private key, so this engine can only verify.
        throw new UnsupportedOperationException("Not implemented");
    }
    
    @Override
    protected void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream buffer) throws InvalidKeyException, GPKClientException{
        if(log.isDebugEnabled()) log.debug("afterInitSign: <- gpkClient=" + gpkClient + " privateKey=" + privateKey);
        
        buffer.reset();
     
        if(log.isDebugEnabled()) log.debug("afterInitSign: -> ");
    }

    @Override
    protected void beforeInitVerify(PublicKey key) throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("beforeInitVerify: <- public key=" + key);

        // A null key and any key type other than Basis2000PublicKey both fail with
        // InvalidKeyException before the engine is initialized for verification.
        if (key == null){
            log.error("engineInitVerify: Null public key");
            throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
        }

        if (!(key instanceof Basis2000PublicKey)){
            log.error("engineInitVerify: Wrong public key " + key);
            throw new InvalidKeyException("Unable to initalize verify - Unsupported public key");
        }
        
        if(log.isDebugEnabled()) log.debug("beforeInitVerify: -> ");
    }

    @Override
    protected void afterInitVerify(PublicKey key, GPKClient gpkClient, ByteArrayOutputStream buffer) throws InvalidKeyException, GPKClientException{
        if(log.isDebugEnabled()) log.debug("afterInitVerify: <- gpkClient=" + gpkClient + " public key=" + key);
        
        // Clears any data buffered before this initialization, so a reused engine verifies only
        // the bytes supplied after it.
        buffer.reset();
     
        if(log.isDebugEnabled()) log.debug("afterInitVerify: -> ");
    }

    @Override
    protected void beforeSign(GPKClient gpkClient, Key privateKey, ByteArrayOutputStream buffer) throws GPKClientException {

    }
 
    @Override
    protected void beforeVerify(GPKClient gpkClient, Key publicKey, ByteArrayOutputStream buffer) throws GPKClientException {

    }

    @Override
    protected void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream buffer) throws GPKClientException{

    }

    @Override
    protected byte[] sign(GPKClient gpkClient, Key privateKey, ByteArrayOutputStream buffer) throws GPKClientException {
        // Sends all bytes buffered since the last init to the client as one array.
        return gpkClient.signMsgPro(buffer.toByteArray());
        
    }

    @Override
    protected boolean verify(GPKClient gpkClient, Key publicKey, ByteArrayOutputStream buffer, byte[] sigBytes) throws GPKClientException {

        // Arguments go in the order signature, data, then key material; for a Basis2000PublicKey
        // the key material is the encoded certificate it was built from.
        return gpkClient.verifyMsgPro(sigBytes, buffer.toByteArray(), publicKey.getEncoded());
    }
}
