/*
 * Implements a JCA signature engine whose signing and verification are carried out by a GPKClient
 * taken from GPKClientCache, with the format-specific steps left to subclasses. String-named
 * parameters are checked by isSupportedParameter and isSupportedValue, then stored in a Hashtable.
 * engineInitSign and engineInitVerify release any earlier client, check that host and port are
 * set, run the subclass before-hook, fetch a client and create a fresh byte buffer, and run the
 * after-hook. Only then do they store the client, buffer and key. Updates append to that buffer.
 * engineSign and engineVerify then run a hook plus sign or verify and close the client, so one
 * init serves exactly one signature or verification. The gpkClient, data and key fields are always
 * cleared together by closeGPKClient.
 */
package com.taltavia.security.gpk;

import com.taltavia.security.Utils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameters: 
 *          svc4java:host - GPK client host
 *          svc4java:port - GPK client port
 *          svc4java:keyalias - key alias 
 *          svc4java:keypassword - key password
 *          svc4java:algorithm - algorithm.
 */
public abstract class SVC4JAVASignature extends SignatureSpi {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	public static final String SVC4JAVA_HOST = "svc4java:host";
	public static final String SVC4JAVA_PORT = "svc4java:port";
	public static final String SVC4JAVA_KEYALIAS = "svc4java:keyalias";
	public static final String SVC4JAVA_KEYPASSWORD = "svc4java:keypassword";
	public static final String SVC4JAVA_ALGORITHM = "svc4java:algorithm";

	/**
	 * Collection of supported parameters; it holds svc4java:algorithm, which the init methods read.
	 * Subclasses can add their own supported parameters to this collection.
	 */
	protected final Collection<String> supportedParams = new ArrayList<String>(Collections.singleton(SVC4JAVA_ALGORITHM));
	/**
	 * Backing store for the parameters. It holds only values that have passed isSupportedValue, so
	 * a null value never reaches the Hashtable.
	 */
	private final Map params = new Hashtable();
	/**
	 * Read-only live view of params, so subclasses see every later engineSetParameter call but
	 * cannot write to it.
	 */
	protected final Map parameters = Collections.unmodifiableMap(params);
	
	/**
	 * Non-null only between a successful init and the next sign, verify, re-init or finalize;
	 * engineSign and engineVerify use it to tell whether the engine is initialised.
	 */
	private GPKClient gpkClient = null;
	private Key key = null;
	/**
	 * Bytes collected by engineUpdate since the last init; null whenever gpkClient is null, which
	 * makes updates fail until the next init.
	 */
	private ByteArrayOutputStream data = null;

	protected String alias = null;
	protected String password = null;
	protected String algorithm = null;

	/**
	 * Safety net for an engine that was initialised but never signed or verified: it returns the
	 * cached client with a normal close. The call does nothing if no client is held.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Precaution
		closeGPKClient(false);
	}

	/**
	 * Reads host and port through engineGetParameter, so both names must be in supportedParams.
	 * Otherwise this throws InvalidParameterException instead of the InvalidKeyException raised
	 * for an unset value.
	 */
	private void checkGPKClientParameters() throws InvalidKeyException {
		if (log.isDebugEnabled())
			log.debug("checkGPKClientParameters: <- ");

		if (engineGetParameter(SVC4JAVA_HOST) == null) {
			log.error("checkGPKClientParameters: Null host");
			throw new InvalidKeyException("Parameter " + SVC4JAVA_HOST + " not defined.");
		}

		if (engineGetParameter(SVC4JAVA_PORT) == null) {
			log.error("startSession: Null port");
			throw new InvalidKeyException("Parameter " + SVC4JAVA_PORT + " not defined.");
		}

		if (log.isDebugEnabled())
			log.debug("checkGPKClientParameters: -> ");
	}

