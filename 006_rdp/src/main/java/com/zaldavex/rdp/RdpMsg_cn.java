/*
 * Supplies the cn text set. Constructing RdpMsg_cn, as setLanguage does for the code "cn", assigns
 * a Unicode-escaped literal to every static field that RdpMsg declares, in the same order as
 * RdpMsg_en. The object holds no state of its own: its only effect is this overwrite, which lasts
 * until another language class is instantiated. The layout conventions of the English set are
 * kept, so text assembled from these fields keeps the same spacing and pairing whichever language
 * is active.
 */
package com.zaldavex.rdp;

public class RdpMsg_cn extends RdpMsg
{
  /**
   * This constructor must stay public and take no arguments, because setLanguage creates the class
   * through Class.newInstance. Instantiating it first initializes RdpMsg if that has not yet
   * happened, which applies English before these assignments replace it.
   */
  public RdpMsg_cn ()
  {
    remoteDesktop = "\u8fdc\u7a0b\u684c\u9762";
    // This holds the same escaped text as remoteDesktop plus one trailing space, mirroring the
    // English pair so that concatenations keep their spacing.
    desktopProduct = "\u8fdc\u7a0b\u684c\u9762 ";
    emptyText = "";
    // RdpMsg_en leaves authorization empty, but this class gives it visible text.
    authorization = "\u6388\u6743";
    textClipboard = "\u6587\u672c\u526a\u8d34\u677f";
    simulateCtrlAltDel = "\u6a21\u62dfCTRL_ALT_DEL\u952e";
    refresh = "\u5237\u65b0";
    disableControl = "\u63a7\u5236\u5931\u6548";
    enableControl = "\u63a7\u5236\u6709\u6548";
    connecting = "\u6b63\u5728\u8054\u63a5\u4e2d...";
    ok = "\u9000\u51fa";

    connectToHostFailed = "\u4e0e\u4e3b\u673a\u8054\u63a5\u5931\u8d25!";
    authenticationOk = "\u8ba4\u8bc1\u6210\u529f!";
    retryPrompt = "\u5bf9\u4e0d\u8d77, \u8bf7\u91cd\u65b0\u8bd5\u4e00\u904d...";
    authenticationFailedShort = "\u8ba4\u8bc1\u5931\u8d25!";
    // The four leading spaces and the long run of trailing spaces match the English status line.
    // The prefixes below also start with four spaces, so status text lines up in either language.
    statusConnected = "    \u72b6\u6001\uff1a\u5df2\u8054\u63a5                                       ";
    goodbyeMessage = "\u8c22\u8c22, \u518d\u89c1!";
    clientSettingOk = "\u5ba2\u6237\u7aef\u8bbe\u7f6e\u6210\u529f.";
    statusPrefix = "    \u72b6\u6001\uff1a";
    warningPrefix = "    \u8b66\u544a: ";
    errorPrefix = "    \u9519\u8bef: ";
    statusCanceled = "    \u72b6\u6001\uff1a\u7528\u6237\u5df2\u7ecf\u53d6\u6d88 ";
    outOfResourceTemporary = "\u76ee\u6807\u8ba1\u7b97\u673a\u8d44\u6e90\u4e34\u65f6\u7528\u5b8c";
    tryLater = "\u8bf7\u7a0d\u540e\u518d\u8bd5\u4e00\u6b21";
    passwordNotSet = "\u76ee\u6807\u8ba1\u7b97\u673a\u8fd8\u6ca1\u6709\u8bbe\u5b9a\u9065\u63a7\u53e3\u4ee4";
    // controlDisabledSecurityReasons below holds exactly the same escaped text. The English class
    // makes the two differ, with a capitalised stand-alone form and a lowercase continuation.
    controlDisabledForSecurity = "\u9065\u63a7\u56e0\u5b89\u5168\u7406\u7531\u800c\u5931\u6548";
    localHostControlNotPermitted = "\u6ca1\u6709\u5b9a\u4e49\u672c\u5730\u8ba1\u7b97\u673a\u7684\u9065\u63a7\u8bb8\u53ef";
    passwordProtectionEngaged = "\u9884\u5b9a\u53e3\u4ee4\u4fdd\u62a4";
    desktopLockedTenMinutes = "\u8fdc\u7a0b\u684c\u9762\u9501\u4f4f\u5341\u5206\u949f";
    ipResolveFailed = "\u76ee\u6807\u8ba1\u7b97\u673a\u4e0d\u80fd\u89e3\u6790\u4f60\u7684IP\u5730\u5740";
    controlDisabledSecurityReasons = "\u9065\u63a7\u56e0\u5b89\u5168\u7406\u7531\u800c\u5931\u6548";
    notConfiguredForRemoteAccess = "\u76ee\u6807\u8ba1\u7b97\u673a\u6ca1\u88ab\u6b63\u786e\u5730\u8fdb\u884c\u8fdc\u7a0b\u64cd\u4f5c\u8bbe\u7f6e";
    noComputerAccess = "\u4f60\u5c06\u65e0\u6cd5\u64cd\u4f5c\u4f60\u7684\u8ba1\u7b97\u673a";
    connectionFailed = "\u8054\u63a5\u5931\u8d25!";
    serverUnreachable = "\u627e\u4e0d\u5230\u670d\u52a1\u5668!";
    fatalNetworkError = "\u53d1\u73b0\u81f4\u547d\u7684\u7f51\u7edc\u9519\u8bef.";
    connectionLostRetry = "\u8054\u63a5\u4e2d\u65ad\uff0c\u4f60\u60f3\u8981\u518d\u8bd5\u4e00\u6b21\u5417?";
    contactSupportError = "\u53d1\u73b0\u9519\u8bef\uff0e\u8bf7\u4e0eExamplesoft\u516c\u53f8\u6280\u672f\u652f\u6301\u90e8\u95e8\u8054\u7cfb.";
    // connectedControlDisabledLabel and connectedControlEnabledLabel below repeat these two values
    // unchanged, as they do in the English class.
    connectedControlDisabled = "\u5df2\u8054\u63a5 (\u63a7\u5236\u5931\u6548) ";
    connectedControlEnabled = "\u5df2\u8054\u63a5 (\u63a7\u5236\u6709\u6548) ";
    // HOST, PORT and RELAYPORT stay as plain ASCII inside the escaped text, matching the parameter
    // names in the English messages.
    hostParamMissing = "\u6ca1\u6709\u6307\u5b9aHOST\u53c2\u6570";
    portParamMissing = "\u6ca1\u6709\u6307\u5b9aPORT\u53c2\u6570";
    relayPortParamMissing = "\u6ca1\u6709\u6307\u5b9aRELAYPORT\u53c2\u6570";
    connectedControlDisabledLabel = "\u5df2\u8054\u63a5 (\u63a7\u5236\u5931\u6548) ";
    connectedControlEnabledLabel = "\u5df2\u8054\u63a5 (\u63a7\u5236\u6709\u6548) ";
    targetOutOfResource = "\u76ee\u6807\u8ba1\u7b97\u673a\u8d44\u6e90\u7528\u5b8c.";
    // Like the English pair, this value and screenDifferenceWarning make up one warning split
    // across two fields, so both need to be shown together.
    outOfResourceScreenWarning = "\u76ee\u6807\u8ba1\u7b97\u673a\u8d44\u6e90\u7528\u5b8c.\u4f60\u73b0\u5728\u6240\u770b\u5230\u7684\u5c4f\u5e55";
    screenDifferenceWarning = "\u53ef\u80fd\u4e0d\u540c\u4e8e\u4f60\u7684\u76ee\u6807\u8ba1\u7b97\u673a\u6240\u663e\u793a\u7684\u5c4f\u5e55. \u8bf7\u614e\u91cd\u4f7f\u7528\u9f20\u6807\u548c\u952e\u76d8\u8f93\u5165.";
    // This repeats the escaped text of textClipboard, just as the English class gives both fields
    // the same value.
    clipboardLabel = "\u6587\u672c\u526a\u8d34\u677f";
    clearText = "\u6e05\u9664\u6587\u672c";
    sendText = "\u53d1\u9001\u6587\u672c";
    authentication = "\u8ba4\u8bc1";
    passwordLabel = "\u53e3\u4ee4:";
    connect = "\u8054\u63a5";
    cancel = "\u53d6\u6d88";
    // English sets articlePrefix to "A " to open an error phrase, while this class assigns no
    // article text.
    articlePrefix = "";

    errorOccurred = "\u53d1\u751f\u9519\u8bef.";
    jvmError = "Java \u865a\u62df\u5668\u53d1\u73b0\u4e00\u4e2a\u9519\u8bef.";
    // This starts with a space, like the English value, so it can follow other text directly
    // without extra padding.
    errorCodePrefix = " \u9519\u8bef\u4ee3\u7801: ";
    passwordInvalid = "\u975e\u6cd5\u53e3\u4ee4.";
    loginTimeout = "\u767b\u5f55\u8d85\u65f6.";
    authenticationFailed = "\u8ba4\u8bc1\u5931\u8d25.";
    connectionClosedByRemote = "\u8fdc\u7aef\u5173\u95ed\u8fde\u63a5.";
    connectionTimeout = "\u8fde\u63a5\u8d85\u65f6.";
    remoteSiteUnavailable = "\u8fdc\u7aef\u65e0\u6548.";
    // RAP and Java stay in ASCII here and in jvmError, matching the terms used in the English
    // texts.
    rapReadFailed = "\u4e0d\u80fd\u4eceRAP \u670d\u52a1\u5668\u8bfb\u53d6\u4fe1\u606f.";
    rapWriteFailed = "\u4e0d\u80fd\u5199\u4fe1\u606f\u5230 RAP \u670d\u52a1\u5668.";
    connectFailed = "\u8fde\u63a5\u5931\u8d25.";
    networkError = "\u7f51\u7edc\u53d1\u751f\u9519\u8bef.";
    relayInitFailed = "\u4e2d\u7ee7\u670d\u52a1\u5668\u521d\u59cb\u5316\u5931\u8d25.";
    noMeetingScheduled = "\u6ca1\u6709\u5f00\u4f1a\u8bae\u7a0b.";
    meetingNotInSession = "\u8bf7\u6c42\u7684\u4f1a\u8bae\u4e0d\u5728\u4f1a\u8bdd\u671f.";
    serverInitFailed = "\u670d\u52a1\u5668\u521d\u59cb\u5316\u5931\u8d25.";
  }
}
