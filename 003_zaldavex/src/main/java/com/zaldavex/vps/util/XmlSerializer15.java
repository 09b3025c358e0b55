/*
 * Writes a DOM Document as UTF-8 XML through the DOM Level 3 Load and Save API, as one
 * implementation of XmlSerializer. The document's own implementation must support
 * DOMImplementationLS, because it is cast to that interface and then supplies both the output
 * target and the serializer.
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
  public XmlSerializer15 ()
  {
  }     // XmlSerializer15


  /**
   * Serializes the Document to the given OutputStream.
   * 
   * @param document the Document to serialize.
   * @param out the OutputStream to serialize to.
   */
  public void serialize (Document document, OutputStream out)
  throws IOException
  {
	DOMImplementationLS domImpl = 
			(DOMImplementationLS)document.getImplementation();
	  
	LSOutput outputWriter = domImpl.createLSOutput();
    // The output goes to the caller's OutputStream, which is written to but not closed here.
    outputWriter.setByteStream(out);
    outputWriter.setEncoding("UTF-8");
	LSSerializer writer = domImpl.createLSSerializer();
	// No formatting options are set, so the serializer's default layout applies, unlike the
	// indented output of XmlSerializer14.
	writer.write(document, outputWriter);
  }     // serialize

}     // class XmlSerializer15