	/**
	 * Runs a fixed order of steps. Any earlier client is closed first, so re-initialising never
	 * keeps two clients. Parameters are checked before beforeInitSign, which runs before the
	 * client is fetched. The alias and password fields are read only after that hook has run. Port
	 * is read as an Integer and unboxed, which is safe because the null check has already passed.
	 */
	@Override
	protected final void engineInitSign(final PrivateKey key) throws InvalidKeyException {
		if (log.isDebugEnabled())
			log.debug("engineInitSign: <- privateKey=" + key);

		boolean wasError = true;
		GPKClient gpkClient = null;

		try {
			closeGPKClient(false);
			checkGPKClientParameters();
			beforeInitSign(key);
			gpkClient = GPKClientCache.getGPKClient(
					engineGetParameter(SVC4JAVA_HOST, String.class), engineGetParameter(SVC4JAVA_PORT, Integer.class).intValue(),
					alias, password, engineGetParameter(SVC4JAVA_ALGORITHM, String.class));

			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			afterInitSign(key, gpkClient, data);

			// The fields are assigned only after every step has succeeded; on failure the finally
			// block handles cleanup.
			this.gpkClient = gpkClient;
			this.data = data;
			this.key = key;

			wasError = false;
		} catch(GPKClientException x) {
			log.error("engineInitSign: ", x);
			throw new InvalidKeyException(x.getMessage());
		} finally {
			// Any failure after closeGPKClient, including a subclass hook throwing
			// InvalidKeyException, closes the client taken from the cache and clears the fields so
			// the engine is left uninitialised rather than half set up.
			if (wasError) {
				this.gpkClient = gpkClient;
				closeGPKClient(false);
			}
		}

		if (log.isDebugEnabled())
			log.debug("engineInitSign: -> ");
	}

	/**
	 * Check and/or modify key.
	 * @param key
	 * @throws InvalidKeyException
	 * @throws GPKClientException
	 */
	protected abstract void beforeInitSign(final PrivateKey key) throws InvalidKeyException, GPKClientException;

	/**
	 * Setup data and prepare them for signing
	 * @param key
	 * @param gpkClient
	 * @param data
	 * @throws InvalidKeyException
	 * @throws GPKClientException
	 */
	protected abstract void afterInitSign(final PrivateKey key, final GPKClient gpkClient, final ByteArrayOutputStream data)
		throws InvalidKeyException, GPKClientException;

	/**
	 * Mirrors engineInitSign step for step, including its cleanup on failure, but calls the verify
	 * hooks with a public key.
	 */
	@Override
	protected final void engineInitVerify(final PublicKey key) throws InvalidKeyException {
		if (log.isDebugEnabled())
			log.debug("engineInitVerify: <- privateKey=" + key);

		boolean wasError = true;
		GPKClient gpkClient = null;

		try {
			closeGPKClient(false);
			checkGPKClientParameters();
			beforeInitVerify(key);
			gpkClient = GPKClientCache.getGPKClient(
					engineGetParameter(SVC4JAVA_HOST, String.class), engineGetParameter(SVC4JAVA_PORT, Integer.class).intValue(),
					alias, password, engineGetParameter(SVC4JAVA_ALGORITHM, String.class));

			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			afterInitVerify(key, gpkClient, data);

			this.gpkClient = gpkClient;
			this.data = data;
			this.key = key;

			wasError = false;
		} catch(GPKClientException x) {
			log.error("engineInitVerify: ", x);
			throw new InvalidKeyException(x.getMessage());
		} finally {
			if (wasError) {
				this.gpkClient = gpkClient;
				closeGPKClient(false);
			}
		}

		if (log.isDebugEnabled())
			log.debug("engineInitVerify: -> ");
	}

	/**
	 * Check and/or modify key.
	 * @param key
	 * @throws InvalidKeyException
	 * @throws GPKClientException
	 */
	protected abstract void beforeInitVerify(final PublicKey key) throws InvalidKeyException, GPKClientException;

	/**
	 * Setup data and prepare them for verification
	 * @param key
	 * @param gpkClient
	 * @param data
	 * @throws InvalidKeyException
	 * @throws GPKClientException
	 */
	protected abstract void afterInitVerify(final PublicKey key, final GPKClient gpkClient, final ByteArrayOutputStream data)
		throws InvalidKeyException, GPKClientException;

	/**
	 * The engine is uninitialised both before any init and after a previous sign or verify, since
	 * both of those clear gpkClient.
	 */
	@Override
	protected final byte[] engineSign() throws SignatureException {
		if (log.isDebugEnabled())
			log.debug("engineSign: <- ");

		if (gpkClient == null) {
			log.error("engineSign: Null gpkClient.");
			throw new SignatureException("Create signature error - " + "Engine is not initialized properly");
		}

		byte[] result = null;
		try {
			// beforeSign gets the buffered data and key first so a subclass can hand them to the
			// client, because the default sign passes neither to signHash.
			beforeSign(gpkClient, key, data);
			result = sign(gpkClient, key, data);
			if (log.isDebugEnabled())
				log.debug("engineSign: Digest bytes count = " + result.length);
		} catch(GPKClientException x) {
			log.error("engineSign: " + x.getMessage(), x);
			throw new SignatureException("Create signature error - " + x.getMessage());
		} finally {
			// Fatal close when no signature was produced
			closeGPKClient(result == null);
		}

		if (log.isDebugEnabled())
			log.debug("engineSign: -> " + Utils.toHexString(result));
		return result;
	}

