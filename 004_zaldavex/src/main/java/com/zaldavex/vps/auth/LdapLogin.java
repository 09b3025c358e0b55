package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.auth.LdapAuthentication;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * 通过 LDAP 目录进行登录
 */
public class LdapLogin implements PamLogin {
	public LdapLogin() {
	}

	/**
	 * 用用户的 DN 和密码绑定目录
	 */
	public int login(String dn, String password) {
		LdapAuthentication ldap = VPSConfig.getAuthentication().getLdap();
		if (ldap.getServer() == null || ldap.getServer().length() == 0) return 2;
		// 空密码在 LDAP 中是匿名绑定，不能算作登录成功
		if (dn == null || dn.length() == 0 || password == null || password.length() == 0) return 1;
		try {
			InitialLdapContext context = init(ldap, dn, password);
			context.close();
			return 0;
		} catch (NamingException e) {
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 按 ID 字段在基准 DN 下查找用户，找不到时返回 null
	 */
	public UserData find(String uid) {
		LdapAuthentication ldap = VPSConfig.getAuthentication().getLdap();
		if (uid == null || ldap.getServer() == null || ldap.getServer().length() == 0) return null;
		InitialLdapContext context = null;
		try {
			context = init(ldap, ldap.getAdminName(), ldap.getPassword());
			String idField = field(ldap.getIdField(), "uid");
			ArrayList<UserData> users = search(context, ldap.getBaseDN(),
					"(" + idField + "=" + AdLogin.escapeFilter(uid) + ")", idField,
					field(ldap.getMailField(), "mail"), ldap.getCertField(), ldap.getGroupField(), 1);
			return users.size() > 0 ? users.get(0) : null;
		} catch (NamingException e) {
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			return null;
		} finally {
			close(context);
		}
	}

	/**
	 * 用管理员账号列出 searchDn 下的全部用户（导入用），失败时返回 null
	 */
	public ArrayList<UserData> list(String adminName, String password, String searchDn, String idField, String mailField) {
		LdapAuthentication ldap = VPSConfig.getAuthentication().getLdap();
		if (ldap.getServer() == null || ldap.getServer().length() == 0) return null;
		if (searchDn == null || searchDn.length() == 0) searchDn = ldap.getBaseDN();
		InitialLdapContext context = null;
		try {
			context = init(ldap, adminName, password);
			idField = field(idField, "uid");
			return search(context, searchDn, "(" + idField + "=*)", idField, field(mailField, "mail"),
					ldap.getCertField(), ldap.getGroupField(), 0);
		} catch (NamingException e) {
			if(DebugScheme.isDebugEnabled())e.printStackTrace();
			return null;
		} finally {
			close(context);
		}
	}

	private ArrayList<UserData> search(InitialLdapContext context, String baseDN, String filter, String idField,
			String mailField, String certField, String groupField, long limit) throws NamingException {
		SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, limit, 0, null, false, false);
		NamingEnumeration e = context.search(baseDN == null ? "" : baseDN, filter, ctls);
		ArrayList<UserData> userList = new ArrayList<UserData>();
		while (e.hasMoreElements()) {
			SearchResult sr = (SearchResult)e.nextElement();
			Attributes as = sr.getAttributes();
			UserData userData = new UserData();
			userData.setUserName(value(as.get(idField)));
			userData.setDn(sr.getNameInNamespace());
			String displayName = value(as.get("displayName"));
			userData.setDisplayName(displayName != null ? displayName : value(as.get("cn")));
			userData.setEmail(value(as.get(mailField)));
			if (certField != null && certField.length() > 0) {
				userData.setCert(value(as.get(certField)));
			}
			if (groupField != null && groupField.length() > 0 && as.get(groupField) != null) {
				ArrayList<String> groups = new ArrayList<String>();
				NamingEnumeration gs = as.get(groupField).getAll();
				while (gs.hasMoreElements()) {
					String name = gs.nextElement().toString();
					// 组值为 DN 时取第一个 RDN 的值
					int eq = name.indexOf('=');
					int end = name.indexOf(',');
					if (eq > 0 && end > eq) name = name.substring(eq + 1, end);
					groups.add(name);
				}
				userData.setGroups(groups);
			}
			if (userData.getUserName() == null) continue;
			if(DebugScheme.isDebugEnabled()){
				VPSLogger.log("Name: " + userData.getUserName());
				VPSLogger.log("DN: " + userData.getDn());
				VPSLogger.log("Email: " + userData.getEmail());
			}
			userList.add(userData);
		}
		return userList;
	}

	/**
	 * 二进制值（证书）按 Base64 返回
	 */
	private static String value(Attribute attr) throws NamingException {
		if (attr == null) return null;
		Object o = attr.get();
		if (o instanceof byte[]) return Base64.getEncoder().encodeToString((byte[])o);
		return o == null ? null : o.toString();
	}

	private static String field(String name, String dft) {
		return name == null || name.length() == 0 ? dft : name;
	}

	private static void close(InitialLdapContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
			}
		}
	}

	private InitialLdapContext init(LdapAuthentication ldap, String principal, String password) throws NamingException {
		Hashtable hashtable = new Hashtable();
		hashtable.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		hashtable.put(Context.PROVIDER_URL, "ldap://" + ldap.getServer() + ":" + ldap.getPort());
		hashtable.put("java.naming.ldap.version", "3");
		hashtable.put("java.naming.referral", "ignore");
		if (ldap.getCertField() != null && ldap.getCertField().length() > 0) {
			hashtable.put("java.naming.ldap.attributes.binary", ldap.getCertField());
		}
		if (principal != null && principal.length() > 0 && password != null) {
			hashtable.put(Context.SECURITY_AUTHENTICATION, "simple");
			hashtable.put(Context.SECURITY_PRINCIPAL, principal);
			hashtable.put(Context.SECURITY_CREDENTIALS, password);
		} else {
			hashtable.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		if(DebugScheme.isDebugEnabled()){
			VPSLogger.log("LDAP UserName: " + principal);
		}
		return new InitialLdapContext(hashtable, null);
	}
}
