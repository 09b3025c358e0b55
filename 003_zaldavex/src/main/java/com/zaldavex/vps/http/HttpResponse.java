package com.zaldavex.vps.http;

import com.zaldavex.io.ClosingInputStream;
import com.zaldavex.io.LengthLimitedInputStream;
import com.zaldavex.io.ReplayInputStream;
import com.zaldavex.io.StreamUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An HTTP response read from a socket, providing access to status,
 * headers and content.
 */
public class HttpResponse {

	/**
	 * When true, the input is wrapped in a ReplayInputStream so the raw bytes read so far can be
	 * written to System.out when parsing fails.
	 */
	private boolean dumpOnError;
	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	private StatusLine statusLine;
	private ResponseHeaders headers = new ResponseHeaders();
	private boolean bodyRead;
	private byte[] body;
	private Socket socket;
	private InputStream input;
	private boolean connectionClosed;

	/**
	 * Reads a response from the given Socket.
	 * This blocks until the status line and the headers have been read.
	 * 
	 * @param response_sock the socket to read the response from
	 * @param dumpOnError if true, the raw bytes read so far are written to System.out when parsing fails
	 * @throws IOException
	 * @throws HttpException
	 */
	public HttpResponse(Socket response_sock,boolean dumpOnError) throws IOException,HttpException {

		socket = response_sock;
		this.dumpOnError=dumpOnError;
		input = response_sock.getInputStream();
		if(dumpOnError){
			// This wrapper is what later code casts `input` to whenever dumpOnError is set, so the
			// two must stay in step.
			input = new ReplayInputStream(input);
		}
		// Status line and headers are read eagerly here, so a malformed response fails at
		// construction rather than on a later getter.
		try{
			readResponse();
		}catch(IOException io){
			if(dumpOnError)
				System.out.write(((ReplayInputStream)input).getRecordedBytes());
			throw io;
		}catch(HttpException h){
			if(dumpOnError)
				System.out.write(((ReplayInputStream)input).getRecordedBytes());
			throw h;
		}
	}

	/**
	 * The HTTP status code of the response.
	 * See the StatusLine class for more information on how status codes are
	 * interpreted.
	 * @return an int representing the status code of the response.
	 */
	public int getStatusCode(){
		return statusLine.getStatusCode();
	}

	/**
	 * get a specific header from the http response.
	 * If the specified header key has more than one value, then that is still
	 * returned as one combined value.  
	 * to get a value for a single header entry, use getHeaders
	 * 
	 * @param name -- the key of the header required.
	 * @return -- a ResponseHeader object that contains the value / values of that header.
	 * , or null if that header was not given in the response
	 */
	public ResponseHeader getHeader(String name) {

		if (name == null) 
			return null;

		return headers.getCombinedHeader(name);

	}
	
	/**
	 * Get an array of all headers received in the response.
	 * each header is in its raw structure and is not combined at all.  To get
	 * a combined value for a header, use getHeader.
	 * 
	 * @return an array of ResponseHeader objects containing all response headers.
	 */
	public ResponseHeader[] getHeaders(){
		return headers.getAllHeaders();
	}

	/**
	 * Get the total status line sent in the response.
	 * @return the string that started this HTTP response (e.g. HTTP/1.0 200 OK)
	 */
	public String getStatusLine() {
		return statusLine.toString();
	}

	/**
	 * Get the response content length as indicated by the Content-Length value from
	 * the server.  If more than one Content-Length header is present, the last
	 * parseable one is used.
	 * @return if no content-length header was found, or no header value was parseable, then
	 * return -1.  If the Content-Length was parsed, then that value is returned.
	 */
	protected int getContentLength() {
		// Scans from the last Content-Length header back to the first and returns the first value
		// that parses. For values "abc", "10", "x" the result is 10.
		ResponseHeader[] headers = this.headers.getHeaders("Content-Length");
		int i = headers.length;
		if (i == 0)
			return -1;

		i--;
		for (; i >= 0; i--) {
			ResponseHeader h = headers[i];
			try {
				return Integer.parseInt(h.getValue());
			}
			catch (NumberFormatException e) {
				// hope for a valid value in other headers if there is one
			}
		}

		return -1;
	}

