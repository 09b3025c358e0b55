package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.AnchorTag;
import com.zaldavex.html.tags.BaseHrefTag;
import com.zaldavex.html.tags.ImageTag;
import com.zaldavex.html.tags.LinkTag;
import com.zaldavex.html.tags.SourceTag;
import com.zaldavex.html.tags.Tag;

/**
 * Anchors, A. It also makes the scanners of the other link-holding tags: LINK, IMG (with the
 * media SOURCE) and BASE.
 */
public class AnchorScanner extends TagScanner {
	public AnchorScanner() {
		super(null, new String[] { "A" });
	}

	public Tag createTag(Tag tag) {
		return new AnchorTag(tag);
	}

	public TagScanner createLinkScanner(String filter) {
		return new TagScanner(filter, new String[] { "LINK" }) {
			public Tag createTag(Tag tag) {
				return new LinkTag(tag);
			}
		};
	}

	public TagScanner createImageScanner(String filter) {
		return new TagScanner(filter, new String[] { "IMG", "SOURCE" }) {
			public Tag createTag(Tag tag) {
				if ("SOURCE".equals(tag.getTagName())) {
					return new SourceTag(tag);
				}
				return new ImageTag(tag);
			}
		};
	}

	public TagScanner createBaseHrefScanner(String filter) {
		return new TagScanner(filter, new String[] { "BASE" }) {
			public Tag createTag(Tag tag) {
				return new BaseHrefTag(tag);
			}
		};
	}
}
