package com.zaldavex.vps.http;

import com.zaldavex.io.ChunkedInputStream;

import java.io.InputStream;

/**
 * The chunked body of one request or response on a kept-alive connection.
 */
public class HttpChunkedInputStream extends ChunkedInputStream {
	public HttpChunkedInputStream(InputStream in) {
		super(in);
	}
}
