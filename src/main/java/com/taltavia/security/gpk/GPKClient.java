package com.taltavia.security.gpk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * Класс, инкапсулирующий все методы работы с абстрактной сессией криптографическиго ядра 
  */
public class GPKClient {

	/**
	 * Must equal the value reported by the loaded native library; the static initializer rejects
	 * any other value with IllegalArgumentException.
	 */
	public final static int JNI_DLL_BIN_VER = 1;

	/**
	 * Native session handle obtained from startSession; shown in hex in logs and passed to the
	 * native methods implicitly through this object.
	 */
	private long session = 0;

	private String host = null;

	private int port = 0;

	private GPKClientCache cache;

	private Thread thread = null;

	static {
		// A missing library is only logged, so the class still loads and each native call fails
		// later with UnsatisfiedLinkError; a version mismatch is not caught here and makes class
		// initialization fail.
		Logger log = LoggerFactory.getLogger(GPKClient.class);
		try {
			log.debug("<init>: Load native library for PROVIDER FTC");
			System.loadLibrary("provider-ftc");
			// Checked right after loading so an incompatible binary is rejected before any session
			// is started.
			int bin_ver = GPKClient.get_jni_dll_bin_ver();
			if (bin_ver != GPKClient.JNI_DLL_BIN_VER)
				throw new IllegalArgumentException(
					String.format(
						"current provider-ftc binary library version (%d) is incompatible with %d"
						, bin_ver, GPKClient.JNI_DLL_BIN_VER
					)
				);
			log.debug("<init>: Library for PROVIDER FTC loaded");
		} catch(UnsatisfiedLinkError x) {
			log.error("<init>: " + x.getLocalizedMessage(), x);
		}	
	}

	/**
	  * Метод запускает сессию с абстрактным криптографическим сокетом. 
	  * Корректно освобождать сессию без необходимости для GUI пользователя следует методом {@link #closeFatal}
	  * 
	  * @param host строка с адресом удаленного компонеты, часто представленая в виде IP адреса
	  * @param port SOAP порт сервера работы с криптографическим ядром
	  * @return Ссылка на экземпляр класса, соответсвующий активной сессии
	  */
	public static native GPKClient startSession(String host, String port) throws GPKClientException;
	
	/**
	 * Instances are built from startSession in native code, which is why the port arrives as a
	 * string; a non-numeric port throws NumberFormatException here.
	 */
	private GPKClient(String host, String port, long session) {
		Logger log = LoggerFactory.getLogger(GPKClient.class);
		log.debug("GPKClient: <-> host=" + host + " port=" + port + " session = 0x" + Long.toString(session, 16).toLowerCase());
		this.session = session;
		this.host = host;
		this.port = Integer.parseInt(port);
	}

	@Override
	protected void finalize() throws Throwable {
		// Returning a collected client goes through closeFatal, so a session still attached to a
		// cache is ended rather than left open in the native core.
		Logger log = LoggerFactory.getLogger(GPKClient.class);
		if (log.isDebugEnabled())
			log.debug("finalize: <- ");
		closeFatal();
		super.finalize();
		if (log.isDebugEnabled())
			log.debug("finalize: -> ");
	}

	private long getSession() {
		Logger log = LoggerFactory.getLogger(GPKClient.class);
		if (log.isDebugEnabled())
			log.debug("getSession: " + super.toString());
		log.debug("getSession: <-> session = 0x" + Long.toString(session, 16).toLowerCase());
		return session;
	}

	private void setSession(long session) {
		Logger log = LoggerFactory.getLogger(GPKClient.class);
		if (log.isDebugEnabled())
			log.debug("setSession: " + super.toString());
		log.debug("setSession: <->session = 0x" + Long.toString(session, 16).toLowerCase());
		this.session = session;
	}

