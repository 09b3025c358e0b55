/*
 * Keeps every user-visible text of the program in public static String fields that callers read
 * directly, and replaces the whole set when the language changes. Loading the class selects
 * English. Later, setLanguage finds a per-language subclass by name and creates an instance only
 * so that its constructor overwrites the fields. The instance is then discarded, so these static
 * fields are the only state: they are shared across the JVM and change in place.
 */
package com.zaldavex.rdp;

// Abstract base class of all messages

public abstract class RdpMsg
{

  /**
   * None of these fields has an initializer, so each holds only what the most recently run
   * language constructor assigned to it.
   */
  public static String remoteDesktop;
  public static String desktopProduct;
  public static String emptyText;
  public static String authorization;
  public static String textClipboard;
  public static String simulateCtrlAltDel;
  public static String refresh;
  public static String disableControl;
  public static String enableControl;
  public static String connecting;
  public static String ok;
  public static String connectToHostFailed;
  public static String authenticationOk;
  public static String retryPrompt;
  public static String authenticationFailedShort;
  public static String statusConnected;
  public static String goodbyeMessage;
  public static String clientSettingOk;
  public static String statusPrefix;
  public static String warningPrefix;
  public static String errorPrefix;
  public static String statusCanceled;
  public static String outOfResourceTemporary;
  public static String tryLater;
  public static String passwordNotSet;
  public static String controlDisabledForSecurity;
  public static String localHostControlNotPermitted;
  public static String passwordProtectionEngaged;
  public static String desktopLockedTenMinutes;
  public static String ipResolveFailed;
  public static String controlDisabledSecurityReasons;
  public static String notConfiguredForRemoteAccess;
  public static String noComputerAccess;
  public static String connectionFailed;
  public static String serverUnreachable;
  public static String fatalNetworkError;
  public static String connectionLostRetry;
  public static String contactSupportError;
  public static String connectedControlDisabled;
  public static String connectedControlEnabled;
  public static String hostParamMissing;
  public static String portParamMissing;
  public static String relayPortParamMissing;
  public static String connectedControlDisabledLabel;
  public static String connectedControlEnabledLabel;
  public static String targetOutOfResource;
  public static String outOfResourceScreenWarning;
  public static String screenDifferenceWarning;
  public static String clipboardLabel;
  public static String clearText;
  public static String sendText;
  public static String authentication;
  public static String passwordLabel;
  public static String connect;
  public static String cancel;
  public static String articlePrefix;
  public static String errorOccurred;
  public static String jvmError;
  public static String errorCodePrefix;
  public static String passwordInvalid;
  public static String loginTimeout;
  public static String authenticationFailed;
  public static String connectionClosedByRemote;
  public static String connectionTimeout;
  public static String remoteSiteUnavailable;
  public static String rapReadFailed;
  public static String rapWriteFailed;
  public static String connectFailed;
  public static String networkError;
  public static String relayInitFailed;
  public static String noMeetingScheduled;
  public static String meetingNotInSession;
  public static String serverInitFailed;


  /**
   * This runs when the class is initialized, so English text is in place before any caller reads a
   * field. Loading RdpMsg_en here nests inside RdpMsg's own initialization, which the JVM permits
   * on the same thread.
   */
  static
  {
    setLanguage("en");
  }


  // Instantiates the RdpMsg_<language> subclass, whose constructor fills the
  // static fields; falls back to English if that class cannot be loaded.
  public static synchronized void setLanguage (String Language)
  {
    try {
      // The code is appended exactly as given, so "cn" yields com.zaldavex.rdp.RdpMsg_cn.
      // Class.forName is case-sensitive, so the suffix must match the class name exactly.
      String className = "com.zaldavex.rdp.RdpMsg_" + Language;
      Class languageClass = Class.forName (className);

      // Only the constructor's writes matter. newInstance also throws, which sends control to the
      // fallback, if the class is abstract or lacks an accessible no-argument constructor.
      languageClass.newInstance();
    }
    catch (Exception e) {
      // Any failure above, including a class that is not found, lands here and English is applied
      // instead. If that fails too, the exception is swallowed and the fields keep their previous
      // values.
      try {
        Class euClass = Class.forName ("com.zaldavex.rdp.RdpMsg_en");

        euClass.newInstance();
      }
      catch (Exception e1) {
      }
    }
  }

}