	/**
	 * Get the value of the content-type header of the response.
	 * if more than one Content-Type value is sent, then the first one
	 * is returned.
	 * @return the Content-Type value, or null if that is not in the http response header.
	 */
	public String getContentType(){
		ResponseHeader header = headers.getFirstHeader("Content-Type");
		if(header == null)
			return null;

		return header.getValue();

	}
	
	/**
	 * Get the Content-Encoding header value in the response.
	 * If more than one of this header is supplied in the response, then the
	 * first one that was found in the response is what is returned.
	 * 
	 * @return -- the value of the first Content-Encoding header found in the response.
	 * or null if no Content-Encoding header was found
	 */
	public String getContentEncoding(){
		ResponseHeader header = headers.getFirstHeader("Content-Encoding");
		if(header == null)
			return null;

		return header.getValue();		

	}

	/**
	 * Get the location / content location of the response.
	 * This method will check for information regarding the location of the response 
	 * in the following order:
	 * 
	 * it will look for the first Location header in the response
	 * if no Location header was found, then it will check for the first Content-Location header
	 * if neither of the former headers was found, then it will check for the first Content-Base header
	 *
	 * @return the value of the first header found, or null if none of them is present
	 */
	public String getLocation(){
		// Priority is Location, then Content-Location, then Content-Base, each taking its first
		// occurrence.
		ResponseHeader location = headers.getFirstHeader("Location");
		ResponseHeader content_location = headers.getFirstHeader("Content-Location");
		ResponseHeader content_base = headers.getFirstHeader("Content-Base");
		if(location == null && content_location == null && content_base == null)
			return null;

		if(location != null)
			return location.getValue();

		if(content_location != null)
			return content_location.getValue();

		return content_base.getValue();

	}

	/**
	 * Reads the whole response body once and caches it.
	 * @return the body bytes, or null if there is no body or reading it failed
	 */
	public byte[] getResponseBody() {

		// bodyRead lets a failed or finished read return the cached result, even null, without
		// reading again. It is only set once a stream exists, so a response with no body stream is
		// re-checked on each call.
		if(this.body != null || bodyRead)
			return this.body;

		try {
			InputStream in = getResponseStream();
			if(in != null){
				bodyRead = true;
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int i;
				byte[] body = new byte[4096];
				// Reads until read() returns 0 or -1.
				while((i = in.read(body)) > 0){
					buf.write(body,0,i);
				}

				buf.close();
				this.body = buf.toByteArray();
			}
		} catch (IOException e) {
			// After a failed read the stream position is unknown, so the connection is flagged as
			// not reusable.
			markConnectionClosed();
			this.body = null;
		} catch(HttpException e){
			markConnectionClosed();
			this.body = null;
		}

		return this.body;	


	}


	// Sets up the statusLine and headers instance variables,
	// skipping any interim 1xx responses.
	private void readResponse() throws IOException,HttpException{

		// Interim 1xx responses (e.g. 100 Continue followed by 200 OK) are consumed and discarded;
		// the loop keeps the first status outside 100..199.
		while (this.statusLine == null) {
			readStatusLine();
			readHeaders();

			int statusCode = this.statusLine.getStatusCode();
			if ((statusCode >= 100) && (statusCode < 200)) {				
				this.statusLine = null;
			}
		}
	}

