/*
 * Authenticates users and lists accounts against a directory server, using an LDAP simple bind.
 * Both login and list read the directory settings from VPSConfig and bind through init. They take
 * the search base from the server's defaultNamingContext, or build one from the realm, then turn
 * entries into UserData through extractUser. login stores the matched entry in the userData field,
 * which getUserData returns, so getUserData only reflects a login already made on the same
 * instance. search fetches results page by page with a paged-results control, so directories with
 * more than PAGE_SIZE users are listed in full.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.auth.AdAuthentication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * 通过活动目录进行登录
 */
public class AdLogin implements PamLogin {
	public AdLogin() {
	}

	/**
	 * Matches entries carrying any of the person-like object classes but drops computer accounts,
	 * which can carry the user class too.
	 */
	public static final String USER_FILTER = (
			"(&"
			+	"("
			+	"|(objectClass=user)(objectClass=inetorgperson)"
			+	"(objectClass=person)(objectClass=organizationalperson)"
			+	"(objectClass=ntuser)"
			+	")"
			+	"(!(objectClass=computer))"
			+	")"
		);
	/**
	 * Used both as the page size asked of the server per round trip and as the count limit of each
	 * paged search.
	 */
	private static final int PAGE_SIZE = 500;
	
	/**
	 * Written by login, here and in KerberosLogin. It stays null until a search finds a matching
	 * entry and is never reset afterwards.
	 */
	protected UserData userData;

