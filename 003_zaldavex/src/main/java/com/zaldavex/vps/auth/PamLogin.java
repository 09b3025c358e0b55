/*
 * Status codes 0 to 4 that login returns, plus the login contract.
 */
package com.zaldavex.vps.auth;

public interface PamLogin {
    int STATUS_SUCCESS = 0;
    int STATUS_FAILURE = 1;
    int STATUS_ERROR = 2;
    int STATUS_DENIED = 3;
    int STATUS_CANCELLED = 4;

    int login(String username,String password);
}
