/*
 * A NodeVisitor subclass that ignores its tag name and keeps every empty callback it inherits.
 */
package com.zaldavex.html.visitors;

public class CompositeTagFindingVisitor extends NodeVisitor {

	public CompositeTagFindingVisitor(String aTagName) {
		
	}

}
