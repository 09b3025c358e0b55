/*
 * Decides whether a certificate that failed verification is still accepted, using only the OpenSSL
 * verify error code; the certificate argument is never inspected.
 */
package com.zaldavex.sslwraper.ssl.trust;

import com.zaldavex.sslwraper.ssl.SSLeayTrustManager;

import javax.security.cert.X509Certificate;

/**
 * A trust manager that accepts self signed certificates.
 */
public class SimpleTrustManager implements SSLeayTrustManager
{
    /*
     * (non-Javadoc)
     * 
     * @see com.zaldavex.sslwraper.ssl.SSLeayTrustManager#verifyUntrustedCertificate(javax.security.cert.X509Certificate,
     *      int)
     */
    public boolean verifyUntrustedCertificate(X509Certificate certificate, int errorCode)
    {
        // OpenSSL verify error codes
        switch (errorCode)
        {
        case 18: // depth zero self signed certificate
        case 19: // self signed certificate in chain
        case 20: // unable to get issuer certificate locally
        case 21: // unable to verify leaf signature
        {
            // Codes 18 through 21 fall through to this one branch, so any of them accepts the
            // certificate.
            return true;
        }
        default:
            // Any other code, including zero or negative values, rejects it.
            return false;
        }
    }
}
