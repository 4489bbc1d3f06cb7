/*
 * Holds the provider configuration as shared static state, loaded lazily on first use from a
 * properties file named by the system property provider-ftc.configuration or by
 * Provider.properties. Loading also runs log(), which prints the entries and turns every
 * "Alg.Alias.Signature.<oid>=<signature>" entry into the signatures map from signature name to its
 * OIDs. initProvider copies those aliases into a JCA Provider, and refreshOIDs builds the reverse
 * oids map from a Provider's own keys. getOIDs and getProviderByOID do not trigger loading, so
 * they return null until load or refreshOIDs has run.
 */
package com.taltavia.security.gpk;

import com.taltavia.common.StringComparator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

	public static final String cfgFileName = "Provider.properties";

	/**
	 * cfg stays null until load; signatures is filled only by log(), and oids only by refreshOIDs.
	 */
	private static Properties cfg = null;
	private static Hashtable oids = null;
	private static Hashtable signatures = null;

    public static final String BICRYPT_PROVIDER = "BCR";
    public static final String BICRYPTSBER_SIGNATURE = "BCRSBER";
    public static final String CRYPTOPRO_PROVIDER = "CryptoPro";
    public static final String MESSAGEPRO_PROVIDER = "MessagePRO";
    public static final String VIPNET_PROVIDER = "ViPNet";

	public static final String CP2_HOST = "com.taltavia.x509cp.host";
	public static final String CP2_PORT = "com.taltavia.x509cp.port";
	public static final String CP2_ALIAS = "com.taltavia.x509cp.alias";

	public static final String CP4_ALGORITHM = "com.taltavia.x509cp.algorithm";

	public static final String BCR_HOST = "com.taltavia.x509bcr.host";
	public static final String BCR_PORT = "com.taltavia.x509bcr.port";
	public static final String BCR_ALIAS = "com.taltavia.x509bcr.alias";
	public static final String BCR_PASSWORD = "com.taltavia.x509bcr.password";

	public static final String CB_HOST = "com.taltavia.cryptobox.host";
	public static final String CB_PORT = "com.taltavia.cryptobox.port";
	public static final String CB_ALIAS = "com.taltavia.cryptobox.sign.alias";
	public static final String CB_VERIFYALIAS = "com.taltavia.cryptobox.verify.alias";
	public static final String CB_ENCODING = "com.taltavia.cryptobox.encoding";
	public static final String CB_KEYSTORE = "com.taltavia.cryptobox.keystore";


	public static final String MP_HOST = "com.taltavia.x509msgpro.host";
	public static final String MP_PORT = "com.taltavia.x509msgpro.port";

	public static final String B2K_HOST = "com.taltavia.x509b2k.host";
	public static final String B2K_PORT = "com.taltavia.x509b2k.port";

	public static final String ALGPROPPREFIX = "Alg.Alias.Signature.";
	public static final String SIGNPROPPREFIX = "Signature.";
	
	public static final String CFG_CACHECHECKPERIOD = "signers.cache.checkperiod";
    public static final String CFG_MIN_SIGNERS_IN_CACHE = "signers.cache.minsize";
	public static final String CFG_INIT_SIGNERS_IN_CACHE = "signers.cache.initialsize";
    public static final String CFG_MAX_SIGNERS_IN_CACHE = "signers.cache.maxsize";
	
	
	/**
	 * The name is tried as a filesystem path first, then as a resource from the classpath root
	 * (hence the leading "/"). Missing in both places throws RuntimeException, while a read error
	 * during parsing exits the JVM with status -1.
	 */
	protected static void load(String fname) {
		
		Logger log = LoggerFactory.getLogger(Config.class);
		
		InputStream src = null;
		try {
			//common method for file testing in jar archive and
			//in directory 
			src = new FileInputStream(fname);
		} catch (FileNotFoundException x) {
			log.debug("load: first try to read " + fname 
					+ " cause exception " + x.toString());
			URL url = Config.class.getResource("/" + fname);
			if (url == null) {
				log.error("load: file doesn't exist: " + fname);
				throw new RuntimeException("load: file doesn't exist: " + fname);
			}

			try {
				src = url.openStream();
			} catch (IOException e) {
				log.error("load: wrong jar", e);
				throw new RuntimeException("load: file doesn't exist: " + fname);
			}
		}
		cfg = new Properties();
		try {
			cfg.load(src);
		} catch (IOException x) {
			log.error("load: wrong config", x);
			System.exit(-1);
		} finally {
			try {
				if (src != null)
					src.close();
			} catch (IOException e) {
				log.info("load: src.close", e);
			}
		}

		// Must follow the assignment of cfg, since log() reads cfg and also builds the signatures
		// map.
		log();
	}

	/**
	 * Example: the entry "Alg.Alias.Signature.1.2.3=SIG" is not printed but adds "1.2.3" to the
	 * Vector under "SIG" in signatures; every other entry is logged as "key = value" in sorted key
	 * order.
	 */
	protected static void log() {

		Logger log = LoggerFactory.getLogger(Config.class);
		
		int len = cfg.size();
		Vector keys = new Vector(len);
		for (Enumeration e = cfg.keys(); e.hasMoreElements();)
			keys.add(e.nextElement());
		Collections.sort(keys, new StringComparator());

		String key;
		Object value;
		
		if (log.isInfoEnabled()) {
			log.info(new StringBuffer("log: Printing provider properties list ...")
			.toString());
		}
		
		for (int i = 0; i < len; i++) {
			key = (String) keys.get(i);
			value = cfg.getProperty(key);
			if (key.startsWith(ALGPROPPREFIX)) {
				String oid = key.substring(ALGPROPPREFIX.length());
				if (signatures == null)
					signatures = new Hashtable();
				Vector sig_oids = (Vector) signatures.get(value);
				if (sig_oids == null) {
					sig_oids = new Vector();
					signatures.put(value, sig_oids);
				}
				sig_oids.add(oid);
			} else {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer("log: ")
						.append(key)
						.append(" = ")
						.append(value)
						.toString());
				}
			}
		}
		
		if (log.isInfoEnabled()) {
			log.info(new StringBuffer("log: Provider properties list printed")
				.toString());
		}
	}

	/**
	 * Synchronized so that concurrent first callers load the file only once.
	 */
	protected synchronized static void checkLoad() {
		if (cfg == null)
			load(System.getProperty("provider-ftc.configuration", cfgFileName));
	}

	/**
	 * Properties.load from a stream reads bytes as ISO-8859-1, so turning the value back into
	 * those bytes and decoding them with cfgfile.encoding (else file.encoding, else UTF8) recovers
	 * text saved in that encoding. Example: UTF-8 "é" is stored as bytes C3 A9, read as "Ã©", then
	 * decoded back to "é". An unknown encoding name is logged and yields null.
	 */
	public static final String getString(String name) {
		checkLoad();
		Logger log = LoggerFactory.getLogger(Config.class);
		try {
			String prop = cfg.getProperty(name);
			if (prop == null)
				return null;
			return new String(
				prop.getBytes("ISO-8859-1"), 
				System.getProperty("cfgfile.encoding", 
					System.getProperty("file.encoding", "UTF8")));
		} catch (Exception e) {
			log.error("getString: " + name + " " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Changes only the in-memory properties; the signatures map built during loading is not
	 * updated.
	 */
	public static final void setString(String name, String value) {
		checkLoad();
		cfg.setProperty(name, value);
	}

	/**
	 * Returns the shared Properties object itself, so changes made through it are seen by every
	 * caller.
	 */
	public static final Properties getCfg() {
		checkLoad();
		return cfg;
	}

	/**
	 * Reads /META-INF/build.info from the classpath; a missing key appears as "null" in the
	 * result, for example "1.2.null". An IOException is rethrown as RuntimeException.
	 */
	public static final String getVersion(boolean build_number) {

		URL urlp = Config.class.getResource("/META-INF/build.info");
		String ver = null;

		Logger log = LoggerFactory.getLogger(Config.class);
		
		try {
			Properties props = new Properties();
			InputStream in = urlp.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			String major = props.getProperty("major.version");
			String minor = props.getProperty("minor.version");
			String patch = props.getProperty("patch.level");
			String build = props.getProperty("build.number");
			if (build_number) {
				ver = major + "." + minor + "." + patch + ", build: " + build;
			} else {
				ver = major + "." + minor + "." + patch;
			}
		} catch (IOException x) {
			log.error("getVersion: " + x, x);
			throw new RuntimeException("io error: " + x);
		}
		return ver;
	}

	public static Collection getOIDs(String signatureId) {
		return ((signatures == null) ? (null) : (Collection) signatures
				.get(signatureId));
	}

	public static String getProviderByOID(String oid) {
		return ((oids == null) ? (null) : (String) oids.get(oid));
	}

	/**
	 * Each OID listed for signatureId becomes "Alg.Alias.Signature.<oid>" = signatureId in the
	 * provider, so the JCA resolves that OID as an alias of the signature.
	 */
	public static void initProvider(String signatureId, Provider provider) {
		Collection signs = getOIDs(signatureId);
		if (signs != null) {
			Iterator iterator = signs.iterator();
			while (iterator.hasNext()) {
				String oid = (String) iterator.next();
				provider.put(ALGPROPPREFIX + oid, signatureId);
			}
		}
	}

	/**
	 * Example: "Alg.Alias.Signature.1.2.3"="SIG" maps "1.2.3" to "SIG", and
	 * "Signature.SIG"="some.Impl" maps "SIG" to itself; keys with neither prefix are skipped.
	 * Entries accumulate in oids across calls.
	 */
	public static void refreshOIDs(Provider provider) {
		Enumeration it = provider.keys();
		while (it.hasMoreElements()) {
			String key = (String) it.nextElement();
			Object value = provider.get(key);
			String oid = null;
			if (key.startsWith(ALGPROPPREFIX)
					&& (oid = key.substring(ALGPROPPREFIX.length())) != null) {
			} else {
				if (key.startsWith(SIGNPROPPREFIX)
						&& (oid = key.substring(SIGNPROPPREFIX.length())) != null) {
					value = oid;
					if (oid == null) {
						continue;
					}
				} else {
					continue;
				}
			}
			if (oids == null) {
				oids = new Hashtable();
			}
			oids.put(oid, value);
		}

	}

	/**
	 * Only alias entries are reported, and only at debug level.
	 */
	public static void logProvider(Provider provider, Logger logger) {
		Enumeration keys = provider.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(Config.ALGPROPPREFIX)) {
				key = key.substring(Config.ALGPROPPREFIX.length());
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("logProvider: Registered alias - ").append(key).toString());
				}
			}
		}
	}

	/**
	 * A missing key gives a null value, which Integer.parseInt rejects with NumberFormatException.
	 */
	public static int getInteger(String param) throws NumberFormatException {
		String value = getString(param);
		return Integer.parseInt(value);
	}

	/**
	 * Both a missing key and a non-numeric value such as "abc" give def.
	 */
	public static int getInteger(String param, int def) {
		int result = def;
		try {
			result = getInteger(param);
		} catch (NumberFormatException e) {
			// do nothing, return def value
		}
		return result;
	}
}
