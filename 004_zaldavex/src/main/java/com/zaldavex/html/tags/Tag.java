package com.zaldavex.html.tags;

import com.zaldavex.html.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A start tag with its attributes, in page order. Attribute names are matched without regard to
 * case. toHtml() gives back the tag as it was read, except for the attributes that were set
 * since, which are written as NAME="value".
 */
public class Tag extends Node {
	private String tagName;
	private String rawName;
	private List attributes;
	private String tail;
	private String raw;

	/**
	 * @param rawName the name as written in the page
	 * @param attributes the attributes, as {@link Attribute}s
	 * @param tail what stands between the last attribute and the closing ">", e.g. " /"
	 * @param raw the whole tag as read
	 */
	public Tag(String rawName, List attributes, String tail, String raw) {
		this.rawName = rawName;
		this.tagName = rawName.toUpperCase();
		this.attributes = attributes == null ? new ArrayList() : attributes;
		this.tail = tail;
		this.raw = raw;
	}

	/**
	 * The same tag, as a tag of a more special kind.
	 */
	protected Tag(Tag tag) {
		this.rawName = tag.rawName;
		this.tagName = tag.tagName;
		this.attributes = tag.attributes;
		this.tail = tag.tail;
		this.raw = tag.raw;
	}

	public String getTagName() {
		return tagName;
	}

	public String getAttribute(String name) {
		Attribute attribute = find(name);
		return attribute == null ? null : attribute.value;
	}

	/**
	 * Sets the value of the attribute, adding it when the tag has none of that name. A null value
	 * leaves the tag as it is.
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			return;
		}
		Attribute attribute = find(name);
		if (attribute == null) {
			attribute = new Attribute(name, value, '"', null);
			attributes.add(attribute);
		} else if (value.equals(attribute.value)) {
			return;
		}
		attribute.value = value;
		attribute.raw = null;
		raw = null;
	}

	public String toHtml() {
		if (raw != null) {
			return raw;
		}
		StringBuffer sb = new StringBuffer();
		sb.append('<').append(rawName);
		for (int i = 0; i < attributes.size(); i++) {
			sb.append(((Attribute) attributes.get(i)).toHtml());
		}
		sb.append(tail).append('>');
		return sb.toString();
	}

	private Attribute find(String name) {
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			if (attribute.name.equalsIgnoreCase(name)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * One attribute: its name, its value without the quotes (null when the attribute has no
	 * value), the quote it was written with (0 for none) and its text as read with the white
	 * space before it (null once it is changed).
	 */
	public static class Attribute {
		String name;
		String value;
		char quote;
		String raw;

		public Attribute(String name, String value, char quote, String raw) {
			this.name = name;
			this.value = value;
			this.quote = quote;
			this.raw = raw;
		}

		String toHtml() {
			if (raw != null) {
				return raw;
			}
			if (value == null) {
				return " " + name;
			}
			char q = quote == 0 ? '"' : quote;
			String v = value;
			if (v.indexOf(q) >= 0) {
				if (q == '"' && v.indexOf('\'') < 0) {
					q = '\'';
				} else if (q == '\'' && v.indexOf('"') < 0) {
					q = '"';
				} else {
					v = v.replaceAll(q == '"' ? "\"" : "'", q == '"' ? "&quot;" : "&#39;");
				}
			}
			return " " + name + "=" + q + v + q;
		}
	}
}
