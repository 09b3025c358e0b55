package com.zaldavex.html.tags;

/**
 * An image, &lt;IMG&gt;.
 */
public class ImageTag extends Tag {
	public ImageTag(Tag tag) {
		super(tag);
	}

	public String getImageUrl() {
		return getAttribute("SRC");
	}

	public void setImageUrl(String value) {
		setAttribute("SRC", value);
	}
}
