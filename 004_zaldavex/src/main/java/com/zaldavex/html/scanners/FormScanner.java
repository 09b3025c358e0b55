package com.zaldavex.html.scanners;

import com.zaldavex.html.Parser;
import com.zaldavex.html.tags.FormTag;
import com.zaldavex.html.tags.Tag;

/**
 * FORM start tags.
 */
public class FormScanner extends TagScanner {
	private Parser parser;

	public FormScanner(String filter, Parser parser) {
		super(filter, new String[] { "FORM" });
		this.parser = parser;
	}

	public Tag createTag(Tag tag) {
		return new FormTag(tag);
	}

	public Parser getParser() {
		return parser;
	}
}
