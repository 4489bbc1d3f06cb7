/*
 * Stand-in for provider-ftc, the native library of the crypto core: not the real library.
 * Each JNI function of the project's native methods forwards to the stand-in's Java class
 * providerftc.Core, which does the work with BouncyCastle.
 */
#include <jni.h>

static jclass core;
static jfieldID session;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass c;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if ((c = (*env)->FindClass(env, "providerftc/Core")) == NULL)
		return JNI_ERR;
	core = (*env)->NewGlobalRef(env, c);
	if ((c = (*env)->FindClass(env, "com/taltavia/security/gpk/GPKClient")) == NULL)
		return JNI_ERR;
	if ((session = (*env)->GetFieldID(env, c, "session", "J")) == NULL)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
	return (*env)->GetStaticMethodID(env, core, name, sig);
}

/* Calls Core.name(sig) with the arguments that follow; a failed lookup leaves its error pending. */
#define CALL(Type, name, sig, ...) \
	jmethodID m = method(env, name, sig); \
	return m == NULL ? 0 : (*env)->CallStatic##Type##Method(env, core, m, __VA_ARGS__)

#define CALL_VOID(name, sig, ...) \
	jmethodID m = method(env, name, sig); \
	if (m != NULL) \
		(*env)->CallStaticVoidMethod(env, core, m, __VA_ARGS__)

#define SESSION (*env)->GetLongField(env, self, session)

/* Stores value in the field data of a BiCryptEngine.Data; a pending exception gives -1 instead. */
static jint fill(JNIEnv *env, jobject data, jobject value)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	(*env)->SetObjectField(env, data,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, data), "data", "[B"), value);
	return 0;
}

/* com.taltavia.security.gpk.GPKClient */

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_GPKClient_get_1jni_1dll_1bin_1ver(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jobject JNICALL Java_com_taltavia_security_gpk_GPKClient_startSession(JNIEnv *env, jclass cls,
	jstring host, jstring port)
{
	jmethodID m = method(env, "startSession", "(Ljava/lang/String;Ljava/lang/String;)J");
	jlong handle;
	if (m == NULL)
		return NULL;
	handle = (*env)->CallStaticLongMethod(env, core, m, host, port);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	m = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;J)V");
	return m == NULL ? NULL : (*env)->NewObject(env, cls, m, host, port, handle);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_endSession(JNIEnv *env, jobject self)
{
	CALL_VOID("endSession", "(J)V", SESSION);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_createHash(JNIEnv *env, jobject self, jint code)
{
	CALL_VOID("createHash", "(JI)V", SESSION, code);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_hashData(JNIEnv *env, jobject self, jbyteArray data)
{
	CALL_VOID("hashData", "(J[B)V", SESSION, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_getHash(JNIEnv *env, jobject self)
{
	CALL(Object, "getHash", "(J)[B", SESSION);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_getKeyHandle(JNIEnv *env, jobject self,
	jint code, jstring alias, jstring password)
{
	CALL_VOID("getKeyHandle", "(JILjava/lang/String;Ljava/lang/String;)V", SESSION, code, alias, password);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_signHash(JNIEnv *env, jobject self)
{
	CALL(Object, "signHash", "(J)[B", SESSION);
}

JNIEXPORT jboolean JNICALL Java_com_taltavia_security_gpk_GPKClient_verifySignature(JNIEnv *env, jobject self,
	jbyteArray sign, jbyteArray pubkey)
{
	CALL(Boolean, "verifySignature", "(J[B[B)Z", SESSION, sign, pubkey);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_signMsgPro(JNIEnv *env, jobject self,
	jbyteArray data)
{
	CALL(Object, "signMsgPro", "(J[B)[B", SESSION, data);
}

JNIEXPORT jboolean JNICALL Java_com_taltavia_security_gpk_GPKClient_verifyMsgPro(JNIEnv *env, jobject self,
	jbyteArray cms, jbyteArray data, jbyteArray cert)
{
	CALL(Boolean, "verifyMsgPro", "(J[B[B[B)Z", SESSION, cms, data, cert);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_addCipherCertificate(JNIEnv *env, jobject self,
	jbyteArray cert)
{
	CALL_VOID("addCipherCertificate", "(J[B)V", SESSION, cert);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_cipherStart(JNIEnv *env, jobject self, jboolean cipher)
{
	CALL_VOID("cipherStart", "(JZ)V", SESSION, cipher);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_cipherWrite(JNIEnv *env, jobject self, jbyteArray src)
{
	CALL_VOID("cipherWrite", "(J[B)V", SESSION, src);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_cipherRead(JNIEnv *env, jobject self)
{
	CALL(Object, "cipherRead", "(J)[B", SESSION);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_cipherEnd(JNIEnv *env, jobject self)
{
	CALL_VOID("cipherEnd", "(J)V", SESSION);
}

/* com.taltavia.security.x509cp.CryptoPro2Signature and CryptoPro2Message */

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Signature_cryptoProSign(JNIEnv *env, jclass cls,
	jstring alias, jbyteArray data)
{
	CALL(Object, "cryptoProSign", "(Ljava/lang/String;[B)[B", alias, data);
}

JNIEXPORT jboolean JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Signature_cryptoProVerify(JNIEnv *env, jclass cls,
	jbyteArray sign, jbyteArray data, jbyteArray cert)
{
	CALL(Boolean, "cryptoProVerify", "([B[B[B)Z", sign, data, cert);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Message_cryptoProSignMessage(JNIEnv *env, jclass cls,
	jstring alias, jbyteArray cert, jbyteArray data)
{
	CALL(Object, "cryptoProSignMessage", "(Ljava/lang/String;[B[B)[B", alias, cert, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Message_cryptoProEncryptMessage(JNIEnv *env, jclass cls,
	jstring alias, jobjectArray certs, jbyteArray data)
{
	CALL(Object, "cryptoProEncryptMessage", "(Ljava/lang/String;[[B[B)[B", alias, certs, data);
}

/* com.taltavia.security.gpk.BiCryptEngine: failures return -1 */

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1begin(JNIEnv *env, jobject self,
	jobject connectorId, jstring logName, jint logLevel, jstring host, jstring port)
{
	jmethodID m = method(env, "bcrBegin", "(Ljava/lang/String;Ljava/lang/String;)[B");
	return fill(env, connectorId, m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, core, m, host, port));
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1end(JNIEnv *env, jobject self, jbyteArray handle)
{
	CALL_VOID("bcrEnd", "([B)V", handle);
}

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1sign_1data(JNIEnv *env, jobject self,
	jbyteArray handle, jbyteArray alias, jbyteArray data, jobject sign)
{
	jmethodID m = method(env, "bcrSign", "([B[B[B)[B");
	return fill(env, sign, m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, core, m, handle, alias, data));
}

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1verify_1data_1sign(JNIEnv *env, jobject self,
	jbyteArray handle, jstring keyStorage, jbyteArray data, jbyteArray sign, jobject keyalias)
{
	jmethodID m = method(env, "bcrVerify", "([BLjava/lang/String;[B[B)[B");
	return fill(env, keyalias, m == NULL ? NULL
		: (*env)->CallStaticObjectMethod(env, core, m, handle, keyStorage, data, sign));
}
