package com.zaldavex.html;

/**
 * A remark ("<!-- ... -->"), a declaration ("<!DOCTYPE ...>") or a processing instruction
 * ("<?xml ...?>"), kept as it stands in the page.
 */
public class RemarkNode extends Node {
	private String text;

	public RemarkNode(String text) {
		this.text = text;
	}

	public String toHtml() {
		return text;
	}
}
