/*
 * Writes a DOM document as UTF-8 XML with indentation turned on, using the
 * org.apache.xml.serialize serializer.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

class XmlSerializer14 extends XmlSerializer
{
	public XmlSerializer14()
	{
	}

	public void serialize( Document doc, OutputStream out ) throws IOException
	{
		OutputFormat format = new OutputFormat( doc, "UTF-8", true );
		// A line width of -1 turns off line wrapping, so only the two-space indent shapes the
		// output.
		format.setLineWidth( -1 );
		format.setIndent( 2 );
		XMLSerializer ser = new XMLSerializer( out, format );
		ser.serialize( doc );
	}
}
