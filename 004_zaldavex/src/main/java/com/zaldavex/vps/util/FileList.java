/*
 * Lists the regular files in a directory with their name, modification time and size, newest
 * first, and renders one file as text lines joined by HTML breaks. Both entry points return null
 * instead of throwing when the directory or file cannot be used.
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

public class FileList {
	private static File[] getFileList(String dirPath) {
		File dir = new File(dirPath);
		
		if (dir.isDirectory() == false)
			return null;
		
		// listFiles can also return null on an I/O error; getFileAttributeList passes that on as
		// null, the same as for a non-directory.
		return dir.listFiles();
	}
	
	public static ArrayList<FileInfo> getFileAttributeList(String dirPath) {
		File[] file = getFileList(dirPath);
		
		if (file == null)
			return null;
						
		int length = file.length;
		ArrayList<FileInfo> fileAttributeList = new ArrayList<FileInfo>();
		FileInfo tmp;
		
		for (int i = 0; i < length; i++) {
			// Subdirectories and other non-regular entries are left out.
			if (file[i].isFile() == false)
				continue;

			tmp = new FileInfo();
			tmp.setFileName(file[i].getName());
			tmp.setLastModified(new Date(file[i].lastModified()));
			tmp.setFileSize(file[i].length());
			
			fileAttributeList.add(tmp);
		}
		
		// newest first
		Collections.sort(fileAttributeList, new Comparator<FileInfo>() {
			// Orders by descending timestamp. The values are compared directly rather than
			// subtracted, which would overflow when cast to int.
			public int compare(FileInfo file1, FileInfo file2) {
				long time1 = file1.getLastModified().getTime();
				long time2 = file2.getLastModified().getTime();
				
				if (time1 > time2)
					return -1;
				if (time1 < time2)
					return 1;
				return 0;
			}
		});
		
		return fileAttributeList;
	}
	
	public static final class FileInfo {
		private String fileName;
		private Date lastModified;
		private long fileSize;  // file size in bytes
		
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
	
	public static String viewFileInHTMLFormat(String dirName, String fileName)
	{
		BufferedReader br = null;
		try {
			String separator = System.getProperty("file.separator");
			File file = new File(dirName + separator + fileName);
			
			// For example, a fileName of ../x resolves outside basePath and returns null. The
			// separator is appended so that a sibling directory sharing the prefix, such as logs2
			// next to logs, does not match.
			String basePath = new File(dirName + separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				return null;
			}
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String tmp = null;
			StringBuffer sb = new StringBuffer();
			
			// readLine drops CR and LF, so each line is followed by <BR> instead. Text is decoded
			// with the platform default charset.
			while ((tmp = br.readLine()) != null) {
				sb.append(tmp);
				sb.append("<BR>");
			}
			
			return sb.toString();
		
		} catch (IOException ioe) {
			return null;
			
		} finally {
			// Runs on every path, including the null return on IOException. A failure while
			// closing is ignored.
			if (br != null)
				try { br.close(); } catch (IOException e) {}
		}
	}

}
