/*
 * Describes a key device by its type and vendor, builds the browser OBJECT tag for the USB key
 * plugin, and checks a signature over a text. verifySignature picks its path from the type and
 * vendor. The CEBC path hands the certificate, the text and the byte-reversed signature to the
 * CebcapiJ library. The HAIKEY_1000 path decrypts the signature with the certificate's RSA public
 * key and compares its tail with an MD5 digest of the text. Equality and hashing use only the type
 * and vendor, so devices that differ only in key id compare equal.
 */
package com.zaldavex.vps.util;

import CebcapiJ.CebcapiJ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

import sun.misc.BASE64Decoder;

/**
 * Key device type and vendor, with its browser plugin tag and
 * signature verification
 *
 */
public class KeyDevice
{
  private String keyType;
  private String vendor;
  private String keyId;
  
  public KeyDevice (String keyType, String vendor, String keyId)
  {
    this.keyType = keyType;
    this.vendor = vendor;
    this.keyId = keyId;
  }
  
  public String getKeyType ()
  {
    return keyType;
  }
  
  public String getVendor ()
  {
    return vendor;
  }
  
  public String getKeyId ()
  {
    return keyId;
  }
  
  /*
   * Create OBJECT tag for the USB key plugin
   */
  public String getPluginHtml (String urlRoot)
  {
    if ("USB_KEY".equals(keyType))
    {
      // The codebase points at usbkey.cab under the given urlRoot. Any other key type gets an
      // empty string.
      return "<OBJECT ID=\"UsbPlugin\" CLASSID=\"CLSID:E3E30446-700A-4CED-919D-7398693981A4\" codebase=\"" +
          urlRoot + "/usbkey.cab#version=2,0,1,202\" WIDTH=\"1\" HEIGHT=\"1\"></OBJECT>";
    }
    else return "";
  }
  
  public boolean verifySignature (String base64Cert, String signatureBase64, String signText)
  throws IOException, GeneralSecurityException
  {
    // A device that is not USB_KEY is accepted without any check. A USB_KEY whose vendor is
    // neither of the two handled below leaves success false.
    boolean success = false;
    if ("USB_KEY".equals(keyType))
    {    	
      if ("CEBC".equals(vendor))
      {
    	  BASE64Decoder b64decoder = new BASE64Decoder();
        byte[] certBytes = b64decoder.decodeBuffer(base64Cert);
        byte[] sigTextBytes = signText.getBytes();
        // The signature bytes are passed in reverse order; for example, 01 02 03 becomes 03 02 01.
        byte[] sigBytes = reverseBytes(b64decoder.decodeBuffer(signatureBase64));
    	  
          CebcapiJ cebcapi = new CebcapiJ();
          // initCebcapiJ runs before the verify call and closeCebcapiJ runs after it. A result of
          // 1 is the only value treated as success.
          cebcapi.initCebcapiJ();
          int result = cebcapi.CebcVerifyMessage(certBytes, certBytes.length,
                                                 sigTextBytes, sigTextBytes.length,
                                                 sigBytes);
          cebcapi.closeCebcapiJ();
          if (result == 1)
            success = true;
      }
      else if ("HAIKEY_1000".equals(vendor))
      {
    	  BASE64Decoder b64decoder = new BASE64Decoder();
          byte[] certBytes = b64decoder.decodeBuffer(base64Cert);
          byte[] decodedSig = b64decoder.decodeBuffer(signatureBase64);
          InputStream bis = new ByteArrayInputStream(certBytes);
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          Certificate cert = cf.generateCertificate(bis);
          bis.close();

          // No padding is stripped, so the decrypted block keeps the full key length, and the
          // digest is read from the end of it.
          Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
          byte[] verified = cipher.doFinal(decodedSig);
          // the MD5 digest is held in the last 16 bytes of the decrypted block
          byte[] truth = new byte[16];
          System.arraycopy(verified, verified.length - 16, truth, 0, 16);
        
          MessageDigest md = MessageDigest.getInstance("MD5");
          byte[] digest = md.digest(signText.getBytes());
          // Succeeds only when all 16 bytes match in the same order.
          success = Arrays.equals(truth, digest);
     }
   }
    else
      success = true;
    return success;
  }
  
  // Returns a copy of the array in reverse byte order
  private byte[] reverseBytes (byte[] orig)
  {
    byte[] reversed = new byte[orig.length];
    System.arraycopy(orig, 0, reversed, 0, orig.length);
    for (int i = 0; i < orig.length; i++)
    	reversed[i] = orig[orig.length - i - 1];
    return reversed;
  }
  
  
  public boolean equals (Object obj)
  {
    if (obj != null && obj instanceof KeyDevice)
    {
      KeyDevice nextKey = (KeyDevice)obj;
      // keyId takes no part in the comparison.
      if (getKeyType().equals(nextKey.getKeyType()) &&
          getVendor().equals(nextKey.getVendor()))
        return true;
    }
    return false;
  }
  
  public int hashCode ()
  {
    // XORs the same two fields that equals compares, so devices that compare equal also hash
    // alike.
    return keyType.hashCode() ^ vendor.hashCode();
  }
}
