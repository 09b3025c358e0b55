package com.zaldavex.html.scanners;

import com.zaldavex.html.tags.TableColumn;
import com.zaldavex.html.tags.Tag;

/**
 * Table cells, TD and TH.
 */
public class TableColumnScanner extends TagScanner {
	public TableColumnScanner(String filter) {
		super(filter, new String[] { "TD", "TH" });
	}

	public Tag createTag(Tag tag) {
		return new TableColumn(tag);
	}
}
