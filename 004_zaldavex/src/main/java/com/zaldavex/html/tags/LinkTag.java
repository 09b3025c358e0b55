package com.zaldavex.html.tags;

/**
 * A &lt;LINK&gt; to a style sheet or other resource.
 */
public class LinkTag extends Tag {
	public LinkTag(Tag tag) {
		super(tag);
	}

	public String getLink() {
		return getAttribute("HREF");
	}

	public void setLink(String value) {
		setAttribute("HREF", value);
	}
}
