package com.zaldavex.vps.http;

import com.zaldavex.io.AutoCloseInputStream;
import com.zaldavex.io.ContentLengthInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

final class HttpRequest {

    private RequestInputStream input;

    private RequestLine requestLine;
    private java.util.ArrayList<RequestHeader> requestHeaders ;
    private String method;
    private String context;
    private String contextInCookie;
    private String sessionId;
    private String uri;
    private String queryString;
    private String principal;
    private String hostName;
    private String urlPath;

    public HttpRequest(InputStream in, boolean saveRequest) throws IOException, HttpException
    {
        this.input = new RequestInputStream(in, 2048, saveRequest);
        parseRequest();
    }

    public void parseRequest() throws IOException, HttpException
    {
        parseRequestLine();
        parseHeaders();
    }

    private void parseRequestLine() throws IOException,HttpException
    {
        requestLine = new RequestLine();
        input.readRequestLine(requestLine);

        this.method = new String(requestLine.method, 0, requestLine.methodEnd);
        if (this.method.length() < 1) {
            throw new HttpException("httpProcessor.parseRequest.method");
        }
        
        if(requestLine.uriEnd < 1)
            throw new HttpException("httpProcessor.parseRequest.uri");
        
        int q = requestLine.indexOf("?");

        String u;

        if (q >= 0) {
                this.queryString = new String(requestLine.uri,
                                    q + 1, requestLine.uriEnd - q - 1);
                u = new String(requestLine.uri, 0, q);
        } else {
            u = new String(requestLine.uri, 0, requestLine.uriEnd);
        }

        if(!u.startsWith("/"))
        {
            // 解析主机名
            int schemeEnd = u.indexOf("://");
            int ampersand = u.indexOf("&");

            int pathStart = u.indexOf('/', schemeEnd + 3);
            // an absolute URI may end with the host ("http://host")
            hostName = pathStart < 0 ? u.substring(schemeEnd + 3) : u.substring(schemeEnd + 3, pathStart);

            if(pathStart < 0)
                urlPath = "/";
            else if(ampersand < 0)
                urlPath = u.substring(pathStart);
            else
                urlPath = u.substring(pathStart, ampersand);

            if(schemeEnd != -1)
            {
                if(pathStart == -1)
                    u = "";
                else
                    u = u.substring(pathStart);
            }
        }
        this.uri = u;

        if(this.uri.startsWith("//"))
            this.uri = u.substring(1);
        //context
        String ss = this.uri.toUpperCase();
        if(ss.startsWith("/A92304"))
        {
            int separator = uri.indexOf("/", 1);
            if(separator >= 0)
            {
                this.context = uri.substring(0, separator).toUpperCase();
                this.uri = uri.substring(separator);
            }
            else
            {
                this.context = uri.toUpperCase();
                this.uri = "";
            }

            separator = context.indexOf(":");
            if(separator > 0)
                this.context = context.substring(0, separator);
        }

        if(this.uri.trim().length() == 0)
            this.uri = "/";
    }

    private void parseHeaders() throws IOException,HttpException
    {
        requestHeaders = new ArrayList<RequestHeader>();
        while (true) {

            RequestHeader header = new RequestHeader();

            // Read the next header
            input.readHeader(header);
            if (header.nameEnd == 0) {
                if (header.valueEnd == 0) {
                    return;
                }
                else {
                    throw new HttpException
                        ("httpProcessor.parseHeaders.colon");
                }
            }

            // Parse cookie
            if (header.equals("Cookie")) {
                String cookie = new String(header.value,0,header.valueEnd);

                String realToken = "HELM$ESSIONID";
                // Parse session
                int i = cookie.indexOf(realToken+"=");
                if( i >= 0) 
                {
                    int y = cookie.indexOf(";", i);
                    if(y < 0)
                        sessionId = cookie.substring(i +
                                 realToken.length() + 1);
                    else
                        sessionId = cookie.substring(i +
                                 realToken.length() + 1, y);
                    int ix1 = sessionId.indexOf("/");
                    if(ix1 >= 0)
                    {
                        contextInCookie = sessionId.substring(ix1);
                        sessionId = sessionId.substring(0, ix1);
                    }
                }
            }

            requestHeaders.add(header);
        }

    }

    public ArrayList<RequestHeader> getHttpHeaders()
    {
        return this.requestHeaders;
    }

    public String getContext()
    {
        return this.context;
    }

    public String getMethod()
    {
        return this.method;
    }
    public String getUri()
    {
        return this.uri;
    }

    public String getPath()
    {
        return this.urlPath;
    }

    public String getHost()
    {
        return this.hostName;
    }

    public String getQueryString()
    {
        return this.queryString;
    }

    public String getRequestLine()
    {
        String p = this.uri;
        if(this.queryString != null && this.queryString.length() > 0 && this.queryString.indexOf("ZALDAVEX_CMD=") < 0)
            p = p+"?"+this.queryString;
        return p + " " + new String(this.requestLine.protocol, 0, this.requestLine.protocolEnd);
    }

