/*
 * Holds each user-visible string as a public static field shared across the client. The fields are
 * filled by creating a language subclass whose constructor assigns them. The static initializer
 * picks the bundle from the default locale when the class is first used. Calling loadBundle later
 * replaces the texts, but components that already copied a text keep the old one.
 */
package com.zaldavex.helmclient;

import java.util.Locale;

public abstract class Messages {

	public static String title;

	public static String support;
	public static String homePageLabel;

    public static String userIdLabel;
    public static String passwordLabel;
    public static String rapServerLabel;
    public static String proxySettings;
    public static String usbKeyLogin;
    public static String clientTitle;
    public static String proxyServerLabel;
    public static String portLabel;
    public static String realmLabel;

	public static String fileMenu;
    public static String connectItem;
    public static String disconnectItem;
    public static String changePassword;
    public static String exitItem;
    public static String helpMenu;
    public static String aboutItem;
    public static String okButton;
    public static String cancelButton;
    public static String optionMenu;

	public static String rememberCredentials;
	public static String msgUserIdRequired;
	public static String msgPasswordRequired;
	public static String msgRapServerRequired;
	public static String msgAlreadyLoggedIn;
	public static String msgLoginFailed;
	public static String msgNoIntranetAccess;
	public static String msgConnectFailed;
	public static String msgInsertUsbKey;
	public static String msgInvalidPassword;
	public static String msgSystemError;
	public static String msgError;

	public static String oldPasswordLabel;
	public static String newPasswordLabel;
	public static String confirmPasswordLabel;

	public static String msgOldPasswordRequired;
	public static String msgNewPasswordRequired;
	public static String msgPasswordMismatch;
	public static String msgWrongOldPassword;
	public static String msgPasswordChanged;
	public static String msgPasswordChangeFailed;

	public static String titleInformation;
	public static String certificateOwnerLabel;
	public static String emailLabel;
	public static String issuerLabel;

	public static String connectDialogTitle;
	public static String statusNotConnected;
	public static String statusConnecting;
	public static String statusConnectedIp;
	public static String statusConnectedReady;
	public static String msgPortConflict;

	public static String msgConfirmExit;

	public static String msgCannotAccessUserHome;
	public static String msgCannotInstallPackage;

	public static String imageName;

	static {
		String language = Locale.getDefault().getLanguage();
		// Chinese maps to the cn suffix because the bundle class is named VpnMsg_cn; any other
		// language code is used as is, so "de" looks for VpnMsg_de.
		if("zh".equals(language))
			loadBundle("cn");
		else
			loadBundle(language);
	}

	public synchronized static void loadBundle(String language) {
		try {
			// The new instance is thrown away; it is created only so that its constructor
			// overwrites the static fields.
			Class.forName("com.zaldavex.helmclient.VpnMsg_" + language).newInstance();
			return;
		} catch(Exception ignored) {
		}

		try {
			// Fallback for a language with no bundle class, or one whose constructor fails; if
			// this also fails, the fields keep their previous values, which are null on first
			// load.
			Class.forName("com.zaldavex.helmclient.VpnMsg_en").newInstance();
		} catch(Exception ignored) {
		}
	}
}
