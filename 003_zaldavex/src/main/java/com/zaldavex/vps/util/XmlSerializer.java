/*
 * Picks a DOM serializer implementation by Java version and loads it reflectively, so only the
 * chosen class must be loadable.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Abstract class for serializing dom documents back to a stream.
 */
public abstract class XmlSerializer {

	public static final XmlSerializer createSerializer() {
		XmlSerializer serializer = null;
		try {
			// Lexicographic string comparison: "1.4.2" sorts below "1.5" and picks
			// XmlSerializer14, while "1.8.0" or "11" sort above it.
			if (System.getProperty("java.version").compareTo("1.5") < 0) {
				serializer = (XmlSerializer)Class.forName("com.zaldavex.vps.util.XmlSerializer14").newInstance();
			} else {
				serializer = (XmlSerializer)Class.forName("com.zaldavex.vps.util.XmlSerializer15").newInstance();
			}
		} catch (ClassNotFoundException e) {
			/* nop */
		} catch (IllegalAccessException e) {
			/* nop */
		} catch (InstantiationException e) {
			/* nop */
		}
		// Null when the class cannot be found or instantiated, so callers must check before
		// calling serialize.
		return serializer;
	}

	public abstract void serialize(Document doc, OutputStream stream) throws IOException;
}
