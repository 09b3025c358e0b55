package com.zaldavex.html.tags;

/**
 * A table cell, &lt;TD&gt; or &lt;TH&gt;.
 */
public class TableColumn extends Tag {
	public TableColumn(Tag tag) {
		super(tag);
	}
}
