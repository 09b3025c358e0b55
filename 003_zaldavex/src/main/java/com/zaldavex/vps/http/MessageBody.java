package com.zaldavex.vps.http;

import java.io.IOException;
import java.io.InputStream;

final class MessageBody {

    protected boolean buffered;
    protected InputStream stream;
    protected byte[] data;

    public MessageBody(HttpResponse response, boolean useInputStream) throws IOException, HttpException {
        if (response.getHeader("Transfer-Encoding") != null
                || (!useInputStream
                && response.getContentType() != null
                && response.getContentType().toLowerCase().startsWith("text/"))) {
            buffered = true;
            this.data = response.getResponseBody();
        } else {
            this.stream = response.getResponseStream();
        }
    }
}
