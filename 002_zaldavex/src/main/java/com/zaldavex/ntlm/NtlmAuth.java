package com.zaldavex.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The NTLM tokens of a proxy handshake, made by jcifs: without a challenge the Type 1
 * (negotiate) message, else the Type 3 (authenticate) answer to the proxy's Type 2 challenge,
 * each as the base64 text that follows "NTLM " in Proxy-Authorization.
 */
class NtlmAuth {
	private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
			| NtlmFlags.NTLMSSP_NEGOTIATE_OEM | NtlmFlags.NTLMSSP_REQUEST_TARGET;

	public String buildToken(String challenge, String user, String password,
			String workstation, String domain) throws GeneralSecurityException {
		if (challenge == null || challenge.trim().length() == 0) {
			return Base64.getEncoder().encodeToString(new Type1Message(FLAGS, domain, workstation).toByteArray());
		}
		try {
			Type2Message type2 = new Type2Message(Base64.getDecoder().decode(challenge.trim()));
			return Base64.getEncoder().encodeToString(new Type3Message(type2, password, domain, user,
					workstation, type2.getFlags()).toByteArray());
		} catch (IOException e) {
			throw new GeneralSecurityException("Invalid NTLM challenge: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Invalid NTLM challenge: " + e.getMessage());
		}
	}
}
