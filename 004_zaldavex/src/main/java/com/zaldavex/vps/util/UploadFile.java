/*
 * Copies an uploaded stream into a temporary file so the upload can later be read back, moved into
 * place or discarded. The constructor drains and closes the given stream and records the byte
 * count. getInputStream lazily opens one cached stream on the temp file, which getFileContent also
 * uses and then closes. moveFile renames the file into a directory under the original name, while
 * close or garbage collection deletes whatever still sits at the temp path.
 */
package com.zaldavex.vps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadFile {
	
	private String originalFileName;
	private File tempFile;
	private int size = 0;
	private InputStream inputStream;
	
	public UploadFile(String filename, InputStream is) throws IOException {
		
		originalFileName = filename;
		
		// Make a temp file and save the input stream
		tempFile = File.createTempFile("vps", ".nbr", new File(System.getProperty("java.io.tmpdir")));
		
		FileOutputStream fos = new FileOutputStream(tempFile);
      int bytesRead;
      byte[] buf = new byte[1024];
      // read returns -1 at end of stream; each chunk of up to 1024 bytes is written out and added
      // to size.
      while((bytesRead = is.read(buf)) > 0) {
       	fos.write(buf, 0, bytesRead);
       	size += bytesRead;
	   }
       
	   fos.close();
	   is.close();
	}

	/**
	 * @return the filename
	 */
	public String getOriginalFileName() {
		return originalFileName;
	}
	
	/**
	 * @return the size of the file
	 */
	public int getFileSize() {
		return size;
	}

	/**
	 * @return the temp file
	 */
	public File getTempFile() {
		return tempFile;
	}
	
	/**
	 * @return the content of the temp file
	 * @throws IOException
	 */
	public byte[] getFileContent() throws IOException {
		// The array is sized from the byte count taken at upload time, and a single read call on
		// the cached stream fills it.
		byte [] content = new byte [size];
		getInputStream();
		inputStream.read(content);
		inputStream.close();
		return content;
	}
	
	/**
	 * @return InputStream of the temp file
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = new FileInputStream(tempFile);
		}
		return inputStream;
	}
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setOriginalFileName(String fileName) {
		this.originalFileName = fileName;
	}
	
	/**
	 * closing the input stream and deleting the temp file
	 */
	public void close() {
		
		if (inputStream != null) {
			try {
				inputStream.close();
			}
			catch (IOException e) { }
		}
		
		if (tempFile != null) { 
			tempFile.delete();
		}
	}
	
	/**
	 * moving the temp file to the destination directory
	 * @param directory destination directory
	 */
	public void moveFile(File directory) {
		File newFile = new File(directory, originalFileName);
		// renameTo reports failure by returning false, which is turned into an exception naming
		// both paths.
		if (!tempFile.renameTo(newFile)) {
			throw new IllegalStateException("Could not move " + tempFile + " to " + newFile);
		}
	}
	
	protected void finalize() throws Throwable {
		// After a successful moveFile the temp path no longer exists, so this delete leaves the
		// moved file alone.
		if (tempFile != null) { 
			tempFile.delete();
		}
		super.finalize();
	}
	
	
	
}
