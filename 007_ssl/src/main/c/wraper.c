/*
 * libwraper: the native half of com.zaldavex.sslwraper.ssl, over OpenSSL.
 *
 * The Java objects hold int handles: SSLeaySessionContext.context, SSLeayHandle.connection and
 * SSLeaySession.session index the tables below (0 is no object). A connection runs on the
 * socket's file descriptor, set non-blocking, so that one thread may read while another writes:
 * each OpenSSL call is made under the connection's lock, and the waits for the socket are not.
 * Locks are taken in the order connection lock, then table_lock (which guards the tables and the
 * busy counts), never the other way.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

#define PKG "com/zaldavex/sslwraper/ssl/"

typedef struct {
	SSL *ssl;
	int fd;
	volatile int closed;
	int busy;
	pthread_mutex_t lock;
} conn_t;

typedef struct {
	SSL_SESSION *sess;
	int refs;
	int ctx;
	long last;
	jobject data;
	STACK_OF(X509) *chain;
} sess_t;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static SSL_CTX **ctxs;
static int nctxs;
static conn_t **conns;
static int nconns;
static sess_t *sessions;
static int nsessions;
static int sess_ex_index;

static JavaVM *jvm;
static jclass socketClass, contextClass, hashtableClass, certClass, trustClass, delegatingClass;
static jfieldID handleConnection, handleContext, handleSock, contextIndex, sessionIndex;
/* a socket's descriptor: Socket.impl, DelegatingSocketImpl.delegate (JDK 13 on), SocketImpl.fd, FileDescriptor.fd */
static jfieldID socketImpl, delegateImpl, implFd, descriptorFd;
static jmethodID getSoTimeout, getTrustManager, verifyUntrusted, certInit, hashtableInit, dispatchEvent;

/* Doubles a table, zeroing the new entries; 0 when out of memory. */
static int grow(void **table, int *n, size_t size)
{
	int old = *n, m = old ? old * 2 : 16;
	void *t = realloc(*table, m * size);
	if (t == NULL)
		return 0;
	memset((char *)t + old * size, 0, (m - old) * size);
	*table = t;
	*n = m;
	return 1;
}

