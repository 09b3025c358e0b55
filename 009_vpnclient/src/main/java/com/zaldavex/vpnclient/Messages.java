/*
 * Holds the user-interface strings as public static fields, filled when the class loads. The
 * static block takes the language of the default locale and maps zh to cn. loadLocale then
 * instantiates the VcMsg_ class with that suffix. If that class cannot be loaded it falls back to
 * VcMsg_en, and if that fails too the fields keep their previous values, null on first load.
 * Calling loadLocale again switches the language.
 */
package com.zaldavex.vpnclient;

import java.util.Locale;

/**
 * The fields are assigned by the VcMsg_ class of the language, which loadLocale instantiates by
 * name.
 */
public abstract class Messages {
  public static String adapterInstallFailed;
  public static String connectionTimeout;
  public static String authenticationFailed;
  public static String userNameEmpty;
  public static String passwordEmpty;
  public static String logonNetwork;
  public static String errorTitle;
  public static String vpnStarted;
  public static String userIdLabel;
  public static String passwordLabel;
  public static String okLabel;
  public static String cancelLabel;
  public static String serverSetupFailed;
  public static String virtualServerStarted;
  public static String portConflictMessage;
  public static String useAddressPrefix;
  public static String useAddressSuffix;
  public static String applicationReady;
  public static String clientMapping;
  public static String clientInitFailed;
  public static String keepWindowOpen;

  static {
    String language = Locale.getDefault().getLanguage();
    if ("zh".equals(language)) {
      loadLocale("cn"); //$NON-NLS-1$
    }
    else {
      loadLocale(language);
    }
  }

  public static synchronized void loadLocale(String locale) {
    try {
      Class.forName("com.zaldavex.vpnclient.VcMsg_"+locale).newInstance();
    }catch(Exception e){
      try {
        Class.forName("com.zaldavex.vpnclient.VcMsg_en").newInstance();
      }catch(Exception e1){
      }
    }
  }

}
