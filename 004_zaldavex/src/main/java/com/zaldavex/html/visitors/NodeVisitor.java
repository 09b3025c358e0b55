/*
 * Base type for visiting a parsed HTML node tree. Every callback here, one per node or tag kind,
 * does nothing, so a subclass overrides only the ones it cares about. Two flags fixed at
 * construction are read through shouldRecurseChildren and shouldRecurseSelf by the code that
 * drives the visit; no method changes them afterwards. finishedParsing is a separate hook for work
 * after the visits.
 */
package com.zaldavex.html.visitors;

import com.zaldavex.html.RemarkNode;
import com.zaldavex.html.StringNode;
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

public abstract class NodeVisitor {
	private boolean recurseChildren;
	private boolean recurseSelf;

	/**
	 * Defaults to descending into children and visiting the node itself.
	 */
	public NodeVisitor() {
		this(true);
	}

	/**
	 * Only the child flag is chosen; recurseSelf is always true here.
	 */
	public NodeVisitor(boolean recurseChildren) {
		this.recurseChildren = recurseChildren;
		this.recurseSelf = true;
	}

	public NodeVisitor(boolean recurseChildren, boolean recurseSelf) {
		this.recurseChildren = recurseChildren;
		this.recurseSelf = recurseSelf;
	}

	public void visitTag(Tag tag) {
	}

	public void visitTagAttribute(Tag tag, String key) {
		
	}

	public void visitStringNode(StringNode stringNode) {
		
	}

	public void visitAnchorTag(AnchorTag aTag) {
	}

	public void visitLinkTag(LinkTag aTag) {
	}

	public void visitImageTag(ImageTag imageTag) {
	}

	public void visitSourceTag(SourceTag sourceTag) {
	}

	public void visitMetaTag(MetaTag metaTag) {
	}
	
	public void visitBaseHrefTag(BaseHrefTag baseHrefTag) {
	}

	public void visitScriptTag(ScriptTag aTag) {
	}

	public void visitFrameTag(FrameTag aFrameTag) {
	}

	public void visitBodyTag(BodyTag aBodyTag) {
	}

	public void visitTableTag(TableTag tableTag) {
		
	}

	public void visitTableColumn(TableColumn tableColumn) {
		
	}

	public void visitAppletTag(AppletTag appletTag) {
	}

	public void visitFormTag(FormTag formTag) {
		
	}

	public void visitIFrameTag(IFrameTag iFrameTag) {
		
	}

	public void visitEndTag(EndTag endTag) {
		
	}

	public void visitTitleTag(TitleTag titleTag) {
		
	}
	
	/**
	 * The default ignores lineAfter like every other argument.
	 */
	public void visitRemarkNode(RemarkNode remark, boolean lineAfter) {
		
	}

	public boolean shouldRecurseChildren() {
		return this.recurseChildren;
	}

	public boolean shouldRecurseSelf() {
		return this.recurseSelf;
	}

	/**
	 * Takes no arguments, so a subclass that collects results during the visits can complete them
	 * here.
	 */
	public void finishedParsing() {
	}
}
