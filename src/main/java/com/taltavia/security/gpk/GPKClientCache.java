/*
 * Pools sessions to the cryptographic core, one pool per host, port, key alias, key password and
 * algorithm string, all kept in a shared static map. getGPKClient finds or creates the pool and
 * checks a session out of it, reusing a pooled one or starting a new one. GPKClient.close() checks
 * a session back in, and GPKClient.closeFatal() and the idle timer started by checkin end it. Each
 * checkout and each removal from a pool refills the pool up to its minimum, and checkin drops
 * sessions once the maximum is reached.
 */
package com.taltavia.security.gpk;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPKClientCache {

	/**
	 * Defaults read once at class load: the idle period in seconds (60), and minimum, initial and
	 * maximum pool sizes, all 0 unless configured.
	 */
	private static final int checkTimeout;
	private static final int minimum;
	private static final int initial;
	private static final int maximum;

	static {
		checkTimeout	= Config.getInteger(Config.CFG_CACHECHECKPERIOD, 60);	// sec
		minimum		= Config.getInteger(Config.CFG_MIN_SIGNERS_IN_CACHE, 0);	// no cache
		initial		= Config.getInteger(Config.CFG_INIT_SIGNERS_IN_CACHE, 0);
		maximum		= Config.getInteger(Config.CFG_MAX_SIGNERS_IN_CACHE, 0);	// no limit
	}

	/**
	 * Map key for the pool registry; two requests share a pool only when all five fields match,
	 * with null equal only to null.
	 */
	private static class HashKey {

		private final String host;
		private final int port;
		private final String keyalias;
		private final String keypassword;
		private final String algorithm;

		public HashKey(String host, int port, String keyalias, String keypassword, String algorithm) {
			this.host        	= host;
			this.port        	= port;
			this.keyalias   	= keyalias;
			this.keypassword  	= keypassword;
			this.algorithm   	= algorithm;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			HashKey hashKey = (HashKey) o;

			if (port != hashKey.port) return false;
			if (host != null ? !host.equals(hashKey.host) : hashKey.host != null) return false;
			if (keyalias != null ? !keyalias.equals(hashKey.keyalias) : hashKey.keyalias != null) return false;
			if (keypassword != null ? !keypassword.equals(hashKey.keypassword) : hashKey.keypassword != null) return false;
			return algorithm != null ? algorithm.equals(hashKey.algorithm) : hashKey.algorithm == null;

		}

		@Override
		public int hashCode() {
			int result = host != null ? host.hashCode() : 0;
			result = 31 * result + port;
			result = 31 * result + (keyalias != null ? keyalias.hashCode() : 0);
			result = 31 * result + (keypassword != null ? keypassword.hashCode() : 0);
			result = 31 * result + (algorithm != null ? algorithm.hashCode() : 0);
			return result;
		}
	}

	public static GPKClient getGPKClient(String host, int port, String keyalias) throws GPKClientException {
		return getGPKClient(host, port, keyalias, null, null);
	}

	public static GPKClient getGPKClient(String host, int port, String keyalias, String keypassword) throws GPKClientException {
		return getGPKClient(host, port, keyalias, keypassword, null);
	}

	/**
	 * The registry lock covers only the lookup and insert, so a pool whose constructor fills its
	 * initial sessions is built while other callers wait here; checkout then runs outside that
	 * lock.
	 */
	public static GPKClient getGPKClient(String host, int port, String keyalias, String keypassword, String algorithm) throws GPKClientException {
		GPKClientCache cache = null;

		synchronized(caches) {
			HashKey hashKey = new HashKey(host, port, keyalias, keypassword, algorithm);
			cache = (GPKClientCache) caches.get(hashKey);
			if(cache == null) {
				cache = new GPKClientCache(host, port, keyalias, keypassword, algorithm);
				caches.put(hashKey, cache);
			}
		}

		return cache.checkoutGPKClient();
	}

	private static final Map caches = new Hashtable();

	private final String keyalias;
	private final String keypassword;
	private final GPKAlgorithm algorithm;

	private final String host;
	private final int port;
	private final int check;
	private final int min;
	private final int max;

	/**
	 * Idle sessions; all access to it is guarded by synchronizing on this vector, and checkout
	 * takes from index 0.
	 */
	private final Vector gpkClients = new Vector();

	private GPKClientCache(String host, int port, String keyalias) {
		this(host, port, keyalias, null, null);
	}

	private GPKClientCache(String host, int port, String keyalias, String keypassword, String algorithm) {
		Logger l = LoggerFactory.getLogger(this.getClass());
		if (l.isDebugEnabled())
			l.debug("GPKClientCache: <- host=" + host + " port=" + port + " alias=" + keyalias);
		this.keyalias = keyalias;
		this.keypassword = keypassword;
		this.algorithm = GPKAlgorithm.parse(algorithm);
		this.host = host;
		this.port = port;
		// Each setting may be overridden per host and port, falling back to the static default
		// when absent.
		this.check = Config.getInteger(makeParam(Config.CFG_CACHECHECKPERIOD), checkTimeout);
		int min = Config.getInteger(makeParam(Config.CFG_MIN_SIGNERS_IN_CACHE), minimum);
		int init = Config.getInteger(makeParam(Config.CFG_INIT_SIGNERS_IN_CACHE), initial);
		int max = Config.getInteger(makeParam(Config.CFG_MAX_SIGNERS_IN_CACHE), maximum);
		// An inconsistent pair disables both limits instead of choosing one; max 0 means no limit,
		// so it never conflicts with min.
		if (max > 0 && min > max) {
			if(l.isInfoEnabled())
				l.info("GPKClientCache: cache minsize > maxsize. Using minsize=maxsize=0");	// disable
			max = min = 0;
		}
		this.min = min;
		this.max = max;
		initCache(init);
		if (l.isDebugEnabled())
			l.debug("GPKClientCache: -> minsize=" + min + " maxsize=" + max + " initialsize=" + init);
	}

	/**
	 * For prefix "pfx", host "h" and port 8080 this gives "pfx.h.8080".
	 */
	private String makeParam(String pfx) {
		return pfx + '.' + host + '.' + port;
	}

	/**
	 * Called from GPKClient.close() and from initCache; a pooled session gets an idle timer of
	 * check seconds that later ends it through closeGPKClient.
	 */
	void checkinGPKClient(GPKClient gpkClient) throws GPKClientException {
		Logger l = LoggerFactory.getLogger(this.getClass());
		if (l.isDebugEnabled())
			l.debug("checkinGPKClient: <- gpkClient=" + gpkClient);
		synchronized(gpkClients) {
			// With max 2 and two sessions already idle, the returned session is ended instead of
			// pooled.
			if (max > 0 && gpkClients.size() == max) {
				if (l.isDebugEnabled())
					l.debug("checkinGPKClient: Maximum size reached. Drop session");
				closeGPKClient(gpkClient);
			} else {
				gpkClients.add(gpkClient);
				gpkClient.setCache(this, check);
			}
		}
		if (l.isDebugEnabled())
			l.debug("checkinGPKClient: -> ");
	}

	/**
	 * Reached from GPKClient.closeFatal(), from the idle timer, and from checkin when full; the
	 * session is ended whether or not it was pooled.
	 */
	void closeGPKClient(GPKClient gpkClient) throws GPKClientException {
		Logger l = LoggerFactory.getLogger(this.getClass());
		if (l.isDebugEnabled())
			l.debug("closeGPKClient: <- gpkClient=" + gpkClient);
		synchronized(gpkClients) {
			int i;
			// Only a session that was idle in the pool triggers a refill to the minimum.
			if ((i = gpkClients.indexOf(gpkClient)) >= 0) {
				gpkClients.remove(i);
				initCache(min);
			}
		}
		if(gpkClient != null) {
			gpkClient.endSession();
			// With the cache link cleared, later close() or closeFatal() calls on this client do
			// nothing.
			gpkClient.clearCache();
		}
		if (l.isDebugEnabled())
			l.debug("closeGPKClient: -> ");
	}

	GPKClient checkoutGPKClient() throws GPKClientException {
		Logger l = LoggerFactory.getLogger(this.getClass());
		if (l.isDebugEnabled())
			l.debug("checkoutGPKClient: <- ");
		GPKClient gpkClient = null;
		synchronized(gpkClients) {
			gpkClient = (GPKClient) (gpkClients.size() > 0 ? gpkClients.remove(0) : null);
			initCache(min);
		}
		if(gpkClient == null) {
			gpkClient = startSession();
		}
		// A zero period stops any running idle timer without starting a new one, so a session in
		// use is not ended by it while the cache link stays set for close().
		gpkClient.setCache(this, 0);
		if (l.isDebugEnabled())
			l.debug("checkoutGPKClient: -> gpkClient=" + gpkClient);
		return gpkClient;
	}

	/**
	 * Starts a session with this cache's key handle; a session that gets no key is ended, not left
	 * open in the core.
	 */
	private GPKClient startSession() throws GPKClientException {
		GPKClient gpkClient = GPKClient.startSession(host, "" + port);
		try {
			if(keyalias != null) {
				if(keypassword != null)
					gpkClient.getKeyHandle(this.keyalias, this.keypassword, this.algorithm);
				else
					gpkClient.getKeyHandle(this.keyalias, this.algorithm);
			}
		} catch (Exception e) {
			// Any exception from the key lookup ends the new session and is rethrown to the
			// caller.
			gpkClient.endSession();
			throw e;
		}
		return gpkClient;
	}

	/**
	 * Starts and checks in sessions until the pool holds limit sessions; a limit of 0 or less does
	 * nothing.
	 */
	private void initCache(int limit) {
		Logger l = LoggerFactory.getLogger(this.getClass());
		int added = 0;
		if (l.isDebugEnabled())
			l.debug("initCache: <- limit=" + limit + " size=" + gpkClients.size());
		if (limit > 0) {
			int i = 0;
			try {
				// number of sessions missing up to the limit, fixed before the cache grows
				limit -= gpkClients.size();
				for ( ; i < limit; i++)	{
					GPKClient gpkClient = startSession();
					checkinGPKClient(gpkClient);
				}
			} catch (GPKClientException e) {
				l.error("initCache: Cache refill failed", e);
			}
			// After a failure, i counts only the sessions started before it, e.g. 1 if the second
			// of three attempts threw.
			added = i;
		}
		if (l.isDebugEnabled())
			l.debug("initCache: <- added="+ added);
  	}
}