/* Puts p in the first free slot (from 1) of a table, grown when full; its index, 0 when out of memory. Under table_lock. */
static int add_slot(void ***table, int *n, void *p)
{
	int i;
	for (i = 1; i < *n && (*table)[i] != NULL; i++)
		;
	if (i >= *n && !grow((void **)table, n, sizeof(void *)))
		return 0;
	(*table)[i] = p;
	return i;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

/* Throws cls with the text of OpenSSL's error queue, or with msg when the queue is empty. */
static void throw_ssl(JNIEnv *env, const char *cls, const char *msg, SSL *ssl)
{
	char text[1024], part[256];
	unsigned long e;
	snprintf(text, sizeof text, "%s", msg);
	while ((e = ERR_get_error()) != 0) {
		ERR_error_string_n(e, part, sizeof part);
		snprintf(text + strlen(text), sizeof text - strlen(text), ": %s", part);
	}
	if (ssl != NULL && SSL_get_verify_result(ssl) != X509_V_OK)
		snprintf(text + strlen(text), sizeof text - strlen(text), ": %s",
			X509_verify_cert_error_string(SSL_get_verify_result(ssl)));
	throw_new(env, cls, text);
}

static jobjectArray string_array(JNIEnv *env, char **items, int n)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (int i = 0; a != NULL && i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, items[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

static jobjectArray cipher_names(JNIEnv *env, STACK_OF(SSL_CIPHER) *sk)
{
	int n = sk_SSL_CIPHER_num(sk);
	char **names = malloc((n + 1) * sizeof(char *));
	for (int i = 0; i < n; i++)
		names[i] = (char *)SSL_CIPHER_get_name(sk_SSL_CIPHER_value(sk, i));
	jobjectArray a = string_array(env, names, n);
	free(names);
	return a;
}

/*
 * Sets a colon list of cipher names on a context or a connection: TLS 1.3 suites (named TLS_...)
 * and the rest go to OpenSSL's two lists. Returns 0 when OpenSSL takes neither.
 */
static int set_ciphers(SSL_CTX *ctx, SSL *ssl, const char *list)
{
	size_t len = strlen(list) + 1;
	char *copy = strdup(list), *v13 = calloc(len, 1), *v12 = calloc(len, 1), *save = NULL;
	int ok = 1;
	for (char *t = strtok_r(copy, ":", &save); t != NULL; t = strtok_r(NULL, ":", &save)) {
		char *dst = strncmp(t, "TLS_", 4) == 0 ? v13 : v12;
		if (*dst)
			strcat(dst, ":");
		strcat(dst, t);
	}
	if (*v13)
		ok = ctx ? SSL_CTX_set_ciphersuites(ctx, v13) : SSL_set_ciphersuites(ssl, v13);
	if (*v12 && ok)
		ok = ctx ? SSL_CTX_set_cipher_list(ctx, v12) : SSL_set_cipher_list(ssl, v12);
	free(copy);
	free(v13);
	free(v12);
	return ok && (*v13 || *v12);
}

/* ---------------------------------------------------------------- tables */

static SSL_CTX *ctx_of(JNIEnv *env, jobject context)
{
	int i = context ? (*env)->GetIntField(env, context, contextIndex) : 0;
	SSL_CTX *ctx = NULL;
	pthread_mutex_lock(&table_lock);
	if (i > 0 && i < nctxs)
		ctx = ctxs[i];
	pthread_mutex_unlock(&table_lock);
	if (ctx == NULL)
		throw_new(env, "java/lang/IllegalStateException", "SSL context is closed");
	return ctx;
}

/* The connection of a handle, kept until conn_release; NULL (with SocketException) once closed. */
static conn_t *conn_get(JNIEnv *env, jobject self)
{
	int i = (*env)->GetIntField(env, self, handleConnection);
	conn_t *c = NULL;
	pthread_mutex_lock(&table_lock);
	if (i > 0 && i < nconns && conns[i] != NULL) {
		c = conns[i];
		c->busy++;
	}
	pthread_mutex_unlock(&table_lock);
	if (c == NULL)
		throw_new(env, "java/net/SocketException", "Socket closed");
	return c;
}

/* The last user of a closed connection frees it. */
static void conn_release(conn_t *c)
{
	int last;
	pthread_mutex_lock(&table_lock);
	last = --c->busy == 0 && c->closed;
	pthread_mutex_unlock(&table_lock);
	if (last) {
		SSL_free(c->ssl);
		pthread_mutex_destroy(&c->lock);
		free(c);
	}
}

/* The slot of a session, made on first sight with its own OpenSSL reference. Caller holds table_lock. */
static int sess_slot(SSL_SESSION *s, int ctx)
{
	int i = (int)(intptr_t)SSL_SESSION_get_ex_data(s, sess_ex_index);
	if (i > 0)
		return i;
	for (i = 1; i < nsessions && sessions[i].sess != NULL; i++)
		;
	if (i >= nsessions && !grow((void **)&sessions, &nsessions, sizeof(sess_t)))
		return 0;
	SSL_SESSION_up_ref(s);
	sessions[i].sess = s;
	sessions[i].refs = 0;
	sessions[i].ctx = ctx;
	sessions[i].last = SSL_SESSION_get_time(s);
	SSL_SESSION_set_ex_data(s, sess_ex_index, (void *)(intptr_t)i);
	return i;
}

/* Drops a slot that no Java object refers to. Caller holds table_lock. */
static void sess_unpin(JNIEnv *env, int i)
{
	sess_t *t = &sessions[i];
	if (i <= 0 || i >= nsessions || t->sess == NULL || t->refs > 0)
		return;
	SSL_SESSION_set_ex_data(t->sess, sess_ex_index, NULL);
	SSL_SESSION_free(t->sess);
	if (t->chain)
		sk_X509_pop_free(t->chain, X509_free);
	if (t->data)
		(*env)->DeleteGlobalRef(env, t->data);
	memset(t, 0, sizeof *t);
}

static sess_t *sess_of(JNIEnv *env, jobject self)
{
	int i = (*env)->GetIntField(env, self, sessionIndex);
	return i > 0 && i < nsessions && sessions[i].sess != NULL ? &sessions[i] : NULL;
}

static JNIEnv *current_env(void)
{
	JNIEnv *env = NULL;
	(*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6);
	return env;
}

/* Tells the Java context of a session added to (1) or removed from (2) its cache. */
static void cache_event(SSL_CTX *ctx, SSL_SESSION *s, int reason)
{
	JNIEnv *env = current_env();
	int ci = (int)(intptr_t)SSL_CTX_get_app_data(ctx), si;
	if (env == NULL)
		return;
	pthread_mutex_lock(&table_lock);
	si = reason == 1 ? sess_slot(s, ci) : (int)(intptr_t)SSL_SESSION_get_ex_data(s, sess_ex_index);
	pthread_mutex_unlock(&table_lock);
	if (si <= 0)
		return;
	(*env)->CallStaticVoidMethod(env, contextClass, dispatchEvent, ci, si, reason);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	pthread_mutex_lock(&table_lock);
	sess_unpin(env, si);
	pthread_mutex_unlock(&table_lock);
}

static int new_session_cb(SSL *ssl, SSL_SESSION *s)
{
	cache_event(SSL_get_SSL_CTX(ssl), s, 1);
	return 0;
}

static void remove_session_cb(SSL_CTX *ctx, SSL_SESSION *s)
{
	cache_event(ctx, s, 2);
}

/* A certificate OpenSSL could not verify is accepted when SSLeaySocket's trust manager says so. */
static int verify_cb(int ok, X509_STORE_CTX *store)
{
	JNIEnv *env;
	jobject tm, cert;
	jbyteArray der;
	unsigned char *buf = NULL;
	int len;
	if (ok || (env = current_env()) == NULL)
		return ok;
	tm = (*env)->CallStaticObjectMethod(env, socketClass, getTrustManager);
	if (tm == NULL || (len = i2d_X509(X509_STORE_CTX_get_current_cert(store), &buf)) <= 0)
		return 0;
	der = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, der, 0, len, (jbyte *)buf);
	OPENSSL_free(buf);
	cert = (*env)->NewObject(env, certClass, certInit, der);
	if (cert != NULL && !(*env)->ExceptionCheck(env)
		&& (*env)->CallBooleanMethod(env, tm, verifyUntrusted, cert, X509_STORE_CTX_get_error(store))
		&& !(*env)->ExceptionCheck(env)) {
		X509_STORE_CTX_set_error(store, X509_V_OK);
		return 1;
	}
	(*env)->ExceptionClear(env);
	return 0;
}

/*
 * Waits until the socket is ready for what OpenSSL asked (err), in short slices so that a close
 * from another thread ends the wait. Throws and returns 0 on close or after timeout ms (0: none).
 */
static int wait_io(JNIEnv *env, conn_t *c, int err, int timeout, long *waited)
{
	struct pollfd p;
	if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE)
		return 0;
	p.fd = c->fd;
	p.events = err == SSL_ERROR_WANT_WRITE ? POLLOUT : POLLIN;
	for (;;) {
		int slice = timeout > 0 && timeout - *waited < 200 ? (int)(timeout - *waited) : 200;
		if (c->closed) {
			throw_new(env, "java/net/SocketException", "Socket closed");
			return 0;
		}
		if (timeout > 0 && *waited >= timeout) {
			throw_new(env, "java/net/SocketTimeoutException", "Read timed out");
			return 0;
		}
		p.revents = 0;
		int r = poll(&p, 1, slice);
		if (r > 0)
			return 1;
		if (r < 0 && errno != EINTR) {
			throw_new(env, "java/io/IOException", strerror(errno));
			return 0;
		}
		*waited += slice;
	}
}

/* ---------------------------------------------------------------- SSLeaySessionContext */

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_setup(JNIEnv *env, jobject self)
{
	SSL_CTX *ctx = SSL_CTX_new(TLS_method());
	int i;
	if (ctx == NULL) {
		throw_ssl(env, "javax/net/ssl/SSLException", "SSL_CTX_new", NULL);
		return;
	}
	pthread_mutex_lock(&table_lock);
	i = add_slot((void ***)&ctxs, &nctxs, ctx);
	pthread_mutex_unlock(&table_lock);
	if (i == 0) {
		SSL_CTX_free(ctx);
		throw_new(env, "java/lang/OutOfMemoryError", "SSL context table");
		return;
	}
	SSL_CTX_set_app_data(ctx, (void *)(intptr_t)i);
	SSL_CTX_set_session_id_context(ctx, (const unsigned char *)"wraper", 6);
	SSL_CTX_set_mode(ctx, SSL_MODE_ACCEPT_MOVING_WRITE_BUFFER);
	SSL_CTX_sess_set_new_cb(ctx, new_session_cb);
	SSL_CTX_sess_set_remove_cb(ctx, remove_session_cb);
	(*env)->SetIntField(env, self, contextIndex, i);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_cleanup(JNIEnv *env, jobject self)
{
	int i = (*env)->GetIntField(env, self, contextIndex);
	SSL_CTX *ctx = NULL;
	pthread_mutex_lock(&table_lock);
	if (i > 0 && i < nctxs) {
		ctx = ctxs[i];
		ctxs[i] = NULL;
	}
	pthread_mutex_unlock(&table_lock);
	(*env)->SetIntField(env, self, contextIndex, 0);
	SSL_CTX_free(ctx);
}

JNIEXPORT jobjectArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_getDefaultCipherSuites(JNIEnv *env, jobject self)
{
	SSL_CTX *ctx = ctx_of(env, self);
	return ctx ? cipher_names(env, SSL_CTX_get_ciphers(ctx)) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_getSupportedCipherSuites(JNIEnv *env, jobject self)
{
	SSL_CTX *all = SSL_CTX_new(TLS_method());
	jobjectArray a;
	SSL_CTX_set_cipher_list(all, "ALL:COMPLEMENTOFALL");
	a = cipher_names(env, SSL_CTX_get_ciphers(all));
	SSL_CTX_free(all);
	return a;
}

/* certFile: PEM file of trusted CA certificates; certPath: a hashed certificate directory. */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_addTrustedCACerts(JNIEnv *env, jobject self, jstring certFile, jstring certPath)
{
	SSL_CTX *ctx = ctx_of(env, self);
	const char *file = certFile ? (*env)->GetStringUTFChars(env, certFile, NULL) : NULL;
	const char *path = certPath ? (*env)->GetStringUTFChars(env, certPath, NULL) : NULL;
	if (ctx != NULL) {
		ERR_clear_error();
		if ((file == NULL && path == NULL) || !SSL_CTX_load_verify_locations(ctx, file, path))
			throw_ssl(env, PKG "SSLeayCAException", file ? file : "no CA file", NULL);
		else if (file != NULL)
			SSL_CTX_set_client_CA_list(ctx, SSL_load_client_CA_file(file));
	}
	if (file)
		(*env)->ReleaseStringUTFChars(env, certFile, file);
	if (path)
		(*env)->ReleaseStringUTFChars(env, certPath, path);
}

JNIEXPORT jintArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_getSessionOpaquePointers(JNIEnv *env, jobject self)
{
	int ci = (*env)->GetIntField(env, self, contextIndex), n = 0;
	jintArray a;
	pthread_mutex_lock(&table_lock);
	jint *ids = malloc((nsessions + 1) * sizeof(jint));
	for (int i = 1; i < nsessions; i++)
		if (sessions[i].sess != NULL && sessions[i].ctx == ci)
			ids[n++] = i;
	pthread_mutex_unlock(&table_lock);
	a = (*env)->NewIntArray(env, n);
	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, n, ids);
	free(ids);
	return a;
}

/* certFile: PEM certificate (chain) file; keyFile: PEM private key file, unencrypted. */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_doSetUserIdentity(JNIEnv *env, jobject self, jstring certFile, jstring keyFile)
{
	SSL_CTX *ctx = ctx_of(env, self);
	const char *cert, *key;
	if (ctx == NULL)
		return;
	if (certFile == NULL || keyFile == NULL) {
		throw_new(env, PKG "SSLeayIdentityException", "no certificate or key file");
		return;
	}
	cert = (*env)->GetStringUTFChars(env, certFile, NULL);
	key = (*env)->GetStringUTFChars(env, keyFile, NULL);
	ERR_clear_error();
	if (SSL_CTX_use_certificate_chain_file(ctx, cert) != 1)
		throw_ssl(env, PKG "SSLeayIdentityException", cert, NULL);
	else if (SSL_CTX_use_PrivateKey_file(ctx, key, SSL_FILETYPE_PEM) != 1)
		throw_ssl(env, PKG "SSLeayIdentityException", key, NULL);
	else if (SSL_CTX_check_private_key(ctx) != 1)
		throw_ssl(env, PKG "SSLeayIdentityException", "key does not match the certificate", NULL);
	(*env)->ReleaseStringUTFChars(env, certFile, cert);
	(*env)->ReleaseStringUTFChars(env, keyFile, key);
}

static void context_ciphers(JNIEnv *env, jobject self, jstring ciphers)
{
	SSL_CTX *ctx = ctx_of(env, self);
	const char *list;
	if (ctx == NULL || ciphers == NULL)
		return;
	list = (*env)->GetStringUTFChars(env, ciphers, NULL);
	if (!set_ciphers(ctx, NULL, list))
		throw_new(env, "java/lang/IllegalArgumentException", list);
	(*env)->ReleaseStringUTFChars(env, ciphers, list);
	ERR_clear_error();
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_doSetCipherSuites(JNIEnv *env, jobject self, jstring ciphers)
{
	context_ciphers(env, self, ciphers);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_doSetDefaultCiphers(JNIEnv *env, jobject self, jstring ciphers, jint count)
{
	context_ciphers(env, self, ciphers);
}

/*
 * enabled: keep sessions for resumption; autoInvalidate: drop timed-out sessions from the cache
 * as it goes; timeout: session lifetime in seconds (0 keeps OpenSSL's).
 */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_doSetCachingMode(JNIEnv *env, jobject self, jboolean enabled, jboolean autoInvalidate, jint timeout)
{
	SSL_CTX *ctx = ctx_of(env, self);
	if (ctx == NULL)
		return;
	SSL_CTX_set_session_cache_mode(ctx, !enabled ? SSL_SESS_CACHE_OFF
		: SSL_SESS_CACHE_BOTH | (autoInvalidate ? 0 : SSL_SESS_CACHE_NO_AUTO_CLEAR));
	if (timeout > 0)
		SSL_CTX_set_timeout(ctx, timeout);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySessionContext_doInvalidateTimeoutSessions(JNIEnv *env, jobject self)
{
	SSL_CTX *ctx = ctx_of(env, self);
	if (ctx != NULL)
		SSL_CTX_flush_sessions(ctx, time(NULL));
}

/* ---------------------------------------------------------------- SSLeayHandle */

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_setup(JNIEnv *env, jobject self)
{
	jobject context = (*env)->GetObjectField(env, self, handleContext);
	SSL_CTX *ctx = ctx_of(env, context);
	conn_t *c;
	int i;
	if (ctx == NULL)
		return;
	c = calloc(1, sizeof *c);
	if (c == NULL || (c->ssl = SSL_new(ctx)) == NULL) {
		free(c);
		throw_ssl(env, "javax/net/ssl/SSLException", "SSL_new", NULL);
		return;
	}
	c->fd = -1;
	pthread_mutex_init(&c->lock, NULL);
	pthread_mutex_lock(&table_lock);
	i = add_slot((void ***)&conns, &nconns, c);
	pthread_mutex_unlock(&table_lock);
	if (i == 0) {
		SSL_free(c->ssl);
		free(c);
		throw_new(env, "java/lang/OutOfMemoryError", "SSL connection table");
		return;
	}
	(*env)->SetIntField(env, self, handleConnection, i);
}

/* Runs the connection on the descriptor of the socket's implementation. */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_doEnableTransport(JNIEnv *env, jobject self, jobject socket, jint type)
{
	jobject impl = (*env)->GetObjectField(env, socket, socketImpl);
	jobject fdo;
	conn_t *c;
	int fd = -1;
	while (impl != NULL && delegatingClass != NULL && (*env)->IsInstanceOf(env, impl, delegatingClass))
		impl = (*env)->GetObjectField(env, impl, delegateImpl);
	fdo = impl ? (*env)->GetObjectField(env, impl, implFd) : NULL;
	if (fdo != NULL)
		fd = (*env)->GetIntField(env, fdo, descriptorFd);
	if (fd < 0) {
		throw_new(env, "javax/net/ssl/SSLException", "socket is not connected");
		return;
	}
	if ((c = conn_get(env, self)) == NULL)
		return;
	pthread_mutex_lock(&c->lock);
	c->fd = fd;
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	SSL_set_fd(c->ssl, fd);
	pthread_mutex_unlock(&c->lock);
	conn_release(c);
}

/*
 * requireCA: the peer must show a certificate that the trusted CAs (or the trust manager) accept;
 * requireIdentity: a server also asks the client for one and fails the handshake without it.
 */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_setVerificationPolicy(JNIEnv *env, jobject self, jboolean requireCA, jboolean requireIdentity)
{
	conn_t *c = conn_get(env, self);
	if (c == NULL)
		return;
	SSL_set_verify(c->ssl, requireIdentity ? SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT
		: requireCA ? SSL_VERIFY_PEER : SSL_VERIFY_NONE, verify_cb);
	conn_release(c);
}

/* The socket's SO_TIMEOUT in ms, 0 for none. */
static int so_timeout(JNIEnv *env, jobject self)
{
	jobject sock = (*env)->GetObjectField(env, self, handleSock);
	int t = sock ? (*env)->CallIntMethod(env, sock, getSoTimeout) : 0;
	(*env)->ExceptionClear(env);
	return t;
}

/* Runs the handshake, waiting for the peer no longer than the socket's SO_TIMEOUT. */
static void handshake(JNIEnv *env, jobject self, int server)
{
	int timeout = so_timeout(env, self), r, err;
	conn_t *c = conn_get(env, self);
	long waited = 0;
	if (c == NULL)
		return;
	pthread_mutex_lock(&c->lock);
	if (server)
		SSL_set_accept_state(c->ssl);
	else
		SSL_set_connect_state(c->ssl);
	pthread_mutex_unlock(&c->lock);
	for (;;) {
		pthread_mutex_lock(&c->lock);
		ERR_clear_error();
		r = c->closed ? 0 : SSL_do_handshake(c->ssl);
		err = c->closed ? SSL_ERROR_WANT_READ : SSL_get_error(c->ssl, r);
		if (r != 1 && err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE)
			throw_ssl(env, "javax/net/ssl/SSLException", err == SSL_ERROR_SYSCALL || err == SSL_ERROR_ZERO_RETURN
				? "handshake: connection closed by peer" : "handshake failed", c->ssl);
		pthread_mutex_unlock(&c->lock);
		if (r == 1 || !wait_io(env, c, err, timeout, &waited))
			break;
	}
	conn_release(c);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_clientHandshake(JNIEnv *env, jobject self)
{
	handshake(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_serverHandshake(JNIEnv *env, jobject self)
{
	handshake(env, self, 1);
}

/* Returns the count read, or -1 at the peer's close_notify; a cut-off stream is an error. */
JNIEXPORT jint JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_readBytes(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
	char tmp[16384];
	int timeout = so_timeout(env, self), r, err, n = -1;
	long waited = 0;
	conn_t *c;
	if (len <= 0)
		return 0;
	if ((c = conn_get(env, self)) == NULL)
		return -1;
	do {
		pthread_mutex_lock(&c->lock);
		ERR_clear_error();
		r = c->closed ? 0 : SSL_read(c->ssl, tmp, len < (int)sizeof tmp ? len : (int)sizeof tmp);
		err = c->closed ? SSL_ERROR_WANT_READ : SSL_get_error(c->ssl, r);
		if (r > 0)
			n = r;
		else if (err != SSL_ERROR_ZERO_RETURN && err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE)
			throw_ssl(env, "javax/net/ssl/SSLException", err == SSL_ERROR_SYSCALL
				? "connection closed in the middle of a record" : "read failed", NULL);
		pthread_mutex_unlock(&c->lock);
	} while (r <= 0 && wait_io(env, c, err, timeout, &waited));
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)tmp);
	conn_release(c);
	return n;
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_writeBytes(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
	char tmp[16384];
	conn_t *c = conn_get(env, self);
	long waited = 0;
	int r, err;
	if (c == NULL)
		return;
	while (len > 0) {
		int n = len < (int)sizeof tmp ? len : (int)sizeof tmp;
		(*env)->GetByteArrayRegion(env, buf, off, n, (jbyte *)tmp);
		if ((*env)->ExceptionCheck(env))
			break;
		do {
			pthread_mutex_lock(&c->lock);
			ERR_clear_error();
			r = c->closed ? 0 : SSL_write(c->ssl, tmp, n);
			err = c->closed ? SSL_ERROR_WANT_WRITE : SSL_get_error(c->ssl, r);
			if (r <= 0 && err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE)
				throw_ssl(env, "javax/net/ssl/SSLException", err == SSL_ERROR_SYSCALL
				? "write failed: connection closed by peer" : "write failed", NULL);
			pthread_mutex_unlock(&c->lock);
		} while (r <= 0 && wait_io(env, c, err, 0, &waited));
		if (r <= 0)
			break;
		off += r;
		len -= r;
	}
	conn_release(c);
}

/* Sends close_notify and frees the connection; later calls do nothing. */
JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_close(JNIEnv *env, jobject self)
{
	int i = (*env)->GetIntField(env, self, handleConnection);
	conn_t *c = NULL;
	pthread_mutex_lock(&table_lock);
	if (i > 0 && i < nconns && (c = conns[i]) != NULL) {
		conns[i] = NULL;
		c->busy++;
	}
	pthread_mutex_unlock(&table_lock);
	(*env)->SetIntField(env, self, handleConnection, 0);
	if (c == NULL)
		return;
	pthread_mutex_lock(&c->lock);
	if (c->fd >= 0 && SSL_is_init_finished(c->ssl))
		SSL_shutdown(c->ssl);
	ERR_clear_error();
	c->closed = 1;
	pthread_mutex_unlock(&c->lock);
	conn_release(c);
}

JNIEXPORT jstring JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_getPeerDN(JNIEnv *env, jobject self)
{
	conn_t *c = conn_get(env, self);
	jstring dn = NULL;
	X509 *peer;
	if (c == NULL)
		return NULL;
	pthread_mutex_lock(&c->lock);
	if ((peer = SSL_get0_peer_certificate(c->ssl)) != NULL) {
		BIO *b = BIO_new(BIO_s_mem());
		char *text;
		X509_NAME_print_ex(b, X509_get_subject_name(peer), 0, XN_FLAG_RFC2253);
		BIO_write(b, "", 1);
		BIO_get_mem_data(b, &text);
		dn = (*env)->NewStringUTF(env, text);
		BIO_free(b);
	}
	pthread_mutex_unlock(&c->lock);
	conn_release(c);
	return dn;
}

JNIEXPORT jobjectArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_getEnabledCipherSuites(JNIEnv *env, jobject self)
{
	conn_t *c = conn_get(env, self);
	jobjectArray a;
	if (c == NULL)
		return NULL;
	a = cipher_names(env, SSL_get_ciphers(c->ssl));
	conn_release(c);
	return a;
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_doSetEnabledCipherSuites(JNIEnv *env, jobject self, jstring suites)
{
	conn_t *c = conn_get(env, self);
	const char *list;
	if (c == NULL)
		return;
	list = (*env)->GetStringUTFChars(env, suites, NULL);
	if (!set_ciphers(NULL, c->ssl, list))
		throw_new(env, "java/lang/IllegalArgumentException", list);
	ERR_clear_error();
	(*env)->ReleaseStringUTFChars(env, suites, list);
	conn_release(c);
}

/* The session of the connection (0 before a handshake); it keeps the peer's chain for the session. */
JNIEXPORT jint JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_doGetSession(JNIEnv *env, jobject self)
{
	jobject context = (*env)->GetObjectField(env, self, handleContext);
	int ci = context ? (*env)->GetIntField(env, context, contextIndex) : 0, i = 0;
	conn_t *c = conn_get(env, self);
	STACK_OF(X509) *chain = NULL;
	SSL_SESSION *s;
	if (c == NULL)
		return 0;
	pthread_mutex_lock(&c->lock);
	s = SSL_get1_session(c->ssl);
	if (SSL_get_peer_cert_chain(c->ssl) != NULL)
		chain = X509_chain_up_ref(SSL_get_peer_cert_chain(c->ssl));
	pthread_mutex_unlock(&c->lock);
	conn_release(c);
	pthread_mutex_lock(&table_lock);
	if (s != NULL && (i = sess_slot(s, ci)) > 0) {
		sessions[i].last = time(NULL);
		if (sessions[i].chain == NULL) {
			sessions[i].chain = chain;
			chain = NULL;
		}
	}
	pthread_mutex_unlock(&table_lock);
	if (chain != NULL)
		sk_X509_pop_free(chain, X509_free);
	SSL_SESSION_free(s);
	return i;
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayHandle_doSetSession(JNIEnv *env, jobject self, jobject session)
{
	conn_t *c = conn_get(env, self);
	sess_t *t;
	if (c == NULL)
		return;
	pthread_mutex_lock(&table_lock);
	if (session != NULL && (t = sess_of(env, session)) != NULL)
		SSL_set_session(c->ssl, t->sess);
	pthread_mutex_unlock(&table_lock);
	conn_release(c);
}

/* ---------------------------------------------------------------- SSLeaySession */

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_addThisReference(JNIEnv *env, jobject self)
{
	sess_t *t;
	pthread_mutex_lock(&table_lock);
	if ((t = sess_of(env, self)) != NULL)
		t->refs++;
	pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_removeThisReference(JNIEnv *env, jobject self)
{
	int i = (*env)->GetIntField(env, self, sessionIndex);
	sess_t *t;
	pthread_mutex_lock(&table_lock);
	if ((t = sess_of(env, self)) != NULL && --t->refs <= 0)
		sess_unpin(env, i);
	pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_getId(JNIEnv *env, jobject self)
{
	unsigned int len = 0;
	const unsigned char *id = NULL;
	jbyteArray a;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	if (t != NULL)
		id = SSL_SESSION_get_id(t->sess, &len);
	a = (*env)->NewByteArray(env, len);
	if (a != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)id);
	pthread_mutex_unlock(&table_lock);
	return a;
}

JNIEXPORT jstring JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_getCipherSuite(JNIEnv *env, jobject self)
{
	const SSL_CIPHER *cipher = NULL;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	if (t != NULL)
		cipher = SSL_SESSION_get0_cipher(t->sess);
	pthread_mutex_unlock(&table_lock);
	return cipher ? (*env)->NewStringUTF(env, SSL_CIPHER_get_name(cipher)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_doGetProtocol(JNIEnv *env, jobject self)
{
	const char *name = NULL;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	switch (t ? SSL_SESSION_get_protocol_version(t->sess) : 0) {
	case TLS1_3_VERSION: name = "TLSv1.3"; break;
	case TLS1_2_VERSION: name = "TLSv1.2"; break;
	case TLS1_1_VERSION: name = "TLSv1.1"; break;
	case TLS1_VERSION: name = "TLSv1"; break;
	case SSL3_VERSION: name = "SSLv3"; break;
	}
	pthread_mutex_unlock(&table_lock);
	return name ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT void JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_doInvalidate(JNIEnv *env, jobject self)
{
	sess_t *t;
	SSL_CTX *ctx = NULL;
	SSL_SESSION *s = NULL;
	pthread_mutex_lock(&table_lock);
	if ((t = sess_of(env, self)) != NULL && t->ctx > 0 && t->ctx < nctxs) {
		ctx = ctxs[t->ctx];
		s = t->sess;
		SSL_SESSION_up_ref(s);
	}
	pthread_mutex_unlock(&table_lock);
	if (s != NULL) {
		if (ctx != NULL)
			SSL_CTX_remove_session(ctx, s);
		SSL_SESSION_free(s);
	}
}

/* The peer's certificates as PEM, its own first; SSLPeerUnverifiedException when it sent none. */
JNIEXPORT jobjectArray JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_getPeerCertificateChainString(JNIEnv *env, jobject self)
{
	char *pems[16];
	int n = 0;
	jobjectArray a = NULL;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	X509 *peer = t ? SSL_SESSION_get0_peer(t->sess) : NULL;
	for (int i = -1; peer != NULL && n < 16 && i < (t->chain ? sk_X509_num(t->chain) : 0); i++) {
		X509 *x = i < 0 ? peer : sk_X509_value(t->chain, i);
		BIO *b;
		char *data;
		long len;
		if (i >= 0 && X509_cmp(x, peer) == 0)
			continue;
		b = BIO_new(BIO_s_mem());
		PEM_write_bio_X509(b, x);
		len = BIO_get_mem_data(b, &data);
		pems[n] = malloc(len + 1);
		memcpy(pems[n], data, len);
		pems[n++][len] = 0;
		BIO_free(b);
	}
	pthread_mutex_unlock(&table_lock);
	if (n == 0)
		throw_new(env, "javax/net/ssl/SSLPeerUnverifiedException", "peer not authenticated");
	else
		a = string_array(env, pems, n);
	while (n > 0)
		free(pems[--n]);
	return a;
}

JNIEXPORT jobject JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_applicationData(JNIEnv *env, jobject self)
{
	jobject data = NULL;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	if (t != NULL && t->data == NULL) {
		jobject h = (*env)->NewObject(env, hashtableClass, hashtableInit);
		t->data = h ? (*env)->NewGlobalRef(env, h) : NULL;
	}
	if (t != NULL && t->data != NULL)
		data = (*env)->NewLocalRef(env, t->data);
	pthread_mutex_unlock(&table_lock);
	/* A session not (or no longer) known natively keeps its values in a table of its own. */
	return data ? data : (*env)->NewObject(env, hashtableClass, hashtableInit);
}

JNIEXPORT jlong JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_doGetCreationTime(JNIEnv *env, jobject self)
{
	jlong v = 0;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	if (t != NULL)
		v = SSL_SESSION_get_time(t->sess);
	pthread_mutex_unlock(&table_lock);
	return v;
}

JNIEXPORT jlong JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeaySession_doGetLastAccessedTime(JNIEnv *env, jobject self)
{
	jlong v = 0;
	pthread_mutex_lock(&table_lock);
	sess_t *t = sess_of(env, self);
	if (t != NULL)
		v = t->last;
	pthread_mutex_unlock(&table_lock);
	return v;
}

/* ---------------------------------------------------------------- SSLeayContextPolicy */

JNIEXPORT jstring JNICALL Java_com_zaldavex_sslwraper_ssl_SSLeayContextPolicy_getEnv(JNIEnv *env, jobject self, jstring key)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *v = getenv(k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return v ? (*env)->NewStringUTF(env, v) : NULL;
}

/* ---------------------------------------------------------------- load */

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);
	return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass handle, session, sock;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	OPENSSL_init_ssl(0, NULL);
	sess_ex_index = SSL_SESSION_get_ex_new_index(0, NULL, NULL, NULL, NULL);
	socketClass = global_class(env, PKG "SSLeaySocket");
	contextClass = global_class(env, PKG "SSLeaySessionContext");
	hashtableClass = global_class(env, "java/util/Hashtable");
	certClass = global_class(env, PKG "SSLeayCertificate");
	trustClass = global_class(env, PKG "SSLeayTrustManager");
	handle = (*env)->FindClass(env, PKG "SSLeayHandle");
	session = (*env)->FindClass(env, PKG "SSLeaySession");
	if (!socketClass || !contextClass || !hashtableClass || !certClass || !trustClass || !handle || !session)
		return JNI_ERR;
	handleConnection = (*env)->GetFieldID(env, handle, "connection", "I");
	handleContext = (*env)->GetFieldID(env, handle, "context", "L" PKG "SSLeaySessionContext;");
	handleSock = (*env)->GetFieldID(env, handle, "sock", "Ljava/net/Socket;");
	contextIndex = (*env)->GetFieldID(env, contextClass, "context", "I");
	sessionIndex = (*env)->GetFieldID(env, session, "session", "I");
	sock = (*env)->FindClass(env, "java/net/Socket");
	getSoTimeout = (*env)->GetMethodID(env, sock, "getSoTimeout", "()I");
	socketImpl = (*env)->GetFieldID(env, sock, "impl", "Ljava/net/SocketImpl;");
	implFd = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/net/SocketImpl"), "fd", "Ljava/io/FileDescriptor;");
	descriptorFd = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
	if ((*env)->ExceptionCheck(env))
		return JNI_ERR;
	delegatingClass = global_class(env, "java/net/DelegatingSocketImpl");
	(*env)->ExceptionClear(env);
	if (delegatingClass != NULL)
		delegateImpl = (*env)->GetFieldID(env, delegatingClass, "delegate", "Ljava/net/SocketImpl;");
	getTrustManager = (*env)->GetStaticMethodID(env, socketClass, "getTrustManager", "()L" PKG "SSLeayTrustManager;");
	verifyUntrusted = (*env)->GetMethodID(env, trustClass, "verifyUntrustedCertificate", "(Ljavax/security/cert/X509Certificate;I)Z");
	certInit = (*env)->GetMethodID(env, certClass, "<init>", "([B)V");
	hashtableInit = (*env)->GetMethodID(env, hashtableClass, "<init>", "()V");
	dispatchEvent = (*env)->GetStaticMethodID(env, contextClass, "dispatchCacheChangeEventNotification", "(III)V");
	if ((*env)->ExceptionCheck(env))
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
