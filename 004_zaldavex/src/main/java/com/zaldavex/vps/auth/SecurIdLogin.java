/*
 * Verifies a SecurID passcode by running the external sdauth program from Tomcat's bin directory
 * with the user, the password and the path of a new temporary file. The program's outcome becomes
 * 0 for success or 1 for failure.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * RSA SecurID authenticate.
 */
public class SecurIdLogin implements PamLogin {

	public int login(String user, String password) {
		File sdok = null;
		try {
			sdok = File.createTempFile("vps", ".nbr", new File(
					System.getProperty("java.io.tmpdir")));
			String nbrFile = sdok.getAbsolutePath();
			Process child = Runtime.getRuntime().exec(
					new String[] {
							System.getProperty("catalina.home") + System.getProperty("file.separator") +
							"bin" + System.getProperty("file.separator") + "sdauth", 
							user, password, nbrFile });
			int ret = child.waitFor();
			if (ret == 0) {
				return 0;
			}
			// A non-zero exit still succeeds if the program wrote "0" as the file's first line.
			// createTempFile already made the file, so it is missing only if something removed it,
			// and the finally block always deletes it.
			if (sdok.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(sdok));
				String result = br.readLine();
				br.close();
				if (!"0".equals(result)) {
					return 1;
				}
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
			if (DebugScheme.isDebugEnabled()) {
				e.printStackTrace();
			}
			return 1;
		} finally {
			if (sdok != null) {
				sdok.delete();
			}
		}
	}
}
