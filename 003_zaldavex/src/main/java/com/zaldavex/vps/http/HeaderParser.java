package com.zaldavex.vps.http;

import com.zaldavex.common.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class parses headers from an input stream
 */
public class HeaderParser {
	private HeaderParser(){
		
	}
	public static ResponseHeader[] parseHeaders(InputStream in) 
		throws java.io.IOException {
		String line;
		ArrayList headerArray = new ArrayList();
		String key = null;
		StringBuffer value = null;
		
		// Process headers up to the first empty line
		while ( (line = StreamUtil.readLine(in)) != null) {
			
			if (line.length() < 1) {				
				break;
			}
			// Parse the header name and value(s)
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				// continuation line of a value folded over several lines
				if (value != null){
					value.append(' ');
					value.append(line.trim());
				}
			}
			else {
				if (key != null) {					
					headerArray.add(new ResponseHeader(key, value.toString()));
				}	
											
				int colon = line.indexOf(":");
				if (colon < 0){
					throw new IOException("Unable to parse header: " + line);
				}
				
				key = line.substring(0, colon).trim();										
				value = new StringBuffer(line.substring(colon + 1).trim());						
				
			}
		}
		// add the last header
		if (key != null) {
			headerArray.add(new ResponseHeader(key, value.toString()));
		}
		
		ResponseHeader[] result = new ResponseHeader[headerArray.size()];
		return (ResponseHeader[])headerArray.toArray(result);
	}
}
