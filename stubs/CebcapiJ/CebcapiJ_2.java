package CebcapiJ;

/**
 * Stand-in for the USB-key vendor's JNI library (CEBC keys). No key device
 * is present here, so no message verifies.
 */
public class CebcapiJ_2 {
	private boolean open;

	public void initCebcapiJ() {
		open = true;
	}

	/**
	 * @return 1 when the signature verifies; this stand-in has no device and
	 *         returns 0
	 */
	public int CebcVerifyMessage(byte[] cert, int certLen, byte[] msg, int msgLen, byte[] sig) {
		return open ? 0 : -1;
	}

	public void closeCebcapiJ() {
		open = false;
	}
}