	/**
	 * Modify GPKClient for signing
	 * @param gpkClient
	 * @throws GPKClientException
	 */
	protected abstract void beforeSign(final GPKClient gpkClient, final Key key, final ByteArrayOutputStream data) throws GPKClientException;

	/**
	 * 
	 * @param gpkClient
	 * @param data
	 * @return
	 * @throws GPKClientException
	 */
	protected byte[] sign(final GPKClient gpkClient, final Key key, final ByteArrayOutputStream data) throws GPKClientException {
		// The default ignores key and data and returns what the client's signHash yields; the
		// result must be non-null for engineSign to treat the call as successful.
		return gpkClient.signHash();
	}

	/**
	 * Same shape as engineSign, but the finally block passes !result. A signature that simply
	 * fails to verify is therefore closed with closeFatal, the same as an exception.
	 */
	@Override
	protected final boolean engineVerify(final byte[] signature) throws SignatureException {
		if (log.isDebugEnabled())
			log.debug("engineVerify: <- " + Utils.toHexString(signature));

		if (gpkClient == null) {
			log.error("engineVerify: Null gpkClient.");
			throw new SignatureException("Verify signature error - " + "Engine is not initialized properly");
		}

		boolean result = false;

		try {
			beforeVerify(gpkClient, key, data);
			result = verify(gpkClient, key, data, signature);
			if (result)
				log.debug("engineVerify: Signature is VALID");
			else
				log.debug("engineVerify: Signature isn't VALID");
		} catch(GPKClientException x) {
			log.error("engineVerify: " + x.getMessage(), x);
			throw new SignatureException("Verify signature error - " + x.getMessage());
		} finally {
			closeGPKClient(!result);
		}

		if (log.isDebugEnabled())
			log.debug("engineVerify: -> " + result);
		return (result);
	}

	/**
	 * Modify GPKClient for verification
	 * @param gpkClient
	 * @throws GPKClientException
	 */
	protected abstract void beforeVerify(final GPKClient gpkClient, final Key key, final ByteArrayOutputStream data) throws GPKClientException;

	/**
	 *
	 * @param signature
	 * @return
	 * @throws GPKClientException
	 */
	protected boolean verify(final GPKClient gpkClient, final Key key, final ByteArrayOutputStream data, final byte[] signature)
		throws GPKClientException {
		// Passes the stored key's encoded bytes to the client alongside the signature; the
		// buffered data is not passed by this default.
		return gpkClient.verifySignature(signature, key.getEncoded());
	}

	/**
	 * Appends one byte to the buffer, then lets the subclass react through afterUpdateBuffer, for
	 * example after each write.
	 */
	@Override
	protected final void engineUpdate(final byte input) throws SignatureException {
		if (log.isDebugEnabled())
			log.debug("engineUpdate: <- byte=" + input);

		try {
			if (data == null) {
				log.error("engineUpdate: Null this.data");
				throw new SignatureException("Engine is not initialized properly");
			}
			data.write(input);
			if (log.isDebugEnabled())
				log.debug("engineUpdate: Data bytes count = " + data.size());
			afterUpdateBuffer(gpkClient, data);
		} catch(GPKClientException x) {
			log.error("engineUpdate: ", x);
			throw new SignatureException(x.getMessage());
		}

		if (log.isDebugEnabled())
			log.debug("engineUpdate: -> ");
	}

	/**
	 * Appends input[offset..offset+len) to the buffer. Bounds errors come from
	 * ByteArrayOutputStream.write as runtime exceptions and do not become SignatureException.
	 */
	@Override
	protected final void engineUpdate(final byte[] input, final int offset, final int len) throws SignatureException {
		if (log.isDebugEnabled())
			log.debug("engineUpdate: <- offset =  " + offset + " lenght = " + len);

		try {
			if (data == null) {
				log.error("engineUpdate: Engine is not initialized properly");
				throw new SignatureException("Engine is not initialized properly");
			}
			data.write(input, offset, len);
			if (log.isDebugEnabled())
				log.debug("engineUpdate: Data bytes count = " + data.size());
			afterUpdateBuffer(gpkClient, data);
		} catch(GPKClientException x) {
			log.error("engineUpdate: ", x);
			throw new SignatureException(x.getMessage());
		}

		if (log.isDebugEnabled())
			log.debug("engineUpdate: -> ");
	}

	protected abstract void afterUpdateBuffer(final GPKClient gpkClient, final ByteArrayOutputStream data)
		throws GPKClientException;

