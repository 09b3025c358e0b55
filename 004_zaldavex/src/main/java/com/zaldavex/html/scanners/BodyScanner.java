package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.BodyTag;
import com.zaldavex.html.tags.Tag;

/**
 * The BODY start tag.
 */
public class BodyScanner extends TagScanner {
	public BodyScanner(String filter) {
		super(filter, new String[] { "BODY" });
	}

	public Tag createTag(Tag tag) {
		return new BodyTag(tag);
	}
}
