/*
 * Keeps one process-wide connection ("session") to a cryptobox server and signs or verifies data
 * through native bcr_* functions. getInstance creates the single instance and connects it via
 * bcr_begin, which fills connectorId. getSign and verifySign run under the shared lock; when there
 * is no session or the native call returns a nonzero code, they reconnect once (end, then init)
 * and retry by calling themselves, using tryCount to allow exactly one retry. tryCount goes back
 * to 0 after a success or after the second failure.
 */
package com.taltavia.security.gpk;

import com.taltavia.security.Utils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCryptEngine {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    static {
	    // Initialises GPKClient, which loads provider-ftc, before the native methods here run; a
	    // class literal alone loads GPKClient without initialising it.
	    try {
	        Class.forName(GPKClient.class.getName());
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
    }

    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully published reference.
     * The instance is assigned before init runs, so if init throws, the object stays the singleton
     * with a null session and later getSign or verifySign calls attempt the reconnect. host and
     * port given on later calls are ignored.
     */
    private static volatile BiCryptEngine ourInstance = null;
    /**
     * The same monitor guards creation in getInstance and every sign or verify, so only one native
     * sign or verify call runs at a time.
     */
    public static final Object lock = new Object();

    public static BiCryptEngine getInstance(String host, String port) throws GPKClientException {
        if (ourInstance == null)
            synchronized (lock) {
                if (ourInstance == null) {
                    ourInstance = new BiCryptEngine();
                    ourInstance.init(host, port);
                }

            }
        return ourInstance;
    }

    private Data connectorId = null;
    private String host = "";
    private String port = "";
    /**
     * Shared by getSign and verifySign; it is 1 only while the single retry of a failing call is
     * in progress.
     */
    int tryCount = 0;

    private BiCryptEngine() {

        connectorId = new Data(50);

        if (log.isDebugEnabled()) log.debug("BiCryptEngine: <- ");

        if (log.isDebugEnabled()) log.debug("BiCryptEngine: -> ");
    }

    private void init(String host, String port) throws GPKClientException {

        if (log.isDebugEnabled()) log.debug("init: <- host=" + host + " port=" + port);

        this.host = host;
        this.port = port;
        connectorId = new Data(50);

        if (log.isDebugEnabled()) log.debug("init: <- try count=" + tryCount);

        if (log.isDebugEnabled()) log.debug("init: Connecting to the cryptobox server...");

        // An empty log name and level 0 are the defaults; a non-numeric level such as "debug"
        // falls back to 0 below.
        String logName = System.getProperty("com.taltavia.security.cryptobox.log", "");
        String logLevel = System.getProperty("com.taltavia.security.cryptobox.loglevel", "0");

        int loglevel = 0;
        try{
        	loglevel = Integer.parseInt(logLevel);
        } catch (NumberFormatException e){
        	loglevel = 0;
        }
        
        // bcr_begin writes the session handle into connectorId; 0 means connected.
        int errCode = bcr_begin(connectorId, logName, loglevel, host, port);
        if (errCode != 0) {
            log.error("init: errCode=" + errCode);
            // A null session makes getSign and verifySign take their reconnect path.
            connectorId = null;
        	throw new GPKClientException("Error while connecting to cryptobox server", errCode);
        } else {
            if (log.isDebugEnabled()) log.debug("init: Connected with connectorId.data=" + Utils.toHexString(connectorId.data));
        }

        if (log.isDebugEnabled()) log.debug("init: -> tryCount=" + tryCount);
    }

    private void reInit() {
        if (log.isDebugEnabled()) log.debug("reInit: <- ");

        // Ends the session being replaced, so that it is not left open in the core.
        end();

        try {
            init(host, port);
        } catch (Exception e) {
            log.error("reInit: " + e.getMessage(), e);
        }

        if (log.isDebugEnabled()) log.debug("reInit: -> ");
    }

    /**
     * Trace with the server down: the first call gets errCode != 0 with tryCount 0, so tryCount
     * becomes 1 and reInit runs; init fails, reInit only logs it and leaves connectorId null; the
     * recursive call then sees no session with tryCount 1, resets it to 0 and throws with code -1.
     * The recursive call re-enters lock, which Java monitors allow.
     */
    public byte[] getSign(byte[] alias, byte[] data) throws GPKClientException {

        if (log.isDebugEnabled()) log.debug("getSign: <- connectorId=" + connectorId
                + " tryCount=" + tryCount
                + " aliasbytes=" + Utils.toHexString(alias)
                + " data=" + Utils.toHexString(data));

        synchronized (lock) {
            if (connectorId == null || connectorId.data.length == 0) {
                log.error("getSign: Tryout [" + (tryCount + 1) + "] failed.");

                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return getSign(alias, data);
                } else {
                    tryCount = 0;
                	throw new GPKClientException("Error while sign data", -1);
                }
            }

            // 8192 is passed to native code as the capacity of the output; the signature bytes
            // arrive in sign.data.
            Data sign = new Data(8192);
            int errCode = bcr_sign_data(connectorId.data, alias, data, sign);
            if (errCode != 0) {
                log.error("getSign: Tryout [" + (tryCount + 1) + "] failed. ErrCode=" + errCode);
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return getSign(alias, data);
                } else {
                    tryCount = 0;
                	throw new GPKClientException("Error while sign data", errCode);
                }
            }

            tryCount = 0;

            // The caller gets its own array rather than the Data holder's field.
            byte[] signData = new byte[sign.data.length];
            System.arraycopy(sign.data, 0, signData, 0, sign.data.length);

            if (log.isDebugEnabled()) log.debug("getSign: -> signature=" + Utils.toHexString(signData));

            return signData;
        }
    }

    public boolean verifySign(byte[] data, byte[] signature, String keyStorage, byte[] alias) throws GPKClientException {

        if (log.isDebugEnabled()) log.debug("verifySign: <- connectorId=" + connectorId + " tryCount=" + tryCount
                + " data=" + Utils.toHexString(data) + " signature=" + Utils.toHexString(signature) + " keystore="
                + keyStorage + " aliasbytes=" + Utils.toHexString(alias));

        synchronized (lock) {
            if (connectorId == null || connectorId.data.length == 0) {
                log.error("verifySign: Tryout [" + (tryCount + 1) + "] failed.");

                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return verifySign(data, signature, keyStorage, alias);
                } else {
                    tryCount = 0;
                	throw new GPKClientException("Error while verify data", -1);
                }
            }

            // The core writes into keyalias the alias bytes for the key that matched the
            // signature.
            Data keyalias = new Data(50);
            int errCode = bcr_verify_data_sign(connectorId.data, keyStorage, data, signature, keyalias);
            if (errCode != 0) {
                log.error("verifySign: Tryout [" + (tryCount + 1) + "] failed. ErrCode=" + errCode);
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return verifySign(data, signature, keyStorage, alias);
                } else {
                    tryCount = 0;
                	throw new GPKClientException("Error while verify data", errCode);
                }
            }

            tryCount = 0;
            // The result is true only when the reported alias equals the caller's alias byte for
            // byte, so a signature made with another key gives false rather than an exception.
            boolean result = Arrays.equals(alias, keyalias.data);
            if (log.isDebugEnabled()) log.debug("verifySign: -> " + result);

            return result;
        }
    }

    /**
     * Ends the current session, if there is one; a failure is only logged.
     */
    private void end() {
        if (connectorId != null && connectorId.data != null) {
            try {
                bcr_end(connectorId.data);
            } catch (Exception e) {
                log.error("end: " + e.getMessage(), e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {

        if (log.isDebugEnabled()) log.debug("finalize: <- ");

        super.finalize();

        end();

        if (log.isDebugEnabled()) log.debug("finalize: -> ");
    }

    @Override
    public String toString() {
        return "BiCryptEngine [host=" + host + ", port=" + port + ", session=" + connectorId + "]";
    }

    /**
     * For the int-returning functions, 0 means success, as the checks above rely on; Data
     * arguments are filled by the native side.
     */
    private native int bcr_begin(Data connectorId, String logName, int logLevel, String host, String port);
    private native void bcr_end(byte[] connectorId);
    private native int bcr_sign_data(byte[] connectorId, byte[] alias, byte[] data, Data sign);
    private native int bcr_verify_data_sign(byte[] connectorId, String keyStorage, byte[] data, byte[] signature, Data keyalias);

    /**
     * Mutable out-parameter for native calls: max is the capacity handed over, and data stays null
     * until native code sets it, which toString reports as "Data [null]".
     */
    private static class Data {

        public byte data[];
        public int max;

        public Data(int max) {
            this.max = max;
        }

        @Override
        public String toString() {
            return data == null ? "Data [null]" : Utils.toHexString(data);
        }
    }
}
