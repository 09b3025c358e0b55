package com.zaldavex.vps.http;

import java.io.InputStream;

/**
 * A request body that the processor has rebuilt is held in buf; while buf is null the body goes
 * on from the request stream as it is.
 */
final class RequestData {

    protected boolean buffered;
    protected InputStream stream;
    protected byte[] buf;

    public RequestData(HttpRequest request) {
    }
}
