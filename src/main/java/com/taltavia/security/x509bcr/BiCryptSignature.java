/*
 * Configures and extends SVC4JAVASignature with behavior in its overridden hook methods. The
 * constructor registers the host, port, key alias and password parameters and fills them from
 * Config. Both init paths read the alias and password only from these parameters. After each init
 * the GPK client starts a new hash and the byte buffer is emptied, and after each buffer update
 * the buffered bytes are hashed and cleared.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public class BiCryptSignature extends SVC4JAVASignature {

    public BiCryptSignature() {
        if(log.isDebugEnabled()) log.debug("BiCryptSignature: <- ");        
        
        supportedParams.add(SVC4JAVA_HOST);
        supportedParams.add(SVC4JAVA_PORT);
        supportedParams.add(SVC4JAVA_KEYALIAS);
        supportedParams.add(SVC4JAVA_KEYPASSWORD);

        String host = Config.getString(Config.BCR_HOST);
        String port = Config.getString(Config.BCR_PORT);
        String alias = Config.getString(Config.BCR_ALIAS);
        String password = Config.getString(Config.BCR_PASSWORD);
        if(host != null) engineSetParameter(SVC4JAVA_HOST, host);
        // The port is stored as an Integer, so a non-numeric configured port makes the constructor
        // throw NumberFormatException.
        if(port != null) engineSetParameter(SVC4JAVA_PORT, new Integer(port));
        if(alias != null) engineSetParameter(SVC4JAVA_KEYALIAS, alias);
        if(password != null) engineSetParameter(SVC4JAVA_KEYPASSWORD, password);
        
        if(log.isDebugEnabled()) log.debug("BiCryptSignature: -> params="+this.parameters);
    }

    protected void beforeInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("beforeInitSign: <- private key="+privateKey);        
        
       // The supplied private key is not consulted; the alias comes only from the
       // SVC4JAVA_KEYALIAS parameter.
       alias = (String)engineGetParameter(SVC4JAVA_KEYALIAS);
       if(log.isDebugEnabled()) log.debug("beforeInitSign: Extract key alias from configuration - "+alias);               
        
        if(alias == null) {
            log.error("beforeInitSign: Null private key alias");            
            throw new InvalidKeyException("Unable to initalize sign - Private key alias not defined");
        }

        password = (String)engineGetParameter(SVC4JAVA_KEYPASSWORD);
        if (password != null)
            if(log.isDebugEnabled()) log.debug("beforeInitVerify: Use password");
        if(log.isDebugEnabled()) log.debug("beforeInitSign: -> ");
    }

    protected void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
        if(log.isDebugEnabled()) log.debug("afterInitSign: <- gpkClient="+gpkClient+" privateKey="+privateKey);
        
        // Starts a new hash on the client and drops any buffered bytes, so data from before this
        // init never reaches the hash.
        gpkClient.createHash(true);
        data.reset();
        
        if(log.isDebugEnabled()) log.debug("afterInitSign: -> ");
    }

    protected void beforeInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("beforeInitVerify: <- public key="+publicKey);
        
        // Same alias and password lookup as beforeInitSign; the public key is only checked for
        // null after it.
        alias = (String)engineGetParameter(SVC4JAVA_KEYALIAS);
        if(log.isDebugEnabled()) log.debug("beforeInitSign: Extract key alias from configuration - "+alias);               
        
        if(alias == null) {
            log.error("beforeInitSign: Null private key alias");            
            throw new InvalidKeyException("Unable to initalize sign - Private key alias not defined");
        }
        
        password = (String)engineGetParameter(SVC4JAVA_KEYPASSWORD);
        if(password != null)
           if(log.isDebugEnabled()) log.debug("beforeInitVerify: Use password");
        if(publicKey == null) {
            log.error("beforeInitVerify: Null public key");            
            throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
        }

        if(log.isDebugEnabled()) log.debug("beforeInitVerify: -> ");
    }

    protected void afterInitVerify(PublicKey publicKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
        if(log.isDebugEnabled()) log.debug("afterInitVerify: <- gpkClient="+gpkClient+" public key="+publicKey);
        
        gpkClient.createHash(true);
        data.reset();

        if(log.isDebugEnabled()) log.debug("afterInitVerify: -> ");
    }

    /**
     * Nothing is needed before signing, because afterUpdateBuffer has already pushed every update
     * into the client's hash.
     */
    protected void beforeSign(GPKClient gpkClient, Key privateKey, ByteArrayOutputStream data) throws GPKClientException {
    }

    protected void beforeVerify(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
    }

    protected void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream data) throws GPKClientException {
        if(log.isDebugEnabled()) log.debug("afterUpdateBuffer: <- gpkClient="+gpkClient+" data length="+data.size());
        
        // An empty buffer skips the hashData call. The buffer is then cleared, so each byte is
        // hashed only once.
        if(data.size() > 0)
            gpkClient.hashData(data.toByteArray());
        data.reset();
        
        if(log.isDebugEnabled()) log.debug("afterUpdateBuffer: -> ");
    }
}
