package com.zaldavex.html.tags;

/**
 * The &lt;TITLE&gt; start tag.
 */
public class TitleTag extends Tag {
	public TitleTag(Tag tag) {
		super(tag);
	}
}
