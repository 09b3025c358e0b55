/*
 * String helpers: split on any of the delimiter characters, which drops empty tokens, and replace
 * the first occurrence of a substring or every occurrence.
 */
package com.zaldavex.vpnclient;

import java.util.StringTokenizer;

public class StringUtil {

    public static String[] split(String s, String delim){
	StringTokenizer t = new StringTokenizer(s, delim);
	String[] ret = new String[t.countTokens()];
	for(int i=0; i<ret.length; i++){
	    String item = t.nextToken();
	    ret[i] = item;
	}

	return ret;
    }

    public static String replace(String source, String matcher, String value, boolean replaceAll){

	if(matcher.equals(value)) return source;

	int a = source.indexOf(matcher);
	while(a >= 0){
	    source = source.substring(0, a) + value + source.substring(a + matcher.length());
	    if(replaceAll){
		int skip = value.length() - matcher.length();
		// Searching resumes at a + value.length(), so text inside the inserted value is not
		// matched again. For example, replacing "a" with "aa" in "aa" gives "aaaa".
		a = source.indexOf(matcher, a + matcher.length() + skip);
	    }else{
		break;
	    }
	}

	return source;
    }
}
