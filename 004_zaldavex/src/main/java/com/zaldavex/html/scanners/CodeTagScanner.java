package com.zaldavex.html.scanners;

/**
 * Tags that load code or media other than applets: OBJECT (DATA, CODEBASE) and EMBED (SRC).
 */
public class CodeTagScanner extends TagScanner {
	public CodeTagScanner(String filter) {
		super(filter, new String[] { "OBJECT", "EMBED" }, new String[] { "DATA", "CODEBASE", "SRC" });
	}
}
