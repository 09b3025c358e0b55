/*
 * English texts for the message fields inherited from Messages, assigned when an instance is
 * constructed.
 */
package com.zaldavex.vpnclient;

public class VcMsg_en extends Messages
{
    public VcMsg_en() 
    {
      adapterInstallFailed = "Failed to install Contoso Ethernet Adapter!";
      connectionTimeout = "Connection time out!";
      authenticationFailed = "Authentication failed!";
      userNameEmpty = "User Name field can't be empty!";
      passwordEmpty = "Password field can't be empty!";
      logonNetwork = "Logon network";
      errorTitle = "Error";
      vpnStarted = "Vpn is started";
      userIdLabel = "User ID: ";
      passwordLabel = "Password: ";
      okLabel = "OK";
      cancelLabel = "Cancel";
      serverSetupFailed = "Failed to setup connection with server!";
      virtualServerStarted = "Virtual server is started!";
      // Shown by VpnManager.connect when any forwarder had to bind a system-chosen port instead of
      // the requested one.
      portConflictMessage = "You application has port(s) conflict, please configure your application to use new port!";
      useAddressPrefix = "Please use ";
      useAddressSuffix = "  to access your application!";
      applicationReady = "You application is ready to run!";
      clientMapping = "Client mapping: ";
      clientInitFailed = "Initialized contosovpn client failed.";
      keepWindowOpen = "Don't close this window when you using your native Client/Server application!";
    }
}
