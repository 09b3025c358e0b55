package com.zaldavex.rdp;

/**
 * A protocol error of the session, with its RdpException code.
 */
class RdpError extends RdpException {
    RdpError(String context, int errorCode) {
        super(context, errorCode);
    }
}
