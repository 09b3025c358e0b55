package com.zaldavex.html.tags;

/**
 * The &lt;BODY&gt; start tag.
 */
public class BodyTag extends Tag {
	public BodyTag(Tag tag) {
		super(tag);
	}
}
