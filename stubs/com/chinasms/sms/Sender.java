package com.chinasms.sms;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the SMS provider's SDK (outside code that cannot be had here).
 * It delivers no SMS: each message it accepts is appended as a line
 * "mobile|signature|content" to the file named by the system property
 * "chinasms.outbox", or printed when that is not set. Replies use the SDK's
 * form "rc=N&text&errorId", where N 0 means the message was refused.
 */
public class Sender {
	private String user;
	private String password;

	public Sender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String singleSend(String mobile, String content, String signature) throws IOException {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			return "rc=0&no account&1";
		}
		if (mobile == null || !mobile.matches("\\d{5,20}")) {
			return "rc=0&bad mobile number&2";
		}
		String line = mobile + "|" + signature + "|" + content;
		String outbox = System.getProperty("chinasms.outbox");
		if (outbox == null) {
			System.out.println(line);
		} else {
			FileWriter out = new FileWriter(outbox, true);
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		}
		return "rc=1&sent&0";
	}
}
