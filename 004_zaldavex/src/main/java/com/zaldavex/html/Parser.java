package com.zaldavex.html;

import com.zaldavex.html.scanners.ScriptScanner;
import com.zaldavex.html.scanners.TagScanner;
import com.zaldavex.html.tags.AnchorTag;
import com.zaldavex.html.tags.AppletTag;
import com.zaldavex.html.tags.BaseHrefTag;
import com.zaldavex.html.tags.BodyTag;
import com.zaldavex.html.tags.EndTag;
import com.zaldavex.html.tags.FormTag;
import com.zaldavex.html.tags.FrameTag;
import com.zaldavex.html.tags.IFrameTag;
import com.zaldavex.html.tags.ImageTag;
import com.zaldavex.html.tags.LinkTag;
import com.zaldavex.html.tags.MetaTag;
import com.zaldavex.html.tags.ScriptTag;
import com.zaldavex.html.tags.SourceTag;
import com.zaldavex.html.tags.TableColumn;
import com.zaldavex.html.tags.TableTag;
import com.zaldavex.html.tags.Tag;
import com.zaldavex.html.tags.TitleTag;
import com.zaldavex.html.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a page into text, remarks, start tags and end tags, in page order, so that the toHtml() of
 * all the pieces gives back the page. Start tags taken by a registered scanner become that
 * scanner's kind of tag. The content of SCRIPT and STYLE is not parsed; a SCRIPT taken by a
 * ScriptScanner becomes one ScriptTag with its code and end tag. A conditional remark
 * ("&lt;!--[if IE]&gt; ... &lt;![endif]--&gt;") is cut into its two markers and the markup
 * between them, so the tags inside it are visited like the others.
 */
public class Parser {
	private String page;
	private int pos;
	/** End of the SCRIPT or STYLE content that is read next as text, or -1 */
	private int rawUntil = -1;
	private Map scanners = new HashMap();

	public Parser(String page) {
		this.page = page == null ? "" : page;
	}

	public static Parser createParser(String page) {
		return new Parser(page);
	}

	public void addScanner(TagScanner scanner) {
		String[] ids = scanner.getIds();
		for (int i = 0; i < ids.length; i++) {
			scanners.put(ids[i], scanner);
		}
	}

	/**
	 * Hands every piece of the page to the visitor. Text, remarks, end tags, titles and the
	 * LINK, IMG, SOURCE and META tags go to their own visit method only, which puts them out; the
	 * other kinds of tag go to their own visit method and then to visitTag; any other tag has the
	 * URL attributes its scanner names handed to visitTagAttribute, then goes to visitTag.
	 */
	public void visitAllNodesWith(NodeVisitor visitor) {
		pos = 0;
		rawUntil = -1;
		Node node;
		while ((node = nextNode()) != null) {
			if (node instanceof StringNode) {
				visitor.visitStringNode((StringNode) node);
			} else if (node instanceof RemarkNode) {
				visitor.visitRemarkNode((RemarkNode) node, false);
			} else if (node instanceof EndTag) {
				visitor.visitEndTag((EndTag) node);
			} else if (node instanceof TitleTag) {
				visitor.visitTitleTag((TitleTag) node);
			} else if (node instanceof LinkTag) {
				visitor.visitLinkTag((LinkTag) node);
			} else if (node instanceof ImageTag) {
				visitor.visitImageTag((ImageTag) node);
			} else if (node instanceof SourceTag) {
				visitor.visitSourceTag((SourceTag) node);
			} else if (node instanceof MetaTag) {
				visitor.visitMetaTag((MetaTag) node);
			} else {
				Tag tag = (Tag) node;
				if (tag instanceof AnchorTag) {
					visitor.visitAnchorTag((AnchorTag) tag);
				} else if (tag instanceof BaseHrefTag) {
					visitor.visitBaseHrefTag((BaseHrefTag) tag);
				} else if (tag instanceof ScriptTag) {
					visitor.visitScriptTag((ScriptTag) tag);
				} else if (tag instanceof FrameTag) {
					visitor.visitFrameTag((FrameTag) tag);
				} else if (tag instanceof BodyTag) {
					visitor.visitBodyTag((BodyTag) tag);
				} else if (tag instanceof TableTag) {
					visitor.visitTableTag((TableTag) tag);
				} else if (tag instanceof TableColumn) {
					visitor.visitTableColumn((TableColumn) tag);
				} else if (tag instanceof AppletTag) {
					visitor.visitAppletTag((AppletTag) tag);
				} else if (tag instanceof FormTag) {
					visitor.visitFormTag((FormTag) tag);
				} else if (tag instanceof IFrameTag) {
					visitor.visitIFrameTag((IFrameTag) tag);
				} else {
					TagScanner scanner = (TagScanner) scanners.get(tag.getTagName());
					if (scanner != null) {
						String[] names = scanner.getUrlAttributes(tag);
						for (int i = 0; i < names.length; i++) {
							if (tag.getAttribute(names[i]) != null) {
								visitor.visitTagAttribute(tag, names[i]);
							}
						}
					}
				}
				visitor.visitTag(tag);
			}
		}
		visitor.finishedParsing();
	}

