package com.zaldavex.html.tags;

/**
 * A &lt;META&gt; tag; a refresh carries its target in CONTENT ("0;URL=...") or URL.
 */
public class MetaTag extends Tag {
	public MetaTag(Tag tag) {
		super(tag);
	}

	public String getContent() {
		return getAttribute("CONTENT");
	}

	public void setContent(String value) {
		setAttribute("CONTENT", value);
	}

	public String getLocation() {
		return getAttribute("URL");
	}

	public void setLocation(String value) {
		setAttribute("URL", value);
	}

	public String getHttpEquiv() {
		return getAttribute("HTTP-EQUIV");
	}
}
