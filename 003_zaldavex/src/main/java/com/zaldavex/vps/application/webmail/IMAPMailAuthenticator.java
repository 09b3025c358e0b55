/*
 * Supplies the IMAP variant of MailAuthenticator: it passes the user name and password to the
 * superclass and opens a store for the "imap" protocol from the given mail session.
 */
package com.zaldavex.vps.application.webmail;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class IMAPMailAuthenticator extends MailAuthenticator
{
    /** 缺省构造函数。
     *
     */
    public IMAPMailAuthenticator()
    {
    }

	/**
	 * 构造函数。
	 * @param user 用户名。
	 * @param password 密码。
	 */
	public IMAPMailAuthenticator (String user, String password)
	{
		super (user, password);
	}

	/**
	 * 根据具体的协议（POP3/IMAP/...）打开Session的Store。
	 * @param session 邮件传送的Session。
	 * @return 打开的Store存储。
	 * @throws NoSuchProviderException 如果无法找到类型为协议类型的Provider，抛出NoSuchProviderException异常。
	 */
	protected Store openStore (Session session) throws NoSuchProviderException
	{
		return session.getStore ("imap");
	}
}
