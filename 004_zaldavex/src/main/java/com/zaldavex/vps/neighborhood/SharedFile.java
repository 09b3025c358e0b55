/*
 * A serializable value holding one directory entry as parsed from smbclient output: its containing
 * path, name, attribute letters, size and date, all kept as strings. An entry counts as a
 * directory only when its attribute contains D, so an empty attribute means a file.
 */
package com.zaldavex.vps.neighborhood;

import java.io.Serializable;

public class SharedFile  implements Serializable {

	private static final long serialVersionUID = -2303382176494610416L;
	private String fileName;
	private String attribute;
	private String size;
	private String date;
	private String path;
	
	public SharedFile() {
	}
	public SharedFile(String path,String fileName,String attribute,String size,String date) {
		this.path = path;
		this.fileName = fileName;
		this.attribute = attribute;
		this.size = size;
		this.date = date;
	}
	public String getFileName() {
		return fileName;
	}
	public String getAttribute() {
		return attribute;
	}
	public String getSize() {
		return size;
	}
	public String getDate() {
		return date;
	}
	public boolean isDirectory() {
		return attribute.indexOf("D") >= 0; 
	}	
	public String getPath() {
		return path;
	}
}
