/*
 * Delegates login to the native doLogin from the sunyard library. The server, port and shared
 * secret come from the custom authenticator attribute map, under the keys SERVER, PORT and
 * SHARED_SECRET.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;

import java.util.Map;

public class SunyardLogin implements Authenticator{
    public native int doLogin(String userName,String password, String key,String host, int port);

    private String server;
    private int port;
    private String sharedSecret;


    public SunyardLogin(Map attributes) {
        server = (String)attributes.get("SERVER");
        try {
            // A missing or non-numeric PORT throws here, so the port falls back to 1812.
            port = Integer.parseInt((String)attributes.get("PORT"));
        } catch (Exception e) {
            port = 1812;
        }

        sharedSecret = (String)attributes.get("SHARED_SECRET");
    }

    static{
      // Loads the library at class initialization; if it is absent, the first use of this class
      // fails with UnsatisfiedLinkError.
      System.loadLibrary("sunyard");
   }

    public int login(String username,String password){
        int loginState = doLogin(username, password, sharedSecret, server, port);

        // The native library reports success with code 2
        if(loginState == 2) return STATUS_SUCCESS;
        
        if(DebugScheme.isDebugEnabled()){
            System.out.println("Login failed. Return code = " + loginState);
        }

        return STATUS_FAILURE;
    }
}
