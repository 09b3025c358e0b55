/*
 * English text bundle, and the fallback that Messages.loadBundle tries whenever the bundle for the
 * locale language cannot be loaded or constructed. Like VpnMsg_cn, its constructor sets the shared
 * static fields of Messages. Adding a field to Messages therefore means assigning it here and in
 * VpnMsg_cn as well.
 */
package com.zaldavex.helmclient;

public class VpnMsg_en extends Messages {

	/**
	 * Must stay a public no-argument constructor, because Messages creates the class through
	 * Class.forName and newInstance.
	 */
	public VpnMsg_en() {
		title = "Examplesoft SSL-VPN Connection";
		support = "Support:";
		homePageLabel = "Web Site:";

		userIdLabel = "User ID: ";
		passwordLabel = "Password: ";
		rapServerLabel = "RAP Server: ";
		proxySettings = "Proxy Settings";
		usbKeyLogin = "USB Key Login";
		clientTitle = "Examplesoft SSL-VPN Client";
		proxyServerLabel = "Proxy Server: ";
		portLabel = "Port: ";
		realmLabel = "Realm: ";

		fileMenu = "File";
		connectItem = "Connect";
		disconnectItem = "Disconnect";
		changePassword = "Change Password";
		exitItem = "Exit";
		helpMenu = "Help";
		aboutItem = "About";
		okButton = "OK";
		cancelButton = "Cancel";
		optionMenu = "Option";

		rememberCredentials = "Remember user name and password";
		msgUserIdRequired = "User ID cannot be empty, please input User ID!";
		msgPasswordRequired = "Password cannot be empty, please input Password!";
		msgRapServerRequired = "RAP Server cannot be empty, please input RAP Server!";
		msgAlreadyLoggedIn = "User already logged in on another PC!";
		msgLoginFailed = "Failed to login to RAP server!";
		msgNoIntranetAccess = "You do not have privillege to access Intranet!";
		msgConnectFailed = "Failed to connect to RAP server!";
		msgInsertUsbKey = "Please Insert USB Key!";
		msgInvalidPassword = "Invalid password!";
		msgSystemError = "Unexpected Error!";
		msgError = "Error!";

		oldPasswordLabel = "Old Password:";
		newPasswordLabel = "New Password:";
		confirmPasswordLabel = "Confirm Password:";

		msgOldPasswordRequired = "Old Password cannot be empty, please input Old Password!";
		msgNewPasswordRequired = "New Password cannot be empty, please input New Password!";
		msgPasswordMismatch = "Confirm Password does not match!";
		msgWrongOldPassword = "Wrong Old Password, please try again!";
		msgPasswordChanged = "Password changed sucessfully.";
		msgPasswordChangeFailed = "Change Password failed.";

		titleInformation = "Information";
		certificateOwnerLabel = "Certificate Owner: ";
		emailLabel = "Email: ";
		issuerLabel = "Issued by: ";

		connectDialogTitle = "Connect to RAP Server";
		// Shown in the MainFrame status line at startup and again after Disconnect.
		statusNotConnected = "Not connected";
		statusConnecting = "Connecting ... ";
		statusConnectedIp = "Connected. Current IP: ";
		statusConnectedReady = "Connected. Your application is ready to run.";
		msgPortConflict = "Warning: There are port conflict.";

		msgConfirmExit = "Are you sure you want to exit?";

		msgCannotAccessUserHome = "Can't access user home folder!";
		msgCannotInstallPackage = "Can't install package!";

		// Default logo file name; MainFrame loads it as a resource relative to the HelmClient
		// class, so the file must sit in that class's package.
		imageName = "helmclient.gif";
	}
}
