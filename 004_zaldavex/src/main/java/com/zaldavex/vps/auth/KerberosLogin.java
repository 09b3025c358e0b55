/*
 * Logs in and lists directory users through Kerberos instead of a simple LDAP bind. login and list
 * first get a Kerberos subject through JAAS under the "KerberosLogin" entry. They then run
 * JndiAction as that subject, so the LDAP connection authenticates by GSSAPI with its ticket.
 * JndiAction reuses the parent's escapeFilter, extractUser and search. The static block points
 * JAAS and Kerberos at jaas.conf and krb5.conf under the catalina.home data directory before first
 * use.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.auth.AdAuthentication;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * 通过 Kerberos 登录活动目录
 */
public class KerberosLogin extends AdLogin {

	/**
	 * With catalina.home "/srv", both files are read from "/srv/data/". Calling it again sets the
	 * same two system properties anew.
	 */
	public static void refresh() {
		String home = System.getProperty ("catalina.home");
		String dataDir = home + System.getProperty ("file.separator")
		+ "data" + System.getProperty ("file.separator");

		System.setProperty ("java.security.auth.login.config",
		dataDir + "jaas.conf");
		System.setProperty ("java.security.krb5.conf", dataDir + "krb5.conf");
	}

	static {
		refresh();
	}
	
	/**
	 * 用用户名和密码登录
	 */
	public int login(final String username, String password) {
		LoginContext context = null;
		try {
			// A missing or unusable JAAS entry gives 3.
			context = new LoginContext("KerberosLogin", new VPSCallbackHandler(username, password.toCharArray()));
		} catch (LoginException e2) {
			return 3;
		}

		try {
			// Sends the name and password from the callback handler to the KDC. Rejected
			// credentials raise LoginException, which gives 1.
			context.login();
			AdAuthentication ad = VPSConfig.getAuthentication().getAd();
			// doAs runs JndiAction with the subject's credentials, so the GSSAPI bind uses the
			// ticket just obtained. The result replaces userData and is null if no entry matched
			// or a directory error occurred.
			userData = (UserData)Subject.doAs(context.getSubject(), new JndiAction(JndiAction.AUTHENTICATE, ad.getServer(), ad.getRealm(), username));
			context.logout();
			return 0;
	 	} catch (SecurityException e1) {
			if(DebugScheme.isDebugEnabled())e1.printStackTrace();
			return 3;
	 	} catch (javax.security.auth.login.LoginException e1) {
			if(DebugScheme.isDebugEnabled())e1.printStackTrace();
			return 1;
		}
	}

	/**
	 * 获取用户
	 */
	public java.util.ArrayList<UserData> list(String username, String password) throws VPSException {
		LoginContext context = null;
		try {
			// Failures here are thrown, not returned: "Connect failed" for setup or security
			// errors and "Authentication failed" for rejected credentials.
			context = new LoginContext("KerberosLogin", new VPSCallbackHandler(username, password.toCharArray()));
		} catch (LoginException e2) {
			if(DebugScheme.isDebugEnabled())e2.printStackTrace();
			throw new VPSException("Connect failed");
		}

		try {
			context.login();
			AdAuthentication ad = VPSConfig.getAuthentication().getAd();
			@SuppressWarnings("unchecked")
			java.util.ArrayList<UserData> userList = (java.util.ArrayList<UserData>)Subject.doAs(context.getSubject(), new JndiAction(JndiAction.LIST_USER, ad.getServer(), ad.getRealm(), username));
			context.logout();
			return userList;
	 	} catch (SecurityException e1) {
			if(DebugScheme.isDebugEnabled())e1.printStackTrace();
			throw new VPSException("Connect failed");
	 	} catch (javax.security.auth.login.LoginException e1) {
			if(DebugScheme.isDebugEnabled())e1.printStackTrace();
			throw new VPSException("Authentication failed");
		}
	}

	/**
	 * Inner class so run can call the enclosing instance's extractUser and search. action selects
	 * AUTHENTICATE, which returns one UserData, or LIST_USER, which returns the filtered user
	 * list.
	 */
	class JndiAction implements PrivilegedAction {
		final static int AUTHENTICATE = 1;
		final static int LIST_USER = 2;
		private String server;
		private String userName;
		private String realm;
		private int action;
	 
		public JndiAction(int action, String server, String realm, String userName) {
			this.action = action;
	 		this.server = server;
			this.userName = userName;
			this.realm = realm;
		}
	 
		public Object run() {
			Hashtable hashtable = new Hashtable();
			hashtable.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			hashtable.put(Context.PROVIDER_URL, "ldap://" + server);
			// No principal or credentials are set: the Kerberos identity comes from the Subject
			// given to doAs.
			hashtable.put("java.naming.security.authentication", "GSSAPI");
			hashtable.put("java.naming.ldap.attributes.binary", "objectGUID");
			
			InitialLdapContext ldapContext = null;
			try {
				ldapContext = new InitialLdapContext(hashtable, null);

				String dn = null;
				Attribute attr = ldapContext.getAttributes("").get("defaultNamingContext");
				if (attr != null) {
					dn = (String)attr.get();
				} else {
					StringBuffer sb = new StringBuffer();
					String[]segs = realm.toLowerCase().split("\\.");
					for(int i=0; i<segs.length; i++) {
						if(i > 0)sb.append(",");
						sb.append("DC=").append(segs[i]);
					}
					dn = sb.toString();
				}
				if(DebugScheme.isDebugEnabled())System.out.println("baseDN: " + dn);

				if(action == AUTHENTICATE) {
					UserData userData = null;
					// authenticate
					SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1000, 0, null, false, false);
					// Matches only the exact userPrincipalName given, with no "name@realm"
					// variant, unlike AdLogin.login.
					NamingEnumeration e = ldapContext.search(dn, "(userPrincipalName=" + escapeFilter(userName) + ")", ctls);
					if (e.hasMoreElements()) {
						SearchResult sr = (SearchResult)e.nextElement();
						Attributes as = sr.getAttributes();
						userData = extractUser(as);
						String name = userData.getUserName(); 
						if(DebugScheme.isDebugEnabled()){
							VPSLogger.log("Name: " + name);
							VPSLogger.log("DisplayName:" + userData.getDisplayName());
							VPSLogger.log("DN: " + userData.getDn());
							VPSLogger.log("Email: " + userData.getEmail());
						}
					}
					return userData;
				}else {
					// search users
					ArrayList<UserData> userList = search(ldapContext, dn, USER_FILTER);
					return userList;
				}
			} catch (IOException e) {
				if(DebugScheme.isDebugEnabled())e.printStackTrace();
			} catch (NamingException e) {
				if(DebugScheme.isDebugEnabled())e.printStackTrace();
			} finally {
				// close connection
				if (ldapContext != null) {
					try {
						ldapContext.close();
					}
					catch (NamingException e) {
					}
				}
			}
			// Reached only after an IOException or NamingException.
			return null;
		}
	}

}
