/*
 * Declares the application's user-facing texts as public String fields: titles, end-user errors,
 * registration results, administration errors and confirmations, and certificate, server and
 * network interface messages. The class is abstract and declares no methods, so values come only
 * from a subclass or from code that assigns the fields. Any field left unassigned reads as null.
 */
package com.zaldavex.vps.util;

/**
 * There is no constructor or accessor; callers read the fields directly, and because the fields
 * are not final, any holder of an instance can change them.
 */
public abstract class VPSMessage {
	
	/**
	 * All fields are instance fields, not static, so each object of a subclass carries its own set
	 * of texts.
	 */
	public String ERROR_TITLE;
	
	public String WARNING_TITLE;
	
	public String INFO_TITLE;
	
	public String SUCCESS_TITLE;

	public String BAD_COMMAND;
	
	// Error messages 
	public String MSG_SAVE_DB_ERR;
	public String MSG_SAVE_FILE_ERR;
	public String MSG_INVALID_PARAMETER;
	public String MSG_HOST_UPDATE_ERR;
	public String MSG_GET_IP_ERR;
	public String MSG_TARGET_CONNECT_ERR;
	public String MSG_SERVER_ERR;
	public String MSG_USER_ID_ERR;
	public String MSG_SESSION_ERR;
	public String MSG_USER_NOT_EXIST;
	public String MSG_EMAIL_ERR;
	public String MSG_SECRET_ANSWER_ERR;
	public String MSG_USER_ID_EMPT;
	public String MSG_PWD_EMPT;
	public String MSG_NEW_PWD_EMPT;
	public String MSG_PWD_NOT_MATCH;
	public String MSG_CONFIRM_PWD_EMPT;
	public String MSG_LOGIN_ERR;
	public String MSG_ALREDY_LOGIN;
	public String MSG_USR_DISABLED;
	public String MSG_HARDWARE_MISMATCH;
	public String MSG_USR_EXPIRED;
	public String MSG_MOD_USER_PROF_FAIL;
	public String MSG_ASS_SUBUSER_HOST_OK;
	public String MSG_ASS_SUBUSER_HOST_FAIL;
	public String MSG_PWD_RESET;
	public String MSG_PWD_RESET_RESULT;
	public String MSG_PWD_RESET_FAILED;
	public String MSG_CHANG_PWD_FORBIDEN;
	public String MSG_EMAIL_ALREADY_EXIST;
	
	// New user registration related messages
	public String MSG_REGISTER_LINUX_FAILED;
	public String MSG_REGISTER_NOT_ALLOWED;
	public String MSG_REGISTER_AUTH_FAILED;
	public String MSG_REGISTER_USER_NOT_EXIST;
	public String MSG_REGISTER_TIMEOUT;
	public String MSG_REGISTER_HOST_NAME_IN_USE;
	public String MSG_REGISTER_HOST_EXCEED_LIMIT;
	public String MSG_REGISTER_HOSTUSER_EXCEED_LIMIT;
	
	// Report register OK
	public String MSG_REGISTER_LINUX_SUCCESS;
	
	
	// administration error messages
	public String MSG_ADM_NO_ACTION_CMD = "No action command provided. ";
	/**
	 * Apart from MSG_ADM_NO_ACTION_CMD just above, which defaults to an English sentence, no field
	 * in this class has an initializer.
	 */
	public String MSG_ADM_INVALID_PARAMETER;	
	public String MSG_ADM_NO_MATCH_USER_ACTION; 
	public String MSG_ADM_NO_MATCH_ADM_ACTION;
	public String MSG_ADM_NO_MATCH_HOST_ACTION;
	public String MSG_ADM_NO_MATCH_SYS_ACTION;
	public String MSG_ADM_PW_ERROR;
	public String MSG_ADM_OLD_PW_FAIL; 
	public String MSG_ADM_EMPTY_OLD_PW;
	public String MSG_ADM_PW_UNMATCHED; 
	public String MSG_ADM_USER_NOT_EXISTED; 
	public String MSG_ADM_NO_HOST_INFO; 
	public String MSG_ADM_NO_ADMIN_INFO; 
	public String MSG_ADM_NO_USER_ID;
	public String MSG_ADM_NO_HOST_ID;
	public String MSG_ADM_NO_EMAIL; 
	public String MSG_ADM_INVALID_DATE; 
	public String MSG_ADM_MOD_USER_PROF_FAIL; 
	public String MSG_ADM_DEL_USER_FM_DB_FAIL; 
	public String MSG_ADM_DEL_HOST_FAILED;
	public String MSG_ADM_EXCEED_USER_LIMIT; 
	public String MSG_ADM_SET_NEW_PW_FAIL; 
	public String MSG_ADM_NO_HOST_INFO_TO_DISPLAY; 
	public String MSG_ADM_NO_USER_LOG;
	public String MSG_ADM_NO_HOST_LOG;
	public String MSG_ADM_NO_SYS_LOG; 
	public String MSG_ADM_SYS_INIT_OK;
	public String MSG_ADM_INVALID_SESSION;
	public String MSG_ADM_SESSION_TIMEOUT;
	public String MSG_ADM_EMAIL_FAIL;
	public String MSG_ADM_NEW_USER_EMAIL_FAIL;
	public String MSG_ADM_INTERNAL_DB_ERROR;
	public String MSG_ADM_INTERNAL_ERROR;
	
