package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.FrameTag;
import com.zaldavex.html.tags.Tag;

/**
 * FRAME tags.
 */
public class FrameScanner extends TagScanner {
	public FrameScanner(String filter) {
		super(filter, new String[] { "FRAME" });
	}

	public Tag createTag(Tag tag) {
		return new FrameTag(tag);
	}
}
