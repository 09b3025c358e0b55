package com.zaldavex.vps.http;

import java.io.InputStream;

/**
 * Field layout mirrors MessageBody: buffered selects data over stream.
 */
final class RequestBody {

    protected boolean buffered;
    protected InputStream stream;
    protected byte[] data;

    public RequestBody(HttpRequest request) {
    }
}
