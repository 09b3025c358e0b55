/*
 * Writes a DOM Document as indented UTF-8 XML using the Xerces serializer classes, as one
 * implementation of XmlSerializer.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

class XmlSerializer14 extends XmlSerializer
{
  public XmlSerializer14 ()
  {
  }     // XmlSerializer14
  
  
  /**
   * Serializes the Document to the given OutputStream.
   * 
   * @param document the Document to serialize.
   * @param out the OutputStream to serialize to.
   */
  public void serialize (Document document, OutputStream out)
  throws IOException
  {
		// The true argument turns indenting on, and setIndent makes each level two spaces deep.
		OutputFormat format = new OutputFormat(document, "UTF-8", true);
		// A line width that is not positive turns off wrapping of long lines.
		format.setLineWidth(-1);
		format.setIndent(2);
		XMLSerializer serializer = new XMLSerializer(out, format);
		serializer.serialize(document);
  }     // serialize

}     // class XmlSerializer14
