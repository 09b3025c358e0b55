package com.zaldavex.sslwraper.ssl;

import javax.security.cert.X509Certificate;

/**
 * Decides whether a certificate that OpenSSL could not verify is trusted anyway.
 */
public interface SSLeayTrustManager
{
    /**
     * @param certificate the peer certificate OpenSSL rejected
     * @param errorCode the OpenSSL verify error code
     * @return true to accept the certificate
     */
    public boolean verifyUntrustedCertificate(X509Certificate certificate, int errorCode);
}
