/*
 * Implements a Java security SignatureSpi that collects all input bytes in memory and hands them
 * in one call to a BiCryptEngine, either to sign or to verify. The constructor loads server host,
 * port, key alias, text encoding and keystore from Config into a parameter table, and
 * engineSetParameter can overwrite any of these entries later. engineInitSign or engineInitVerify
 * must run first: each gets an engine for the current host and port and creates the buffer that
 * both engineUpdate methods fill. engineSign and engineVerify then pass the whole buffer to the
 * engine, with the key alias turned into bytes in the configured encoding, and empty the buffer
 * once the engine call returns.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.Utils;
import com.taltavia.security.gpk.BiCryptEngine;
import com.taltavia.security.gpk.Config;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCryptSberSignature extends SignatureSpi {
    
    public Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * These five constants are the keys of the parameter table, so the same names work with
     * engineSetParameter and engineGetParameter.
     */
    public static final String HOST = "CryptoBoxHost";

    public static final String PORT = "CryptoBoxPort";

    public static final String ALIAS = "CryptoBoxAlias";
    
    public static final String ENCODING = "CryptoBoxEncoding";
    
    public static final String KEYSTORE = "CryptoBoxKeyStore";    

    /** Signature engine parameters */
    private Hashtable parameters;

    /**
     * Stays null until an init call succeeds; engineSign and engineVerify refuse to run while it
     * is null.
     */
    private BiCryptEngine engine;

    /**
     * Set only by engineInitSign and sent to the engine as the signing key identifier.
     */
    private String privateKeyAlias;
    
    /**
     * Set only by engineInitVerify; it supplies the alias and may supply the keystore for
     * verification.
     */
    private BiCryptPublicKey publicKey;

    /**
     * Null until the first init, so an update before any init fails with a SignatureException.
     */
    private ByteArrayOutputStream data;

    public BiCryptSberSignature() {
        if(log.isDebugEnabled()) log.debug("BiCryptSberSignature: <- ");
        parameters = new Hashtable();
        engine = null;
        privateKeyAlias = null;
        publicKey = null;

        String host = Config.getString(Config.CB_HOST);
        String port = Config.getString(Config.CB_PORT);
        String alias = Config.getString(Config.CB_ALIAS);
        String enc = Config.getString(Config.CB_ENCODING);
        String keystore = Config.getString(Config.CB_KEYSTORE);
        
        if(host != null) parameters.put(HOST, host);
        if(port != null) parameters.put(PORT, port);
        if(alias != null) parameters.put(ALIAS, alias);
        // With no encoding configured, alias strings are turned into bytes as windows-1251.
        if(enc != null) parameters.put(ENCODING, enc); else parameters.put(ENCODING, "windows-1251");
        if(keystore != null) parameters.put(KEYSTORE, keystore);
        
        if(log.isDebugEnabled()) log.debug("BiCryptSberSignature: -> host="+host+" port="+port+" alias="+alias+" encoding="+enc+" keystore="+keystore);
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("engineInitSign: <- "+privateKey);
        
        // Only a BiCryptPrivateKey supplies its own alias; any other key, or a null key
        // (instanceof is false for null), falls back to the configured ALIAS parameter.
        if(privateKey instanceof BiCryptPrivateKey) {
            privateKeyAlias = ((BiCryptPrivateKey) privateKey).getAlias();
            if(log.isDebugEnabled()) log.debug("engineInitSign: Extract key alias from supplied private key - "+privateKeyAlias);
        } else {
            privateKeyAlias = (String) parameters.get(ALIAS);
            if(log.isDebugEnabled()) log.debug("engineInitSign: Extract key alias from configuration - "+privateKeyAlias);
        }
        

        if(privateKeyAlias == null) {
            log.error("engineInitSign: Null private key alias");            
            throw new InvalidKeyException("Unable to initalize sign - Private key alias not defined");
        }

        // startSession clears the alias when a previous engine exists, so it is set again after
        // the call; the check above stays before it.
        String alias = privateKeyAlias;
        startSession();
        privateKeyAlias = alias;

        // A fresh buffer drops any bytes left over from the earlier signing or verifying.
        data = new ByteArrayOutputStream();
        if(log.isDebugEnabled()) log.debug("engineInitSign: -> ");
    }

    /**
     * Drops earlier session state, checks that host and port are set, then asks BiCryptEngine for
     * an instance. Every failure, including one thrown by getInstance, is logged and rethrown as
     * InvalidKeyException with the original message.
     */
    private void startSession() throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("startSession: <- ");

        try {
            ensureSessionClosed();

            if(parameters.get(HOST) == null) {
                log.error("startSession: Null host");                
                throw new InvalidKeyException("Unable to start session - Server host not defined.");
            }

            if(parameters.get(PORT) == null) {
                log.error("startSession: Null port");
                throw new InvalidKeyException("Unable to start session - Server port not defined.");
            }            
            
            engine = BiCryptEngine.getInstance( (String) parameters.get(HOST), (String) parameters.get(PORT));
        } catch(Throwable x) {
            log.error("startSession: "+x.getMessage(), x);
            throw new InvalidKeyException(x.getMessage());
        }

        if(log.isDebugEnabled()) log.debug("startSession: -> "+engine);
    }
    
    /**
     * Acts only when an engine exists, so the very first init leaves the key fields as they are.
     */
    private void ensureSessionClosed() {
        if(engine != null) {
            if(log.isDebugEnabled()) log.debug("ensureSessionClosed: Close existing session.");
            engine = null;
            publicKey = null;
            privateKeyAlias = null;
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if(log.isDebugEnabled()) log.debug("engineInitVerify: <- "+publicKey);
        
        if(publicKey == null) {
            log.error("engineInitVerify: Null public key");            
            throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
        }

        if(!(publicKey instanceof BiCryptPublicKey)) {
            log.error("engineInitVerify: Unsupported public key");
            throw new InvalidKeyException("Unsupporter public key [Algorithm=" + publicKey.getAlgorithm() + ", format=" + publicKey.getFormat() + "]");
        }

        // Must run before publicKey is assigned, because a repeated init clears publicKey inside
        // startSession.
        startSession();
        
        this.publicKey = (BiCryptPublicKey) publicKey;

        data = new ByteArrayOutputStream();
        if(log.isDebugEnabled()) log.debug("engineInitVerify: -> ");
    }

    protected byte[] engineSign() throws SignatureException {
        if(log.isDebugEnabled()) log.debug("engineSign: <- ");        
        
        if(engine == null) {
            log.error("engineSign: Null engine.");
            throw new SignatureException("Create signature error - Engine is not initialized properly");
        }

        byte result[] = null;
        try {
            // The whole buffer is signed at once, then reset, so a second sign without re-init
            // signs only the bytes given after the first.
            result = engine.getSign(privateKeyAlias.getBytes( (String)parameters.get(ENCODING) ), data.toByteArray());            
            // If getSign throws, this reset is skipped and the buffered bytes stay in place.
            data.reset();
        } catch(Throwable x) {
            log.error("engineSign: "+x.getMessage(), x);
            throw new SignatureException(x.getMessage());
        }

        if(log.isDebugEnabled()) log.debug("engineSign: -> "+Utils.toHexString(result));
        return result;
    }

    protected boolean engineVerify(byte signature[]) throws SignatureException {
        if(log.isDebugEnabled()) log.debug("engineVerify: <- "+Utils.toHexString(signature));
        
        if(engine == null) {
            log.error("engineVerify: Null engine.");
            throw new SignatureException("Verify signature error - Engine is not initialized properly");
        }

        if(publicKey == null) {
            log.error("engineVerify: Null public key.");
            throw new SignatureException("Verify signature error - Engine is not initialized properly");
        }

        // A keystore named by the public key wins; otherwise the KEYSTORE parameter is used, and
        // with neither the verify fails.
        String keystore = publicKey.getKeyStore();
        if(keystore != null) {
            if(log.isDebugEnabled()) log.debug("engineInitSign: Extract keystore from supplied public key - "+privateKeyAlias);
        } else {
            keystore = (String) parameters.get(KEYSTORE);
            if(log.isDebugEnabled()) log.debug("engineInitSign: Extract keystore from configuration - "+keystore);        
        }
        
        if(keystore == null) {
            log.error("engineVerify: Null keystore.");
            throw new SignatureException("Verify signature error - Engine is not initialized properly");
        }

        boolean result = false;
        try {
            log.debug("engineVerify: Data bytes count = "+data.size() + " Signature bytes count = "+signature.length);
            // The engine takes the data, the signature, the keystore name and the alias bytes. The
            // buffer is cleared only when this call returns, whether the result is true or false.
            result = engine.verifySign(data.toByteArray(), signature, keystore, publicKey.getAlias().getBytes( (String)parameters.get(ENCODING) ));
            data.reset();
            if(result)
                log.debug("engineVerify: Signature is VALID");
            else
                log.debug("engineVerify: Signature isn't VALID");
        } catch(Throwable x) {
            log.error("engineVerify: "+x.getMessage(), x);
            throw new SignatureException("Verify signature error - "+x.getMessage());
        }

        if(log.isDebugEnabled()) log.debug("engineVerify: -> "+result);
        return result;
    }

    protected void engineUpdate(byte data) throws SignatureException {
        if(log.isDebugEnabled()) log.debug("engineUpdate: <- single byte");
        
        if(this.data != null) {
            this.data.write(data);
            if(log.isDebugEnabled()) log.debug("engineUpdate: Data bytes count = "+this.data.size());
        } else {
            log.error("engineUpdate: Null this.data");
            throw new SignatureException("Engine is not initialized properly");
        }

        if(log.isDebugEnabled()) log.debug("engineUpdate: -> ");
    }

    protected void engineUpdate(byte data[], int off, int len) throws SignatureException {
        if(log.isDebugEnabled()) log.debug("engineUpdate: <- offset =  "+off+" lenght = "+len);
        
        if(this.data != null) {
            // For example, off 2 and len 3 appends data[2], data[3] and data[4] to the buffer.
            this.data.write(data, off, len);
            if(log.isDebugEnabled()) log.debug("engineUpdate: Data bytes count = "+this.data.size());
        } else {
            log.error("engineUpdate: Engine is not initialized properly");
            throw new SignatureException("Engine is not initialized properly");
        }

        if(log.isDebugEnabled()) log.debug("engineUpdate: -> ");
    }

    protected void engineSetParameter(String param, Object value) {
        if(log.isDebugEnabled()) log.debug("engineSetParameter: <- param: "+param+", value: "+value);
        // Accepts any key. Hashtable throws NullPointerException for a null name or value. A new
        // HOST or PORT takes effect only at the next init, because the engine is obtained only
        // there.
        parameters.put(param, value);
    }

    protected Object engineGetParameter(String param) {
        if(log.isDebugEnabled()) log.debug("engineGetParameter: <- param: "+param);
        
        // A name that was never set returns null.
        Object value = parameters.get(param);
        
        if(log.isDebugEnabled()) log.debug("engineGetParameter: -> value: "+value);
        return value;
    }
}
