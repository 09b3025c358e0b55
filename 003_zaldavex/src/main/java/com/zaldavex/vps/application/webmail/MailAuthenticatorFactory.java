/*
 * Builds an authenticator from a user and password, choosing the POP3, IMAP or SMTP implementation
 * by an exact, case-sensitive match on the protocol string.
 */
package com.zaldavex.vps.application.webmail;

/**
 * MailAuthenticator对象创建工厂类
 * 
 */
public class MailAuthenticatorFactory {
	
	private MailAuthenticatorFactory() {
		
	}
	
	/**
	 * 创建具体的MailAuthenticator实现类对象
	 * 
	 * @param protocol 协议类型，POP3, IMAP, SMTP
	 * @param user 用户名称
	 * @param password 用户密码
	 * @return MailAuthenticator的实现类
	 */
	public static MailAuthenticator createAuthenticator(String protocol, 
				String user, String password) {
		
		// Unknown or lowercase protocol names fall through to null, and a null protocol throws
		// right here.
		if (protocol.equals("POP3")) {
			return new POP3MailAuthenticator(user, password);
		} else if (protocol.equals("IMAP")) {
			return new IMAPMailAuthenticator(user, password);
		} else if (protocol.equals("SMTP")) {
			return new SMTPMailAuthenticator(user, password);
		} else {
			return null;
		}
	}
}
