/*
 * Provides one lazily built instance whose constructor fills user-facing English texts into fields
 * inherited from ActionMessages, since none are declared here.
 */
package com.zaldavex.vps.util;

public class MessageStrings extends ActionMessages {

	/**
	 * Built on the first getInstance call and reused afterwards.
	 */
	private static MessageStrings instance;  
	
    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized MessageStrings getInstance() {  
        if (instance == null) {  
            instance = new MessageStrings();  
        }  
        return instance;  
    }  
    
    /**
     * Private, so getInstance is the only way in and these assignments run once.
     */
    private MessageStrings() {  
    	
   	 // Error Levels
        levelError = "Error";
        // The level names are bare words; messages that want a level word carry it as their own
        // prefix, such as "Error: ".
        levelWarning = "Warning";
        levelInformation = "Information";
        levelSuccess = "Success";
   	 
   	 // Error messages
        errorBadCommand = "Error: Bad command.";
        // The generic failure texts share the "Error: " prefix and end with a period.
        errorDbUpdate = "Error: Failed to update DB.";
        errorFileWrite = "Error: Failed to write file.";
        invalidParameters = "Invalid parameters.";
   	 
        errorHostProfile = "Error: Failed to update the host profile.";
        errorSystemIpAddress = "Error: Failed to get the System IP address.";
   	 
        errorTargetHostConnect = "Error: Failed to connect to the target host.";
        errorServerUnexpected = "Error: Unexcepted server error.";
        errorEmailSend = "Error: Send email failure.";
   	 // Warning Messages
        warningUserIdUndefined = "Warning: User ID is not defined.";
        // Warning texts follow the same pattern with a "Warning: " prefix.
        warningSessionExpired = "Warning: Your session has expired. Please re-logon.";
        warningUserNotExist = "Warning: User does not exist.";
   	 
   	 // Information message
        infoIncorrectSecretAnswer = "Information: Incorrect Secret Answer.";
        // Each Information text names the field or check that failed, so the user knows which
        // input to correct.
        infoUserIdEmpty = "Information: User ID field is empty.";
        infoPasswordEmpty = "Information: Password field is empty.";
        infoNewPasswordEmpty = "Information: New Password field is empty.";
        infoRetypePasswordEmpty = "Information: Re-type new password field is empty.";
        infoPasswordMismatch = "Information: New password and confirmre-type new password do not match.";
        infoLoginIncorrect = "Information: Login incorrect: UserID or Password is wrong.";
        // From here on, texts drop the level prefix used just above.
        userAlreadyLoggedIn = "User already logged in on another PC.";
        infoUserDisabled = "Information: User is currently disabled.";
        accountUnavailable = "This account is unavailable currently.";
        loginSpecificMachineOnly = "User can only login on specific machine.";
       
        // The subuser and host-assignment texts pair a failure with a success for the same action.
        errorSubuserProfile = "Failed to modify subuser profile.";
        successAssignHostsToUsers = "Success in assigning hosts to users you manage.";
        errorAssignHosts = "Failed to assign hosts to users you manage.";
   	 
        successPasswordChanged = "Your password has been changed successfully.  Please check your email for the new password and remember to change it the next time you login.";
        // Ends with ": ", so a value appended directly follows after a space.
        generatedPasswordMessage = "The new Generate Password is: ";
        errorEmailToAccount = "Cannot send email to your account. Please contact administrator.";
        errorAdPasswordChange = "Change password is forbiden for Active Directory User.";
        errorEmailInUse = "The same email address used by another user!";
   	 
   	 // RAP Linux Register
        errorRegisterLinux = "ERROR_REGISTER: Linux registration failed.";
        // Every registration failure shares the "ERROR_REGISTER: " prefix, so a test for that
        // prefix matches any of them.
        errorRegisterPrivilege = "ERROR_REGISTER: You don't have privilege to register a host.";
        errorRegisterAuth = "ERROR_REGISTER: Authentication failed.";
        errorRegisterUserNotExist = "ERROR_REGISTER: User does not exist.";
   	 
        errorRegisterTimeout = "ERROR_REGISTER: Timeout! You should input interal full name other than the public URL, reregister please!";
        errorRegisterHostInUse = "ERROR_REGISTER: Host name in use.";
        errorRegisterHostLimit = "ERROR_REGISTER: Exceed max host limitation";
        errorRegisterHostPerUserLimit = "ERROR_REGISTER: Exceed max host per user limitation";
   	 
        // The one success text of the registration group, and it lacks that prefix.
        successRegisterLinux = "RAP Linux registration successful. Click OK button to close this window and terminate all sessions.";
   	 // Processor Output
        errorNoActionCommand = "No action command provided. ";
        // The processor texts are short and mostly unprefixed; several end with a space after the
        // period.
        errorInvalidParameter = "Invalid parameter.";
        errorNoUserAction = "No matched user action.";
        errorNoAdminAction = "No matched admin action.";
        errorNoHostAction = "No matched host action.";
        errorNoSystemAction = "No matched system action.";
   	 
       errorPasswordCheck = "Password check failed.";
       // These password texts and errorNoUserExists end with a space, so text appended directly
       // still reads as a new sentence; keep that space when editing.
       errorOldPasswordCheck = "Old password check failed. ";
       errorOldPasswordEmpty = "Old password is empty. ";
       errorUnmatchedNewPassword = "Unmatched new password. ";
       errorNoUserExists = "No user exists. ";
   	 
       errorNoHostInfo = "No host information provided.";
       errorNoSystemAdminInfo = "No system admin information";
       errorUserIdNotProvided = "User ID is not provided.";
       errorHostIdNotProvided = "Host ID is not provided.";
       errorUserEmailNotProvided = "User email is not provided.";
       errorInvalidExpirationDate = "Invalid expiration date format.";
   	 
       // errorProfileModify and errorSetPassword end without a period, so anything joined after
       // them continues the same sentence.
       errorProfileModify = "Failed to modify profile information for user";
       errorUserDbDelete = "Cannot delete user from DB. ";
       errorHostDbDelete = "Cannot delete host from DB. ";
       errorUserLimit = "Exceed max user limit!";
       errorSetPassword = "Failed to set new password for user";
   	 
       // Three of these display texts end in a space and noSystemLogToDisplay does not, which
       // matters when something is appended.
       noHostsToDisplay = "No hosts to display. ";
       noUserLogToDisplay = "No user log to display. ";
       noHostLogToDisplay = "No host log to display. ";
       noSystemLogToDisplay = "No system log to display";
   	 
       // Both session texts and this success text are separate messages, though sessionExpired
       // carries no trailing space.
       successSystemInitialized = "Your system was initialized successfully! ";
       errorInvalidSession = "Invalid session. ";
       sessionExpired = "Session has expired.";
   	 
       errorEmailToUser = "Failed to send email to user. ";
       errorEmailToNewUser = "Failed to send email to new user. ";
       errorInternalDb = "Internal DB error occurs. ";
       errorInternal = "Internal error occurs.";
   	 
       // These two success texts end with a trailing space after the exclamation mark.
       successSystemConfigUpdated = "System configuration updated successfully! ";
       successSsoUpdated = "Single SignOn updated successfully! ";
   	 
       successAdminPasswordChanged = "Success in changing password for system admin.";
       successAdminProfileModified = "Seccess in modifying profile for admin . ";
       successCertificateUpdated = "Success in updating certificate. Available only after restart WEB server!";
   	 
       fileUploadSuccess = "File Uploaded Successfully\u00a3\u00a1";
       successRsaConfigured = "Success in configuring RSA SecurID.";
       successAdConfigured = "Success in configuring Active Directory Server.";
       successLdapConfigured = "Success in configuring LDAP Server.";
       successRadiusConfigured = "Success in configuring RADIUS Server.";
       successSunyardConfigured = "Success in configuring Sunyard Authentication Server.";
       successMobileAuthConfigured = "Success in configuring Mobile Authentication Server.";
       
       successHostDeleted = "Success in deleting host.";
       successSystemConfigModified = "Success in modifying system config information!";
       errorInvalidDbUrl = "Invalid database URL!";
   	 
       // The quota and user-management success texts each end with a period and no trailing space.
       successQuotaModified = "Success in modifying system quota limitation.";
   	 
       successUserAdded = "Success in adding new user.";
       successUserDeleted = "Success in deleting user.";
       successUserPasswordChanged = "Success in changing user password.";
       successUserProfileModified = "Success in modifying user profile information.";
       errorUserIdExists = "A user with the same user ID has already existed in system. Please select another userID.";
       errorGroupNameExists = "A group with the same name has already existed in system. Please select another name.";
   	 
       // Keystore and certificate texts cover the distinct failures of loading a key store, its
       // key and its certificate.
       errorInvalidKeystore = "Invalid keystore file. Please make sure choose right file.";
       errorInvalidKeystorePassword = "Invalid keystore password.";
       errorInvalidKeyPassword = "Invalid key password.";
       errorNoCertificateEntry = "No certificate entry in keystore.";
       errorInvalidPrivateKeyFormat = "Invalid private key file format.";
       errorInvalidCertificateFormat = "Invalid certificate file format";
       errorCertificateWrite = "Failed to write certificate to system";
   	
       // Restore and restart texts; serverRestarting ends with an ellipsis rather than a period.
       errorRapUpdate = "Failed to update RAP";
       successDbRestore = "Restore database succeeded.";
       errorRapRestore = "Failed to restore RAP";
       serverRestarting = "Server is restarting ...";
       userAvailable = "User is available now!";
   	 
   	 // server managment messages
         errorNoServerInfo = "No server info.";
         // Server management texts: missing name and URL checks first, then add, modify and delete
         // results.
         errorNoServerName = "No Server Name.";
         errorNoServerUrl = "No Server URL.";
         errorInvalidServerUrl = "Invalid Web Server URL";
         successServerAdded = "Sucess in adding new server.";
         errorServerAdd = "Failed to add new server.";
         successServerModified = "Sucess in modifying server.";
         errorServerModify = "Failed to modify server.";
         errorServerExists = "server already exist.";
         errorServerNotExists = "server does no exists.";
         errorNoServerAction = "No matched Server action.";
         errorServerDelete = "Failed to delete server.";
         successServerDeleted = "Sucess in deleting server.";
         // These two are bare labels without punctuation.
         serverLabel = "Server";
         serverNameLabel = "Server Name";
          
        // Network interface and remote RAP messages
         errorNoInterfaceName = "No network interface name.";
         // Unlike errorNoInterfaceName, these interface texts end without a period.
         errorNoInterfaceIp = "No network interface IP address";
         errorNoSubnetMask = "No network interface subnet mask";
         errorNoGateway = "No network interface gateway";
         successTargetConnect = "Success in connecting to target host";
         errorTargetConnect = "Failed to connect to target host";
         errorTargetConnectTimeout = "Connect to target host timeout";
      
         errorNoRemoteRapName = "No remote RAP name.";
         errorNoRemoteRapIp = "No remote RAP IP.";
         
     // Mail Messages
         messageSent = "Message Sent Successfully!";
         
     // Other Messages
         
         hostLabel = "Host";
         // The labels and suffixes here are fragments. Suffixes start lower-case with no leading
         // space. passwordChangedTo, intoDbSuffix and adminEmailPrefix end with a space, so a
         // caller joining pieces must add the spaces between label and suffix.
         doesNotExistSuffix = "does not exist.";
         userIdLabel = "User ID";
         userLabel = "User";
         illegalUserIdSuffix = "contains illegal character. Please choose another user ID.";
         errorAddUser = "Failed to add new user";
         intoDbSuffix = "into DB. ";
         errorCodeLabel = "Error Code";
         passwordChangedTo = "password has been changed to ";
         // Starts with "but" and no leading space, so it only reads as the tail of a longer
         // sentence.
         emailFailedSuffix = "but the email was failed to sent out to user.";
         adminEmailPrefix = "The administrator email is ";
   }
}