	private Node nextNode() {
		int length = page.length();
		if (pos >= length) {
			return null;
		}
		int start = pos;
		if (rawUntil >= 0) {
			int end = rawUntil;
			rawUntil = -1;
			if (end > pos) {
				pos = end;
				return new StringNode(page.substring(start, end));
			}
		}
		if (startsMarkup(pos)) {
			char c = page.charAt(pos + 1);
			if (page.startsWith("<!--", pos)) {
				return readRemark();
			}
			if (c == '!' || c == '?') {
				int end = page.indexOf('>', pos);
				pos = end < 0 ? length : end + 1;
				return new RemarkNode(page.substring(start, pos));
			}
			if (c == '/' && pos + 2 < length && Character.isLetter(page.charAt(pos + 2))) {
				int end = page.indexOf('>', pos);
				pos = end < 0 ? length : end + 1;
				String raw = page.substring(start, pos);
				return new EndTag(nameOf(raw, 2), raw);
			}
			if (Character.isLetter(c)) {
				Tag tag = readTag();
				if (tag != null) {
					return tag;
				}
				pos = start;
			}
		}
		// text up to the next thing that starts markup
		int i = pos + 1;
		while (i < length && !startsMarkup(i)) {
			i++;
		}
		pos = i;
		return new StringNode(page.substring(start, i));
	}

	/** Whether markup starts at i: '<' then a letter, '!', '?' or '/' and a letter. */
	private boolean startsMarkup(int i) {
		int length = page.length();
		if (page.charAt(i) != '<' || i + 1 >= length) {
			return false;
		}
		char c = page.charAt(i + 1);
		return Character.isLetter(c) || c == '!' || c == '?'
				|| (c == '/' && i + 2 < length && Character.isLetter(page.charAt(i + 2)));
	}

	private Node readRemark() {
		int start = pos;
		int end = page.indexOf("-->", pos + 2);
		if (page.startsWith("<!--[if", pos)) {
			// only the opening marker of a conditional remark, when it has markup in it
			int marker = page.indexOf("]>", pos);
			if (marker >= 0 && (end < 0 || marker + 2 < end)) {
				pos = marker + 2;
				return new RemarkNode(page.substring(start, pos));
			}
		}
		pos = end < 0 ? page.length() : end + 3;
		return new RemarkNode(page.substring(start, pos));
	}

	/**
	 * Reads the start tag at pos, or gives null (pos unchanged) when it has no closing '>'.
	 */
	private Tag readTag() {
		int length = page.length();
		int start = pos;
		int i = pos + 1;
		while (i < length && !isSpace(page.charAt(i)) && page.charAt(i) != '>'
				&& !(page.charAt(i) == '/' && i + 1 < length && page.charAt(i + 1) == '>')) {
			i++;
		}
		String rawName = page.substring(start + 1, i);
		List attributes = new ArrayList();
		String tail = "";
		while (true) {
			int attrStart = i;
			while (i < length && isSpace(page.charAt(i))) {
				i++;
			}
			if (i >= length) {
				return null;
			}
			char c = page.charAt(i);
			if (c == '>') {
				tail = page.substring(attrStart, i);
				i++;
				break;
			}
			if (c == '/' && i + 1 < length && page.charAt(i + 1) == '>') {
				tail = page.substring(attrStart, i + 1);
				i += 2;
				break;
			}
			int nameStart = i;
			while (i < length && !isSpace(page.charAt(i)) && page.charAt(i) != '='
					&& page.charAt(i) != '>') {
				i++;
			}
			String name = page.substring(nameStart, i);
			int j = i;
			while (j < length && isSpace(page.charAt(j))) {
				j++;
			}
			String value = null;
			char quote = 0;
			if (j < length && page.charAt(j) == '=') {
				j++;
				while (j < length && isSpace(page.charAt(j))) {
					j++;
				}
				if (j >= length) {
					return null;
				}
				char q = page.charAt(j);
				if (q == '"' || q == '\'') {
					int close = page.indexOf(q, j + 1);
					if (close < 0) {
						return null;
					}
					quote = q;
					value = page.substring(j + 1, close);
					i = close + 1;
				} else {
					int valueStart = j;
					while (j < length && !isSpace(page.charAt(j)) && page.charAt(j) != '>') {
						j++;
					}
					value = page.substring(valueStart, j);
					i = j;
				}
			}
			if (name.length() == 0) {
				// a stray character, such as a lone '=', kept as it stands
				i = Math.max(i, nameStart + 1);
				name = page.substring(nameStart, i);
			}
			attributes.add(new Tag.Attribute(name, value, quote, page.substring(attrStart, i)));
		}
		pos = i;
		Tag tag = new Tag(rawName, attributes, tail, page.substring(start, i));
		String tagName = tag.getTagName();
		TagScanner scanner = (TagScanner) scanners.get(tagName);
		if (("SCRIPT".equals(tagName) || "STYLE".equals(tagName)) && !tail.endsWith("/")) {
			int end = indexOfIgnoreCase(page, "</" + tagName, pos);
			int contentEnd = end < 0 ? length : end;
			if (scanner instanceof ScriptScanner) {
				int close = end < 0 ? -1 : page.indexOf('>', end);
				close = close < 0 ? length : close + 1;
				ScriptTag script = new ScriptTag(tag, page.substring(pos, contentEnd),
						page.substring(contentEnd, close));
				pos = close;
				return script;
			}
			// the content follows as one text; the end tag is read as one after it
			rawUntil = contentEnd;
		}
		if ("TITLE".equals(tagName)) {
			return new TitleTag(tag);
		}
		return scanner == null ? tag : scanner.createTag(tag);
	}

	private static String nameOf(String raw, int from) {
		int i = from;
		while (i < raw.length() && !isSpace(raw.charAt(i)) && raw.charAt(i) != '>') {
			i++;
		}
		return raw.substring(from, i);
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	private static int indexOfIgnoreCase(String s, String find, int from) {
		int n = find.length();
		for (int i = from; i + n <= s.length(); i++) {
			if (s.regionMatches(true, i, find, 0, n)) {
				return i;
			}
		}
		return -1;
	}
}
