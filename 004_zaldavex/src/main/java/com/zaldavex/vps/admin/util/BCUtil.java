package com.zaldavex.vps.admin.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Issues certificates and CRLs signed by the CA key, with Bouncy Castle.
 */
public class BCUtil {
  private static final long DAY = 24L * 60 * 60 * 1000;
  /** Days until the next CRL is due. */
  private static final int CRL_DAYS = 30;

  /**
   * A CRL of the issuer holding the entries of the previous CRL (if any) plus the revoked serial.
   */
  public static X509CRL createCRL(PublicKey caPub, PrivateKey caKey, X500Principal issuer,
                                  BigInteger revokedSerial, X509CRL previous) throws GeneralSecurityException {
    Date now = new Date();
    X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(issuer, now);
    builder.setNextUpdate(new Date(now.getTime() + CRL_DAYS * DAY));
    BigInteger number = BigInteger.ONE;
    try {
      if (previous != null) {
        X509CRLHolder holder = new X509CRLHolder(previous.getEncoded());
        builder.addCRL(holder);
        Extension ext = holder.getExtension(Extension.cRLNumber);
        if (ext != null) {
          number = CRLNumber.getInstance(ext.getParsedValue()).getCRLNumber().add(BigInteger.ONE);
        }
      }
      if (previous == null || previous.getRevokedCertificate(revokedSerial) == null) {
        builder.addCRLEntry(revokedSerial, now, CRLReason.privilegeWithdrawn);
      }
      JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
      builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caPub));
      builder.addExtension(Extension.cRLNumber, false, new CRLNumber(number));
      return new JcaX509CRLConverter().getCRL(builder.build(signer(caKey)));
    } catch (java.io.IOException e) {
      throw new GeneralSecurityException(e.getMessage(), e);
    }
  }

  /**
   * A certificate for subjectDn and subjectPub, issued by issuer, valid for the given number of
   * days from now. A certificate whose key is the CA key itself is self-signed and is made a CA.
   */
  public static X509Certificate createCert(PublicKey subjectPub, PrivateKey caKey, PublicKey caPub,
                                           X500Principal issuer, String subjectDn, long serial, int validity)
      throws GeneralSecurityException {
    Date now = new Date();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
        new Date(now.getTime() - DAY), new Date(now.getTime() + validity * DAY),
        new X500Principal(subjectDn), subjectPub);
    boolean ca = subjectPub.equals(caPub);
    try {
      JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
      builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectPub));
      builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caPub));
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
      builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
          ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign | KeyUsage.cRLSign
          : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKey)));
      cert.verify(caPub);
      return cert;
    } catch (java.io.IOException e) {
      throw new GeneralSecurityException(e.getMessage(), e);
    }
  }

  private static ContentSigner signer(PrivateKey key) throws GeneralSecurityException {
    String alg = key.getAlgorithm();
    String sigAlg = "EC".equals(alg) ? "SHA256withECDSA" : "DSA".equals(alg) ? "SHA256withDSA" : "SHA256withRSA";
    try {
      return new JcaContentSignerBuilder(sigAlg).build(key);
    } catch (OperatorCreationException e) {
      throw new GeneralSecurityException(e.getMessage(), e);
    }
  }
}