	/**
	 * The name is checked before the value, so an unregistered name fails even when its value
	 * would be acceptable. The password is masked in the debug log.
	 */
	@Override
	protected final void engineSetParameter(String param, Object value) throws InvalidParameterException {
		param = isSupportedParameter(param);
		value = isSupportedValue(param, value);

		if (log.isDebugEnabled())
			log.debug("engineSetParameter: <- param=" + param + " value=" + (SVC4JAVA_KEYPASSWORD.equals(param) ? "***" : value));
		params.put(param, value);
		if (log.isDebugEnabled())
			log.debug("engineSetParameter: -> ");
	}

	/**
	 * Unchecked cast: a stored value of another type fails with ClassCastException where the
	 * caller uses it. For example, port is stored as an Integer, so reading it as Integer.class
	 * works.
	 */
	protected final <T extends Object> T engineGetParameter(final String param, final Class<T> clazz) throws InvalidParameterException {
		return (T) engineGetParameter(param);
	}

	/**
	 * Returns null for a registered name that has never been set. The init methods depend on that
	 * null to report a missing host or port.
	 */
	@Override
	protected final Object engineGetParameter(String param) throws InvalidParameterException {
		param = isSupportedParameter(param);

		if (log.isDebugEnabled())
			log.debug("engineGetParameter: <- param=" + param);
		Object result = params.get(param);
		if (log.isDebugEnabled())
			log.debug("engineGetParameter: -> value=" + (SVC4JAVA_KEYPASSWORD.equals(param) ? "***" : result));
		return result;
	}

	/**
	 *
	 * @param param
	 * @return
	 * @throws InvalidParameterException
	 */
	protected final String isSupportedParameter(final String param) throws InvalidParameterException {
		if (log.isDebugEnabled())
			log.debug("isSupportedParameter: <- ");

		// A name not in supportedParams is rejected even for reads, so subclasses must register
		// every other name they handle, or get and set both throw.
		if (!supportedParams.contains(param)) {
			log.error("isSupportedParameter: Unsupported parameter - " + param);
			throw new InvalidParameterException("Unsupported parameter - " + param);
		}

		if (log.isDebugEnabled())
			log.debug("isSupportedParameter: -> ");
		return param;
	}

	/**
	 *
	 * @param param
	 * @param value
	 * @return
	 * @throws InvalidParameterException
	 */
	protected Object isSupportedValue(final String param, final Object value) throws InvalidParameterException {
		if (log.isDebugEnabled())
			log.debug("isSupportedValue: <- param=" + param + " value=" + (SVC4JAVA_KEYPASSWORD.equals(param) ? "***" : value));

		if (SVC4JAVA_HOST.equals(param)) {
			if (!(value instanceof String)) {
				log.error("isSupportedValue: Parameter " + param + " must be instance of String");
				throw new InvalidParameterException("String value required");
			}
		} else if (SVC4JAVA_PORT.equals(param)) {
			if (!(value instanceof Integer)) {
				log.error("isSupportedValue: Parameter " + param + " must be instance of Integer");
				throw new InvalidParameterException("Integer value required");
			}
		} else if (SVC4JAVA_KEYALIAS.equals(param)) {
			if (!(value instanceof String)) {
				log.error("isSupportedValue: Parameter " + param + " must be instance of String");
				throw new InvalidParameterException("String value required");
			}
		} else if (SVC4JAVA_KEYPASSWORD.equals(param)) {
			if (!(value instanceof String)) {
				log.error("isSupportedValue: Parameter " + param + " must be instance of String");
				throw new InvalidParameterException("String value required");
			}
		} else if (SVC4JAVA_ALGORITHM.equals(param)) {
			if (!(value instanceof String)) {
				log.error("isSupportedValue: Parameter " + param + " must be instance of String");
				throw new InvalidParameterException("String value required");
			}
		} else {
			log.error("isSupportedValue: Unknown parameter - " + param);
			throw new InvalidParameterException("Unknown parameter - " + param);
		}

		if (log.isDebugEnabled())
			log.debug("isSupportedValue: -> ");
		return value;
	}

	/**
	 * When fatal is true, closeFatal is used instead of close. A GPKClientException from either is
	 * only logged, and the finally block always clears all three fields. This keeps the fields
	 * consistent, so the engine ends up uninitialised even if closing fails.
	 */
	private void closeGPKClient(final boolean fatal) {
		if (log.isDebugEnabled())
			log.debug("closeGPKClient: <- ");
		try {
			if (gpkClient != null) {
				if (fatal)
					gpkClient.closeFatal();
				else
					gpkClient.close();
			}
		} catch(GPKClientException x) {
			log.error("closeGPKClient: ", x);
		} finally {
			gpkClient = null;
			data = null;
			key = null;
		}
		if (log.isDebugEnabled())
			log.debug("closeGPKClient: -> ");
	}
}
