/*
 * Gives English text to the message and label fields this class inherits from VPSMessage, setting
 * each one in a private constructor. Because the constructor is private, getInstance is the only
 * way to get an object, and it creates a single instance the first time it is called. The texts
 * are general user messages, registration messages, administration messages named MSG_ADM_, and
 * short labels or sentence fragments that only read as part of a longer sentence.
 */
package com.zaldavex.vps.util;

/**
 * <p>Title: VPSMessage_en.java</p>
 * <p>Description: VPS Message in English Language</p>
 */

public class VPSMessage_en extends VPSMessage {


	/**
	 * Default Constructor
	 */
	private VPSMessage_en() {
		// These are dialog titles. Most message strings below also carry a prefix such as Error:,
		// Warning: or Information: inside their own text, so changing a title does not change
		// those prefixes.
		ERROR_TITLE       			= "Error";
		WARNING_TITLE     			= "Warning";
		INFO_TITLE        			= "Information";
		SUCCESS_TITLE                   = "Success";
		// These are general failure messages. Each one carries a literal Error: prefix, except the
		// invalid-parameters text, which has none.
		BAD_COMMAND       			= "Error: Bad command.";
		MSG_SAVE_DB_ERR   			= "Error: Failed to update DB.";
		MSG_SAVE_FILE_ERR 			= "Error: Failed to write file.";
		MSG_INVALID_PARAMETER 			= "Invalid parameters.";
		MSG_HOST_UPDATE_ERR 			= "Error: Failed to update the host profile.";
		MSG_GET_IP_ERR				= "Error: Failed to get the System IP address.";
		MSG_TARGET_CONNECT_ERR			= "Error: Failed to connect to the target host.";
		MSG_SERVER_ERR				= "Error: Unexcepted server error.";
		MSG_EMAIL_ERR                           = "Error: Send email failure.";
		// Session and user-lookup problems carry a Warning: prefix in their text.
		MSG_USER_ID_ERR             		= "Warning: User ID is not defined.";
		MSG_SESSION_ERR				= "Warning: Your session has expired. Please re-logon.";
		MSG_USER_NOT_EXIST                      = "Warning: User does not exist.";
		// Input-check and login messages mostly carry an Information: prefix. The
		// already-logged-in, unavailable-account and specific-machine messages carry none.
		MSG_SECRET_ANSWER_ERR			= "Information: Incorrect Secret Answer.";
		MSG_USER_ID_EMPT			= "Information: User ID field is empty.";
		MSG_PWD_EMPT				= "Information: Password field is empty.";
		MSG_NEW_PWD_EMPT			= "Information: New Password field is empty.";
		MSG_CONFIRM_PWD_EMPT			= "Information: Re-type new password field is empty.";
		MSG_PWD_NOT_MATCH			= "Information: New password and confirmre-type new password do not match.";
		MSG_LOGIN_ERR				= "Information: Login incorrect: UserID or Password is wrong.";
		MSG_ALREDY_LOGIN			= "User already logged in on another PC.";
		MSG_USR_DISABLED			= "Information: User is currently disabled.";
		MSG_USR_EXPIRED			        = "This account is unavailable currently.";
		MSG_HARDWARE_MISMATCH			= "User can only login on specific machine.";
		MSG_MOD_USER_PROF_FAIL                  = "Failed to modify subuser profile.";
		MSG_ASS_SUBUSER_HOST_OK           	= "Success in assigning hosts to users you manage.";
		MSG_ASS_SUBUSER_HOST_FAIL         	= "Failed to assign hosts to users you manage.";
		MSG_PWD_RESET			        = "Your password has been changed successfully.  Please check your email for the new password and remember to change it the next time you login.";
		// Ends with a colon and a space so a generated password can be appended straight after it.
		MSG_PWD_RESET_RESULT		        = "The new Generate Password is: ";
		MSG_PWD_RESET_FAILED                    = "Cannot send email to your account. Please contact administrator.";
		MSG_CHANG_PWD_FORBIDEN                  = "Change password is forbiden for Active Directory User." ;
	    MSG_EMAIL_ALREADY_EXIST        	        = "The same email address used by another user!";
		// Each registration failure carries the ERROR_REGISTER: prefix in its text. The
		// registration success message at the end of this group does not, so the prefix alone
		// separates failures from success.
		MSG_REGISTER_LINUX_FAILED		= "ERROR_REGISTER: Linux registration failed.";
		MSG_REGISTER_NOT_ALLOWED		= "ERROR_REGISTER: You don't have privilege to register a host.";
		MSG_REGISTER_AUTH_FAILED		= "ERROR_REGISTER: Authentication failed.";
		MSG_REGISTER_USER_NOT_EXIST		= "ERROR_REGISTER: User does not exist.";
		MSG_REGISTER_TIMEOUT			= "ERROR_REGISTER: Timeout! You should input interal full name other than the public URL, reregister please!";
		MSG_REGISTER_HOST_NAME_IN_USE 	        = "ERROR_REGISTER: Host name in use.";
	    // One message is for the overall host limit; the next is for the limit on hosts per user.
	    MSG_REGISTER_HOST_EXCEED_LIMIT          = "ERROR_REGISTER: Exceed max host limitation" ;
	    MSG_REGISTER_HOSTUSER_EXCEED_LIMIT      = "ERROR_REGISTER: Exceed max host per user limitation" ;
		MSG_REGISTER_LINUX_SUCCESS		= "RAP Linux registration successful. Click OK button to close this window and terminate all sessions.";

		// Administration messages start here. Many values end with a trailing space, which only
		// matters when more text is appended, so keep it when editing.
		MSG_ADM_NO_ACTION_CMD  	    = "No action command provided. ";

		MSG_ADM_INVALID_PARAMETER = "Invalid parameter.";

		MSG_ADM_NO_MATCH_USER_ACTION = "No matched user action.";

		MSG_ADM_NO_MATCH_ADM_ACTION  = "No matched admin action.";

		MSG_ADM_NO_MATCH_HOST_ACTION = "No matched host action.";

		MSG_ADM_NO_MATCH_SYS_ACTION  = "No matched system action.";

		MSG_ADM_PW_ERROR    = "Password check failed.";

	        MSG_ADM_OLD_PW_FAIL    = "Old password check failed. ";

	        MSG_ADM_EMPTY_OLD_PW   = "Old password is empty. ";

	        MSG_ADM_PW_UNMATCHED = "Unmatched new password. ";

		MSG_ADM_USER_NOT_EXISTED = "No user exists. ";

		MSG_ADM_NO_HOST_INFO = "No host information provided.";

		MSG_ADM_NO_ADMIN_INFO = "No system admin information";

		MSG_ADM_NO_USER_ID = "User ID is not provided.";

		MSG_ADM_NO_HOST_ID= "Host ID is not provided.";

		MSG_ADM_NO_EMAIL = "User email is not provided.";

		MSG_ADM_INVALID_DATE = "Invalid expiration date format.";

		// Ends with the word user and no punctuation, so it reads as the start of a sentence that
		// a user name can complete.
		MSG_ADM_MOD_USER_PROF_FAIL = "Failed to modify profile information for user";

		MSG_ADM_DEL_USER_FM_DB_FAIL = "Cannot delete user from DB. ";

		MSG_ADM_DEL_HOST_FAILED ="Cannot delete host from DB. ";

		MSG_ADM_EXCEED_USER_LIMIT = "Exceed max user limit!";

		MSG_ADM_SET_NEW_PW_FAIL = "Failed to set new password for user";

		MSG_ADM_NO_HOST_INFO_TO_DISPLAY= "No hosts to display. ";

		MSG_ADM_NO_USER_LOG= "No user log to display. ";

		MSG_ADM_NO_HOST_LOG= "No host log to display. ";

		MSG_ADM_NO_SYS_LOG= "No system log to display";

		MSG_ADM_SYS_INIT_OK = "Your system was initialized successfully! ";

		MSG_ADM_INVALID_SESSION= "Invalid session. ";

		MSG_ADM_SESSION_TIMEOUT= "Session has expired.";

		MSG_ADM_EMAIL_FAIL= "Failed to send email to user. ";

		MSG_ADM_NEW_USER_EMAIL_FAIL= "Failed to send email to new user. ";

		MSG_ADM_INTERNAL_DB_ERROR= "Internal DB error occurs. ";

		MSG_ADM_INTERNAL_ERROR= "Internal error occurs.";

		MSG_ADM_SYS_CONFIG_OK= "System configuration updated successfully! ";


		MSG_ADM_CONFIG_SSO_OK = "Single SignOn updated successfully! " ;

		MSG_ADM_CHANGE_PW_OK = "Success in changing password for system admin." ;

		MSG_ADM_MOD_ADM_PROF_OK = "Seccess in modifying profile for admin . " ;

		// The text tells the administrator that a new certificate takes effect only after a web
		// server restart. Nothing in this class performs that restart.
		MSG_ADM_UPDATE_CERT_OK = "Success in updating certificate. Available only after restart WEB server!";
		MSG_ADM_UPLOAD_CERT_OK = "File Uploaded Successfully\u00a3\u00a1";
		MSG_ADM_CONFIG_SECURID_OK = "Success in configuring RSA SecurID." ;

		MSG_ADM_CONFIG_AD_OK = "Success in configuring Active Directory Server.";

		MSG_ADM_CONFIG_LDAP_OK = "Success in configuring LDAP Server.";

		MSG_ADM_CONFIG_RADIUS_OK = "Success in configuring RADIUS Server.";

		MSG_ADM_CONFIG_CUSTOM_OK = "Success in configuring Acme Authentication Server.";	

		MSG_ADM_CONFIG_CELL_PHONE_OK = "Success in configuring Mobile Authentication Server.";		

		MSG_ADM_DEL_HOST_OK = "Success in deleting host.";

		MSG_ADM_MOD_SYS_CONF_OK = "Success in modifying system config information!";

		MSG_ADM_INVALID_DB_URL = "Invalid database URL!";

		MSG_ADM_MOD_SYS_QUOTA_OK = "Success in modifying system quota limitation.";

		MSG_ADM_ADD_NEW_USER_OK = "Success in adding new user.";

		MSG_ADM_DEL_USER_OK = "Success in deleting user." ;

		MSG_ADM_CHANGE_USER_PW_OK= "Success in changing user password.";

		MSG_ADM_MOD_USER_PROF_OK= "Success in modifying user profile information.";

		MSG_ADM_USER_ALREADY_EXIST = "A user with the same user ID has already existed in system. Please select another userID.";

	    MSG_ADM_GROUP_ALREADY_EXIST = "A group with the same name has already existed in system. Please select another name." ;

		// The store password and the key password get separate messages, so the two failures can
		// be reported apart.
		MSG_ADM_INVALID_KEYSTORE = "Invalid keystore file. Please make sure choose right file.";

		MSG_ADM_INVALID_STORE_PASSWORD = "Invalid keystore password.";

		MSG_ADM_INVALID_KEY_PASSWORD = "Invalid key password.";

		MSG_ADM_NO_ENTRY_IN_STORE = "No certificate entry in keystore.";

		MSG_ADM_INVALID_PKEY_FILE= "Invalid private key file format.";

		MSG_ADM_INVALID_CERT_FILE= "Invalid certificate file format";

		MSG_ADM_WRITE_CERT_FAILED = "Failed to write certificate to system";

		MSG_ADM_UPDATE_VERSION_FAILED = "Failed to update RAP";

		MSG_ADM_DB_RESTORE_OK = "Restore database succeeded.";

		MSG_ADM_RESTORE_VERSION_FAILED = "Failed to restore RAP";

		MSG_ADM_RESTARTING	= "Server is restarting ...";

		MSG_ADM_ACTIVE_USER = "User is available now!";

		// Missing server name and missing server URL each have their own text, separate from the
		// general no-server-info case.
		MSG_ADM_NO_SERVER_INFO = "No server info.";

		MSG_ADM_NO_SERVER_NAME = "No Server Name.";

		MSG_ADM_NO_SERVER_URL = "No Server URL.";

		MSG_ADM_INVALID_SERVER_URL= "Invalid Web Server URL";

		MSG_ADM_ADD_NEW_SERVER_OK = "Sucess in adding new server.";

		MSG_ADM_ADD_NEW_SERVER_FAIL = "Failed to add new server.";

		MSG_ADM_MOD_SERVER_PROF_OK = "Sucess in modifying server." ;

		MSG_ADM_MOD_SERVER_PROF_FAIL = "Failed to modify server.";	

		MSG_ADM_SERVER_EXISTS = "server already exist.";

		MSG_ADM_NO_SERVER_EXISTS = "server does no exists.";


		MSG_ADM_NO_MATCH_SERVER_ACTION = "No matched Server action.";
	    
		MSG_ADM_DEL_SERVER_FAILED = "Failed to delete server.";
	    
		MSG_ADM_DEL_SERVER_OK = "Sucess in deleting server.";
		
		// These are plain labels, not messages. They have no prefix and no final punctuation, so
		// they fit in headings or next to a name.
		SERVER = "Server";
		
		SERVER_NAME = "Server Name";
		
		MSG_ADM_NO_NETWORK_INTERFACE_NAME = "No network interface name.";
		
		MSG_ADM_NO_NETWORK_INTERFACE_IP = "No network interface IP address";
		
		MSG_ADM_NO_NETWORK_INTERFACE_MASK = "No network interface subnet mask";
		
		MSG_ADM_NO_NETWORK_INTERFACE_GATEWAY = "No network interface gateway";
		
		MSG_ADM_CONNECT_SUCCESS = "Success in connecting to target host";
		
		MSG_ADM_CONNECT_FAILED = "Failed to connect to target host";
		
		MSG_ADM_CONNECT_TIMEOUT = "Connect to target host timeout";
		
		MSG_ADM_NO_REMOTE_RAP_NAME = "No remote RAP name.";
		
		MSG_ADM_NO_REMOTE_RAP_IP = "No remote RAP IP.";

		MAIL_SEND_SUCESS = "Message Sent Successfully!";

		// From here to the end the values are labels and fragments such as does not exist. or into
		// DB. that read as sentences only when joined with a name or another fragment. Keep their
		// spacing exactly as it is.
		HOST = "Host";

		DOES_NOT_EXIST = "does not exist.";

		USER_ID = "User ID";

		USER = "User";

        // Starts with a lowercase verb, so it reads as the continuation of a sentence whose
        // subject, such as a user ID, comes first.
        ILLEGAL_USER_ID = "contains illegal character. Please choose another user ID.";

        FAIL_ADD_NEW_USER = "Failed to add new user";

        INTO_DB = "into DB. ";

		ERROR_CODE = "Error Code";

		// Ends with to and a space so the new password can follow. The next fragment starts with
		// but, which continues the same sentence when the email could not be sent.
		MSG_PW_CHANGED = "password has been changed to ";

	    MSG_EMAIL_FAIL = "but the email was failed to sent out to user.";

	    MSG_EMAIL_ADM = "The administrator email is ";
	}

	/**
	 * Stays null until the first getInstance call creates the single instance.
	 */
	private static VPSMessage_en vpsMessageEnInstance;

	/**
	 * Synchronized so two threads making the first call at the same moment cannot both see null
	 * and build two instances. Every later call still takes the class lock.
	 */
	public static synchronized VPSMessage_en getInstance() {
	   	if (vpsMessageEnInstance == null) {
	     	vpsMessageEnInstance = new VPSMessage_en();
	    }
	    return vpsMessageEnInstance;
	}
}
