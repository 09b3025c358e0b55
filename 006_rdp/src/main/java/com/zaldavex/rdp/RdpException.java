/*
 * Carries a numeric error code and a user-facing message for viewer failures, and can be thrown
 * wherever an IOException is expected. A code combines a category base in the high bits with a
 * small number in the low byte. The one-argument constructor picks a message by category and code,
 * while the two-argument one uses the caller's context text. Both end the message with
 * RdpMsg.errorCodePrefix, the decimal code and a full stop, and getMessage and toString both
 * return it.
 */
package com.zaldavex.rdp;

import java.io.IOException;

class RdpException extends IOException {
    /**
     * Each category base uses its own high bit. Masking off the low byte therefore recovers the
     * category of any code built as a base plus a value below 256.
     */
    static final int SESSION_BASE = 0x10000000;
    static final int PROTOCOL_BASE = 0x20000000;
    static final int LIMIT_BASE = 0x40000000;
    /**
     * 0x80000000 is Integer.MIN_VALUE, so FATAL codes are negative and appear with a minus sign in
     * the message.
     */
    static final int FATAL_BASE = 0x80000000;
    static final int LOGON_BASE = 0x01000000;
    static final int CONFIG_BASE = 0x02000000;
    static final int NETWORK_BASE = 0x04000000;
    static final int LOCAL_BASE = 0x08000000;
    static final int SESSION_CONNECT = SESSION_BASE + 1;
    static final int SESSION_DISCONNECT = SESSION_BASE + 2;
    static final int SESSION_RECONNECT = SESSION_BASE + 3;
    static final int SESSION_ABORT = SESSION_BASE + 4;
    static final int SESSION_TIMEOUT = SESSION_BASE + 5;
    static final int PROTOCOL_HANDSHAKE = PROTOCOL_BASE + 1;
    static final int PROTOCOL_VERSION = PROTOCOL_BASE + 2;
    static final int PROTOCOL_FRAME = PROTOCOL_BASE + 3;
    static final int PROTOCOL_SYNC = PROTOCOL_BASE + 4;
    static final int PROTOCOL_SIZE = PROTOCOL_BASE + 5;
    static final int PROTOCOL_ORDER = PROTOCOL_BASE + 6;
    static final int LIMIT_MAX = LIMIT_BASE + 1;
    static final int LIMIT_MIN = LIMIT_BASE + 2;
    static final int LIMIT_RETRY = LIMIT_BASE + 3;
    static final int LIMIT_TIMEOUT = LIMIT_BASE + 4;
    static final int LIMIT_BUFFER = LIMIT_BASE + 5;
    static final int FATAL_IO = FATAL_BASE + 1;
    static final int FATAL_MEMORY = FATAL_BASE + 2;
    static final int FATAL_INTERNAL = FATAL_BASE + 3;
    static final int LOGON_PASSWORD = LOGON_BASE + 1;
    static final int LOGON_USER = LOGON_BASE + 2;
    static final int LOGON_DOMAIN = LOGON_BASE + 3;
    static final int CONFIG_ERROR = CONFIG_BASE + 1;
    static final int NETWORK_HOST = NETWORK_BASE + 1;
    static final int NETWORK_PORT = NETWORK_BASE + 2;
    static final int NETWORK_TIMEOUT = NETWORK_BASE + 3;
    /**
     * GENERIC_ERROR has no category bits, so it masks to 0 and gets DEFAULT_MESSAGE.
     */
    static final int GENERIC_ERROR = 1;
    /**
     * Computed once, when this class is initialized, so later changes to those RdpMsg fields do
     * not alter it.
     */
    static final String DEFAULT_MESSAGE =
        RdpMsg.articlePrefix +
        RdpMsg.remoteDesktop +
        RdpMsg.errorOccurred;
    static final String LOCAL_MESSAGE = RdpMsg.jvmError;
    int code;
    String message;

    RdpException(int errorCode) {
        code = errorCode;
        buildMessage();
    }

    /**
     * Skips buildMessage, so the caller's context takes the place of the category text.
     */
    RdpException(String context, int errorCode) {
        code = errorCode;
        message = context + RdpMsg.errorCodePrefix + code + ".";
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    private void buildMessage() {
        // Example: SESSION_CONNECT is 0x10000001, which masks to SESSION_BASE and selects
        // RdpMsg.passwordInvalid. The result is that text followed by the prefix, 268435457 and a
        // full stop.
        switch (code & 0xffffff00) {
            case SESSION_BASE:
                switch (code) {
                    case SESSION_CONNECT:
                    case SESSION_RECONNECT:
                        message = RdpMsg.passwordInvalid;
                        break;
                    case SESSION_DISCONNECT:
                    case SESSION_ABORT:
                        message = RdpMsg.loginTimeout;
                        break;
                    // Covers SESSION_TIMEOUT and any other session code.
                    default:
                        message = RdpMsg.authenticationFailed;
                }
                break;
            case PROTOCOL_BASE:
                switch (code) {
                    case PROTOCOL_HANDSHAKE:
                        message = RdpMsg.connectionClosedByRemote;
                        break;
                    case PROTOCOL_VERSION:
                        message = RdpMsg.connectionTimeout;
                        break;
                    case PROTOCOL_FRAME:
                        message = RdpMsg.remoteSiteUnavailable;
                        break;
                    case PROTOCOL_SYNC:
                        message = RdpMsg.rapReadFailed;
                        break;
                    case PROTOCOL_SIZE:
                        message = RdpMsg.rapWriteFailed;
                        break;
                    case PROTOCOL_ORDER:
                        message = RdpMsg.connectFailed;
                        break;
                    default:
                        message = RdpMsg.networkError;
                }
                break;
            // Limit, fatal and network codes all use the default text. Local codes use
            // LOCAL_MESSAGE.
            case LIMIT_BASE:
                message = DEFAULT_MESSAGE;
                break;
            case LOGON_BASE:
                switch (code) {
                    case LOGON_PASSWORD:
                        message = RdpMsg.relayInitFailed;
                        break;
                    case LOGON_USER:
                        message = RdpMsg.noMeetingScheduled;
                        break;
                    case LOGON_DOMAIN:
                        message = RdpMsg.meetingNotInSession;
                        break;
                    default:
                        message = DEFAULT_MESSAGE;
                        break;
                }
                break;
            case CONFIG_BASE:
                switch (code) {
                    case CONFIG_ERROR:
                        message = RdpMsg.serverInitFailed;
                        break;
                    default:
                        message = DEFAULT_MESSAGE;
                        break;
                }
                break;
            case FATAL_BASE:
                message = DEFAULT_MESSAGE;
                break;
            case LOCAL_BASE:
                message = LOCAL_MESSAGE;
                break;
            case NETWORK_BASE:
                message = DEFAULT_MESSAGE;
                break;
            default:
                message = DEFAULT_MESSAGE;
        }
        // Every path through the switch sets message before this suffix is appended.
        message = message + RdpMsg.errorCodePrefix + code + ".";
    }
}
