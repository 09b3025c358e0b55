/*
 * Decides how a login attempt is authenticated and stores users that an outside source accepts in
 * the local database. doLogin looks the name up through DbHelper: a stored user's USER_SOURCE
 * value selects one method, while an unknown name is tried against the enabled LDAP, RADIUS,
 * Active Directory, SecurID and custom methods in that order. A success through one of those
 * methods goes through saveUser, which creates or updates the UserInfo row and its groups.
 * checkSignature adds an optional challenge-signature check to database and LDAP logins.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.ExternalAuthentication;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginHelper
{
	/**
	 * Returns the accepted UserInfo, or null when no method succeeds or any exception is caught,
	 * the quota VPSException from saveUser included; the DbHelper obtained here is closed in the
	 * finally block.
	 */
	public static UserInfo doLogin(String userName, 
			String password, String challenge, String signature)
		throws VPSException
	{
		DbHelper dbm = null;
		try
		{
			dbm = DbHelper.getInstance();

			// Reads the name's ISO-8859-1 bytes as GBK, so GBK bytes that were decoded as Latin-1
			// become the intended characters again; ASCII names stay the same.
			String newUserName = new String(userName.getBytes("ISO-8859-1"), 
					"GBK");

			UserData userData = new UserData();
			userData.setUserName(newUserName);
			userData.setPassword(password);

			Authentication config = VPSConfig.getAuthentication();
			// Try to find it is a database user.
			UserInfo user = dbm.getUser(newUserName);
			String authType = null; 
			if(user != null )
			{
				// The stored type tells how the user must be authenticated.
				authType = user.get(UserInfo.USER_SOURCE);
			} else
			{
				String domain = null; 
				if(newUserName.indexOf("\\") > 0) 
				{
					domain = newUserName.substring(0, newUserName.indexOf("\\"));
					newUserName = newUserName.substring(newUserName.indexOf("\\")+1);
				}
				if(newUserName.indexOf("@") > 0) 
				{
					domain = newUserName.substring(newUserName.indexOf("@")+1);
					if(domain.indexOf(".") >= 0)
					{
						domain = domain.substring(0, domain.indexOf("."));
					}
					newUserName = newUserName.substring(0, newUserName.indexOf("@"));
				}

				// If you form user name exactly as: DOMAIN\name or name@domain
				String realm = config.getAd().getRealm();
				// The short name replaces the stored one only when the domain equals the AD realm
				// ignoring case. A stored user with that short name whose source is not 2 ends the
				// login with null. When the domain does not match, newUserName stays stripped for
				// the later methods while userData keeps the full name.
				if (domain != null && domain.equalsIgnoreCase(realm)) 
				{
					userData.setUserName(newUserName);
					user = dbm.getUser(newUserName);
					if (user != null) 
					{
						authType = user.get(UserInfo.USER_SOURCE);
						if (!"2".equals(authType)) 
						{
							return null;
						}
					}
				}
			}

			// Local user
			if("1".equals(authType) && 
					config.isEnabled(Authentication.DB))
			{
				// A stored certificate adds the signature check. Failing here drops through to the
				// later blocks, none of which act for source 1, so the result is null.
				DbLogin dbLogin = new DbLogin();
				if (dbLogin.login(newUserName, password) == PamLogin.STATUS_SUCCESS)
				{
					String cert = user.get(UserInfo.CERTIFICATE); 
					// null or if the verify signature successfully.
					if(cert == null || cert.length() == 0)
					{
						return user;
					}

					if(checkSignature(cert, challenge, signature))
					{
						return user;
					}
				}
			}

			// The same list is held by userData and receives the name of each method tried, which
			// saveUser then turns into groups. If AD returns its own UserData, that object and its
			// groups replace userData.
			ArrayList groups = new ArrayList();
			userData.setGroups(groups);
			// If fails, try by LDAP
			if(config.isEnabled("LDAP"))
			{
				groups.add("LDAP");

				// An unknown user is first looked up in the directory, and the bind uses the DN
				// found there; on success the profile fields come from that entry and the user is
				// saved with source 3.
				if(user == null)
				{
					LdapLogin ldapAuth = new LdapLogin();
					UserData tmpUser = ldapAuth.find(newUserName);
					if(userData == null)
					{
						try
						{
							userData = ldapAuth.find(new String(newUserName.getBytes("ISO-8859-1"), 
									"GBK"));
						} catch(IOException ex) 
						{	
						}
					}
					if(tmpUser != null)
					{
						if(ldapAuth.login(tmpUser.getDn(), password) == PamLogin.STATUS_SUCCESS)
						{
							userData.setDn(tmpUser.getDn());
							userData.setDisplayName(tmpUser.getDisplayName());
							userData.setEmail(tmpUser.getEmail());
							// checkSignature returns true when no extra device is configured, so
							// in that case the bind alone decides.
							if(checkSignature(tmpUser.getCert(), challenge, signature))
							{
								return saveUser(userData, "3");
							}
						}
					}
				} else if("3".equals(authType))
				{
					// With an LDAP admin account configured, look the user up first.
					LdapLogin ldapAuth = new LdapLogin();
					LdapAuthentication ldapConfig = VPSConfig.getAuthentication().getLdap();
					// Without an admin name, the stored LAST_NAME, which saveUser fills with the
					// DN, is the bind DN, and the configured base DN is the fallback when it is
					// empty.
					if(ldapConfig.getAdminName() != null && ldapConfig.getAdminName().length() > 0 ) 
					{
						UserData tmpUser = ldapAuth.find(newUserName);
						if(userData == null)
						{
							try
							{
								userData = ldapAuth.find(new String(newUserName.getBytes("ISO-8859-1"), 
										"GBK"));
							} catch(IOException ex) 
							{	
							}
						}
						if(tmpUser != null)
						{
							if(ldapAuth.login(tmpUser.getDn(), password) == PamLogin.STATUS_SUCCESS)
							{
								userData.setDn(tmpUser.getDn());
								userData.setDisplayName(tmpUser.getDisplayName());
								userData.setEmail(tmpUser.getEmail());
								if(checkSignature(tmpUser.getCert(), challenge, signature))
								{
									return saveUser(userData, "3");
								}
							}
						}
					} else
					{
						String dn = user.get(UserInfo.LAST_NAME);
						if(dn == null || dn.length() == 0) 
						{
							dn = ldapConfig.getBaseDN();
						} 
						if(ldapAuth.login(dn, password) == PamLogin.STATUS_SUCCESS)
						{
							return user;
						}
					}
				} 
			}

			// If fails, try by Radius.
			if((user == null || "4".equals(authType)) && config.isEnabled("RADIUS"))
			{
				// The method name is added before the attempt so a new user ends up in that group;
				// stored users reach this only with source 4.
				groups.add("RADIUS");

				RadiusLogin login = new RadiusLogin();
				if(login.login(newUserName, password) == PamLogin.STATUS_SUCCESS)
				{
					return saveUser(userData, "4");
				}
			}

			// If fails, try by Active Directory.
			if((user == null || "2".equals(authType)) && config.isEnabled("ACTIVE_DIRECTORY"))
			{
				AdAuthentication adConfig = config.getAd();
				// && binds tighter than ||, so this is (unknown user and auto-enroll on) or source
				// 2: unknown users need auto-enroll, stored AD users do not.
				if((user == null) && adConfig.isAutoEnroll() || "2".equals(authType)) 
				{
					AdLogin ad = null; 
					// A GSSAPI setting selects KerberosLogin; any other value uses AdLogin.
					if("GSSAPI".equalsIgnoreCase(adConfig.getAuthenticationType()))
					{
						ad = new KerberosLogin();
					} else
					{
						ad = new AdLogin();
					}
					if(ad.login(newUserName, password) == PamLogin.STATUS_SUCCESS)
					{
						if(ad.getUserData() != null)
						{
							// The directory's record replaces the local one, but the typed name
							// and password are put back so the row is keyed by the login name and
							// the password is kept.
							userData = ad.getUserData();
							userData.setUserName(newUserName);
							userData.setPassword(password);
						}
						return saveUser(userData, "2");
					}
				}
			}

			// If fails, try by Rsa Secur ID
			if((user == null || "5".equals(authType)) && config.isEnabled("RSA_SECUR_ID"))
			{
				groups.add("SecurID");

				SecurIdLogin login = new SecurIdLogin();
				if(login.login(newUserName, password) == PamLogin.STATUS_SUCCESS)
				{
					return saveUser(userData, "5");
				}
			}

			// If fails, try by Custom.
			if((user == null || "0".equals(authType)) && config.isEnabled("CUSTOM"))
			{
				// The group is named after the configured custom method.
				groups.add(VPSConfig.getAuthentication().getCustom().getName());

				CustomLoginFactory authFactory = new CustomLoginFactory();
				PamLogin customLogin = authFactory.getCustomLogin();
				if(customLogin != null)
				{
					if(customLogin.login(newUserName, password) == PamLogin.STATUS_SUCCESS)
					{
						return saveUser(userData, "0");
					}
				}
			}
		} catch(DbException e)
		{
			VPSLogger.log(e);
		} catch(Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(dbm != null) dbm.close();
		}
		return null;	 
	}

	/**
	 * Creates the row on first login and, for an existing user, updates only password, display
	 * name and email. A DbException gives null; the user quota check throws VPSException.
	 */
	public static UserInfo saveUser(UserData userData, String authType)
	throws VPSException
	{
		UserInfo user = null;
		DbHelper dbm = null;
		// Auto-provisioning the user
		try
		{
			dbm = DbHelper.getInstance();

			// The trimmed name is both lookup key and USER_ID, so " jdoe" and "jdoe" reach the
			// same row.
			String name = userData.getUserName().trim();
			String displayName = userData.getDisplayName();
			String email = userData.getEmail();
			String dn = userData.getDn();

			user = dbm.getUser(name);
			if(user == null)
			{
				String licenseMode = VPSConfig.getAttribute("LICENSE_MODE"); 
				// Outside CONCURRENT_USER_MODE a new user is refused once the count reaches the
				// limit from VPSUtility.myDecrypt: with a limit of 50 and 50 stored users the next
				// one fails before anything is written.
				if(!"CONCURRENT_USER_MODE".equals(licenseMode))
				{
					// The current user number.
					long userNo = dbm.getUserCount();
					int maxUsers = VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), VPSConfig.QUOTA_MAX_USERS);
					if(userNo >= maxUsers)
					{
						throw new VPSException("Exceed max host limitation");
					}
				}

				user = new UserInfo();
				user.set(UserInfo.USER_ID, name);
				user.set(UserInfo.FIRST_NAME, displayName == null ? 
						name : displayName);
				// LAST_NAME holds the DN, which doLogin later uses as the LDAP bind DN.
				user.set(UserInfo.LAST_NAME, dn == null ? "" : dn);
				user.set(UserInfo.EMAIL, email == null ? "" : email);
				user.set(UserInfo.ACTIVE, "Y");
				user.set(UserInfo.USER_SOURCE, authType);

				user.set(UserInfo.AUTH_TYPE, "1");

				// If the password is kept, save it.
				if(userData.getPassword() != null)
				{
					String clearText = userData.getPassword();
					user.set(UserInfo.PASSWORD, VPSUtility.myCrypto(100, clearText, "", 20));
				}

				user.set(UserInfo.USER_TYPE, "1");
				dbm.saveUser(user);

				ArrayList userGroups = userData.getGroups();
				// Groups
				String groupId = null;
				ArrayList<String> groups = new ArrayList<String>();
				if(userGroups != null && userGroups.size() > 0)
				{
					ArrayList<GroupInfo> dbGroups = dbm.getGroups();
					// Maps existing group names to ids so each incoming name is resolved by one
					// lookup.
					HashMap groupIdMap = new HashMap(dbGroups.size()*2);
					for(int i = 0; i < dbGroups.size(); i ++)
					{
						GroupInfo dbGroup = dbGroups.get(i);
						groupIdMap.put(dbGroup.get(GroupInfo.GROUP_NAME), dbGroup.get(GroupInfo.GROUP_ID));
					}
					for(int i =0; i < userGroups.size(); i++)
					{
						String groupName = (String)userGroups.get(i);
						// Cut to 20 characters before lookup and creation, so two names sharing
						// their first 20 characters resolve to one group.
						if(groupName.length() > 20)
						{
							groupName = groupName.substring(0, 20);
						}

						groupId = (String)groupIdMap.get(groupName);
						// not yet exist
						if(groupId == null)
						{
							// The group doesn't exist. Create a new one.
							GroupInfo group = new GroupInfo();
							// A new group gets a fresh id and type 2 for AD logins, 1 otherwise.
							// It is not put into groupIdMap, so the same name appearing again in
							// this list creates another group.
							groupId = dbm.getNextId();
							// Set group info.
							group.set(GroupInfo.GROUP_ID, groupId);
							group.set(GroupInfo.GROUP_NAME, groupName);

							// Active Directory
							if("2".equals(authType))
							{
								group.set(GroupInfo.GROUP_TYPE, "2");
							} else
							{
								group.set(GroupInfo.GROUP_TYPE, "1");
							}
							group.set(GroupInfo.STATUS, "");
							dbm.saveGroup(group);
						}
						groups.add(groupId);
					}
				}
				// Runs even with an empty list when the user brought no groups.
				dbm.assignGroups(name, groups);
			} else
			{   
				// If the saved password is provided.
				if(userData.getPassword() != null)
				{
					user.set(UserInfo.PASSWORD, VPSUtility.myCrypto(100, userData.getPassword(), "", 20));
				}
				if(displayName != null)
				{
					user.set(UserInfo.FIRST_NAME, displayName);
				}	
				if(email != null)
				{
					user.set(UserInfo.EMAIL, email);
				}
				// Source, DN and group memberships of an existing user are left as stored.
				dbm.saveUser(user);
			}
			return user;
		} catch(DbException e)
		{
		} finally
		{
			if(dbm != null) dbm.close();
		}
		return null;
	}

	/**
	 * Returns true when no matching extra-auth device is configured or no challenge is given, so a
	 * signature is required only when both exist; then a null key or a verification error gives
	 * false.
	 */
	private static boolean checkSignature(String publicKey, String challenge, String signature) 
	{
		// Compare the signature with public key.
		Authentication authConfig = VPSConfig.getAuthentication();
		ExternalAuthentication authDevice = null; 
		String keyType = authConfig.getDb().getExtraAuthType(); 
		String vendor = authConfig.getDb().getExtraAuthName(); 
		if(keyType != null && vendor != null)
		{
			ArrayList<ExternalAuthentication> devices = VPSConfig.getSupportedAuth();
			// Takes the first supported device whose type and name both equal the configured
			// extra-auth settings.
			for(int i = 0; i < devices.size(); i ++)
			{
				ExternalAuthentication dev = devices.get(i);
				if(keyType.equals(dev.getType()) 
						&& vendor.equals(dev.getName()))
				{
					authDevice = dev;
					break;
				}
			}
		}
		if(authDevice != null && challenge != null) 
		{
			try 
			{
				if(publicKey == null) 
				{
					return false; 
				} else
				{
					return authDevice.verifySignature(publicKey, signature, challenge); 
				}
			} catch(GeneralSecurityException ex) 
			{
				VPSLogger.log(ex); 
				return false; 
			} catch(IOException ex)
			{
				VPSLogger.log(ex); return false;
			}
		} 
		return true; 
	}
}
