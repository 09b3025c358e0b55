/*
 * Splits delimited text into fields, one per nextToken call, by advancing a single cursor through
 * the string. Quoted fields may contain the delimiter and doubled quotes, and the quotes are
 * stripped afterwards. For example, a,"b,c",d yields "a", "b,c", "d" and then null. A line break
 * ends a field without being consumed.
 */
package com.zaldavex.vps.util;

public class CSVTokenizer {
	private char delim;
	private String str;
	private int currentPosition;
	private int maxPosition;	
	
	public CSVTokenizer(String s, char delim) {
		this.str = s;
		this.delim = delim; 
		maxPosition = s.length();
	}
	
	public CSVTokenizer(String s) {
		this(s, ',');
	}
	
	public String nextToken() {
		int startPosition = currentPosition;
		String nextToken = null;
		char ch;
		while (currentPosition < maxPosition) {
			ch = str.charAt(currentPosition);
			// Either quote character opens a quoted run; findNextQuote moves the cursor past its
			// closing quote, so delimiters inside are not split on.
			if (ch == '"' || ch == '\'') {
				// quote
				currentPosition++;
				findNextQuote(ch);
				
			} else if (ch == '\r' || ch == '\n') {
				// end of line
				nextToken = str.substring(startPosition, currentPosition);
				break;
			} else if (ch == delim) {
				nextToken = str.substring(startPosition, currentPosition);
				currentPosition++;
				break;

			} else {
				currentPosition++;
			}
		}
		// At end of input with nothing consumed, the result stays null; that is how callers detect
		// exhaustion. A trailing delimiter, as in "a,", gives "a" then null, not an empty field.
		if (nextToken == null && startPosition < currentPosition) {
			nextToken = str.substring(startPosition, currentPosition);
		}
		
		if (nextToken != null) {
			nextToken = nextToken.trim();
			// Quotes are removed only when the trimmed token both starts and ends with the same
			// quote. For example, "x""y" becomes x"y.
			if (nextToken.length() > 1 && nextToken.startsWith("\"") && nextToken.endsWith("\"")) {
				nextToken = nextToken.substring(1, nextToken.length() - 1);
				nextToken = nextToken.replaceAll("\"\"", "\"");
				
			} else if (nextToken.length() > 1 && nextToken.startsWith("'") && nextToken.endsWith("'")) {
				nextToken = nextToken.substring(1, nextToken.length() - 1);
				nextToken = nextToken.replaceAll("''", "'");
			}
		}
		return nextToken;
	}
	
	/**
	 * nextToken stops at CR or LF without consuming it and then returns "", so callers must call
	 * this to move past the line feed before reading the next row.
	 */
	public void skipLF() {
		while (currentPosition < maxPosition && str.charAt(currentPosition++) != '\n');
	}

	
	/**
	 * A doubled quote is an escaped quote and does not close the run. An unterminated quote runs
	 * to the end of the input.
	 */
	private void findNextQuote(char quoteType) {
		while (currentPosition < maxPosition) {
			if (str.charAt(currentPosition++) == quoteType) {
				if (currentPosition < maxPosition && str.charAt(currentPosition) == quoteType) {
					currentPosition++;
					continue;
				} else {
					break;
				}
			}
			
		}
	}
}
