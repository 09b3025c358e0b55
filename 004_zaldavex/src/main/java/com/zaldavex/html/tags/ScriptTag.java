package com.zaldavex.html.tags;

/**
 * A &lt;SCRIPT&gt; element: the start tag, the script code and the end tag as read
 * ("&lt;/script&gt;", empty when the page ends inside the script).
 */
public class ScriptTag extends Tag {
	private String scriptCode;
	private String endTag;

	public ScriptTag(Tag tag, String scriptCode, String endTag) {
		super(tag);
		this.scriptCode = scriptCode;
		this.endTag = endTag;
	}

	public String getScriptCode() {
		return scriptCode;
	}

	public void setScriptCode(String scriptCode) {
		this.scriptCode = scriptCode;
	}

	public String toHtml() {
		return super.toHtml() + scriptCode + endTag;
	}
}
