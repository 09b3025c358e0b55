/*
 * Authenticates users against Active Directory with Kerberos through JAAS, then queries the
 * directory over LDAP bound with the resulting ticket. login and searchUsers each build a
 * LoginContext named KerberosLogin, log in, run a DirectorySearch under the authenticated Subject
 * with Subject.doAs, and log out. login keeps the found UserData in currentUser and returns a
 * status code, while searchUsers returns the search result or throws VPSException. The JAAS and
 * krb5 file paths are set as JVM-wide system properties when the class loads.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.authconfig.ActiveDirectoryConfig;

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

public class KerberosLogin extends ActiveDirectoryAuthenticator {
	static{
		configureKerberos();
	}

    public static void configureKerberos(){
        // Both files sit in the data folder under catalina.home; for example /opt/tomcat gives
        // /opt/tomcat/data/jaas.conf and /opt/tomcat/data/krb5.conf. These properties affect every
        // Kerberos login in the JVM.
        String receiveTempDir = System.getProperty("catalina.home") + System.getProperty("file.separator") + "data" + System.getProperty("file.separator");

        System.setProperty("java.security.auth.login.config", receiveTempDir + "jaas.conf");
        System.setProperty("java.security.krb5.conf", receiveTempDir + "krb5.conf");
    }

    public int login(String username,String password){

        LoginContext loginContext = null;

        try {
            // The name KerberosLogin must match an entry in jaas.conf, and a constructor failure
            // is reported as STATUS_DENIED.
            loginContext = new LoginContext("KerberosLogin",new PasswordCallbackHandler(username,password.toCharArray()));
        } catch (LoginException e) {
            return STATUS_DENIED;
        }

        try {
            // Exceptions from login, the search or logout land in the catches below:
            // SecurityException gives STATUS_DENIED and LoginException gives STATUS_FAILURE.
            loginContext.login();

            ActiveDirectoryConfig config = SystemConfig.getAuthentication().getActiveDirectoryConfig();

            // doAs runs the search with the Subject's Kerberos credentials, which the GSSAPI bind
            // in DirectorySearch uses in place of a password.
            currentUser = (UserData)Subject.doAs(loginContext.getSubject(),new DirectorySearch(DirectorySearch.SEARCH_USER,config.getServer(),config.getRealm(),username));

            loginContext.logout();
        } catch (SecurityException e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }

            return STATUS_DENIED;
        } catch (LoginException e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }
            
            return STATUS_FAILURE;
        }

        return STATUS_SUCCESS;
    }

    public ArrayList searchUsers(String username, String password) throws VPSException {

        LoginContext loginContext = null;
        ArrayList userList;

        try {
            // A failure to build the LoginContext reaches callers as Connect failed, the same
            // message as a SecurityException below.
            loginContext = new LoginContext("KerberosLogin",new PasswordCallbackHandler(username,password.toCharArray()));
        } catch (LoginException e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }
            throw new VPSException("Connect failed");
        }

        try {
            loginContext.login();

            ActiveDirectoryConfig config = SystemConfig.getAuthentication().getActiveDirectoryConfig();

            // SEARCH_GROUPS mode returns the list from DirectorySearch.run, which is null when the
            // LDAP work threw, so callers can receive null.
            userList = (ArrayList)Subject.doAs(loginContext.getSubject(),new DirectorySearch(DirectorySearch.SEARCH_GROUPS,config.getServer(),config.getRealm(),username));

            loginContext.logout();
        } catch (SecurityException e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }

            throw new VPSException("Connect failed");
        } catch (LoginException e) {
            if(DebugScheme.isDebugEnabled()){
                e.printStackTrace();
            }

            throw new VPSException("Authentication failed");
        }

        return userList;
    }

    /**
     * Non-static inner class run through Subject.doAs. searchMode selects either a single lookup
     * by userPrincipalName, which returns UserData or null, or a filtered search that returns an
     * ArrayList.
     */
    class DirectorySearch implements PrivilegedAction {
        static final  int SEARCH_USER = 1;
        static final int SEARCH_GROUPS = 2;
        private int searchMode;
        private String ldapHost;
        private String principal;
        private String domain;

	    public DirectorySearch(int searchMode,String host,String realm,String principal){
            this.searchMode = searchMode;

            this.ldapHost = host;
            this.principal = principal;
            domain = realm;
        }

        public Object run(){
            InitialLdapContext context = null;
            Hashtable properties = new Hashtable();

            // GSSAPI makes the bind use the Kerberos credentials of the Subject passed to doAs.
            // Marking objectGUID as binary makes it come back as a byte array rather than a
            // string.
            properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            properties.put(Context.PROVIDER_URL, "ldap://" + ldapHost);
            properties.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
            properties.put("java.naming.ldap.attributes.binary", "objectGUID");

            ArrayList userList;

            try {
                context = new InitialLdapContext(properties, null);

                String baseDN;
                Attribute attribute = context.getAttributes("").get("defaultNamingContext");

                if (attribute != null) {
                    baseDN = (String) attribute.get();
                } else {
                    // Build the base DN from the realm's domain components
                    StringBuffer dnBuffer = new StringBuffer();
                    // For example, realm EXAMPLE.CORP.COM becomes DC=example,DC=corp,DC=com.
                    String[] dnParts = domain.toLowerCase().split("\\.");
                    for (int i = 0; i < dnParts.length; i++) {
                        if (i > 0) {
                            dnBuffer.append(",");
                        }
                        dnBuffer.append("DC=").append(dnParts[i]);
                    }
                    baseDN = dnBuffer.toString();
                }

                if (DebugScheme.isDebugEnabled()) {
                    System.out.println("baseDN: " + baseDN);
                }

                if(searchMode == SEARCH_USER){
                    UserData userData = null;
                    // Searches the whole subtree below baseDN, returning at most 1000 entries with
                    // no time limit and all attributes.
                    SearchControls searchCtls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1000, 0, null, false, false);
                    // The principal is passed as filter argument {0}, so JNDI escapes filter
                    // characters in it. Only the first match is used, and no match returns null.
                    NamingEnumeration renum = context.search(baseDN, "(userPrincipalName={0})", new Object[]{principal}, searchCtls);

                    if (renum.hasMoreElements()) {
                        SearchResult result = (SearchResult) renum.nextElement();
                        Attributes attributes = result.getAttributes();

                        userData = toUserData(attributes);

                        String name = userData.getUserName();
                        if (DebugScheme.isDebugEnabled()) {
                            LogConfig.printMessage("Name: " + name);
                            LogConfig.printMessage("DisplayName:" + userData.getDisplayName());
                            LogConfig.printMessage("DN: " + userData.getDn());
                            LogConfig.printMessage("Email: " + userData.getEmail());
                        }
                    }

                    return userData;
                }
                else {
                    // Matches entries of any of five person-type object classes, excluding
                    // computer accounts.
                    userList = pagedSearch(context, baseDN, "(&(|(objectClass=user)(objectClass=inetorgperson)(objectClass=person)(objectClass=organizationalperson)(objectClass=ntuser))(!(objectClass=computer)))");
                }
            } catch (IOException e) {
                if(DebugScheme.isDebugEnabled()){
                    e.printStackTrace();
                }
                // Either failure returns null to the doAs caller; the stack trace is printed only
                // in debug mode.
                return null;
            } catch (NamingException e){
                if(DebugScheme.isDebugEnabled()){
                    e.printStackTrace();
                }
                return null;
            } finally {
                // Closes the connection on every path, including the early return of UserData; a
                // failure to close is ignored.
                if(context != null)
                    try {
                        context.close();
                    } catch (NamingException e1) {
                        //ignore such
                    }
            }

            return userList;
        }
    }
}
