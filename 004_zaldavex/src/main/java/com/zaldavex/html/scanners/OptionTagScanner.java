package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.Tag;

/**
 * OPTION tags, whose VALUE is a URL when it is absolute or rooted (a list of links to jump to).
 */
public class OptionTagScanner extends TagScanner {
	public OptionTagScanner(String filter) {
		super(filter, new String[] { "OPTION" }, new String[] { "VALUE" });
	}

	public String[] getUrlAttributes(Tag tag) {
		String value = tag.getAttribute("VALUE");
		if (value == null) {
			return new String[0];
		}
		String v = value.trim().toLowerCase();
		if (v.startsWith("http:") || v.startsWith("https:") || v.startsWith("/")) {
			return super.getUrlAttributes(tag);
		}
		return new String[0];
	}
}
