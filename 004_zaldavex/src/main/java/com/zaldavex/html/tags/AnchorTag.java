package com.zaldavex.html.tags;

/**
 * An anchor, &lt;A&gt;.
 */
public class AnchorTag extends Tag {
	public AnchorTag(Tag tag) {
		super(tag);
	}

	public String getHref() {
		return getAttribute("HREF");
	}

	public void setHref(String value) {
		setAttribute("HREF", value);
	}

	public String getTarget() {
		return getAttribute("TARGET");
	}

	public void setTarget(String value) {
		setAttribute("TARGET", value);
	}

	public String getOldHref() {
		return getAttribute("OLDHREF");
	}

	public void setOldHref(String value) {
		setAttribute("OLDHREF", value);
	}

	public String getComplexName() {
		return getAttribute("COMPLEXNAME");
	}

	public void setComplexName(String value) {
		setAttribute("COMPLEXNAME", value);
	}

	public String getName() {
		return getAttribute("NAME");
	}

	public void setName(String value) {
		setAttribute("NAME", value);
	}

	/**
	 * True when the link is script ("javascript:...") rather than a URL.
	 */
	public boolean isScriptLink() {
		String href = getHref();
		return href != null && href.trim().toLowerCase().startsWith("javascript:");
	}
}
