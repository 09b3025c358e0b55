/*
 * Picks a DOM serializer at run time by comparing the java.version string with 1.5 as text, so
 * 1.4.2 sorts below it and 1.8.0 does not. It loads XmlSerializer14 or XmlSerializer15 by
 * reflection and returns null if loading fails.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

public abstract class XmlSerializer
{
	public static final XmlSerializer getInstance()
	{
		XmlSerializer ret = null;
		try
		{
			if ( System.getProperty("java.version").compareTo( "1.5" ) < 0 )
				ret = (XmlSerializer) Class.forName( "com.zaldavex.vps.util.XmlSerializer14" ).newInstance();
			else
				ret = (XmlSerializer) Class.forName( "com.zaldavex.vps.util.XmlSerializer15" ).newInstance();
		}
		catch( ClassNotFoundException ignored ){}
		catch( IllegalAccessException ignored ){}
		catch( InstantiationException ignored ){}
		return ret;
	}

	public abstract void serialize( Document doc, OutputStream out ) throws IOException;
}
