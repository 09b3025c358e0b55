package com.zaldavex.html.tags;

import java.util.ArrayList;

/**
 * An end tag, "&lt;/NAME&gt;", kept as it stands in the page.
 */
public class EndTag extends Tag {
	public EndTag(String rawName, String raw) {
		super(rawName, new ArrayList(), "", raw);
	}
}
