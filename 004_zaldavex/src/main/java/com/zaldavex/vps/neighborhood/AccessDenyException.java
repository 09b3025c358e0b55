/*
 * Checked exception carrying only a message; the LOGIN_FAILED, PATH_NOT_FOUND and ACCESS_DENY
 * codes are plain constants that no constructor stores.
 */
package com.zaldavex.vps.neighborhood;

/**
 * Deny Access Exception class.
 */
public class AccessDenyException extends Exception
{
    /**
     * 로그인 실패.
     */
    public final static int LOGIN_FAILED = 1;
    /**
     * 경로 오류.
     */
    public final static int PATH_NOT_FOUND = 2;
    /**
     * 접근 거부.
     */
    public final static int ACCESS_DENY = 3;

    /**
     * Constructor.
     */
    public AccessDenyException(String msg)
    {
        super(msg);
    }

}