    protected boolean isGet()
    {
        if("POST".equals(this.method)
            || "SEARCH".equals(this.method)
            || "PUT".equals(this.method))
            return false;
        return true;
    }

    public String getOriginalRequestLine()
    {
        return new String(this.requestLine.uri, 0, this.requestLine.uriEnd);
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public String getContextInCookie()
    {
        return this.contextInCookie;
    }

    public String getParameter(String t)
    {
        if(this.queryString == null)
            return null;

        int q = this.queryString.indexOf(t+"=");
        if(q >= 0)
        {
            String r = this.queryString.substring(q+t.length() +1);
            this.queryString = this.queryString.substring(0, q);
            return r;
        }
        return null;
    }

    public void setPrincipal(String p)
    {
        this.principal = p;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public String getPrincipal()
    {
        return this.principal;
    }

    public int getContentLength()
    {
        RequestHeader header = getHeader("Content-Length");
        int length = -1;
        try{
            length = Integer.parseInt(new String(header.value, 0, header.valueEnd));
        }catch(Exception ignore){}
        return length;
    }

    public String getContentType()
    {
        RequestHeader header = getHeader("Content-Type");
        if(header != null)
            return new String(header.value, 0, header.valueEnd);
        return null;
    }

    public RequestHeader getHeader(String name)
    {
        for(int i=0; i<requestHeaders.size(); i++)
        {
            RequestHeader h = requestHeaders.get(i);
            if(h.equals(name))
                return h;
        }
        return null;
    }

    public InputStream getInputStream() throws IOException, HttpException
    {
        InputStream in = null;
        RequestHeader header = getHeader("Transfer-Encoding");
        if(header != null)
        {
            String transferEncoding = new String(header.value, 0, header.valueEnd);
            in = null;
            if(!"chunked".equalsIgnoreCase(transferEncoding) && !"identity".equalsIgnoreCase(transferEncoding))
            {
            }

            if("chunked".equalsIgnoreCase(transferEncoding))
                in = new HttpChunkedInputStream(this.input);
            else
                in = this.input;
        }
        else
        {
            int contentLength = getContentLength();
            if(contentLength == -1)
            {
                in = this.input;
            }
            else
            {
                in = new ContentLengthInputStream(input, contentLength);
            }
        }
        // A chunked body is handed on as it is, so the processor can see that it is chunked and
        // forward it chunked again.
        if(in != null && !(in instanceof HttpChunkedInputStream))
            in = new AutoCloseInputStream(in);
        return in;
    }

    public byte[] getRequestData() throws IOException, HttpException
    {
        if(isGet())
            return null;

        InputStream in = getInputStream();
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int count = 0;
        while((count = in.read(buf)) > 0)
        {
            ba.write(buf, 0, count);
        }
        ba.close();
        return ba.toByteArray();
    }

    public byte[] getRawData()
    {
        if(input != null)
            return input.getRawData();
        return null;
    }

    private String normalize(String path)
    {

        if (path == null)
            return null;

        // Normalize the slashes and add leading slash if necessary
        String normalized = path;

        // Resolve occurrences of "~" at the beginning of the path
        if (normalized.startsWith("/%7E") || normalized.startsWith("/%7e"))
            normalized = "/~" + normalized.substring(4);

        // Prevent encoding '%', '/', '.' and '\', which are special reserved
        // characters
        if ((normalized.indexOf("%25") >= 0)
            || (normalized.indexOf("%2F") >= 0)
            || (normalized.indexOf("%2E") >= 0)
            || (normalized.indexOf("%5C") >= 0)
            || (normalized.indexOf("%2f") >= 0)
            || (normalized.indexOf("%2e") >= 0)
            || (normalized.indexOf("%5c") >= 0)) {
            return null;
        }

        if (normalized.equals("/."))
            return "/";
    
        if (normalized.indexOf('\\') >= 0)
            normalized = normalized.replace('\\', '/');
           if (!normalized.startsWith("/"))
            normalized = "/" + normalized;

        
        while (true) {
            int index = normalized.indexOf("//");
            if (index < 0)
                break;
            normalized = normalized.substring(0, index) +
                normalized.substring(index + 1);
        }

        while (true) {
            int index = normalized.indexOf("/./");
            if (index < 0)
                break;
            normalized = normalized.substring(0, index) +
                normalized.substring(index + 2);
        }

        while (true) {
            int index = normalized.indexOf("/../");
            if (index < 0)
                break;
            if (index == 0)
                return (null);  // Trying to go outside our context
            int index2 = normalized.lastIndexOf('/', index - 1);
            normalized = normalized.substring(0, index2) +
                normalized.substring(index + 3);
        }

        // Return the normalized path that we have completed
        if (normalized.indexOf("/...") >= 0)
            return (null);
        else
            return (normalized);

    }
}
