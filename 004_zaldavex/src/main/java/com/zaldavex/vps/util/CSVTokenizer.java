package com.zaldavex.vps.util;

public class CSVTokenizer {
	private char delim;
	private String str;
	private int currentPostion;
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
		int startPosition = currentPostion;
		String nextToken = null;
		char ch;
		while (currentPostion < maxPosition) {
			ch = str.charAt(currentPostion);
			if (ch == '"' || ch == '\'') {
				// quote
				currentPostion++;
				findNextQuote(ch);
				
			} else if (ch == '\r' || ch == '\n') {
				// end of line
				nextToken = str.substring(startPosition, currentPostion);
				break;
			} else if (ch == delim) {
				nextToken = str.substring(startPosition, currentPostion);
				currentPostion++;
				break;

			} else {
				currentPostion++;
			}
		}
		if (nextToken == null && startPosition < currentPostion) {
			nextToken = str.substring(startPosition, currentPostion);
		}
		
		if (nextToken != null) {
			nextToken = nextToken.trim();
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
	
	public void skipLF() {
		while (currentPostion < maxPosition && str.charAt(currentPostion++) != '\n');
	}

	
	private void findNextQuote(char quoteType) {
		while (currentPostion < maxPosition) {
			if (str.charAt(currentPostion++) == quoteType) {
				if (currentPostion < maxPosition && str.charAt(currentPostion) == quoteType) {
					currentPostion++;
					continue;
				} else {
					break;
				}
			}
			
		}
	}
}
