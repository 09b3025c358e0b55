package com.zaldavex.vps.http;

/**
 * A request body that the processor has rebuilt is held in buf; while buf is null the body goes
 * on from the request stream as it is.
 */
final class RequestData {

    protected byte[] buf;

    public RequestData(HttpRequest request) {
    }
}
