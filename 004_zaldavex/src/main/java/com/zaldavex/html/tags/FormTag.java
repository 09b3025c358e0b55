package com.zaldavex.html.tags;

/**
 * A form, &lt;FORM&gt;.
 */
public class FormTag extends Tag {
	public FormTag(Tag tag) {
		super(tag);
	}

	public String getAction() {
		return getAttribute("ACTION");
	}

	public void setAction(String value) {
		setAttribute("ACTION", value);
	}

	public String getMethod() {
		return getAttribute("METHOD");
	}

	public void setMethod(String value) {
		setAttribute("METHOD", value);
	}
}
