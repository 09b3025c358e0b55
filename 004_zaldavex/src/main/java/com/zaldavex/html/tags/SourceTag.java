package com.zaldavex.html.tags;

/**
 * A media source, &lt;SOURCE&gt;.
 */
public class SourceTag extends Tag {
	public SourceTag(Tag tag) {
		super(tag);
	}

	public String getSrc() {
		return getAttribute("SRC");
	}

	public void setSrc(String value) {
		setAttribute("SRC", value);
	}
}
