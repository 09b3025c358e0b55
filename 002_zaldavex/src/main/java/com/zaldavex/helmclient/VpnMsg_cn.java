/*
 * Chinese text bundle, which Messages selects when the default locale language is zh. Its
 * constructor assigns each Messages field; a field left out here keeps the value of any earlier
 * bundle, or null on first load.
 */
package com.zaldavex.helmclient;

public class VpnMsg_cn extends Messages {

	public VpnMsg_cn() {
		// Created only through reflection in Messages.loadBundle, so it needs this public
		// no-argument constructor.
		title = "Examplesoft SSL-VPN 联接";
		support = "技术支持:";
		homePageLabel = "产品主页:";

		userIdLabel = "用户 ID:";
		passwordLabel = "口令: ";
		rapServerLabel = "RAP 服务器: ";
		proxySettings = "代理设置";
		usbKeyLogin = "USB Key 认证";
		clientTitle = "Examplesoft SSL-VPN Client";
		proxyServerLabel = "代理服务器: ";
		portLabel = "端口: ";
		realmLabel = "区域: ";

		fileMenu = "文件";
		connectItem = "联接";
		disconnectItem = "断开";
		changePassword = "修改口令";
		exitItem = "退出";
		helpMenu = "帮助";
		aboutItem = "关于";
		okButton = "确定";
		cancelButton = "取消";
		optionMenu = "选项";

		rememberCredentials = "记住用户ID和口令";
		msgUserIdRequired = "用户ID不能为空, 请输入用户ID!";
		msgPasswordRequired = "口令不能为空, 请输入口令!";
		msgRapServerRequired = "RAP服务器不能为空, 请输入RAP服务器!";
		msgAlreadyLoggedIn = "用户已经在其它PC登录!";
		msgLoginFailed = "登录RAP服务器失败!";
		msgNoIntranetAccess = "您没有访问内网权限!";
		msgConnectFailed = "联接RAP 服务器失败!";
		msgInsertUsbKey = "请插入USB Key!";
		msgInvalidPassword = "密码错误!";
		msgSystemError = "系统错误!";
		msgError = "出错!";

		oldPasswordLabel = "旧 口 令:";
		newPasswordLabel = "新 口 令:";
		confirmPasswordLabel = "确认口令:";

		msgOldPasswordRequired = "旧口令不能为空, 请输入旧口令!";
		msgNewPasswordRequired = "新口令不能为空, 请输入新口令!";
		msgPasswordMismatch = "确认口令错误, 请重新输入!";
		msgWrongOldPassword = "旧口令错误, 请重新输入!";
		msgPasswordChanged = "口令修改成功.";
		msgPasswordChangeFailed = "修改口令失败!";

		titleInformation = "注意";
		certificateOwnerLabel = "证书使用者: ";
		emailLabel = "电子邮件: ";
		issuerLabel = "签发人: ";

		connectDialogTitle = "联接到RAP服务器";
		statusNotConnected = "没有联接";
		statusConnecting = "正在联接 ... ";
		// Ends with a trailing space, so anything placed after this label stays separated from it.
		statusConnectedIp = "已联接到当前IP: ";
		statusConnectedReady = "已联接. 请运行您的应用程序.";
		msgPortConflict = "端口冲突";

		msgConfirmExit = "您确实想退出吗?";

		msgCannotAccessUserHome = "不能访问用户文件夹!";
		msgCannotInstallPackage = "不能安装软件包!";

		// Resource name that MainFrame reads for the logo, resolved relative to the HelmClient
		// class; this bundle uses its own image file.
		imageName = "helmclient_cn.gif";
	}
}
