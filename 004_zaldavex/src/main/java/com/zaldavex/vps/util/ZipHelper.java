/*
 * Unpacks zip streams into a directory and packs directory trees into a zip stream, through one
 * shared instance that holds no state. extract reads entries in order, strips leading slashes from
 * each name and skips any path that resolves outside the destination. addToZip walks a tree
 * recursively and names each entry by its path relative to a base directory.
 */
package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Utility for zip file.

**/
public class ZipHelper
{
	private static ZipHelper helper = new ZipHelper();

	private ZipHelper()
	{
	}

	public static ZipHelper getInstance()
	{
		return helper;
	}

	public void extract( ZipInputStream _zis, File _destDir )
			throws IOException
	{
		ZipEntry ze = null;
		// getNextEntry leaves the stream positioned at this entry's data, which the inner extract
		// then reads from the same stream.
		while ( (ze=_zis.getNextEntry()) != null )
		{
			extract( ze, _zis, _destDir );
		}
	}

	public void extract( ZipEntry _entry, InputStream _is, File _destDir )
			throws IOException
	{
		String name = _entry.getName().replace( '\\', '/' );
		// Change relative path if it starts with "/" or "\\",
		// Since we save files only inside working directory.
		int ii = 0;
		for( ; ii<name.length(); ii++ )
		{
			if ( name.charAt( ii ) == '/' )
				continue;
			if ( ii > 0 )
				name = name.substring( ii );
			break;
		}

		// An entry whose name consists only of separators is skipped.
		if ( name.length() == 0 )
			return;

		// Skip entries that would end up outside the destination directory.
		String destPath = _destDir.getCanonicalPath() + File.separator;
		// Canonical paths resolve .. segments. With destination /d, an entry named ../x resolves
		// to /x, which lacks the /d/ prefix, so it is skipped.
		if ( !new File( _destDir, name ).getCanonicalPath().startsWith( destPath ) )
			return;

		if ( _entry.isDirectory() )
		{
			File file = new File( _destDir, name );
			file.mkdirs();
		}
		else
		{
			int lastSlash = name.lastIndexOf( '/' );
			// Parent directories are created here because a file entry can arrive without a
			// directory entry before it.
			if ( lastSlash >= 0 )
			{
				String dir = name.substring( 0, lastSlash );
				File file = new File( _destDir, dir );
				file.mkdirs();
			}

			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream( new File(_destDir, name) );
				IoHelper.transferData( _is, fos );
			}
			finally
			{
				IoHelper.closeOutputStream( fos );
			}
		}
	}

	public void addToZip( ZipOutputStream _zos, File _file, String _baseDir,
			FileFilter _filter )
			throws IOException
	{
		String rel = _file.getCanonicalPath();
		// _baseDir must be the canonical path of an ancestor, with no trailing separator. The +1
		// skips that separator, so base /data and file /data/cfg/a.xml give cfg/a.xml.
		rel = rel.substring( _baseDir.length() + 1, rel.length() );
		rel = rel.replace( '\\', '/' );
		if ( _file.isDirectory() )
		{
			// The trailing slash marks this entry as a directory in the archive.
			ZipEntry ze = new ZipEntry( rel + "/" );
			_zos.putNextEntry( ze );
			File[] files = _file.listFiles( _filter );
			for ( int ii=0; ii<files.length; ii++ )
				addToZip( _zos, files[ii], _baseDir, _filter );
		}
		else
		{
			// _file is a file. Archive it.
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream( _file );
				ZipEntry ze = new ZipEntry( rel );
				_zos.putNextEntry( ze );
				IoHelper.transferData( fis, _zos );
				_zos.closeEntry();	// Must do it to flush data.
			}
			finally
			{
				IoHelper.closeInputStream( fis );
			}
		}
	}

}
