package com.zaldavex.vps.http;

import com.zaldavex.io.IoHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The body of a response on its way to the browser. A chunked body, or a text body that may be
 * rewritten (text/*, script or XML), is read whole into buf, decoded from its Content-Encoding (zipType "gzip" or
 * "deflate") unless the browser takes no compression; origBuf keeps it before any rewriting, for
 * the debug dump. needTranslate tells the processor to send buf (compressed again as the browser
 * accepts) with a new length: it is set for a chunked body, whose length is not known otherwise,
 * and by whoever rewrites buf. Until then, is gives the body as it was read; a body that is not
 * read whole is passed on as the stream is.
 */
final class ResponseData {

    protected boolean needTranslate;
    protected InputStream is;
    protected byte[] buf;
    protected byte[] origBuf;

    public ResponseData(HttpResponse response, boolean streamOnly, String zipType, boolean clientNoGzip) throws IOException, HttpException {
        boolean chunked = response.getResponseHeader("Transfer-Encoding") != null;
        boolean compressed = "gzip".equalsIgnoreCase(zipType) || "deflate".equalsIgnoreCase(zipType);
        if (chunked
                || (!streamOnly
                && !(compressed && clientNoGzip)
                && isText(response.getContentType()))) {
            byte[] raw = response.getResponseBody();
            this.buf = raw;
            if (raw != null && compressed && !clientNoGzip) {
                if ("gzip".equalsIgnoreCase(zipType)) {
                    this.buf = unzip(new GZIPInputStream(new ByteArrayInputStream(raw)));
                } else {
                    this.buf = unzip(new InflaterInputStream(new ByteArrayInputStream(raw)));
                }
            }
            this.origBuf = this.buf;
            this.needTranslate = chunked;
            if (!chunked && raw != null) {
                this.is = new ByteArrayInputStream(raw);
            }
        } else {
            this.is = response.readResponseBody();
        }
    }

    private static boolean isText(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase();
        return type.startsWith("text/") || type.indexOf("javascript") >= 0 || type.indexOf("xml") >= 0;
    }

    private static byte[] unzip(InputStream in) throws IOException {
        try {
            return IoHelper.readFully(in);
        } finally {
            in.close();
        }
    }
}
