package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.AuthenticationConfig;
import com.zaldavex.vps.util.KeyDevice;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.authconfig.ActiveDirectoryConfig;
import com.zaldavex.vps.util.authconfig.LdapConfig;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginService
{
	public static UserInfo authenticate(String userName, 
			String password, String signature, String message)
		throws VPSException
	{
		DatabaseManager dbm = null;
		try
		{
			dbm = DatabaseManager.getInstance();

			String newUserName = new String(userName.getBytes("ISO-8859-1"), 
					"");

			UserData userData = new UserData();
			userData.setUserName(newUserName);
			userData.setPassword(password);

			AuthenticationConfig config = SystemConfig.getAuthentication();
			// Try to find it is a database user.
			UserInfo user = dbm.findUserByName(newUserName);
			String authType = null; 
			if(user != null )
			{
				// The stored type tells how the user must be authenticated.
				authType = user.getField(15);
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
				String realm = config.getAdConfig().getRealm();
				if (domain != null && domain.equalsIgnoreCase(realm)) 
				{
					userData.setUserName(newUserName);
					user = dbm.findUserByName(newUserName);
					if (user != null) 
					{
						authType = user.getField(15);
						if (!"2".equals(authType)) 
						{
							return null;
						}
					}
				}
			}

			// Local user
			if("1".equals(authType) && 
					config.isTypeEnabled(""))
			{
				LocalAuthenticator ldapAuth = new LocalAuthenticator();
				if (ldapAuth.login(newUserName, password) == 0)
				{
					String cert = user.getField(16); 
					// null or if the verify signature successfully.
					if(cert == null || cert.length() == 0)
					{
						return user;
					}

					if(checkSignature(cert, signature, message))
					{
						return user;
					}
				}
			}

			ArrayList groups = new ArrayList();
			userData.setGroups(groups);
			// If fails, try by LDAP
			if(config.isTypeEnabled("LDAP"))
			{
				groups.add("LDAP");

				if(user == null)
				{
					LdapAuthenticator ldapAuth = new LdapAuthenticator();
					UserData tmpUser = ldapAuth.findUser(newUserName);
					if(userData == null)
					{
						try
						{
							userData = ldapAuth.findUser(new String(newUserName.getBytes("ISO-8859-1"), 
									""));
						} catch(IOException ex) 
						{	
						}
					}
					if(tmpUser != null)
					{
						if(ldapAuth.login(tmpUser.getDn(), password) == 0)
						{
							userData.setDn(tmpUser.getDn());
							userData.setDisplayName(tmpUser.getDisplayName());
							userData.setEmail(tmpUser.getEmail());
							if(checkSignature(tmpUser.getCert(), signature, message))
							{
								return provisionUser(userData, "3");
							}
						}
					}
				} else if("3".equals(authType))
				{
					// With an LDAP admin account configured, look the user up first.
					LdapAuthenticator ldapAuth = new LdapAuthenticator();
					LdapConfig ldapConfig = SystemConfig.getAuthentication().getLdapConfig();
					if(ldapConfig.getAdminName() != null && ldapConfig.getAdminName().length() > 0 ) 
					{
						UserData tmpUser = ldapAuth.findUser(newUserName);
						if(userData == null)
						{
							try
							{
								userData = ldapAuth.findUser(new String(newUserName.getBytes("ISO-8859-1"), 
										""));
							} catch(IOException ex) 
							{	
							}
						}
						if(tmpUser != null)
						{
							if(ldapAuth.login(tmpUser.getDn(), password) == 0)
							{
								userData.setDn(tmpUser.getDn());
								userData.setDisplayName(tmpUser.getDisplayName());
								userData.setEmail(tmpUser.getEmail());
								if(checkSignature(tmpUser.getCert(), signature, message))
								{
									return provisionUser(userData, "3");
								}
							}
						}
					} else
					{
						String dn = user.getField(3);
						if(dn == null || dn.length() == 0) 
						{
							dn = ldapConfig.getBaseDn();
						} 
						if(ldapAuth.login(dn, password) == 0)
						{
							return user;
						}
					}
				} 
			}

			// If fails, try by Radius.
			if((user == null || "4".equals(authType)) && config.isTypeEnabled("RADIUS"))
			{
				groups.add("RADIUS");

				RadiusLogin login = new RadiusLogin();
				if(login.login(newUserName, password) == 0)
				{
					return provisionUser(userData, "4");
				}
			}

			// If fails, try by Active Directory.
			if((user == null || "2".equals(authType)) && config.isTypeEnabled("ACTIVE_DIRECTORY"))
			{
				ActiveDirectoryConfig adConfig = config.getAdConfig();
				if((user == null) && adConfig.isAutoEnroll() || "2".equals(authType)) 
				{
					ActiveDirectoryAuthenticator ad = null; 
					if("GSSAPI".equalsIgnoreCase(adConfig.getSecurity()))
					{
						ad = new KerberosLogin();
					} else
					{
						ad = new ActiveDirectoryAuthenticator();
					}
					if(ad.login(newUserName, password) == 0)
					{
						if(ad.getCurrentUser() != null)
						{
							userData = ad.getCurrentUser();
							userData.setUserName(newUserName);
							userData.setPassword(password);
						}
						return provisionUser(userData, "2");
					}
				}
			}

			// If fails, try by Rsa Secur ID
			if((user == null || "5".equals(authType)) && config.isTypeEnabled("RSA_SECUR_ID"))
			{
				groups.add("SecurID");

				SecurIdAuthenticator login = new SecurIdAuthenticator();
				if(login.login(newUserName, password) == 0)
				{
					return provisionUser(userData, "5");
				}
			}

			// If fails, try by Custom.
			if((user == null || "0".equals(authType)) && config.isTypeEnabled("CUSTOM"))
			{
				groups.add(SystemConfig.getAuthentication().getCustomConfig().getGroupName());

				AuthenticatorFactory authFactory = new AuthenticatorFactory();
				Authenticator author = authFactory.createAuthenticator();
				if(author != null)
				{
					if(author.login(newUserName, password) == 0)
					{
						return provisionUser(userData, "0");
					}
				}
			}
		} catch(DbException e)
		{
			LogConfig.printError(e);
		} catch(Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(dbm != null) dbm.disconnect();
		}
		return null;	 
	}

	public static UserInfo provisionUser(UserData userData, String authType)
	throws VPSException
	{
		UserInfo user = null;
		DatabaseManager dbm = null;
		// Auto-provisioning the user
		try
		{
			dbm = DatabaseManager.getInstance();

			String name = userData.getUserName().trim();
			String displayName = userData.getDisplayName();
			String email = userData.getEmail();
			String dn = userData.getDn();

			user = dbm.findUserByName(name);
			if(user == null)
			{
				String licenseMode = SystemConfig.getSetting("LICENSE_MODE"); 
				if(!"CONCURRENT_USER_MODE".equals(licenseMode))
				{
					// The current user number.
					long userNo = dbm.countSequences();
					int maxUsers = StringUtil.getIntAt(SystemConfig.getLicensePrefix(), 18);
					if(userNo >= maxUsers)
					{
						throw new VPSException("Exceed max host limitation");
					}
				}

				user = new UserInfo();
				user.setField(1, name);
				user.setField(4, displayName == null ? 
						name : displayName);
				user.setField(3, dn == null ? "" : dn);
				user.setField(6, email == null ? "" : email);
				user.setField(18, "");
				user.setField(15, authType);

				user.setField(12, "1");

				// If the password is kept, save it.
				if(userData.getPassword() != null)
				{
					String clearText = userData.getPassword();
					user.setField(2, StringUtil.encode(100, clearText, "", 20));
				}

				user.setField(11, "1");
				dbm.saveUser(user);

				ArrayList userGroups = userData.getGroups();
				// Groups
				String timeStamp = null;
				ArrayList groups = new ArrayList();
				if(userGroups != null && userGroups.size() > 0)
				{
					ArrayList dbGroups = dbm.getGroups();
					HashMap groupIdMap = new HashMap(dbGroups.size()*2);
					for(int i = 0; i < dbGroups.size(); i ++)
					{
						GroupInfo dbGroup = (GroupInfo)dbGroups.get(i);
						groupIdMap.put(dbGroup.getField(1), dbGroup.getField(0));
					}
					for(int i =0; i < userGroups.size(); i++)
					{
						String groupName = (String)userGroups.get(i);
						if(groupName.length() > 20)
						{
							groupName = groupName.substring(0, 20);
						}

						timeStamp = (String)groupIdMap.get(groupName);
						// not yet exist
						if(timeStamp == null)
						{
							// The group doesn't exist. Create a new one.
							GroupInfo group = new GroupInfo();
							timeStamp = dbm.getTimestamp();
							// Set group info.
							group.setField(0, timeStamp);
							group.setField(1, groupName);

							// Active Directory
							if("2".equals(authType))
							{
								group.setField(3, "2");
							} else
							{
								group.setField(3, "1");
							}
							group.setField(5, "");
							dbm.saveGroup(group);
						}
						groups.add(timeStamp);
					}
				}
				dbm.insertRows(name, groups);
			} else
			{   
				// If the saved password is provided.
				if(userData.getPassword() != null)
				{
					user.setField(2, StringUtil.encode(100, userData.getPassword(), "", 20));
				}
				if(displayName != null)
				{
					user.setField(4, displayName);
				}	
				if(email != null)
				{
					user.setField(6, email);
				}
				dbm.saveUser(user);
			}
			return user;
		} catch(DbException e)
		{
		} finally
		{
			if(dbm != null) dbm.disconnect();
		}
		return null;
	}

	private static boolean checkSignature(String publicKey, String signature, String text) 
	{
		// Compare the signature with public key.
		AuthenticationConfig authConfig = SystemConfig.getAuthentication();
		KeyDevice authDevice = null; 
		String keyType = authConfig.getDbConfig().getKeyType(); 
		String vendor = authConfig.getDbConfig().getVendor(); 
		if(keyType != null && vendor != null)
		{
			ArrayList devices = SystemConfig.getSupportedAuths();
			for(int i = 0; i < devices.size(); i ++)
			{
				KeyDevice dev = (KeyDevice)devices.get(i);
				if(keyType.equals(dev.getKeyType()) 
						&& vendor.equals(dev.getVendor()))
				{
					authDevice = dev;
					break;
				}
			}
		}
		if(authDevice != null && signature != null) 
		{
			try 
			{
				if(publicKey == null) 
				{
					return false; 
				} else
				{
					return authDevice.verifySignature(publicKey, text, signature); 
				}
			} catch(GeneralSecurityException ex) 
			{
				LogConfig.printError(ex); 
				return false; 
			} catch(IOException ex)
			{
				LogConfig.printError(ex); return false;
			}
		} 
		return true; 
	}
}
