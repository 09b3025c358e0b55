/*
 * Supplies the English text set, which is also the default. RdpMsg applies it when the class loads
 * and again whenever another language class cannot be created. The constructor assigns every
 * static field that RdpMsg declares, in declaration order, and keeps no state of its own. Several
 * values carry deliberate spacing or punctuation so that they combine correctly with neighbouring
 * fields.
 */
package com.zaldavex.rdp;

public class RdpMsg_en extends RdpMsg
{
  /**
   * setLanguage creates this class both for the code "en" and as the fallback. A failure here is
   * swallowed, leaving the fields unchanged with no error reported.
   */
  public RdpMsg_en ()
  {
    remoteDesktop = "Remote Desktop";
    // Ends with a space: the version message reads "...get the newest " + desktopProduct + "software."
    desktopProduct = "Remote Desktop ";
    emptyText = "";
    // authorization is left empty in English, while the cn class gives it visible text.
    authorization = "";
    textClipboard = "Text Clipboard";
    simulateCtrlAltDel = "Simulate CTRL_ALT_DEL";
    refresh = "Refresh";
    disableControl = "Disable Control";
    enableControl = "Enable Control";
    connecting = "Connecting...";
    ok = "OK";

    connectToHostFailed = "Connection to host machine failed!";
    authenticationOk = "Authentication OK.";
    retryPrompt = "Sorry, please retry...";
    authenticationFailedShort = "Authentication failed ";
    // The four leading spaces match statusPrefix, warningPrefix, errorPrefix and statusCanceled
    // below. The trailing spaces pad the line to a fixed width.
    statusConnected = "    Status: Connected                                    ";
    goodbyeMessage = "Thank you, goodbye!";
    clientSettingOk = "Client Setting OK.";
    statusPrefix = "    Status: ";
    warningPrefix = "    Warning: ";
    errorPrefix = "    Error: ";
    statusCanceled = "    Status: User canceled ";
    // This value ends with a comma, as passwordNotSet, passwordProtectionEngaged, ipResolveFailed
    // and notConfiguredForRemoteAccess do. Each reads as the first clause of a sentence that a
    // following field, such as tryLater or the lowercase controlDisabledSecurityReasons,
    // completes.
    outOfResourceTemporary = "The target machine is temporarily out of resource,";
    tryLater = "Please try again later.";
    passwordNotSet = "A password for remote control has not been set on the target machine,";
    controlDisabledForSecurity = "Remote control is disabled for security reasons.";
    localHostControlNotPermitted = "Remote control of the local host is not permitted by definition.";
    passwordProtectionEngaged = "Password protection engaged,";
    desktopLockedTenMinutes = "Remote desktop locked for next 10 minutes.";
    ipResolveFailed = "Target machine cannot resolve your IP address,";
    // This starts in lowercase because it continues a clause that ended with a comma.
    // controlDisabledForSecurity is the capitalised form that stands alone.
    controlDisabledSecurityReasons = "remote control is disabled for security reasons.";
    notConfiguredForRemoteAccess = "Target machine is not properly configured for remote access,";
    noComputerAccess = "You will not be able to access your computer.";
    connectionFailed = "Connection failed!";
    serverUnreachable = "Remote server unreachable!";
    fatalNetworkError = "A fatal network error has occurred.";
    connectionLostRetry = "Connection was lost. Do you want to retry?";
    contactSupportError = "An error has occurred. Please contact Examplesoft technical support.";
    // These two values are repeated unchanged in connectedControlDisabledLabel and
    // connectedControlEnabledLabel. The trailing space lets further text follow directly.
    connectedControlDisabled = "Connected (Control disabled) ";
    connectedControlEnabled = "Connected (Control enabled) ";
    hostParamMissing = "HOST parameter not specified";
    portParamMissing = "PORT parameter not specified";
    relayPortParamMissing = "RELAYPORT parameter not specified";
    connectedControlDisabledLabel = "Connected (Control disabled) ";
    connectedControlEnabledLabel = "Connected (Control enabled) ";
    targetOutOfResource = "Remote target machine out of resource";
    // This field breaks off mid-sentence and screenDifferenceWarning continues it, so the two must
    // be shown together and in this order.
    outOfResourceScreenWarning = "Target machine is out of resource. The screen you see now might not be the same as";
    screenDifferenceWarning = "That on the target machine. Please use discretion with mouse and keyboard inputs.";
    clipboardLabel = "Text Clipboard";
    clearText = "Clear Text";
    sendText = "Send Text";
    authentication = "Authentication";
    passwordLabel = "Password:";
    connect = "Connect";
    cancel = "Cancel";
    // The trailing space lets this prefix sit directly before a following phrase. errorOccurred
    // begins in lowercase with no article of its own.
    articlePrefix = "A ";

    errorOccurred = "error has occured.";
    jvmError = "The Java Virtual Machine has Reported an Error.";
    // The leading and trailing spaces let this sit between a message and an error code without
    // extra padding.
    errorCodePrefix = " Error Code: ";
    passwordInvalid = "Password Invalid.";
    loginTimeout = "Login Time Out.";
    authenticationFailed = "Authentication failed.";
    connectionClosedByRemote = "Connection Closed by Remote Site.";
    connectionTimeout = "Connection Time Out.";
    remoteSiteUnavailable = "Remote Site is Unavailable.";
    rapReadFailed = "Cannot Read Message from RAP Server.";
    rapWriteFailed = "Cannot Write Message to RAP Server.";
    connectFailed = "Connection Failed.";
    networkError = "A network error has occured.";
    relayInitFailed = "Relay Server Initialization Failed.";
    noMeetingScheduled = "No Meeting Scheduled.";
    meetingNotInSession = "Requested Meeting not in Session.";
    serverInitFailed = "Server Initialization Failed.";
  }
}
