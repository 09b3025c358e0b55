package com.zaldavex.vpn;

public class VcMsg_en extends Messages {
    public VcMsg_en() {
        messageText1 = "Failed to install Example Networks Ethernet Adapter!";
        msgLoginFailed = "Connection time out!";
        messageText2 = "Authentication failed!";
        messageText3 = "User Name field can't be empty!";
        messageText4 = "Password field can't be empty!";
        messageText5 = "Logon network";
        messageText6 = "Error";
        msgConnected = "Vpn is started";
        messageText7 = "User ID: ";
        messageText8 = "Password: ";
        messageText9 = "OK";
        messageText10 = "Cancel";

        messageText11 = "Failed to setup connection with server!";
        messageText12 = "Virtual server is started!";
        messageText13 = "You application has port(s) conflict, please configure your application to use new port!";
        messageText14 = "Please use ";
        messageText15 = "  to access your application!";
        messageText16 = "You application is ready to run!";
        messageText17 = "Client mapping: ";

        messageText18 = "Initialized examplevpn client failed.";
        msgInitial = "Don't close this window when you using your native Client/Server application!";
    }
}