	// administration OK messages
	public String MSG_ADM_SYS_CONFIG_OK;
	public String MSG_ADM_CONFIG_SSO_OK; 
	public String MSG_ADM_CHANGE_PW_OK;
	public String MSG_ADM_MOD_ADM_PROF_OK;
	public String MSG_ADM_UPDATE_CERT_OK; 
	public String MSG_ADM_UPLOAD_CERT_OK;
	public String MSG_ADM_CONFIG_SECURID_OK;
	public String MSG_ADM_CONFIG_AD_OK;
	public String MSG_ADM_CONFIG_LDAP_OK;
	public String MSG_ADM_CONFIG_RADIUS_OK;
	public String MSG_ADM_CONFIG_CUSTOM_OK;
	public String MSG_ADM_CONFIG_CELL_PHONE_OK;
	public String MSG_ADM_DEL_HOST_OK;
	public String MSG_ADM_MOD_SYS_CONF_OK;
	public String MSG_ADM_INVALID_DB_URL;
	public String MSG_ADM_MOD_SYS_QUOTA_OK;
	public String MSG_ADM_ADD_NEW_USER_OK;
	public String MSG_ADM_DEL_USER_OK; 
	public String MSG_ADM_CHANGE_USER_PW_OK;
	public String MSG_ADM_MOD_USER_PROF_OK;
	public String MSG_ADM_USER_ALREADY_EXIST;
	public String MSG_ADM_GROUP_ALREADY_EXIST;
	
	//Certificate Messages
	public String MSG_ADM_INVALID_KEYSTORE;
	public String MSG_ADM_INVALID_STORE_PASSWORD;
	public String MSG_ADM_INVALID_KEY_PASSWORD;
	public String MSG_ADM_NO_ENTRY_IN_STORE;
	public String MSG_ADM_INVALID_PKEY_FILE;
	public String MSG_ADM_INVALID_CERT_FILE;
	public String MSG_ADM_WRITE_CERT_FAILED;
	
	public String MSG_ADM_UPDATE_VERSION_FAILED;
	
	public String MSG_ADM_DB_RESTORE_OK;
	public String MSG_ADM_RESTORE_VERSION_FAILED;
	public String MSG_ADM_RESTARTING;
	public String MSG_ADM_ACTIVE_USER;
	
	public String MSG_ADM_NO_SERVER_INFO;
	public String MSG_ADM_NO_SERVER_NAME;
	public String MSG_ADM_NO_SERVER_URL;
	public String MSG_ADM_INVALID_SERVER_URL;
	public String MSG_ADM_ADD_NEW_SERVER_OK;
	public String MSG_ADM_ADD_NEW_SERVER_FAIL;
	public String MSG_ADM_MOD_SERVER_PROF_OK;
	public String MSG_ADM_MOD_SERVER_PROF_FAIL;
	public String MSG_ADM_SERVER_EXISTS; 
	public String MSG_ADM_NO_SERVER_EXISTS;
	public String MSG_ADM_NO_MATCH_SERVER_ACTION;
	public String MSG_ADM_DEL_SERVER_FAILED;
	public String MSG_ADM_DEL_SERVER_OK;
	public String SERVER;
	public String SERVER_NAME;
	
	//const for Network Interface
	public String MSG_ADM_NO_NETWORK_INTERFACE_NAME;
	public String MSG_ADM_NO_NETWORK_INTERFACE_IP;
	public String MSG_ADM_NO_NETWORK_INTERFACE_MASK;
	public String MSG_ADM_NO_NETWORK_INTERFACE_GATEWAY;
	public String MSG_ADM_CONNECT_SUCCESS;
	public String MSG_ADM_CONNECT_FAILED;
	public String MSG_ADM_CONNECT_TIMEOUT;
	public String MSG_ADM_NO_REMOTE_RAP_NAME;
	public String MSG_ADM_NO_REMOTE_RAP_IP;
	
	public String MAIL_SEND_SUCESS;
	public String HOST;
	public String DOES_NOT_EXIST;
	
	// New user messages
	public String USER_ID;
	public String USER;
	public String ILLEGAL_USER_ID;
	public String FAIL_ADD_NEW_USER; 
	public String INTO_DB; 
	
	public String ERROR_CODE;
	
	public String MSG_PW_CHANGED; 
	public String MSG_EMAIL_FAIL;
	public String MSG_EMAIL_ADM; 
}
