package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.IFrameTag;
import com.zaldavex.html.tags.Tag;

/**
 * IFRAME start tags.
 */
public class IFrameScanner extends TagScanner {
	public IFrameScanner(String filter) {
		super(filter, new String[] { "IFRAME" });
	}

	public Tag createTag(Tag tag) {
		return new IFrameTag(tag);
	}
}
