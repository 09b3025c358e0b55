package CebcapiJ;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Stand-in for the USB-key vendor's JNI library (CEBC keys): checks the key's RSA signature
 * (SHA1withRSA, in the usual byte order) of a message against the key holder's X.509
 * certificate (DER), as the key's library does.
 */
public class CebcapiJ_2 {
	private boolean open;

	public void initCebcapiJ() {
		open = true;
	}

	/**
	 * @return 1 when the signature verifies, 0 when not, -1 before initCebcapiJ or on a bad
	 *         certificate
	 */
	public int CebcVerifyMessage(byte[] cert, int certLen, byte[] msg, int msgLen, byte[] sig) {
		if (!open) {
			return -1;
		}
		try {
			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert, 0, certLen));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(x509.getPublicKey());
			verifier.update(Arrays.copyOf(msg, msgLen));
			return verifier.verify(sig) ? 1 : 0;
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	public void closeCebcapiJ() {
		open = false;
	}
}
