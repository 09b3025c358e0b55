package com.zaldavex.vps.auth;

import com.elvivik.mobile.GetPasswd;
import com.elvivik.mobile.PasswdAction;

public class PasswdLogin implements Authenticator {
    private String host,port;
    private boolean encrypted = false;

    public PasswdLogin() {}
    public PasswdLogin(String host,String port, boolean encrypted) {
        this.host = host;
        this.port = port;
        this.encrypted = encrypted;
    }

    /**
     * The host, port and encrypted flag are used only here. login ignores them.
     */
    public void changePassword(){
        // GetPasswd takes the flag as an int: 1 for encrypted, 0 otherwise.
        GetPasswd passwdHandler = new GetPasswd(host,port,(encrypted?1:0));
        passwdHandler.transPasswd();
    }

    public int login(String username,String password){
        PasswdAction passwdAction = new PasswdAction(username,password);
        return passwdAction.passwdOK()?STATUS_SUCCESS:STATUS_FAILURE;
    }
}
