package com.zaldavex.vps.util;

/**
 * <p>Title: VPSMessage_cn.java</p>
 * <p>Description: VPS Message in Chinese Language</p>
 */

public class VPSMessage_cn extends VPSMessage {


	/**
	 * Default Constructor
	 */
	private VPSMessage_cn() {
		ERROR_TITLE       			= "错误";
		WARNING_TITLE     			= "警告";
		INFO_TITLE        			= "信息";
		SUCCESS_TITLE                   = "成功";
		BAD_COMMAND       			= "错误：命令无效。";
		MSG_SAVE_DB_ERR   			= "错误：更新数据库失败。";
		MSG_SAVE_FILE_ERR 			= "错误：写入文件失败。";
		MSG_INVALID_PARAMETER 			= "参数无效。";
		MSG_HOST_UPDATE_ERR 			= "错误：更新主机配置失败。";
		MSG_GET_IP_ERR				= "错误：获取系统IP地址失败。";
		MSG_TARGET_CONNECT_ERR			= "错误：连接目标主机失败。";
		MSG_SERVER_ERR				= "错误：服务器发生意外错误。";
		MSG_EMAIL_ERR                           = "错误：发送邮件失败。";
		MSG_USER_ID_ERR             		= "警告：未定义用户ID。";
		MSG_SESSION_ERR				= "警告：您的会话已过期，请重新登录。";
		MSG_USER_NOT_EXIST                      = "警告：用户不存在。";
		MSG_SECRET_ANSWER_ERR			= "信息：安全问题答案不正确。";
		MSG_USER_ID_EMPT			= "信息：用户ID字段为空。";
		MSG_PWD_EMPT				= "信息：密码字段为空。";
		MSG_NEW_PWD_EMPT			= "信息：新密码字段为空。";
		MSG_CONFIRM_PWD_EMPT			= "信息：重新输入新密码字段为空。";
		MSG_PWD_NOT_MATCH			= "信息：新密码与重新输入的新密码不一致。";
		MSG_LOGIN_ERR				= "信息：登录错误：用户ID或密码错误。";
		MSG_ALREDY_LOGIN			= "用户已在另一台计算机上登录。";
		MSG_USR_DISABLED			= "信息：该用户当前已被禁用。";
		MSG_USR_EXPIRED			        = "该账户当前不可用。";
		MSG_HARDWARE_MISMATCH			= "用户只能在指定的计算机上登录。";
		MSG_MOD_USER_PROF_FAIL                  = "修改子用户资料失败。";
		MSG_ASS_SUBUSER_HOST_OK           	= "已成功为您管理的用户分配主机。";
		MSG_ASS_SUBUSER_HOST_FAIL         	= "为您管理的用户分配主机失败。";
		MSG_PWD_RESET			        = "您的密码已成功更改。请查收电子邮件获取新密码，并记得在下次登录时更改密码。";
		MSG_PWD_RESET_RESULT		        = "新生成的密码为： ";
		MSG_PWD_RESET_FAILED                    = "无法向您的账户发送邮件。请联系管理员。";
		MSG_CHANG_PWD_FORBIDEN                  = "Active Directory 用户禁止修改密码。" ;
	    MSG_EMAIL_ALREADY_EXIST        	        = "该电子邮件地址已被其他用户使用！";
		MSG_REGISTER_LINUX_FAILED		= "ERROR_REGISTER: Linux 注册失败。";
		MSG_REGISTER_NOT_ALLOWED		= "ERROR_REGISTER: 您没有注册主机的权限。";
		MSG_REGISTER_AUTH_FAILED		= "ERROR_REGISTER: 认证失败。";
		MSG_REGISTER_USER_NOT_EXIST		= "ERROR_REGISTER: 用户不存在。";
		MSG_REGISTER_TIMEOUT			= "ERROR_REGISTER: 超时！您应输入内部完整名称而不是公网URL，请重新注册！";
		MSG_REGISTER_HOST_NAME_IN_USE 	        = "ERROR_REGISTER: 主机名已被使用。";
	    MSG_REGISTER_HOST_EXCEED_LIMIT          = "ERROR_REGISTER: 超出最大主机数限制" ;
	    MSG_REGISTER_HOSTUSER_EXCEED_LIMIT      = "ERROR_REGISTER: 超出每个用户的最大主机数限制" ;
		MSG_REGISTER_LINUX_SUCCESS		= "RAP Linux 注册成功。单击OK按钮关闭此窗口并终止所有会话。";

		MSG_ADM_NO_ACTION_CMD  	    = "未提供操作命令。 ";

		MSG_ADM_INVALID_PARAMETER = "参数无效。";

		MSG_ADM_NO_MATCH_USER_ACTION = "没有匹配的用户操作。";

		MSG_ADM_NO_MATCH_ADM_ACTION  = "没有匹配的管理员操作。";

		MSG_ADM_NO_MATCH_HOST_ACTION = "没有匹配的主机操作。";

		MSG_ADM_NO_MATCH_SYS_ACTION  = "没有匹配的系统操作。";

		MSG_ADM_PW_ERROR    = "密码校验失败。";

	        MSG_ADM_OLD_PW_FAIL    = "旧密码校验失败。 ";

	        MSG_ADM_EMPTY_OLD_PW   = "旧密码为空。 ";

	        MSG_ADM_PW_UNMATCHED = "新密码不一致。 ";

		MSG_ADM_USER_NOT_EXISTED = "用户不存在。 ";

		MSG_ADM_NO_HOST_INFO = "未提供主机信息。";

		MSG_ADM_NO_ADMIN_INFO = "没有系统管理员信息";

		MSG_ADM_NO_USER_ID = "未提供用户ID。";

		MSG_ADM_NO_HOST_ID= "未提供主机ID。";

		MSG_ADM_NO_EMAIL = "未提供用户电子邮件地址。";

		MSG_ADM_INVALID_DATE = "过期日期格式无效。";

		MSG_ADM_MOD_USER_PROF_FAIL = "修改以下用户的资料信息失败：";

		MSG_ADM_DEL_USER_FM_DB_FAIL = "无法从数据库中删除用户。 ";

		MSG_ADM_DEL_HOST_FAILED ="无法从数据库中删除主机。 ";

		MSG_ADM_EXCEED_USER_LIMIT = "超出最大用户数限制！";

		MSG_ADM_SET_NEW_PW_FAIL = "为以下用户设置新密码失败：";

		MSG_ADM_NO_HOST_INFO_TO_DISPLAY= "没有可显示的主机。 ";

		MSG_ADM_NO_USER_LOG= "没有可显示的用户日志。 ";

		MSG_ADM_NO_HOST_LOG= "没有可显示的主机日志。 ";

		MSG_ADM_NO_SYS_LOG= "没有可显示的系统日志";

		MSG_ADM_SYS_INIT_OK = "系统初始化成功！ ";

		MSG_ADM_INVALID_SESSION= "会话无效。 ";

		MSG_ADM_SESSION_TIMEOUT= "会话已过期。";

		MSG_ADM_EMAIL_FAIL= "向用户发送邮件失败。 ";

		MSG_ADM_NEW_USER_EMAIL_FAIL= "向新用户发送邮件失败。 ";

		MSG_ADM_INTERNAL_DB_ERROR= "发生数据库内部错误。 ";

		MSG_ADM_INTERNAL_ERROR= "发生内部错误。";

		MSG_ADM_SYS_CONFIG_OK= "系统配置更新成功！ ";


		MSG_ADM_CONFIG_SSO_OK = "单点登录更新成功！ " ;

		MSG_ADM_CHANGE_PW_OK = "系统管理员密码修改成功。" ;

		MSG_ADM_MOD_ADM_PROF_OK = "管理员资料修改成功。 " ;

		MSG_ADM_UPDATE_CERT_OK = "证书更新成功。重启WEB服务器后才能生效！";
		MSG_ADM_UPLOAD_CERT_OK = "文件上传成功\u00a3\u00a1";
		MSG_ADM_CONFIG_SECURID_OK = "RSA SecurID 配置成功。" ;

		MSG_ADM_CONFIG_AD_OK = "Active Directory 服务器配置成功。";

		MSG_ADM_CONFIG_LDAP_OK = "LDAP 服务器配置成功。";

		MSG_ADM_CONFIG_RADIUS_OK = "RADIUS 服务器配置成功。";

		MSG_ADM_CONFIG_CUSTOM_OK = "Acme 认证服务器配置成功。";	

		MSG_ADM_CONFIG_CELL_PHONE_OK = "手机认证服务器配置成功。";		

		MSG_ADM_DEL_HOST_OK = "主机删除成功。";

		MSG_ADM_MOD_SYS_CONF_OK = "系统配置信息修改成功！";

		MSG_ADM_INVALID_DB_URL = "数据库URL无效！";

		MSG_ADM_MOD_SYS_QUOTA_OK = "系统配额限制修改成功。";

		MSG_ADM_ADD_NEW_USER_OK = "新用户添加成功。";

		MSG_ADM_DEL_USER_OK = "用户删除成功。" ;

		MSG_ADM_CHANGE_USER_PW_OK= "用户密码修改成功。";

		MSG_ADM_MOD_USER_PROF_OK= "用户资料信息修改成功。";

		MSG_ADM_USER_ALREADY_EXIST = "系统中已存在相同用户ID的用户。请选择其他用户ID。";

	    MSG_ADM_GROUP_ALREADY_EXIST = "系统中已存在同名的组。请选择其他名称。" ;

		MSG_ADM_INVALID_KEYSTORE = "密钥库文件无效。请确认选择了正确的文件。";

		MSG_ADM_INVALID_STORE_PASSWORD = "密钥库密码无效。";

		MSG_ADM_INVALID_KEY_PASSWORD = "密钥密码无效。";

		MSG_ADM_NO_ENTRY_IN_STORE = "密钥库中没有证书条目。";

		MSG_ADM_INVALID_PKEY_FILE= "私钥文件格式无效。";

		MSG_ADM_INVALID_CERT_FILE= "证书文件格式无效";

		MSG_ADM_WRITE_CERT_FAILED = "将证书写入系统失败";

		MSG_ADM_UPDATE_VERSION_FAILED = "更新RAP失败";

		MSG_ADM_DB_RESTORE_OK = "数据库恢复成功。";

		MSG_ADM_RESTORE_VERSION_FAILED = "恢复RAP失败";

		MSG_ADM_RESTARTING	= "服务器正在重新启动 ...";

		MSG_ADM_ACTIVE_USER = "用户现已可用！";

		MSG_ADM_NO_SERVER_INFO = "没有服务器信息。";

		MSG_ADM_NO_SERVER_NAME = "没有服务器名称。";

		MSG_ADM_NO_SERVER_URL = "没有服务器URL。";

		MSG_ADM_INVALID_SERVER_URL= "Web服务器URL无效";

		MSG_ADM_ADD_NEW_SERVER_OK = "新服务器添加成功。";

		MSG_ADM_ADD_NEW_SERVER_FAIL = "添加新服务器失败。";

		MSG_ADM_MOD_SERVER_PROF_OK = "服务器修改成功。" ;

		MSG_ADM_MOD_SERVER_PROF_FAIL = "修改服务器失败。";	

		MSG_ADM_SERVER_EXISTS = "服务器已存在。";

		MSG_ADM_NO_SERVER_EXISTS = "服务器不存在。";


		MSG_ADM_NO_MATCH_SERVER_ACTION = "没有匹配的服务器操作。";
	    
		MSG_ADM_DEL_SERVER_FAILED = "删除服务器失败。";
	    
		MSG_ADM_DEL_SERVER_OK = "服务器删除成功。";
		
		SERVER = "服务器";
		
		SERVER_NAME = "服务器名称";
		
		MSG_ADM_NO_NETWORK_INTERFACE_NAME = "没有网络接口名称。";
		
		MSG_ADM_NO_NETWORK_INTERFACE_IP = "没有网络接口IP地址";
		
		MSG_ADM_NO_NETWORK_INTERFACE_MASK = "没有网络接口子网掩码";
		
		MSG_ADM_NO_NETWORK_INTERFACE_GATEWAY = "没有网络接口网关";
		
		MSG_ADM_CONNECT_SUCCESS = "连接目标主机成功";
		
		MSG_ADM_CONNECT_FAILED = "连接目标主机失败";
		
		MSG_ADM_CONNECT_TIMEOUT = "连接目标主机超时";
		
		MSG_ADM_NO_REMOTE_RAP_NAME = "没有远程RAP名称。";
		
		MSG_ADM_NO_REMOTE_RAP_IP = "没有远程RAP IP。";

		MAIL_SEND_SUCESS = "邮件发送成功！";

		HOST = "主机";

		DOES_NOT_EXIST = "不存在。";

		USER_ID = "用户ID";

		USER = "用户";

        ILLEGAL_USER_ID = "包含非法字符。请选择其他用户ID。";

        FAIL_ADD_NEW_USER = "未能添加新用户";

        INTO_DB = "到数据库。 ";

		ERROR_CODE = "错误代码";

		MSG_PW_CHANGED = "的密码已更改为 ";

	    MSG_EMAIL_FAIL = "但邮件未能发送给用户。";

	    MSG_EMAIL_ADM = "管理员的电子邮件地址为 ";
	}

	/**
	 * Single shared instance
	 */
	private static VPSMessage_cn vpsMessageCnInstance;

	/**
	 * Returns the shared instance, creating it on first use
	 */
	public static synchronized VPSMessage_cn getInstance() {
	   	if (vpsMessageCnInstance == null) {
	     	vpsMessageCnInstance = new VPSMessage_cn();
	    }
	    return vpsMessageCnInstance;
	}
}
