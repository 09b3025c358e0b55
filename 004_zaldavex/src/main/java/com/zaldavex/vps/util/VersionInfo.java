/*
 * Reads the product version from a version.properties resource. Run as a program, it instead
 * increments the build number in the properties file named by its first argument.
 */
package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class VersionInfo
{
	public VersionInfo()
	{
	}

	public String getVersion()
	{
		InputStream ins = null;
		String version = null;
		try
		{
			// This is a relative name, so the resource is looked up in this class's package. If
			// the resource is absent, the stream is null, load throws, and the default below is
			// used.
			ins = getClass().getResourceAsStream( "version.properties" );
			Properties versionProps = new Properties();
			versionProps.load( ins );
			version = versionProps.getProperty( "version" );
		}
		catch( Exception ignored )
		{
		}
		finally
		{
			IoHelper.closeInputStream( ins );
		}

		if ( version == null )
			version = "2.1.0.200";	// default if fail to load version.

		return version;
	}

	public static void main( String[] _args )
	{
		try
		{
			// update version
			InputStream ins = new FileInputStream( _args[0] );
			Properties versionProps = new Properties();
			versionProps.load( ins );
			ins.close();

			String version = versionProps.getProperty( "version" );
			String[] vers = version.split( "\\." );
			int build = Integer.parseInt( vers[3] );
			build ++;
			version = vers[0] + "." + vers[1] + "." + vers[2] + "." + build;
			versionProps.setProperty( "version", version );

			OutputStream ous = new FileOutputStream( _args[0] );
			versionProps.store( ous, "Version Information" );
			ous.close();
		}
		catch( Exception ee )
		{
			System.exit( 1 );
		}

		System.exit( 0 );
	}
}