	/**
	 * 用用户名和密码登录
	 */
	public int login(String username, String password) {
		InitialLdapContext context = null;
		try {
			AdAuthentication ad = VPSConfig.getAuthentication().getAd();
			String domain = ad.getRealm();
			// Returns 1 for a disabled directory, no server, an empty password or any
			// NamingException, and 0 otherwise.
			if (!ad.isEnabled())return 1;
			if(ad.getServer() == null)return 1;
			// An empty password is refused before binding, since LDAP servers treat a simple bind
			// with a name but no password as an unauthenticated bind, which can succeed.
			if(password == null || password.length() == 0)return 1;
			// The bind is the password check: a wrong password makes init throw NamingException,
			// and login returns 1.
			context = init(ad.getServer(), username, password, domain, false);
			
			// Reading attributes of the empty name queries the root DSE, whose
			// defaultNamingContext holds the domain's base DN.
			Attribute namingContext = context.getAttributes("").get("defaultNamingContext");
			String dn;
			if (namingContext != null) {
				dn = (String)namingContext.get();
			} else {
				StringBuffer sb = new StringBuffer();
				// Fallback base DN from the realm: "A.B" becomes "DC=a,DC=b".
				String[]segs = domain.toLowerCase().split("\\.");
				for(int i=0; i<segs.length; i++) {
					if(i > 0)sb.append(",");
					sb.append("DC=").append(segs[i]);
				}
				dn = sb.toString();
			}
			if(DebugScheme.isDebugEnabled())System.out.println("dn: " + dn);
			// authenticate
			SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1000, 0, null, false, false);
			// Escaping keeps characters such as '*' or '(' in the name from changing the filter.
			// The filter accepts the name either as given or with "@realm" added.
			String escapedName = escapeFilter(username);
			NamingEnumeration e = context.search(dn, "(|(userPrincipalName=" + escapedName + ")(userPrincipalName=" + escapedName + "@" + domain + "))", ctls);
			// Only the first hit is used. With no hit, userData keeps its earlier value and 0 is
			// still returned, because the bind already succeeded.
			if (e.hasMoreElements()) {
				SearchResult sr = (SearchResult)e.nextElement();
				Attributes as = sr.getAttributes();
				this.userData = extractUser(as);
				String userName = this.userData.getUserName(); 
				if(DebugScheme.isDebugEnabled()){
					VPSLogger.log("Name: " + userName);
					VPSLogger.log("DisplayName:" + userData.getDisplayName());
					VPSLogger.log("DN: " + userData.getDn());
					VPSLogger.log("Email: " + userData.getEmail());
				}
			}
			context.close();
			return 0;
		}catch(NamingException e){
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 获取用户
	 */
	public ArrayList<UserData> list(String username, String password) throws VPSException {
		InitialLdapContext context = null;
		try {
			AdAuthentication ad = VPSConfig.getAuthentication().getAd();
			String domain = ad.getRealm();
			// Returns null rather than an empty list when no server is configured. Bind and search
			// errors become VPSException("Authentication failed").
			if(ad.getServer() == null)return null;
			context = init(ad.getServer(), username, password, domain, false);

			Attribute attr = null;
			String baseDN = null;
			attr = context.getAttributes("").get("defaultNamingContext");
			if (attr != null) {
				baseDN = (String)attr.get();
			} else {
				StringBuffer sb = new StringBuffer();
				String[]segs = domain.toLowerCase().split("\\.");
				for(int i=0; i<segs.length; i++) {
					if(i > 0)sb.append(",");
					sb.append("DC=").append(segs[i]);
				}
				baseDN = sb.toString();
			}
			if(DebugScheme.isDebugEnabled())System.out.println("baseDN: " + baseDN);

			// search users
			ArrayList<UserData> userList = search(context, baseDN, USER_FILTER);

			// close connection
			context.close();
			
			return userList;
		} catch (NamingException e) {
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			throw new VPSException("Authentication failed");
		} catch (IOException e) {
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			throw new VPSException("Authentication failed");
		}
	}

	/**
	 * 获取目录里的用户信息
	 */
	public UserData getUserData() {
		return userData;
	}

	/**
	 * Each pass repeats the same search under the current paged-results control. The cookie in the
	 * server's response marks where the next page starts, and a null cookie ends the loop. Request
	 * controls are set on the context, so they apply to its next search call.
	 */
	protected ArrayList<UserData> search(InitialLdapContext context, String baseDN, String searchFilter) throws IOException, NamingException {
		String name = null;
		byte[] cookie = null;
        PagedResultsControl prc = new PagedResultsControl(PAGE_SIZE, Control.NONCRITICAL);
        
        context.setRequestControls(new Control[] { prc });
		SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, PAGE_SIZE, 0, null, false, false);
		ArrayList<UserData> userList = new ArrayList<UserData>();
		
        do {
        	NamingEnumeration e = context.search(baseDN, searchFilter, ctls);

			UserData userData = null;
			while (e.hasMoreElements()) {
				SearchResult sr = (SearchResult)e.nextElement();
				Attributes as = sr.getAttributes();
				userData = extractUser(as);
				
				// Built-in accounts are skipped by name after extractUser has stripped any "@..."
				// suffix. Exact names are compared ignoring case, but prefixes such as "IUSR_" are
				// case-sensitive.
				name = userData.getUserName();
				// 跳过系统内置账户
				if((! "Guest".equalsIgnoreCase(name))
						&& (! "krbtgt".equalsIgnoreCase(name))
						&& (! "TsInternetUser".equalsIgnoreCase(name))
						&& (! "ASPNET".equalsIgnoreCase(name))
						&& (! name.startsWith("IUSR_"))
						&& (! name.startsWith("IWAM_"))
						&& (! name.startsWith("EUSER_"))
						&& (! name.startsWith("ILS_"))
						&& (! name.startsWith("SUPPORT_"))){
						userList.add(userData);
				}
				if(DebugScheme.isDebugEnabled()){
					VPSLogger.log("Name: " + name);
					VPSLogger.log("DisplayName:" + userData.getDisplayName());
					VPSLogger.log("DN: " + userData.getDn());
					VPSLogger.log("Email: " + userData.getEmail());
				}
			}
            // Reads the first response control as the paged-results response. Its cookie is null
            // once no entries remain.
            cookie = ((PagedResultsResponseControl)context.getResponseControls()[0]).getCookie();
            if (cookie != null) {
                context.setRequestControls(new Control[] {new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL) });
            }
        } while (cookie != null);
		return userList;
	}

	protected UserData extractUser(Attributes as) throws NamingException {
		String name;
		UserData userData = new UserData();
		// userPrincipalName is preferred and cn is the fallback for the account name.
		Attribute userPrincipalName = as.get("userPrincipalName");
		if(userPrincipalName == null) {
			userPrincipalName = as.get("cn");
			name = (String)userPrincipalName.get();
		}else {
			name = (String)userPrincipalName.get();
		}

		// "alice@corp" becomes "alice". Because the test is pos > 0, a name starting with '@' is
		// kept whole.
		int pos = name.indexOf('@');
		if(pos > 0)name = name.substring(0, pos);
		try{
			// Encodes to GBK bytes and decodes them as ISO-8859-1, so each byte becomes one char;
			// any failure leaves the name unchanged. Display name, mail and group names get the
			// same step, but DN and GUID do not.
			name = new String(name.getBytes("GBK"), "ISO-8859-1");
		}catch(Exception e) {}
		userData.setUserName(name);
		Attribute objectGUID = as.get("objectGUID");
		if(objectGUID != null) {
			Object guid = objectGUID.get();
			// objectGUID normally arrives as byte[] because init lists it as binary. A String
			// value is turned into bytes instead, and either way the value is stored as hex.
			byte[] guidBytes = (guid instanceof byte[]) ? (byte[])guid : ((String)guid).getBytes();
			name = VPSUtility.toHexString(guidBytes);
			userData.setGuid(name);
		}
		Attribute distinguishedName = as.get("distinguishedName");
		if(distinguishedName != null) {
			name = (String)distinguishedName.get();
			userData.setDn(name);
		}
		Attribute displayName = as.get("displayName");
		if(displayName != null){
			name = (String)displayName.get();
			try{
				name = new String(name.getBytes("GBK"), "ISO-8859-1");
			}catch(Exception e) {}
			userData.setDisplayName(name);
		}
		Attribute mail = as.get("mail");
		if(mail != null) {
			name = (String)mail.get();
			try{
				name = new String(name.getBytes("GBK"), "ISO-8859-1");
			}catch(Exception e) {}
			userData.setEmail(name);
		}
		Attribute memberOf = as.get("memberOf");
		if(memberOf != null) {
			NamingEnumeration mos = memberOf.getAll();
			ArrayList<String> groups = new ArrayList<String>();
			while(mos.hasMoreElements()) {
				name = mos.nextElement().toString();
				try{
					name = new String(name.getBytes("GBK"), "ISO-8859-1");
				}catch(Exception e) {}
				// 取组 DN 中第一个 CN 的值
				int start = name.indexOf("CN=");
				if(start >= 0) {
					int end = name.indexOf(',', start);
					if(end > 0) {
						groups.add(name.substring(start + 3, end));
					}
				}
			}
			userData.setGroups(groups);
		}
return userData;
	}

	/**
	 * 转义 LDAP 过滤器中的特殊字符
	 */
	protected static String escapeFilter(String value) {
		if (value == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private InitialLdapContext init(String host, String username, String password, String realm, boolean useNovellSharedSecret) throws NamingException {
		Hashtable hashtable = new Hashtable();
		hashtable.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		hashtable.put(Context.PROVIDER_URL, "ldap://" + host);
		hashtable.put("java.naming.ldap.version", "3");
		hashtable.put("java.naming.ldap.derefAliases", "never");
		// Referrals are ignored, so only entries held by this server come back.
		hashtable.put("java.naming.referral", "ignore");
		// Marks objectGUID as binary, so it arrives as bytes that extractUser turns into hex.
		hashtable.put("java.naming.ldap.attributes.binary", "objectGUID");

		if (username != null && password!=null && realm!=null) {
			hashtable.put(Context.SECURITY_AUTHENTICATION, "simple");
			if(username.indexOf('\\') < 0 && username.indexOf('@') < 0) {
				username += "@" + realm.toLowerCase();
			}
			hashtable.put(Context.SECURITY_PRINCIPAL, username);
			hashtable.put(Context.SECURITY_CREDENTIALS, password);
		}
		if(DebugScheme.isDebugEnabled()){
			VPSLogger.log("AD UserName: " + username);
		}
		InitialLdapContext context = new InitialLdapContext(hashtable, null);

		return context;
	}
}
