/*
 * Checks a user name and password against the RADIUS server set in VPSConfig and returns 0 only
 * when the server answers Access-Accept. Every other outcome returns 1: disabled or incomplete
 * settings, a reject, a challenge or any exception. login builds an Access-Request with the user
 * name plus either a CHAP response and its challenge or the plain password, as the configured
 * method decides, then passes it to RadiusClient.authenticate. chapEncrypt builds the CHAP value,
 * and printAttributes dumps the reply when debugging is on.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.radius.RadiusAttribute;
import com.zaldavex.radius.RadiusClient;
import com.zaldavex.radius.RadiusPacket;
import com.zaldavex.radius.util.ChapUtil;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.auth.RadiusAuthentication;

import java.util.Iterator;

public class RadiusLogin implements PamLogin {

	private String displayName;
	private String email;
	
	@SuppressWarnings("unchecked")
	public int login(String user, String password) {
		try {
			RadiusAuthentication ra = (VPSConfig.getAuthentication()).getRadius();
			// A disabled or half-configured RADIUS setup counts as a failed login, not as an
			// error.
			if (!ra.isEnabled()) {
				return 1;
			}
			if (ra.getServer() == null || ra.getSharedSecret() == null) {
				return 1;
			}
			// A new client is built on each call, so no client state carries over between logins.
			RadiusClient client = new RadiusClient(ra.getServer(), ra.getPort(), 1813, ra.getSharedSecret());
			// 1 = Access-Request
			RadiusPacket userRequest = new RadiusPacket(1);
			// 1 = User-Name
			RadiusAttribute username = new RadiusAttribute(1, user.getBytes());
			userRequest.setAttribute(username);
			// Any method other than "chap" (in any case) sends the password as User-Password; a
			// null method throws here and ends in the catch below with 1.
			if (ra.getAuthMethod().equalsIgnoreCase("chap")) {
				ChapUtil chap = new ChapUtil(); 
				// A fresh 16-byte challenge is used for each request. The same bytes feed the
				// response hash and the CHAP-Challenge attribute, and the server needs both to
				// check the response.
				byte[] challenge = chap.getNextChapChallenge(16);
				byte[] cryptPwd = chapEncrypt(password, challenge, chap);
				// 3 = CHAP-Password
				RadiusAttribute pass = new RadiusAttribute(3, cryptPwd);
				userRequest.setAttribute(pass);
				// 60 = CHAP-Challenge
				RadiusAttribute chapChallenge = new RadiusAttribute(60, challenge);
				userRequest.setAttribute(chapChallenge);
			} else {
				// 2 = User-Password
				RadiusAttribute pass = new RadiusAttribute(2, password.getBytes());
				userRequest.setAttribute(pass);	
			}
			RadiusPacket userResponse = client.authenticate(userRequest);
			switch (userResponse.getPacketType()) {
	            case 2: // Access-Accept
	                if (DebugScheme.isDebugEnabled()) {
	                	printAttributes(userResponse);
	                }
	                return 0;
	            case 3: // Access-Reject
	            	if (DebugScheme.isDebugEnabled()) {
	                	printAttributes(userResponse);
	                }
                    return 1;
	            // A challenge is not answered: break leaves the switch and the code reaches the
	            // final return 1, so a challenge counts as a failed login.
	            case 11: // Access-Challenge
	                if (DebugScheme.isDebugEnabled()) {
	                	// Attribute 18 is Reply-Message in RADIUS; its bytes are shown as text in
	                	// the platform charset.
	                	String data = new String(userResponse.getAttribute(18).getValue());
	                	System.out.println("Whoa, what kind of RadiusPacket is this," 
	                        + userResponse.getPacketType());
	                	System.out.println(data);
	                }
	                break;
	        }		
			if (DebugScheme.isDebugEnabled()) {
				System.out.println("Whoa, what kind of RadiusPacket is this,"
						+ userResponse.getPacketType());
			}
			return 1;
		} catch (Exception e) {
			if (DebugScheme.isDebugEnabled()) {
				e.printStackTrace();
			}
			// Any exception while building or sending the request ends here as failure; the stack
			// trace is printed only in debug mode.
			return 1;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Builds the 17-byte CHAP-Password value: byte 0 is a fresh identifier, and bytes 1 to 16 are
	 * the first 16 bytes that ChapUtil.chapEncrypt returns for that identifier, password and
	 * challenge. Both places must use the same identifier, because the server recomputes the hash
	 * from the one it receives.
	 */
	private static byte[] chapEncrypt(String userPassword, byte[] challenge, ChapUtil chap) {
		byte identifier = chap.getNextChapIdentifier();
		byte [] ciphertext = new byte[17];
		ciphertext[0] = identifier;
		byte[] encPassword=ChapUtil.chapEncrypt(identifier, userPassword.getBytes(), challenge);
		System.arraycopy(encPassword, 0, ciphertext, 1, 16);
		return ciphertext;
	}

	@SuppressWarnings("unchecked")
	private static void printAttributes(RadiusPacket rp) {
		// Each reply attribute is printed as its numeric type and its value decoded as text, so
		// binary values do not print readably.
		Iterator iterator = rp.getAttributes().iterator();
		System.out.println("Response Packet Attributes");
		System.out.println("\tType\tValue");
		while(iterator.hasNext()) {
			RadiusAttribute ra = (RadiusAttribute)iterator.next();
			System.out.println("\t" + ra.getType() + "\t" + new String(ra.getValue()));
		}
	}
}
