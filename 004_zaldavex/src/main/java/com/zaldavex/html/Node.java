package com.zaldavex.html;

/**
 * A piece of a page as the parser cuts it: text, a remark or a tag. toHtml() gives the piece as
 * it stood in the page, with the changes made to it since.
 */
public abstract class Node {
	public abstract String toHtml();

	public String toString() {
		return toHtml();
	}
}
