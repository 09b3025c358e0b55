package com.zaldavex.html.scanners;

import com.zaldavex.html.Parser;
import com.zaldavex.html.tags.TableTag;
import com.zaldavex.html.tags.Tag;

/**
 * TABLE start tags.
 */
public class TableScanner extends TagScanner {
	private Parser parser;

	public TableScanner(Parser parser) {
		super(null, new String[] { "TABLE" });
		this.parser = parser;
	}

	public Tag createTag(Tag tag) {
		return new TableTag(tag);
	}

	public Parser getParser() {
		return parser;
	}
}
