/*
 * Implements a message digest engine that gathers all input bytes in a local buffer and hands them
 * to a GPK client in a single hash call when the digest is taken. The first update, or a digest
 * with no update, gets the client from GPKClientCache using the host, port and algorithm read from
 * Config at construction, and creates the buffer with it. Once the hash calls start, engineDigest
 * closes the client and drops both fields, and engineReset does the same, so each digest begins
 * with a fresh client and an empty buffer. The hash algorithm comes from getHashAlgorithm, which
 * subclasses may override.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKAlgorithm;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientCache;
import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;
import java.security.ProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message digest whose bytes are buffered locally and hashed remotely by a GPK client in one call
 * at digest time. The client and buffer exist only between the first update (or a digest with no
 * update) and the next digest or reset.
 */
public class CryptoProMessageDigest extends MessageDigestSpi {

    public final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Read once per instance from Config. The port stays a string and is parsed to an int only
     * when a client is created, so a non-numeric value fails at the first update or digest, not
     * here.
     */
    private final String host;
    private final String port;
    private final String algorithm;

    static {
        // Init configuration
        Config.getString("FAKE CALL");
    }

    /**
     * Both fields are null outside a hashing run. They are set together in ensureGPKClientCreated
     * and cleared together in closeGPKClient, so any code that sees a non-null client can rely on
     * the buffer existing.
     */
    private GPKClient gpkClient = null;
    private ByteArrayOutputStream data = null;

    public CryptoProMessageDigest() {
        if (log.isDebugEnabled()) {
            log.debug("CryptoProMessageDigest: <- ");
        }
        host = Config.getString(Config.CP2_HOST);
        port = Config.getString(Config.CP2_PORT);
        algorithm = Config.getString(Config.CP4_ALGORITHM);
        if (log.isDebugEnabled()) {
            log.debug(String.format("CryptoProMessageDigest: -> host=%s port=%s algorithm=%s", 
                    host, port, algorithm));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Cleanup resources
        super.finalize();
        // Releases a client that is still held when the instance is collected, such as after
        // updates that were never followed by a digest or reset.
        closeGPKClient();
    }

    private void closeGPKClient() {
        if (log.isDebugEnabled()) {
            log.debug("closeGPKClient: <- ");
        }
        // The finally block clears both fields even when close throws, and that failure is only
        // logged. A failed close therefore still lets the next update start a new client and
        // buffer.
        try {
            // Close client
            if (gpkClient != null) {
                gpkClient.close();
            }
        } catch (GPKClientException ex) {
            log.error("closeGPKClient: ", ex);
        } finally {
            // Cleanup resources
            gpkClient = null;
            data = null;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("closeGPKClient: -> ");
        }
    }

    @Override
    protected byte[] engineDigest() {
        if (log.isDebugEnabled()) {
            log.debug("engineDigest: <- ");
        }

        byte[] result;
        // A digest with no update hashes the empty message.
        ensureGPKClientCreated();

        // The order matters: createHash prepares the algorithm, hashData receives the whole buffer
        // in one call, and getHash returns the result. For example, two updates of 3 and 5 bytes
        // reach hashData as one 8-byte array.
        try {
            if (log.isDebugEnabled()) {
                log.debug("engineDigest: Message bytes count = " + data.size());
            }

            // Calculate digest
            gpkClient.createHash(getHashAlgorithm());
            gpkClient.hashData(data.toByteArray());
            result = gpkClient.getHash();

            if (log.isDebugEnabled()) {
                log.debug("engineDigest: Digest bytes count = " + result.length);
            }
        } catch (GPKClientException ex) {
            log.error("engineDigest: " + ex.getMessage(), ex);
            // engineDigest declares no checked exceptions, so client failures are rethrown as an
            // unchecked ProviderException. The finally block still closes the client.
            throw new ProviderException(ex.getMessage(), ex);
        } finally {
            // Close gpk client
            closeGPKClient();
        }

        if (log.isDebugEnabled()) {
            log.debug("engineDigest: -> " + result);
        }
        return result;
    }

    /**
     * Fixed to GOST2001 here. It is separate from the algorithm string read from Config, which is
     * only passed when the client is obtained.
     */
    protected GPKAlgorithm getHashAlgorithm() {
        return GPKAlgorithm.GOST2001;
    }

    @Override
    protected void engineReset() {
        if (log.isDebugEnabled()) {
            log.debug("engineReset: <- ");
        }
        // Discards any buffered bytes and releases the client, so the next update starts a new
        // run.
        closeGPKClient();
        if (log.isDebugEnabled()) {
            log.debug("engineReset: -> ");
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        if (log.isDebugEnabled()) {
            log.debug("engineUpdate: <- single byte");
        }
        // On the first update of a run this creates the client and buffer. Later updates reuse
        // them, so bytes build up in call order.
        ensureGPKClientCreated();

        // Write content into internal buffer
        data.write(input);

        if (log.isDebugEnabled()) {
            log.debug("engineUpdate: -> Message bytes count = " + data.size());
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        if (log.isDebugEnabled()) {
            log.debug("engineUpdate: <- off=" + offset + " length=" + len);
        }
        // offset and len go straight to ByteArrayOutputStream.write, which throws
        // IndexOutOfBoundsException if they fall outside the array.
        ensureGPKClientCreated();

        // Write content into internal buffer
        data.write(input, offset, len);

        if (log.isDebugEnabled()) {
            log.debug("engineUpdate: -> Message bytes count = " + data.size());
        }
    }

    /**
     * Gets a client from GPKClientCache and a new buffer only when no client is held. Otherwise it
     * does nothing, so repeated calls within one run keep the existing buffer.
     */
    private void ensureGPKClientCreated() {
        if (log.isDebugEnabled()) {
            log.debug("ensureGPKClientCreated: <- ");
        }

        // Client not yet created
        if (gpkClient == null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("ensureGPKClientCreated:");
                }

                // Get client
                gpkClient = GPKClientCache.getGPKClient(host, Integer.parseInt(port), null, null, algorithm);

                // Init buffer
                data = new ByteArrayOutputStream();
            } catch (GPKClientException ex) {
                log.error("ensureGPKClientCreated: " + ex.getMessage(), ex);
                // The client is assigned only on success, so a failed lookup leaves both fields
                // null and the next call tries again.
                throw new ProviderException(ex.getMessage(), ex);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("ensureGPKClientCreated: -> ");
        }
    }
}
