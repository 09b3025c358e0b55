package com.zaldavex.html.tags;

/**
 * An applet, &lt;APPLET&gt;.
 */
public class AppletTag extends Tag {
	public AppletTag(Tag tag) {
		super(tag);
	}

	public String getCodeBase() {
		return getAttribute("CODEBASE");
	}

	public void setCodeBase(String value) {
		setAttribute("CODEBASE", value);
	}
}
