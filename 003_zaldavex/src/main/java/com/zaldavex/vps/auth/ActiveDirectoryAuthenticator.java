/*
 * Authenticates users against an Active Directory server over LDAP and turns directory entries
 * into UserData records. Both login and searchUsers read the AD settings from SystemConfig, bind
 * through createContext, take a base DN from the rootDSE defaultNamingContext or build one from
 * the realm, then search. login keeps the first matching entry in currentUser for getCurrentUser,
 * while searchUsers collects user entries page by page through pagedSearch. toUserData is the
 * shared step that maps one entry's attributes, and a NamingException in either public method is
 * swallowed and becomes result 1 or a VPSException.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.AuthenticationConfig;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.authconfig.ActiveDirectoryConfig;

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

public class ActiveDirectoryAuthenticator implements Authenticator 
{
	// Note, the objectClass is set to user.
	public static final String USER_SEARCH_FILTER = 
		"(&" +
		"(|" +
		"(objectClass=user)" +
		"(objectClass=inetorgperson)" +
		"(objectClass=person)" +
		"(objectClass=organizationalperson)" +
		"(objectClass=ntuser)" +
		")" +
		"(!(objectClass=computer))" +
		")";

	/**
	 * Used both as the size of the paged-results control and as the count limit of each page's
	 * SearchControls in pagedSearch.
	 */
	private static final int PAGE_SIZE = 500;

	/**
	 * Set only when a login search returns an entry; a bind that succeeds with an empty search
	 * leaves the value from an earlier call, and it is null before any.
	 */
	protected UserData currentUser;

	/**
	 * Returns 0 once the bind with the given credentials succeeds, whether or not the search then
	 * finds an entry. It returns 1 when AD is disabled or has no server, when a credential is null
	 * or empty, or on any NamingException.
	 */
	public int login(String userName, String password) 
	{
		try
		{
			AuthenticationConfig config = SystemConfig.getAuthentication();
			ActiveDirectoryConfig adConfig = config.getAdConfig();
			String realm = adConfig.getRealm();
			// AD is not enabled or not configured.
			if(!adConfig.isEnabled() || adConfig.getServer() == null)
			{
				return 1;
			}

			// A simple bind without a password is an unauthenticated bind.
			if(userName == null || userName.length() == 0 
					|| password == null || password.length() == 0)
			{
				return 1;
			}

			// Bind with the given user name and password.
			InitialLdapContext context = createContext(adConfig.getServer(),
					userName, password, realm, false);

			// Get base dn.
			// 1. Get root domain (DSE) base dn from the rootDSE object
			Attribute defaultNamingContext = context.getAttributes("").
			get("defaultNamingContext");
			// The server's own defaultNamingContext is preferred; the realm-based DN is only a
			// fallback for servers that do not publish it.
			String baseDN = null;
			if(defaultNamingContext != null)
			{
				baseDN = (String)defaultNamingContext.get();
			}
			else
			{
				// 2. construct from realm
				StringBuffer sb = new StringBuffer();
				// Splits the lower-cased realm on dots and joins the labels with commas, so a
				// realm with three labels gives three DN components.
				String[] dcs = realm.toLowerCase().split("\\.");
				for(int i =0; i < dcs.length; i++)
				{
					if(i > 0) sb.append(",");

					sb.append("");
					sb.append(dcs[i]);
				}
				baseDN = sb.toString();
			}   
			if (DebugScheme.isDebugEnabled())
				System.out.println("" + baseDN);

			// Subtree search under the base DN, at most 1000 entries, no time limit, with all
			// attributes returned because the attribute list is null.
			SearchControls searchCtls = new SearchControls(SearchControls.SUBTREE_SCOPE,
					1000, 0, null, false, false);
			String escapedName = escapeFilterValue(userName);
			String filter = "(|(userPrincipalName="+escapedName+")(userPrincipalName="+escapedName+"@"+realm+"))";
			NamingEnumeration results = context.search(baseDN, filter, searchCtls);
			// Only the first search result is used.
			if(results.hasMoreElements())
			{
				SearchResult result = (SearchResult)results.nextElement();
				Attributes attrs = (Attributes)result.getAttributes();
				currentUser = toUserData(attrs);
				String name = currentUser.getUserName();
				// Debug
				if(DebugScheme.isDebugEnabled())
				{
					LogConfig.printMessage("Name: " + name);
					LogConfig.printMessage("DisplayName:" + currentUser.getDisplayName());
					LogConfig.printMessage("" + currentUser.getDn());            
					LogConfig.printMessage("Email: " + currentUser.getEmail());
				}
			}

			context.close();
			return 0;
		} catch (NamingException e) 
		{
			if(DebugScheme.isDebugEnabled())
			{
				e.printStackTrace();
			}
		}          	
		return 1;
	}

	/**
	 * Binds with the given account and returns the entries that pagedSearch keeps, or null when no
	 * server is set. Unlike login it neither checks isEnabled nor rejects empty credentials. Any
	 * naming or I/O failure ends in the VPSException at the end.
	 */
	public ArrayList searchUsers(String userName, String password) throws VPSException
	{
		try
		{
			AuthenticationConfig config = SystemConfig.getAuthentication();
			ActiveDirectoryConfig adConfig = config.getAdConfig();
			String realm = adConfig.getRealm();
			// AD is not configured.
			if(adConfig.getServer() == null)
			{
				return null;
			}

			// Bind with the given user name and password.
			InitialLdapContext context = createContext(adConfig.getServer(),
					userName, password, realm, false);

			// Search all the users by page.
			//
			// Get base dn.
			// 1. Get root domain (DSE) base dn from the rootDSE object
			Attribute defaultNamingContext = context.getAttributes("").
			get("defaultNamingContext");
			String baseDN = null;
			if(defaultNamingContext != null)
			{
				baseDN = (String)defaultNamingContext.get();
			}
			else
			{
				// 2. construct from realm
				StringBuffer sb = new StringBuffer();
				String[] dcs = realm.toLowerCase().split("\\.");
				for(int i =0; i < dcs.length; i++)
				{
					if(i > 0) sb.append(",");

					sb.append("");
					sb.append(dcs[i]);
				}
				baseDN = sb.toString();
			}   
			if (DebugScheme.isDebugEnabled())
				System.out.println("baseDN: " + baseDN);

			// USER_SEARCH_FILTER is passed as pagedSearch's filter argument, the parameter named
			// searchBase.
			ArrayList allUsers = pagedSearch(context, baseDN, USER_SEARCH_FILTER);
			context.close();
			return allUsers;
		} catch (NamingException e) 
		{
			if(DebugScheme.isDebugEnabled())
			{
				e.printStackTrace();
			}
		} catch (IOException e) 
		{
			if(DebugScheme.isDebugEnabled())
			{
				e.printStackTrace();
			}
		}          	
		throw new VPSException("Authentication failed");
	}

	public UserData getCurrentUser()
	{
		return currentUser;
	}

	/**
	 * Repeats the same subtree search under the paged-results control, PAGE_SIZE entries per
	 * round, and accumulates every entry that passes the name checks. The control is marked
	 * non-critical.
	 */
	protected ArrayList pagedSearch(InitialLdapContext context, String baseDN, 
			String searchBase) 
	throws IOException, NamingException 
	{
		PagedResultsControl pagedResultsControl = 
			new PagedResultsControl(PAGE_SIZE, false);
		context.setRequestControls( new Control[] { pagedResultsControl } );

		SearchControls ctrls = 
				new SearchControls(SearchControls.SUBTREE_SCOPE, 
						PAGE_SIZE, 0, null, false, false);

		ArrayList allUsers = new ArrayList(); 
		// The loop ends when the server's response carries a null cookie. Each earlier round
		// installs a new control holding that cookie, so the next search resumes after the page
		// just read.
		byte[] cookie = null;
		do 
		{
			NamingEnumeration results = context.search(baseDN, searchBase, ctrls);
			while(results.hasMoreElements())
			{
				SearchResult result = (SearchResult)results.nextElement();
				Attributes attrs = (Attributes)result.getAttributes();
				UserData user = toUserData(attrs);
				String name = user.getUserName();
				// Exact-name checks ignore case, but the prefix checks use startsWith and are
				// case-sensitive.
				if(!"Guest".equalsIgnoreCase(name) 
						&& !"".equalsIgnoreCase(name) 
						&& !"TsInternetUser".equalsIgnoreCase(name) 
						&& !"ASPNET".equalsIgnoreCase(name) 
						&& !name.startsWith("") 
						&& !name.startsWith("")
						&& !name.startsWith("EUSER_")
						&& !name.startsWith("") 
						&& !name.startsWith("SUPPORT_"))
					allUsers.add(user);
				// Debug
				if(DebugScheme.isDebugEnabled())
				{
					// Logged for every entry read, including the ones the checks above skipped.
					LogConfig.printMessage("Name: " + name);
					LogConfig.printMessage("DisplayName:" + user.getDisplayName());
					LogConfig.printMessage("" + user.getDn());            
					LogConfig.printMessage("Email: " + user.getEmail());
				}
			}

			// Takes the cookie from the first response control, so it depends on the paged-results
			// response being first in that array.
			cookie = ((PagedResultsResponseControl)context.getResponseControls()[0]).getCookie();
			// Re-activate paged search
			if( cookie != null ) 
			{
				pagedResultsControl = new PagedResultsControl(PAGE_SIZE, 
						cookie, false);
				context.setRequestControls(new Control[]{pagedResultsControl});
			}
		} while( cookie != null);

		return allUsers;
	}

	/**
	 * Fills a UserData from one entry: the principal name without its domain, the objectGUID as
	 * text through StringUtil.bytesToString, the DN, display name, mail and group names taken from
	 * memberOf. An absent optional attribute leaves its field unset.
	 */
	protected UserData toUserData(Attributes attrs)  throws NamingException 
	{
		UserData user = new UserData();
		Attribute userNameAttr = attrs.get("userPrincipalName");
		String userName = null; 
		if(userNameAttr == null)
		{
			userName = (String)attrs.get("").get();
		} else
		{
			userName = (String)userNameAttr.get();
		} 
		// Remove domain name.
		int suffix = userName.indexOf('@');
		if(suffix > 0)
		{
			userName = userName.substring(0, suffix);
		}
		// AD encoding
		try
		{
			userName = (new String(userName.getBytes(""), 
					"ISO-8859-1")); 
		} catch(Exception e) 
		{	
		}
		user.setUserName(userName);

		// Guid for ad
		Attribute guidAttr = attrs.get("objectGUID");
		if(guidAttr != null)
		{
			Object guidValue = guidAttr.get();
			// createContext lists objectGUID as binary, so it normally arrives as byte[]; the
			// String branch converts a text value with the platform default charset.
			byte[] guid = (guidValue instanceof byte[]) ? (byte[]) guidValue : ((String) guidValue).getBytes();
			String guidStr = StringUtil.bytesToString(guid);
			user.setGuid(guidStr);
		}

		Attribute dnAttr = attrs.get("distinguishedName");
		if(dnAttr != null)
		{
			user.setDn((String)dnAttr.get());
		}

		Attribute displayNameAttr = attrs.get("displayName");
		if(displayNameAttr != null)
		{
			// AD encoding
			String displayName = (String)displayNameAttr.get();
			try
			{
				displayName = (new String(displayName.getBytes(""), 
						"ISO-8859-1")); 
			} catch(Exception e) 
			{	
			}			
			user.setDisplayName(displayName);
		}

		Attribute mailAttr = attrs.get("mail");
		if(mailAttr != null)
		{
			// AD encoding
			String email = (String)mailAttr.get();
			try
			{
				email = (new String(email.getBytes(""), 
						"ISO-8859-1")); 
			} catch(Exception e) 
			{	
			}			
			user.setEmail(email);
		}

		// User groups
		Attribute groupAttr = attrs.get("memberOf");
		if(groupAttr != null)
		{
			NamingEnumeration groups = groupAttr.getAll();
			ArrayList groupList = new ArrayList();
			while(groups.hasMoreElements())
			{
				String dn = groups.nextElement().toString();
				// AD encoding
				try
				{
					dn = (new String(dn.getBytes(""), 
							"ISO-8859-1")); 
				} catch(Exception e) 
				{	
				}
				
				String key = "";
				int idx = dn.indexOf(key);
				if(idx >= 0) 
				{
					int idx2 = dn.indexOf(',', idx);
					if(idx2 > 0)
					{
						dn = dn.substring(idx + 3, idx2);
						groupList.add(dn);
					}
				}
			}
			// Groups are set only when memberOf exists; an entry whose values yield no group name
			// gets an empty list.
			user.setGroups(groupList);
		}
		return user;
	}

	// Escapes the special characters of an LDAP filter value.
	private static String escapeFilterValue(String value)
	{
		// Each special character becomes a backslash plus its two-digit hex code, so a(b* becomes
		// a\28b\2a. Every other character, non-ASCII included, is copied unchanged.
		if(value == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch(ch)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private InitialLdapContext createContext(String server, 
			String userName, String password, String realm, boolean security) 
	throws NamingException 
	{
		// Set up environment for creating initial context
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, 
				"com.sun.jndi.ldap.LdapCtxFactory");

		env.put(Context.PROVIDER_URL, "ldap://" + server);

		env.put("java.naming.ldap.version", "3");
		env.put("java.naming.ldap.derefAliases", "never");
		env.put("java.naming.referral", "ignore");
		// Makes JNDI return objectGUID as byte[] instead of a String, which toUserData expects.
		env.put("java.naming.ldap.attributes.binary", "objectGUID");

		if((userName != null) && (password != null) && (realm != null))
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");

			if(userName.indexOf('\\') < 0 && userName.indexOf('@') < 0)
			{   
				userName += "@" + realm.toLowerCase();
			}
			env.put(Context.SECURITY_PRINCIPAL, userName);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}

		if(DebugScheme.isDebugEnabled())
		{
			LogConfig.printMessage("AD UserName: " + userName);
			// The password itself is never logged; null is printed to show that no credential was
			// given.
			LogConfig.printMessage("AD password: " + (password == null ? null : "******"));
		}

		InitialLdapContext context = new InitialLdapContext(env, null);
		return context;
	}
}
