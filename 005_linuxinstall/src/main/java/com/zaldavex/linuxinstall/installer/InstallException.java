/*
 * Carries a numeric installation error code from the ERROR_ constants, with a message looked up in
 * ERROR_MESSAGES by using the code directly as an index. Callers read the code back with getCode
 * to decide how to report the failure.
 */
package com.zaldavex.linuxinstall.installer;

/**
 * A exception class represent the excpetions occured in the installation of
 * RAP Linux Client
 *
 */
public class InstallException extends Exception {

    /** Unknown or unsupported platform */
    public static final int ERROR_PLATFORM = 1;
    
    /** Invalid packaged contents */
    public static final int ERROR_INVALID_PACKAGE = 3;
    
    /** Package can not be accessed due to security permission */
    public static final int ERROR_SECURITY = 4;
    
    /** Failed to read or write file */
    public static final int ERROR_FILE_ACCESS = 5;
    
    /** The password is too short per minimum requirement */
    public static final int ERROR_PASSWORD_SHORT = 6;

    /** Failed to register Linux Client to RAP database */
    public static final int ERROR_HOST_REGISTER = 7;
    
    /** Unknown error */
    public static final int ERROR_UNKNOWN = 8;
    
    /**
     * Package-private, so classes in this package can read it without calling getCode.
     */
    int code;
    
    /**
     * The array index equals the error code. Index 0 holds an empty message, and index 2 has no
     * matching constant.
     */
    private static final String[] ERROR_MESSAGES = {
        "", //NOI18N
        "Invalid platform. This installation package is only allowed on Linux platform.",
        "Get applet URL failed.",
        "Invalid installation package.",
        "Installation failed due to security permission.",
        "You are not able to access certain files.",
        "Your password is too short. Please choose 6-8 characters as your password.",
        "Host register failed."
    };
    
    /** Creates a new instance of InstallException */
    public InstallException(int code) {
        // Codes past the end of the table get an empty message. For example, ERROR_UNKNOWN is 8
        // and the table holds 8 entries.
        super(code >= ERROR_MESSAGES.length ? "" : ERROR_MESSAGES[code]); //NOI18N
        this.code = code;
    }
    
    /** Creates a new instance of InstallException with the reason the server gave */
    public InstallException(int code, String reason) {
        // The server's reason follows the table message after one space. For example, code 7 with
        // reason "duplicate" gives "Host register failed. duplicate".
        super(ERROR_MESSAGES[code] + " " + reason); //NOI18N
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
