/*
 * Writes a DOM document as UTF-8 using DOM Level 3 Load and Save from the document's own
 * implementation. The cast succeeds only if that implementation supports Load and Save, and no
 * indentation is requested.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

class XmlSerializer15 extends XmlSerializer
{
	public XmlSerializer15()
	{
	}

	public void serialize( Document doc, OutputStream out ) throws IOException
	{
		DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation();
		LSOutput output = ls.createLSOutput();
		output.setByteStream( out );
		output.setEncoding( "UTF-8" );
		LSSerializer ser = ls.createLSSerializer();
		ser.write( doc, output );
	}
}
