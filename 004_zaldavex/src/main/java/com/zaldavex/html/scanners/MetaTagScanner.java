package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.MetaTag;
import com.zaldavex.html.tags.Tag;

/**
 * META tags.
 */
public class MetaTagScanner extends TagScanner {
	public MetaTagScanner(String filter) {
		super(filter, new String[] { "META" });
	}

	public Tag createTag(Tag tag) {
		return new MetaTag(tag);
	}
}
