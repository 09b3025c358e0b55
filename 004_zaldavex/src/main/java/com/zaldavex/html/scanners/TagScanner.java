package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.Tag;

/**
 * Tells the parser which tags it takes (by name) and what kind of tag each becomes. The urlAttributes
 * of a scanner are handed to NodeVisitor.visitTagAttribute before the tag itself is visited.
 */
public abstract class TagScanner {
	private String filter;
	private String[] ids;
	private String[] urlAttributes;

	protected TagScanner(String filter, String[] ids) {
		this(filter, ids, new String[0]);
	}

	protected TagScanner(String filter, String[] ids, String[] urlAttributes) {
		this.filter = filter;
		this.ids = ids;
		this.urlAttributes = urlAttributes;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * The upper-case names of the tags this scanner takes.
	 */
	public String[] getIds() {
		return ids;
	}

	/**
	 * The attributes of the tag that hold a URL to rewrite (used for tags of no special kind).
	 */
	public String[] getUrlAttributes(Tag tag) {
		return urlAttributes;
	}

	/**
	 * The tag as the kind this scanner makes of it.
	 */
	public Tag createTag(Tag tag) {
		return tag;
	}
}
