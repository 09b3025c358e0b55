package com.zaldavex.vps.admin.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.KeyDecoder;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server key and certificate, kept in the keystore that conf/server.xml names (first Connector
 * of the first Service, or its nested Factory: keystoreFile relative to catalina.home,
 * keystorePass, keystoreType default JKS, keyAlias default "tomcat"). The web tunnel serves it,
 * trusts it for client certificates, and it is the CA that issues user certificates and CRLs.
 */
public class CertUtil {
  private static final String DEFAULT_ALIAS = "tomcat";
  private static final String TRUSTED_ALIAS = "ca";
  private final VPSMessage msg;
  private File storeFile;
  private char[] storePass;
  private String keyAlias;

  public CertUtil(VPSMessage msg) {
    this.msg = msg != null ? msg : VPSMessage_en.getInstance();
  }

  /**
   * The CA certificate and private key: { X509Certificate, PrivateKey }.
   */
  public Object[] getCA() throws IOException, GeneralSecurityException {
    KeyStore ks = loadServerStore(false);
    String alias = findKeyAlias(ks, keyAlias);
    if (alias == null) {
      throw new IOException(msg.MSG_ADM_NO_ENTRY_IN_STORE);
    }
    return new Object[] { ks.getCertificate(alias), ks.getKey(alias, storePass) };
  }

  /**
   * Takes the key entry of an uploaded JKS keystore as the server key.
   */
  public void importFromJks(InputStream in, char[] storePass, char[] keyPass) throws IOException {
    importFromStore("JKS", in, storePass, keyPass);
  }

  /**
   * Takes the key entry of an uploaded PKCS#12 (.pfx) file as the server key.
   */
  public void importFromPfx(InputStream in, char[] pass) throws IOException {
    importFromStore("PKCS12", in, pass, pass);
  }