	/**
	 * get an input stream through which the response body bytes may be read.
	 * This InputStream is a wrapper on top of the not yet consumed socket input stream,
	 * taking chunked transfer encoding and the content length of this response into account.
	 * 
	 * @return the body stream, or null if the response has no body
	 * @throws IOException
	 * @throws HttpException
	 */
	public InputStream getResponseStream() throws IOException,HttpException {
		// Body bytes are not recorded, so a later dump holds only the status line and headers.
		if(dumpOnError)
			((ReplayInputStream)input).setRecording(false);	

		InputStream result = null;
		ResponseHeader transferEncodingHeader = this.headers.getFirstHeader("Transfer-Encoding");

		if (transferEncodingHeader != null) {
			String transferEncoding = transferEncodingHeader.getValue();
			if (!"chunked".equalsIgnoreCase(transferEncoding) && !"identity"
					.equalsIgnoreCase(transferEncoding)) {
			}

			// Chunked decoding applies only when "chunked" is the last listed encoding. Otherwise
			// the body has no framing and runs until the peer closes, so the connection cannot be
			// reused.
			HeaderElement[] transferEncodingElements = transferEncodingHeader.getElements();
			int lastEncodingIndex = transferEncodingElements.length - 1;
			if ((lastEncodingIndex >= 0) && ("chunked".equalsIgnoreCase(transferEncodingElements[lastEncodingIndex].getName())))
				result = new ChunkedInputStream(this.input);
			else {
				markConnectionClosed();
				result = this.input;
			}
		}
		else {
			// Without Transfer-Encoding, a parseable Content-Length bounds the body. Without
			// either, the body is the rest of the stream, and only if the status allows a body.
			int contentLength = getContentLength();
			if (contentLength == -1) {
				if (hasResponseBody(this.statusLine.getStatusCode())) {
					result = this.input;
					ResponseHeader connectionHeader = this.headers.getFirstHeader("Connection");
					String connectionHeaderValue = null;
					if (connectionHeader != null) {
						connectionHeaderValue = connectionHeader.getValue();
					}

					if (!"close".equalsIgnoreCase(connectionHeaderValue))
						markConnectionClosed();
					markConnectionClosed();
				}
			}
			else
			{
				result = new LengthLimitedInputStream(this.input, contentLength);
			}
		}

		if (result != null) {
			result = new ClosingInputStream(result);
		}

		return result;
	}

	protected void readHeaders() throws IOException,HttpException {
		ResponseHeader[] all_headers = HeaderParser.parseHeaders(input);

		this.headers.setHeaders(all_headers);
	}

	protected void readStatusLine() throws IOException,HttpException { 
		String status_line = null;

		// Blank lines before the status line are skipped; any other non-status line is rejected.
		while ((status_line = StreamUtil.readLine(this.input)) != null)
		{
			if (StatusLine.isStatusLine(status_line))
				break;
			if (status_line.trim().length() <= 0) {
				continue;
			}
			throw new HttpException("Unknow response: " + status_line);
		}
		
		if (status_line == null)
			throw new HttpException("Error in parsing the status  line from the response: unable to find line starting with \"HTTP\"");
		

		this.statusLine = new StatusLine(status_line);
		String status_line_protocol = this.statusLine.getProtocol();
		// HTTP/1.0 responses mark the connection as closed.
		if (status_line_protocol.equals("HTTP/1.0")) {
			markConnectionClosed();
		}

		// A bare "HTTP" protocol token is accepted along with 1.0 and 1.1.
		if (("HTTP/1.0"
				.equals(status_line_protocol)) || ("HTTP/1.1"
						.equals(status_line_protocol)) || ("HTTP"
								.equals(status_line_protocol)))
			return;
		throw new HttpException("Unrecognized server protocol: '" + status_line_protocol + "'");
	}

	private void markConnectionClosed()
	{
		this.connectionClosed = true;
	}

	public boolean isConnectionClosed()
	{
		return this.connectionClosed;
	}

	public String getResponseCharSet()
	{
		String charset = null;
		ResponseHeader contentTypeHeader = this.headers.getCombinedHeader("Content-Type");
		if (contentTypeHeader != null) {
			HeaderElement[] values = null;
			try {
				values = contentTypeHeader.getElements();
				// The charset parameter is taken only when Content-Type has exactly one element.
				// Parse errors fall back silently to ISO-8859-1.
				if (values.length == 1) {
					NameValuePair param = values[0].getParameterByName("charset");
					if (param != null)
						charset = param.getValue();
				}
			}
			catch (HttpException localHttpException)
			{
			}
		}

		if (charset == null)
			charset = "ISO-8859-1";

		return charset;
	}

	/**
	 * Should the response have a body?
	 *
	 * @param statusCode the HTTP status code
	 * @return boolean true if the response should have a body, false
	 *         otherwise.
	 */
	private static boolean hasResponseBody(int statusCode) {
		// 1xx, 204 and 304 responses carry no body.
		return (statusCode < 100 || statusCode > 199)
		&& statusCode != 204 && statusCode != 304;
	}

}
