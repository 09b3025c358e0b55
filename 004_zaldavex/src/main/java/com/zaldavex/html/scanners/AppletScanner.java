package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.AppletTag;
import com.zaldavex.html.tags.Tag;

/**
 * APPLET start tags.
 */
public class AppletScanner extends TagScanner {
	public AppletScanner(String filter) {
		super(filter, new String[] { "APPLET" });
	}

	public Tag createTag(Tag tag) {
		return new AppletTag(tag);
	}
}