  /**
   * Takes a certificate file (PEM or DER, with or without its chain) and a private key file (PEM
   * or DER, PKCS#8 or PKCS#1 RSA) as the server key.
   */
  public void importFromKeyFile(byte[] cert, byte[] key) throws IOException {
    Certificate[] chain;
    try {
      Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(cert));
      chain = certs.toArray(new Certificate[0]);
    } catch (GeneralSecurityException e) {
      throw new IOException(msg.MSG_ADM_INVALID_CERT_FILE);
    }
    if (chain.length == 0) {
      throw new IOException(msg.MSG_ADM_INVALID_CERT_FILE);
    }
    PrivateKey privateKey = readPrivateKey(key, chain[0].getPublicKey().getAlgorithm());
    if (privateKey == null) {
      throw new IOException(msg.MSG_ADM_INVALID_PKEY_FILE);
    }
    writeServerKey(privateKey, chain);
  }

  /**
   * An uploaded revocation file: a CRL (".crl") becomes data/ca.crl; a certificate becomes a file
   * in data/crldns/, whose issuer names the CRLs to check.
   */
  public void uploadCertFile(String ext, byte[] data) throws IOException {
    String dataDir = System.getProperty("catalina.home") + File.separator + "data" + File.separator;
    File target;
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      if (".crl".equalsIgnoreCase(ext)) {
        factory.generateCRL(new ByteArrayInputStream(data));
        target = new File(dataDir + "ca.crl");
      } else {
        Certificate cert = factory.generateCertificate(new ByteArrayInputStream(data));
        File dir = new File(dataDir + "crldns");
        dir.mkdirs();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        target = new File(dir, IoHelper.toHexString(digest).toLowerCase() + ext);
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(msg.MSG_ADM_INVALID_CERT_FILE);
    }
    writeFile(target, data);
  }

  /**
   * A new RSA key with a self-signed certificate for subjectDn, as the server key.
   */
  public void generateSelfSigned(String subjectDn) throws IOException, GeneralSecurityException {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    X509Certificate cert = BCUtil.createCert(kp.getPublic(), kp.getPrivate(), kp.getPublic(),
        new javax.security.auth.x500.X500Principal(subjectDn), subjectDn, System.currentTimeMillis() / 1000, 3650);
    writeServerKey(kp.getPrivate(), new Certificate[] { cert });
  }

  private void importFromStore(String type, InputStream in, char[] pass, char[] keyPass) throws IOException {
    KeyStore ks;
    try {
      ks = KeyStore.getInstance(type);
      ks.load(in, pass);
    } catch (IOException e) {
      throw new IOException(e.getCause() instanceof UnrecoverableKeyException
          ? msg.MSG_ADM_INVALID_STORE_PASSWORD : msg.MSG_ADM_INVALID_KEYSTORE);
    } catch (GeneralSecurityException e) {
      throw new IOException(msg.MSG_ADM_INVALID_KEYSTORE);
    }
    try {
      String alias = findKeyAlias(ks, null);
      if (alias == null) {
        throw new IOException(msg.MSG_ADM_NO_ENTRY_IN_STORE);
      }
      Key key = ks.getKey(alias, keyPass);
      Certificate[] chain = ks.getCertificateChain(alias);
      if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
        throw new IOException(msg.MSG_ADM_NO_ENTRY_IN_STORE);
      }
      writeServerKey((PrivateKey) key, chain);
    } catch (UnrecoverableKeyException e) {
      throw new IOException(msg.MSG_ADM_INVALID_KEY_PASSWORD);
    } catch (GeneralSecurityException e) {
      throw new IOException(msg.MSG_ADM_INVALID_KEYSTORE);
    }
  }

  private static String findKeyAlias(KeyStore ks, String preferred) throws GeneralSecurityException {
    if (preferred != null && ks.isKeyEntry(preferred)) {
      return preferred;
    }
    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
      String alias = e.nextElement();
      if (ks.isKeyEntry(alias)) {
        return alias;
      }
    }
    return null;
  }

  private PrivateKey readPrivateKey(byte[] data, String algorithm) {
    String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    boolean pkcs1 = text.indexOf("BEGIN RSA PRIVATE KEY") >= 0;
    byte[] der = data;
    int begin = text.indexOf("-----BEGIN");
    if (begin >= 0) {
      int start = text.indexOf('\n', begin);
      int end = text.indexOf("-----END", start);
      if (start < 0 || end < 0) {
        return null;
      }
      der = Base64.getMimeDecoder().decode(text.substring(start + 1, end));
    }
    ArrayList<byte[]> candidates = new ArrayList<byte[]>();
    if (!pkcs1) {
      candidates.add(der);
    }
    if ("RSA".equals(algorithm)) {
      candidates.add(new KeyDecoder().wrapPkcs8(der));
    }
    for (int i = 0; i < candidates.size(); i++) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(candidates.get(i)));
      } catch (Exception e) {
        // try the next form
      }
    }
    return null;
  }

  private KeyStore loadServerStore(boolean create) throws IOException, GeneralSecurityException {
    InputStream ins = new FileInputStream(System.getProperty("catalina.home") + File.separator + "conf"
        + File.separator + "server.xml");
    Element factory;
    try {
      Document document = XmlUtil.parse(ins);
      Element connector = XmlUtil.getFirstChildElement(XmlUtil.getFirstChildElement(
          document.getDocumentElement(), "Service"), "Connector");
      factory = XmlUtil.getFirstChildElement(connector, "Factory");
      if (factory == null) {
        factory = connector;
      }
    } catch (org.xml.sax.SAXException e) {
      throw new IOException(msg.MSG_ADM_INVALID_KEYSTORE);
    } finally {
      ins.close();
    }
    storeFile = new File(System.getProperty("catalina.home") + File.separator + factory.getAttribute("keystoreFile"));
    storePass = factory.getAttribute("keystorePass").toCharArray();
    String storeType = factory.getAttribute("keystoreType");
    if (storeType.length() == 0) {
      storeType = "JKS";
    }
    keyAlias = factory.getAttribute("keyAlias");
    if (keyAlias.length() == 0) {
      keyAlias = null;
    }
    KeyStore ks = KeyStore.getInstance(storeType);
    if (create && !storeFile.exists()) {
      ks.load(null, storePass);
    } else {
      InputStream in = new FileInputStream(storeFile);
      try {
        ks.load(in, storePass);
      } finally {
        in.close();
      }
    }
    return ks;
  }

  /**
   * Replaces the key entries of the server keystore with this key and chain.
   */
  private void writeServerKey(PrivateKey key, Certificate[] chain) throws IOException {
    try {
      KeyStore ks = loadServerStore(true);
      ArrayList<String> aliases = new ArrayList<String>();
      for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
        String alias = e.nextElement();
        if (ks.isKeyEntry(alias)) {
          aliases.add(alias);
        }
      }
      for (int i = 0; i < aliases.size(); i++) {
        ks.deleteEntry(aliases.get(i));
      }
      ks.setKeyEntry(keyAlias != null ? keyAlias : DEFAULT_ALIAS, key, storePass, chain);
      // the tunnel's trust anchors for client certificates are the store's trusted entries
      ks.setCertificateEntry(TRUSTED_ALIAS, chain[chain.length - 1]);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ks.store(out, storePass);
      writeFile(storeFile, out.toByteArray());
    } catch (GeneralSecurityException e) {
      throw new IOException(msg.MSG_ADM_WRITE_CERT_FAILED);
    }
  }

  private void writeFile(File target, byte[] data) throws IOException {
    File tmp = new File(target.getPath() + ".tmp");
    OutputStream out = new FileOutputStream(tmp);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    target.delete();
    if (!tmp.renameTo(target)) {
      throw new IOException(msg.MSG_ADM_WRITE_CERT_FAILED);
    }
  }
}
