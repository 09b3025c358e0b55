package com.zaldavex.html.tags;

/**
 * A frame, &lt;FRAME&gt;.
 */
public class FrameTag extends Tag {
	public FrameTag(Tag tag) {
		super(tag);
	}

	public String getFrameLocation() {
		return getAttribute("SRC");
	}
}
