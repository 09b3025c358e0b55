package com.zaldavex.rdp;

/**
 * An error after which the session is not retried.
 */
class FatalRdpError extends RdpError {
    FatalRdpError(String context, int errorCode) {
        super(context, errorCode);
    }
}
