package com.zaldavex.html.tags;

/**
 * The base of the page's relative links, &lt;BASE HREF&gt;.
 */
public class BaseHrefTag extends Tag {
	public BaseHrefTag(Tag tag) {
		super(tag);
	}

	public String getBaseUrl() {
		return getAttribute("HREF");
	}

	public void setBaseUrl(String value) {
		setAttribute("HREF", value);
	}
}
