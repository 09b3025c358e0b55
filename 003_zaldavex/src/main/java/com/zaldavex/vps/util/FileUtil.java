/*
 * Offers two file helpers. One lists the regular files of a directory with name, modification time
 * and size, newest first. The other reads a text file into one string with <BR> after each line.
 * Both return null on failure rather than throwing.
 */
package com.zaldavex.vps.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileUtil {

	/**
	 * Null when the path is missing or not a directory; File.listFiles can also return null on an
	 * I/O error.
	 */
	private static File[] listDirectory(String directory) {
		
		java.io.File currentDir = new java.io.File(directory);
		if (!currentDir.isDirectory())
			return null;
		else
			return currentDir.listFiles();
	}
		
	public static ArrayList<FileEntry> listFilesNewestFirst(String directory) {

		File[] fileList;
		int fileLen;
		ArrayList<FileEntry> entries = null;
		
		fileList = FileUtil.listDirectory(directory);
		if ( fileList == null ) {
			return null;
		}
		fileLen = fileList.length;
		
		entries = new ArrayList<FileEntry>();
		for (int i = 0; i < fileLen; i++) {
			// Non-file entries are skipped, so a directory with no files yields an empty list
			// rather than null.
			if (!fileList[i].isFile()) continue;
			// ignore directories
			FileEntry entry = new FileEntry();
			entry.setFileName(fileList[i].getName());
			entry.setLastModified(new Date(fileList[i].lastModified()));
			entry.setFileSize(fileList[i].length());
			entries.add(entry);
		}
		// Descending by time: with t1 = 2000 and t2 = 1000 it returns -1, so a1 comes first.
		// Comparing, rather than subtracting, avoids cutting the long difference to int.
		// Collections.sort is stable, so ties keep their listing order.
		Collections.sort(entries, new Comparator<FileEntry>() {
			public int compare(FileEntry a1, FileEntry a2) {
				long t1 = a1.getLastModified().getTime();
				long t2 = a2.getLastModified().getTime();
				if (t1 > t2) {
					return -1;
				} else if (t1 < t2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return entries;
		
	}
	
	public static String readFileAsHtml(String fileDir, String fileName) {
		BufferedReader in = null;
		try {
			// Decoded with the default charset and with terminators dropped, "a\nb" becomes
			// "a<BR>b<BR>". An empty file gives "", and any IOException, including a missing file,
			// gives null.
			File file = new File(fileDir + System.getProperty("file.separator") + fileName);
			in = new BufferedReader( new InputStreamReader( new FileInputStream(file)));
			
			String crtLine = null;
			StringBuffer html = new StringBuffer();
			while((crtLine = in.readLine()) != null) {								
				html.append(crtLine);
				html.append("<BR>");
			}
			return html.toString();
		} catch (IOException ioe) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {}
		}
		
	}
	
	public static final class FileEntry {
		private String fileName;
		private Date lastModified;
		private long fileSize;
		
		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Date getLastModified() {
			return lastModified;
		}

		public void setLastModified(Date lastModified) {
			this.lastModified = lastModified;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
		
	}
}
