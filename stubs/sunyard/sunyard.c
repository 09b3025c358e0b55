/*
 * Stand-in for the Sunyard vendor's native library libsunyard (the custom login of
 * com.zaldavex.vps.auth.SunyardLogin): doLogin sends the user's RADIUS Access-Request (RFC 2865,
 * PAP, with a Message-Authenticator) to the vendor's authentication server at server:port under
 * the shared secret, and answers the code of the checked reply (2 Access-Accept, 3 Access-Reject,
 * 11 Access-Challenge), or -1 when no valid reply comes.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

static void md5(const unsigned char *a, size_t alen, const unsigned char *b, size_t blen, unsigned char *out)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
	EVP_DigestUpdate(ctx, a, alen);
	EVP_DigestUpdate(ctx, b, blen);
	EVP_DigestFinal_ex(ctx, out, NULL);
	EVP_MD_CTX_free(ctx);
}

static int request(const char *user, const char *pw, const char *secret, const char *server, int port)
{
	unsigned char pkt[4096], ans[4096 + 1024], auth[16], hash[16], check[16];
	size_t ulen = strlen(user), plen = strlen(pw), slen = strlen(secret), hlen, i, j;
	int len = 20, fd, n, tries;
	struct addrinfo hints, *addr;
	char service[16];

	if (ulen > 253 || plen > 128 || slen > 1000)
		return -1;
	if (RAND_bytes(auth, 16) != 1)
		return -1;
	pkt[0] = 1;
	RAND_bytes(pkt + 1, 1);
	memcpy(pkt + 4, auth, 16);
	pkt[len++] = 1;
	pkt[len++] = (unsigned char)(ulen + 2);
	memcpy(pkt + len, user, ulen);
	len += ulen;
	/* User-Password: p(i) xor MD5(secret + previous block), the first with the authenticator */
	hlen = plen == 0 ? 16 : (plen + 15) / 16 * 16;
	pkt[len++] = 2;
	pkt[len++] = (unsigned char)(hlen + 2);
	memset(pkt + len, 0, hlen);
	memcpy(pkt + len, pw, plen);
	for (i = 0; i < hlen; i += 16) {
		md5((const unsigned char *)secret, slen, i == 0 ? auth : pkt + len + i - 16, 16, hash);
		for (j = 0; j < 16; j++)
			pkt[len + i + j] ^= hash[j];
	}
	len += hlen;
	pkt[len++] = 80;
	pkt[len++] = 18;
	memset(pkt + len, 0, 16);
	len += 16;
	pkt[2] = (unsigned char)(len >> 8);
	pkt[3] = (unsigned char)len;
	HMAC(EVP_md5(), secret, (int)slen, pkt, len, pkt + len - 16, NULL);

	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_DGRAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(server, service, &hints, &addr) != 0)
		return -1;
	fd = socket(addr->ai_family, SOCK_DGRAM, 0);
	if (fd < 0) {
		freeaddrinfo(addr);
		return -1;
	}
	struct timeval tv = { 3, 0 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	n = -1;
	for (tries = 0; tries < 3 && n < 0; tries++) {
		sendto(fd, pkt, len, 0, addr->ai_addr, addr->ai_addrlen);
		while ((n = recv(fd, ans, 4096, 0)) >= 0 && (n < 20 || ans[1] != pkt[1]))
			;
	}
	close(fd);
	freeaddrinfo(addr);
	if (n < 20 || ((ans[2] << 8) | ans[3]) > n)
		return -1;
	/* Response Authenticator: MD5(code + id + length + request authenticator + attributes + secret) */
	n = (ans[2] << 8) | ans[3];
	memcpy(check, ans + 4, 16);
	memcpy(ans + 4, auth, 16);
	memcpy(ans + n, secret, slen);
	md5(ans, n + slen, NULL, 0, hash);
	return memcmp(hash, check, 16) == 0 ? ans[0] : -1;
}

JNIEXPORT jint JNICALL Java_com_zaldavex_vps_auth_SunyardLogin_doLogin(JNIEnv *env, jobject self,
		jstring userName, jstring password, jstring sharedSecret, jstring server, jint port)
{
	const char *u, *p, *s, *h;
	int ret;

	if (userName == NULL || password == NULL || sharedSecret == NULL || server == NULL)
		return -1;
	u = (*env)->GetStringUTFChars(env, userName, NULL);
	p = (*env)->GetStringUTFChars(env, password, NULL);
	s = (*env)->GetStringUTFChars(env, sharedSecret, NULL);
	h = (*env)->GetStringUTFChars(env, server, NULL);
	ret = request(u, p, s, h, port);
	(*env)->ReleaseStringUTFChars(env, userName, u);
	(*env)->ReleaseStringUTFChars(env, password, p);
	(*env)->ReleaseStringUTFChars(env, sharedSecret, s);
	(*env)->ReleaseStringUTFChars(env, server, h);
	return ret;
}