	/**
	 * Attaching to a cache always cancels any previous idle timer first, so at most one timer
	 * thread exists per client.
	 */
	synchronized public void setCache(final GPKClientCache cache, final int checkTimeout) {
		this.cache = cache;

		if((thread != null) && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}

		// Zero or a negative timeout only attaches the cache without a timer; checkout uses this
		// to stop the idle timer while the client is in use.
		if(checkTimeout <= 0)
			return;

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger log = LoggerFactory.getLogger(GPKClient.class);
				try {
					if (log.isDebugEnabled())
						log.debug("run: <- begin timeouter");
					// checkTimeout is in seconds, e.g. 60 sleeps 60000 ms; very large values
					// overflow the int multiplication.
					Thread.sleep(checkTimeout * 1000);
					// Uses the cache captured when the timer was created, not the field, so
					// clearCache does not stop a running timer from closing the client.
					cache.closeGPKClient(GPKClient.this);
					if (log.isDebugEnabled())
						log.debug("run: -> end timeouter");
				} catch(InterruptedException e) {
					// Interruption comes from a later setCache call and means the client was
					// checked out or re-attached, so it must not be closed.
					if (log.isDebugEnabled())
						log.debug("run: -> stop timeouter");
				} catch(GPKClientException e) {
					log.error("run: ", e);
				}
			}
		}, "gkpClient[host=" + host + " port=" + port + " sessionId=" + session + "] - timeouter");
		// Daemon so pending idle timers never keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	synchronized public void clearCache() {
		this.cache = null;
	}

	@Override
	public String toString() {
		return "GPKClient[host=" + host + " port=" + port + " sessionId=" + session + "]";
	}

	/**
	  * Этот метод закроет сессиию к удалаенному компоненту 
	  */
	native void endSession() throws GPKClientException;

	/**
	  * Этот метод использовать внутри библиотеки gpkclient, снаружи требуется только метод {@link #closeFatal()}
	  */
	synchronized public void close() throws GPKClientException {
		// Without a cache nothing happens and the native session stays open.
		if(cache != null)
			cache.checkinGPKClient(this);
	}

	/**
	  * Этот метод фактически освободит сессию к удаленному криптографическому ядру
	  * @see #close()
	  */
	synchronized public void closeFatal() throws GPKClientException {
		// Ends the session only through the cache; a client with no cache attached is left
		// untouched.
		if(cache != null)
			cache.closeGPKClient(this);
	}

	/**
	  * Метод создает хэш по алгоритму GOST2001
	  * 
	  * @param md5 не используется
	  */
	public void createHash(boolean md5) throws GPKClientException {
		// The flag is ignored; the algorithm is always GOST2001.
		this.createHash(GPKAlgorithm.GOST2001);
	}

	public void createHash(GPKAlgorithm algorithm) throws GPKClientException {
		// Null falls back to GOST2001, matching the other overloads.
		if(algorithm == null)
			algorithm = GPKAlgorithm.GOST2001;
		this.createHash(algorithm.getCode());
	}
	
	native public void createHash(int code);

	/**
	  * Метод позволяет установить HASH для подписи
	  */
	native public void hashData(byte[] digest) throws GPKClientException;

	/**
	  * Метод получает дескриптор ключа в криптографическом ядре
	  * @param keyalias имя ключа
	  * @param algorithm алгоритм ключа, по-умолчанию GOST2001
	  */
	public void getKeyHandle(final String keyalias, final GPKAlgorithm algorithm) {
		this.getKeyHandle(keyalias, null, algorithm);
	}

	public void getKeyHandle(final String keyalias) {
		this.getKeyHandle(keyalias, null, GPKAlgorithm.GOST2001);
	}
	
	public void getKeyHandle(final String keyalias, final String password) {
		this.getKeyHandle(keyalias, password, GPKAlgorithm.GOST2001);
	}

	/**
	 * Null algorithm falls back to GOST2001 before its numeric code is passed to the native call.
	 */
	public void getKeyHandle(final String keyalias, final String password, GPKAlgorithm algorithm) {
		if(algorithm == null)
			algorithm = GPKAlgorithm.GOST2001;
		this.getKeyHandle(algorithm.getCode(), keyalias, password);
	}
	
	native public void getKeyHandle(int index, final String keyalias, final String password);

	/**
	  * Метод собственно генерирует подпись для ранее установленного ключа и установленного подписного профиля
	  * @return готовая подпись
	  */
	native public byte[] signHash() throws GPKClientException;

	/**
	  * Метод позволяет получить данные HASH для подписи
	  */
	native public byte[] getHash() throws GPKClientException;

	/**
	  * Метод позволяет выполнить операцию проверки подписи данных исходя из ключа, 
	  * отличного от действующего ключа подписьи (хранящегося на компоненте)
	  */
	native public boolean verifySignature(final byte[] sign, final byte[] pubkey) throws GPKClientException;

	/**
	  * Метод позволяет проверить подлинность данных для PKCS#7
	  */
	native public boolean verifyMsgPro(final byte[] cms, final byte[] data, final byte[] pubkey) throws GPKClientException;
	
	/**
	  * Метод позволяет подписать данные для PKCS#7, формат извне не устанавливается 
	  */
	native public byte[] signMsgPro(final byte[] data) throws GPKClientException;

	//------------------------------------------------------------------------------
	// шифрование-дешифрование
	//------------------------------------------------------------------------------

	public native void addCipherCertificate(byte[] cert) throws GPKClientException;

	/**
	  * Метод инициализации сессии шифрования-дешифрования
	  */
	public native void cipherStart(boolean cipher) throws GPKClientException;

	/**
	  * Метод позволяет подать данные, подлежащие шифрованию или дешифрованию
	  */
	public native void cipherWrite(final byte[] src) throws GPKClientException;

	/**
	  * Метод позволяет получить результат шифрования или дешифрования
	  */
	public native byte[] cipherRead() throws GPKClientException;

	/**
	  * Метод завершает обмен шифрованными данными
	  */
	public native void cipherEnd() throws GPKClientException;

	/**
	  * Получение версии бинарной библиотеки provider-ftc
	  */
	native public static int get_jni_dll_bin_ver();

}
