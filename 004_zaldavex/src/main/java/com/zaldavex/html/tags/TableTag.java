package com.zaldavex.html.tags;

/**
 * A &lt;TABLE&gt; start tag.
 */
public class TableTag extends Tag {
	public TableTag(Tag tag) {
		super(tag);
	}
}
