/*
 * Reads one HTTP response from a socket: the constructor parses the status line and headers at
 * once, skipping any 1xx interim responses, and the body is read only when asked for.
 * readResponseBody picks the body stream from Transfer-Encoding, then Content-Length, else
 * read-to-end, and getResponseBody buffers that stream once into a byte array. Along the way the
 * needCloseSocket flag is raised whenever the connection cannot be reused (an HTTP/1.0 status
 * line, a body delimited by end of stream, or a failed body read), and callers check it
 * afterwards. With debug on, the socket stream is wrapped in DebugInputStream and its captured
 * data is written to standard output when parsing the head fails.
 */
package com.zaldavex.vps.http;

import com.zaldavex.io.AutoCloseInputStream;
import com.zaldavex.io.ContentLengthInputStream;
import com.zaldavex.io.DebugInputStream;
import com.zaldavex.io.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class HttpResponse
{
	/**
	 * Charset that getContentCharSet falls back to when Content-Type carries no single charset
	 * parameter.
	 */
	public static final String DEFAULT_CONTENT_CHARSET="ISO-8859-1";
	private ResponseLine responseLine;
	private HeaderGroup responseHeaders = new HeaderGroup();
	private InputStream responseStream;
	private byte[] responseBody;
	/**
	 * Set once a body stream was obtained, so the body is read at most once; it stays false when
	 * readResponseBody returns null, so a later getResponseBody call tries again.
	 */
	private boolean dataRead;
	private Socket socket;
	private boolean debug;
	/**
	 * Raised by closeSocket and only ever set to true here; the owner of the socket reads it
	 * through needCloseSocket().
	 */
	private boolean needCloseSocket;

		/**
		 * The status line and headers are consumed before the constructor returns, so a failed
		 * head surfaces as an exception here and the getters never see a half-parsed response.
		 */
		public HttpResponse(Socket socket,boolean debug)throws IOException,HttpException
		{
			this.socket=socket;
			this.debug=debug;
			this.responseStream=socket.getInputStream();
			if(debug)
			{
				responseStream=new DebugInputStream(responseStream);
			}
			try{
				readResponse();
			}
			catch(IOException ex)
			{
				// The cast holds because responseStream was replaced by a DebugInputStream above
				// whenever debug is true.
				if(debug)
				{
					System.out.write(((DebugInputStream)responseStream).getDebugData());
				}
				throw ex;
			}
			catch(HttpException ex)
			{
				if(debug)
				{
					System.out.write(((DebugInputStream)responseStream).getDebugData());
				}
				throw ex;
			}
		}


		public int getResponseCode()
		{
			return responseLine.getStatusCode();
		}

/**
 * Response Headers
 */
		public ResponseHeader getResponseHeader(String headername)
		{
			if(headername==null)	return null;
			return responseHeaders.getCondensedHeader(headername);
		}

		public ResponseHeader []getResponseHeaders()
		{
			return responseHeaders.getAllHeaders();
		}

		public String getResponseLine()
		{
			return responseLine.toString();
		}

		/**
		 * Scans Content-Length headers from last to first and returns the first value that parses.
		 * Example: values "10" then "x": "x" fails, "10" gives 10. No header, or none parseable,
		 * gives -1.
		 */
		protected int getContentLength()
		{
			ResponseHeader [] headers=responseHeaders.getHeaders("Content-Length");
			if(headers.length==0)
			{
				return -1;
			}
			int result=-1;
			ResponseHeader contentLengthHeaderElement=null;
			for(int i=headers.length-1;i>=0;i--)
			{
				contentLengthHeaderElement=headers[i];
				try
				{
					result=Integer.parseInt(contentLengthHeaderElement.getValue());
					break;
				}
				catch(NumberFormatException nfe)
				{

				}
			}
			return result;
		}

		public String getContentType()
		{
			ResponseHeader contentType=responseHeaders.getFirstHeader("Content-Type");
			if(contentType==null)	return null;
			return contentType.getValue();
		}

		public String getContentEncoding()
		{
			ResponseHeader contentEncoding=responseHeaders.getFirstHeader("Content-Encoding");
			if(contentEncoding==null)	return null;
			return contentEncoding.getValue();
		}

		/**
		 * Location wins over Content-Location, which wins over Content-Base; null only when all
		 * three are absent.
		 */
		public String getLocation()
		{
			ResponseHeader locationHeader=responseHeaders.getFirstHeader("Location");
			ResponseHeader contentLocationHeader=responseHeaders.getFirstHeader("Content-Location");
			ResponseHeader contentBaseHeader=responseHeaders.getFirstHeader("Content-Base");

			if(locationHeader==null&&contentLocationHeader==null&&contentBaseHeader==null)
			{
				return null;
			}
			if(locationHeader!=null) return locationHeader.getValue();
			if(contentLocationHeader!=null) return contentLocationHeader.getValue();
			return contentBaseHeader.getValue();
		}

		/**
		 * Returns the cached body after the first successful read; on any read or parse failure
		 * the body stays null and the connection is marked for closing.
		 */
		public byte[] getResponseBody()
		{
			if(responseBody==null&&!dataRead)
			{
				try
				{

					InputStream instream=readResponseBody();
					if(instream!=null)
					{
						dataRead=true;
						ByteArrayOutputStream outstream=new ByteArrayOutputStream();
						byte [] tmp=new byte[4096];
						int i=0;
						// Stops when read returns 0 or -1.
						while((i=instream.read(tmp))>0)
						{
							outstream.write(tmp,0,i);
						}
						outstream.close();
						responseBody=outstream.toByteArray();
					}
				}
				catch(IOException ex)
				{
					closeSocket();
					responseBody=null;
				}
				catch(HttpException ex2)
				{
					closeSocket();
					responseBody=null;
				}
			}
			return responseBody;
		}
/**
 * read the Response
 */
		private void readResponse()throws IOException,HttpException
		{
			// Repeats for interim responses. Example: "100 Continue" then "200 OK": the first pass
			// reads the 100 line and its headers, clears responseLine, and the second pass keeps
			// the 200 response.
			while(responseLine==null)
			{
				readResponseLine();
				readResponseHeaders();
				int status=responseLine.getStatusCode();
				if(status>=100&&status<200)
				{
					responseLine=null;
				}
			}
		}

		public InputStream readResponseBody()throws IOException,HttpException
		{
			// Debug capture is switched off before any body bytes are read.
			if(debug)
			{
				((DebugInputStream)responseStream).setEnabled(false);
			}
			InputStream readResult=null;
			ResponseHeader transferEncodingHeader=responseHeaders.getFirstHeader("Transfer-Encoding");
			if(transferEncodingHeader!=null)
			{
				String transferEncoding=transferEncodingHeader.getValue();
				if(!"chunked".equalsIgnoreCase(transferEncoding)
					&&!"identity".equalsIgnoreCase(transferEncoding))
				{
				}
				HeaderElement [] encodings=transferEncodingHeader.getValues();

				int len=encodings.length;
				// Only the last listed coding decides: "gzip, chunked" gives a chunked decoder;
				// anything else is read to end of stream, so the socket cannot be reused.
				if(len>0&&"chunked".equalsIgnoreCase(encodings[len-1].getName()))
				{
					readResult=new HttpChunkedInputStream(responseStream);


				}
				else
				{
					closeSocket();
					readResult=responseStream;
				}
			}
			else
			{
				// Without Transfer-Encoding, Content-Length bounds the body; with no usable
				// length, a status that may carry a body is read to end of stream, and 1xx, 204 or
				// 304 yields null.
				int contentLength=getContentLength();
				if(contentLength==-1)
				{
					if(canResponseHaveBody(responseLine.getStatusCode()))
					{
						ResponseHeader connectionHeader=responseHeaders.getFirstHeader("Connection");
						String connectionDirective=null;
						if(connectionHeader!=null)
							connectionDirective=connectionHeader.getValue();
						if(!"close".equalsIgnoreCase(connectionDirective))
						{
							closeSocket();
						}
						closeSocket();
						readResult=responseStream;
					}
				}
				else
				{
					readResult=new ContentLengthInputStream(responseStream,contentLength);
				}
			}
			if(readResult!=null)
			{
				// Every non-null result is wrapped the same way, whichever branch produced it.
				readResult=new AutoCloseInputStream(readResult);

			}
			return readResult;
		}

		protected void readResponseHeaders()throws IOException,HttpException
		{
			ResponseHeader [] headers=HttpParser.parseHeaders(responseStream);
			responseHeaders.setHeaders(headers);
		}


		protected void readResponseLine()throws IOException,HttpException
		{
			String line=null;
			// Lines before the status line may be blank; the first non-blank line not starting
			// with HTTP aborts the parse.
			while((line=IoHelper.readLine(responseStream))!=null)
			{
				if(ResponseLine.startsWithHTTP(line)) break;
				else
				{
					if(line.trim().length()>0)
						throw new HttpException("Unknow response: "+line);
				}
			}
			if(line==null)
			{
				throw new HttpException("Error in parsing the status "+" line from the response: unable to find line starting with \"HTTP\"");
			}
			responseLine=new ResponseLine(line);
			//设置keep-alive标志
			String serverProtocol=responseLine.getHttpVersion();
			// An HTTP/1.0 server is treated as closing the connection after this response.
			if(serverProtocol.equals("HTTP/1.0"))
			{
				closeSocket();
			}
			if(serverProtocol.equals("HTTP/1.0")||serverProtocol.equals("HTTP/1.1")||serverProtocol.equals("HTTP"))
			{

			}
			else
			{
				throw new HttpException("Unrecognized server protocol: '"+serverProtocol+"'");
			}
		}

		private void closeSocket()
		{
			needCloseSocket=true;
		}

		public boolean needCloseSocket()
		{
			return needCloseSocket;
		}

		/**
		 * Takes a charset only when Content-Type condenses to exactly one element. Example:
		 * "text/html; charset=UTF-8" gives UTF-8; "text/html", a missing header or a parse error
		 * gives ISO-8859-1.
		 */
		public String getContentCharSet()
		{
			String charset=null;
			ResponseHeader contentType=responseHeaders.getCondensedHeader("Content-Type");
			if(contentType!=null)
			{
				try
				{
					HeaderElement [] values=contentType.getValues();
					if(values.length==1)
					{
						NameValuePair param=values[0].getParameterByName("charset");
						if(param!=null)
						{
							charset=param.getValue();
						}
					}
				}
				catch(HttpException e){}
			}
			if(charset==null)
			{
				charset=DEFAULT_CONTENT_CHARSET;
			}
			return charset;
		}

		/**
		 * 1xx, 204 and 304 responses are treated as bodiless.
		 */
		private static boolean canResponseHaveBody(int status)
		{
			if((status>=100&&status<=199)||status==204||status==304)
			{
				return false;
			}
			return true;
		}
}
