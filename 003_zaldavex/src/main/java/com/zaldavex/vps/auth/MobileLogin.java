package com.zaldavex.vps.auth;

import com.elvivik.mobile.GetPasswd;
import com.elvivik.mobile.PasswdAction;

public class MobileLogin implements PamLogin {
    private String userId,mobile;
    private boolean reSend = false;

    public MobileLogin() {}
    public MobileLogin(String userId,String mobile, boolean reSend) {
        this.userId = userId;
        this.mobile = mobile;
        this.reSend = reSend;
    }

    /**
     * Sends a one-time password to the user's mobile. login does not use the fields.
     */
    public void sendPassword(){
        // GetPasswd takes the flag as an int: 0 for a first request, 1 for a new request.
        GetPasswd passwdHandler = new GetPasswd(userId,mobile,(reSend?1:0));
        passwdHandler.transPasswd();
    }

    public int login(String username,String password){
        PasswdAction passwdAction = new PasswdAction(username,password);
        return passwdAction.passwdOK()?STATUS_SUCCESS:STATUS_FAILURE;
    }
}
