package com.zaldavex.html;

/**
 * Text between tags, kept as it stands in the page.
 */
public class StringNode extends Node {
	private String text;

	public StringNode(String text) {
		this.text = text;
	}

	public String toHtml() {
		return text;
	}
}
