/*
 * Unpacks zip streams into a directory, and packs files or directory trees into a zip stream using
 * paths relative to a base directory. The single instance holds no state.
 */
package com.zaldavex.vps.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.zaldavex.common.StreamUtil;

public class ZipUtils {

	private static ZipUtils instance = new ZipUtils();
	
	private ZipUtils() {}
	
	public static ZipUtils getInstance() {
		return instance;
	}
	
	public void extract(ZipInputStream zin, File destDir) throws IOException {
		
		ZipEntry entry = null;
		// getNextEntry positions zin at the entry's data, so extractEntry reads from the same
		// stream only up to the end of that entry.
		while ((entry = zin.getNextEntry()) != null) {
			extractEntry(entry, zin, destDir);
		}
	}
	
    public void extractEntry(ZipEntry entry,
                             InputStream in,
                             File destDir) throws IOException {

		// Backslashes become forward slashes and leading slashes are removed, so names like "\a\b"
		// or "/a/b" resolve under destDir. A name that ends up empty is skipped.
		String name = entry.getName().replace('\\', '/');
		// strip leading slashes
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) != '/') {
				if (i > 0) {
					name = name.substring(i);
				}
				break;
			}
		}
		if (name.length() == 0) {
			return;
		}

		// reject entries that would end up outside the destination directory
		String destPath = destDir.getCanonicalPath();
		String entryPath = new File(destDir, name).getCanonicalPath();
		// The separator suffix stops a sibling path such as "/out2/x" from matching the
		// destination "/out".
		if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + name);
		}

		if (entry.isDirectory()) {
			File destFile = new File(destDir, name);
			destFile.mkdirs();
		} else {
			// Parent directories are created here because an archive need not contain the
			// directory entries for a file, or may list them later.
			int slash = name.lastIndexOf('/');
			if (slash >= 0) {
				String dir = name.substring(0, slash);
				new File(destDir, dir).mkdirs();
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(destDir, name));
				StreamUtil.copy(in, fos);
			} finally {
				com.zaldavex.common.StreamUtil.closeOutput(fos);
			}
		}
    }

    public void addToZip(ZipOutputStream zout, File toAdd, 
    		String basePath, FileFilter fileFilter) throws IOException {

    	String fullPath = toAdd.getCanonicalPath();

		// toAdd's canonical path must lie strictly below basePath, and basePath must itself be
		// canonical. For example, basePath "/data" and file "/data/a/b.txt" give "a/b.txt".
		// Passing basePath itself makes the start index exceed the length and throws.
		String zipPath = fullPath.substring(basePath.length() + 1, fullPath.length());
		zipPath = zipPath.replace('\\', '/');
		if (toAdd.isDirectory()) {
			// Directory entries end with "/". putNextEntry closes the previous entry, so no
			// closeEntry is needed before recursing.
			zout.putNextEntry(new ZipEntry(zipPath + "/"));
			File [] files = toAdd.listFiles(fileFilter);
			for (int i=0; i< files.length; i++) {
				addToZip(zout, files[i], basePath, fileFilter);
			}
		}
		else {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(toAdd);
				zout.putNextEntry(new ZipEntry(zipPath));
				StreamUtil.copy(fin, zout);
				zout.closeEntry();
			} finally {
				com.zaldavex.common.StreamUtil.closeInput(fin);
			}
		}
    }

}
