package com.zaldavex.vps.http;

import com.zaldavex.io.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HttpParser 
{
    private HttpParser() {}
    
    /**
     * Parses the response from the server. Note that this only parses the
     * headers. After using this method it is safe to read directly from the
     * socket.
     */
    public static ResponseHeader [] parseHeaders(InputStream socketInputStream) throws IOException {
        ArrayList headerList = new ArrayList();
        String name = null;
        StringBuffer value = null;
        while(true) {
            String line = IoHelper.readLine(socketInputStream);
            if(line == null || line.length() < 1) {
                break;
            }
            if(line.charAt(0) != ' ' && line.charAt(0) != '\t') {
                if(name != null) {
                    headerList.add(new ResponseHeader(name, value.toString()));
                }

                int idx = line.indexOf(":");
                if(idx < 0) {
                    throw new IOException("Unable to parse header: "+line);
                }
                name = line.substring(0,idx).trim();
                value = new StringBuffer(line.substring(idx+1).trim());
            }
            else if(value != null) {
                value.append(' ');
                value.append(line.trim());
            }
        }
        if(name != null) {
            headerList.add(new ResponseHeader(name, value.toString()));
        }
        return (ResponseHeader[])headerList.toArray(
                new ResponseHeader[headerList.size()]);
    }
}
