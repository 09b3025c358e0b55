package com.zaldavex.sslwraper.ssl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * A peer certificate in the javax.security.cert form that SSLeaySession and SSLeayTrustManager
 * use, read from PEM or DER bytes. X509Certificate.getInstance has no implementation behind it
 * since JDK 9, so the certificate is parsed by java.security.cert and this class hands its
 * values on.
 */
public class SSLeayCertificate extends X509Certificate
{
    private java.security.cert.X509Certificate cert;

    public SSLeayCertificate(byte[] encoded) throws CertificateException
    {
	try {
	    cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
		.generateCertificate(new ByteArrayInputStream(encoded));
	} catch (java.security.cert.CertificateException e) {
	    throw new CertificateException(e.getMessage());
	}
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
	try {
	    return cert.getEncoded();
	} catch (java.security.cert.CertificateEncodingException e) {
	    throw new CertificateEncodingException(e.getMessage());
	}
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
	InvalidKeyException, NoSuchProviderException, SignatureException
    {
	verify(key, null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
	NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
    {
	try {
	    if (sigProvider == null)
		cert.verify(key);
	    else
		cert.verify(key, sigProvider);
	} catch (java.security.cert.CertificateException e) {
	    throw new CertificateException(e.getMessage());
	}
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
	checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
	try {
	    cert.checkValidity(date);
	} catch (java.security.cert.CertificateExpiredException e) {
	    throw new CertificateExpiredException(e.getMessage());
	} catch (java.security.cert.CertificateNotYetValidException e) {
	    throw new CertificateNotYetValidException(e.getMessage());
	}
    }

    public String toString() { return cert.toString(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public int getVersion() { return cert.getVersion() - 1; }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    public Principal getIssuerDN() { return cert.getIssuerX500Principal(); }
    public Principal getSubjectDN() { return cert.getSubjectX500Principal(); }
    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public String getSigAlgOID() { return cert.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
}
