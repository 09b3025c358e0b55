package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.Tag;

/**
 * SCRIPT elements; the parser gives them their code and end tag as a ScriptTag.
 */
public class ScriptScanner extends TagScanner {
	public ScriptScanner(String filter) {
		super(filter, new String[] { "SCRIPT" });
	}
}
