package com.zaldavex.html.tags;

/**
 * An inline frame, &lt;IFRAME&gt;.
 */
public class IFrameTag extends Tag {
	public IFrameTag(Tag tag) {
		super(tag);
	}
}
