/*
 * Drives the smbclient command-line tool to browse an SMB network, step by step: workgroups, the
 * hosts a workgroup's master browser reports, the shares on a host, and directory listings, plus
 * file download and upload. Each Linux path builds an smbclient command, runs it and reads its
 * standard output as ISO-8859-1. The first output line goes to checkResult, which turns known
 * failure messages into AccessDenyException. Later lines are matched against regular expressions
 * that fill the caller's Workgroup, Host and Share objects or a returned list, and entries already
 * present are kept as they are. Passwords reach the child process through a PASSWD environment
 * variable built by passwordEnvironment, and other operating systems get fixed sample entries.
 */
package com.zaldavex.vps.neighborhood;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.UploadFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkPlace {
	/**
	 * Read once when the class loads; when true, each method prints its command, every output line
	 * it reads and the stack traces of swallowed exceptions.
	 */
	private static boolean debug = DebugScheme.isDebugSmbEnabled();
	
	/**
	 * Adds workgroups to the caller's map without replacing existing keys. AccessDenyException
	 * propagates; any other exception is swallowed, so the map may be left partly filled.
	 */
	public static void refreshWorkgroups(HashMap<String,Workgroup> workgroupList) throws AccessDenyException {
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				// Anonymous (-N) browse list of the local machine with debug level 0, so the
				// output holds the tables and not diagnostics.
				String cmdLine = "/usr/bin/smbclient -Llocalhost -N -d0";
				if(debug)
					System.out.println(cmdLine);
				Process p = Runtime.getRuntime().exec(cmdLine);
				rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line = rd.readLine();
				if(debug)
					System.out.println(line);
				// mayBeNull is false, so a process that prints nothing raises "Exec failed!".
				checkResult(line,false);
				Pattern pattern;
				Matcher matcher;
				// skip up to the workgroup table header and its underline
				while((line = rd.readLine()) != null) {
					if(debug)
						System.out.println(line);
					if("	Workgroup            Master".equals(line)) {
						rd.readLine();
						break;
					}
				}
				// Tab, a name that may hold single spaces but ends on a non-space, at least two
				// spaces, then the master name. Example: a tab, "WORKGROUP", twelve spaces and
				// "SERVER1" give group 1 "WORKGROUP" and group 2 "SERVER1".
				pattern = Pattern.compile("^\\t([\\S ]*\\S) {2,}(\\S[\\S ]*)$");
				// Reading ends at end of output or at a repeat of the header line.
				while((line = rd.readLine()) != null && !"	Workgroup            Master".equals(line)) {
					if(debug)
						System.out.println(line);
					matcher = pattern.matcher(line);
					if(matcher.matches()) {
						String workgroupName = matcher.group(1).trim();
						if("RAP_WORKGROUP".equals(workgroupName))
							continue;
						String masterBrowser = matcher.group(2).trim();	
						// The first row for a name wins; later duplicates and names already in the
						// map are ignored.
						if(workgroupList.get(workgroupName) == null) {
							Workgroup workgroup = new Workgroup(workgroupName);
							workgroup.setBrowser(new Host(workgroup,masterBrowser));
							workgroupList.put(workgroupName,workgroup);
						}
					}
				}
			} else {
				// placeholder data on non-Linux systems
				Workgroup workgroup = new Workgroup("ZALDAVEX");
				workgroup.setBrowser(new Host(workgroup,"VPS"));
				workgroupList.put("ZALDAVEX",workgroup);
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch (Exception e) {
			if(debug)
				e.printStackTrace();
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Lists the servers known to the workgroup's master browser host, which refreshWorkgroups
	 * sets, and adds new ones to the workgroup. Errors other than AccessDenyException are
	 * swallowed.
	 */
	public static void refreshHostList(Workgroup workgroup) throws AccessDenyException {
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				Host masterBrowser = workgroup.getMasterBrowser();
				String cmdLine = "/usr/bin/smbclient -L "+masterBrowser.getHostName()+" -d0 -W"+workgroup.getWorkgroupName();
				// With a user name and a password, only -U is added and the password travels in
				// PASSWD. Otherwise -N stops smbclient from asking for one.
				if(masterBrowser.getUserName() != null) {
					cmdLine += " -U"+masterBrowser.getUserName(); 
					if(masterBrowser.getPassword() != null) {
						// the password is passed to smbclient in its environment
					} else {
						cmdLine += " -N";
					}
				} else {
					cmdLine += " -N";				
				}
				if(debug)
					System.out.println(cmdLine);
				// exec(String) splits the command on whitespace. A null environment, given when no
				// user is set or by passwordEnvironment for a null password, makes the child
				// inherit the JVM's environment.
				Process p = Runtime.getRuntime().exec(cmdLine, masterBrowser.getUserName() != null ? passwordEnvironment(masterBrowser.getPassword()) : null);
				rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line = rd.readLine();
				if(debug)
					System.out.println(line);
				checkResult(line,false);
				Pattern pattern;
				Matcher matcher;
				// skip up to the server table header and its underline
				while((line = rd.readLine()) != null) {
					if(debug)
						System.out.println(line);
					if("	Server               Comment".equals(line)) {
						rd.readLine();
						break;
					}
				}
				// Needs five or more spaces between name and comment. The empty alternative lets a
				// row with no comment match: a tab, "HOST3" and five spaces gives name "HOST3" and
				// an empty description.
				pattern = Pattern.compile("^\\t([\\S ]*\\S) {5,}(\\S[\\S ]*|\\S|)$");
				// The server table ends where the workgroup table header begins.
				while((line = rd.readLine()) != null && !"	Workgroup            Master".equals(line)) {
					if(debug)
						System.out.println(line);
					matcher = pattern.matcher(line);
					if(matcher.matches()) {
						String hostName = matcher.group(1).trim();
						String hostDesc = matcher.group(2).trim();	
						if(workgroup.getHostList().get(hostName) == null) {
							Host host = new Host(workgroup,hostName);
							host.setDescription(hostDesc);
							workgroup.addHost(host);
						}
					}
				}
			} else {
				Host host = new Host(workgroup,"host2");
				host.setDescription("comment");
				workgroup.addHost(host);
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch (Exception e) {
			if(debug)
				e.printStackTrace();
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Adds the host's disk shares to its share list, with the same credential handling and error
	 * swallowing as refreshHostList.
	 */
	public static void refreshShareList(Host host) throws AccessDenyException {
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				String cmdLine = "/usr/bin/smbclient -L "+host.getHostName()+" -d0 -W"+host.getWorkgroup().getWorkgroupName();
				if(host.getUserName() != null) {
					cmdLine += " -U"+host.getUserName(); 
					if(host.getPassword() != null) {
						// the password is passed to smbclient in its environment
					} else {
						cmdLine += " -N";
					}
				} else {
					cmdLine += " -N";				
				}
				if(debug)
					System.out.println(cmdLine);
				Process p = Runtime.getRuntime().exec(cmdLine, host.getUserName() != null ? passwordEnvironment(host.getPassword()) : null);
				rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line = rd.readLine();
				if(debug)
					System.out.println(line);
				checkResult(line,false);
				Pattern pattern;
				Matcher matcher;
				// Only rows whose type column is literally "Disk" match, so IPC and printer rows
				// are dropped. The name is 1 to 15 characters starting on a non-space. Example: a
				// tab, "docs", spaces, "Disk", spaces, "Team files" give "docs", "Disk", "Team
				// files".
				pattern = Pattern.compile("^\\s+(\\S[\\S ]{0,14})\\s+(Disk)\\s+([\\S ]*)");
				// The share table ends at the server table header.
				while((line = rd.readLine()) != null && !"	Server               Comment".equals(line)) {
					if(debug)
						System.out.println(line);
					// Every line is checked, not only the first, so an access-denied message after
					// the header still raises AccessDenyException.
					checkResult(line,false);
					matcher = pattern.matcher(line);
					if(matcher.matches()) {
						String shareName = matcher.group(1).trim();
						String shareType = matcher.group(2).trim();
						String shareComment = matcher.group(3).trim();
						// Shares whose comment is exactly "Remote Admin" are left out.
						if("Remote Admin".equals(shareComment))
							continue;
						if(host.getShareList().get(shareName) == null) {
							Share sharedDirectory = new Share(host,shareName,shareType);
							sharedDirectory.setDescription(shareComment);
							host.addShare(sharedDirectory);
						}
					}
				}
			} else {
				Share sharedDirectory = new Share(host,"shared","Disk");
				sharedDirectory.setDescription("comment");
				host.addShare(sharedDirectory);
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch (Exception e) {
			if(debug)
				e.printStackTrace();
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Returns the entries of one directory of a share. The list is empty when an error other than
	 * AccessDenyException is swallowed. The array form of exec passes each slot as one argument,
	 * so names with spaces stay whole.
	 */
	public static ArrayList<SharedFile> getFileList(Share share,String directory) throws AccessDenyException {
		ArrayList<SharedFile> sharedFiles = new ArrayList<SharedFile>();
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				Host host = share.getHost();
				String[] cmdLine = new String[10];
				cmdLine[0] = "/usr/bin/smbclient";
				cmdLine[1] = new StringBuffer().append("//").append(host.getHostName()).append("/").append(share.getShareName()).toString();
				cmdLine[2] = "-d0";
				cmdLine[3] = new StringBuffer().append("-W").append(host.getWorkgroup().getWorkgroupName()).toString();
				// Slot 4 is always filled so the array keeps its fixed length. When a password is
				// set, the debug print shows **** in place of this slot.
				if(share.getPassword() != null) 
					cmdLine[4] = "-d0";
				else
					cmdLine[4] = "-N";	
				if(share.getUserName() != null) 
					cmdLine[5] = new StringBuffer().append("-U").append(share.getUserName()).toString();
				else
					cmdLine[5] = "";	
				// -c receives only "ls"; the following "-D" and directory are separate smbclient
				// arguments that make it start in that directory.
				cmdLine[6] = "-c";
				cmdLine[7] = "ls";
				cmdLine[8] = "-D";
				// Doubles each backslash, so "\docs\old" is passed as "\\docs\\old"; the unescaped
				// directory is what goes into each SharedFile.
				cmdLine[9] = directory.replaceAll("\\\\","\\\\\\\\");
				if(debug) {
					StringBuffer debugBuffer = new StringBuffer();
					for(int i = 0; i < cmdLine.length; i ++)
						debugBuffer.append(new StringBuffer().append(i == 4 && share.getPassword() != null ? "****" : cmdLine[i]).append(" ").toString());
					System.out.println(debugBuffer.toString());			
				}
				Process p = Runtime.getRuntime().exec(cmdLine, passwordEnvironment(share.getPassword()));
				rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line = rd.readLine();
				if(debug)
					System.out.println(line);
				checkResult(line,false);
				Pattern pattern;
				Matcher matcher;
				String file_name;
				String file_attribute;
				String file_size;
				String file_date;
				// entries with attributes, and entries without an attribute column
				pattern = Pattern.compile("^  ([\\S ]*\\S|[\\.]+) {5,}([HDRSAN]+) +([0-9]+)  (\\S[\\S ]+\\S)$");
				// Rows without an attribute column need six or more spaces before the size, and
				// get an empty attribute.
				Pattern pattern2 = Pattern.compile("^  ([\\S ]*\\S|[\\.]+) {6,}([0-9]+)  (\\S[\\S ]+\\S)$");
				while((line = rd.readLine()) != null) {
					if(debug)
						System.out.println(line);
					matcher = pattern.matcher(line);
					if(matcher.matches()) {
						file_name = matcher.group(1).trim();
						// Only ".." is dropped here; a "." row matching this pattern is kept.
						if("..".equals(file_name))
							continue;
						file_attribute = matcher.group(2).trim();	
						file_size = matcher.group(3).trim();	
						file_date = matcher.group(4).trim();	
						sharedFiles.add(new SharedFile(directory,file_name,file_attribute,file_size,file_date));
						continue;
					} else {
						matcher = pattern2.matcher(line);
						if(matcher.matches()) {
							file_name = matcher.group(1).trim();
							file_size = matcher.group(2).trim();	
							file_date = matcher.group(3).trim();	
							sharedFiles.add(new SharedFile(directory,file_name,"",file_size,file_date));
						}
					}
				}
			} else {
				SharedFile f = new SharedFile(directory,"folder","D","0","");
				SharedFile t = new SharedFile(directory,"file","","100","");
				sharedFiles.add(f);
				sharedFiles.add(t);
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch(Exception e) {
			if(debug)
				e.printStackTrace();
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
		}
		return sharedFiles;
	}
	
	/**
	 * Copies one remote file into a temporary file and returns its bytes. The result is null on
	 * non-Linux systems or when an error other than AccessDenyException is swallowed.
	 */
	public static byte[] downFile(Share share,String fileFullName) throws AccessDenyException {
		byte[] retBuffer = null;
		File f = null;
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				f = File.createTempFile("vps",".nbr",new File(java.lang.System.getProperty("java.io.tmpdir")));
				String filePath = f.getAbsolutePath(); 
				Host host = share.getHost();
				String[] cmdLine = new String[8];
				cmdLine[0] = "/usr/bin/smbclient";
				cmdLine[1] = new StringBuffer().append("//").append(host.getHostName()).append("/").append(share.getShareName()).toString();
				cmdLine[2] = "-d0";
				cmdLine[3] = new StringBuffer().append("-W").append(host.getWorkgroup().getWorkgroupName()).toString();
				if(share.getPassword() != null) 
					cmdLine[4] = "-d0";
				else
					cmdLine[4] = "-N";	
				if(share.getUserName() != null) 
					cmdLine[5] = new StringBuffer().append("-U").append(share.getUserName()).toString();	
				else
					cmdLine[5] = "";	
				cmdLine[6] = "-c";
				// The name is placed inside quotes in the -c command, so quotes, semicolons
				// (smbclient's command separator) and line breaks are refused. The
				// IllegalArgumentException is caught by the Throwable handler, and the method
				// returns null.
				if(!isCommandArgument(fileFullName))
					throw new IllegalArgumentException("Invalid file name");
				cmdLine[7] = new StringBuffer().append("get \"").append(fileFullName).append("\" ").append(filePath).append(" -").toString();
				if(debug) {
					StringBuffer debugBuffer = new StringBuffer();
					for(int i = 0; i < cmdLine.length; i ++)
						debugBuffer.append(new StringBuffer().append(i == 4 && share.getPassword() != null ? "****" : cmdLine[i]).append(" ").toString());
					System.out.println(debugBuffer.toString());			
				}
				Process p = Runtime.getRuntime().exec(cmdLine, passwordEnvironment(share.getPassword()));
				// Waits for smbclient to exit so the temporary file is complete before it is read.
				p.waitFor();
				rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line = rd.readLine();
				if(debug)
					System.out.println(line);
				// A successful get may print nothing, so a null first line is allowed here.
				checkResult(line,true);
				FileInputStream fis = new FileInputStream(f);
				if(debug)
					System.out.println(new StringBuffer().append("File size:").append(fis.available()).toString());
				// The buffer is sized from available(), the byte count of the local temporary
				// file.
				retBuffer = new byte[fis.available()];			
				fis.read(retBuffer);			
				fis.close();
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch(Throwable e) {
			if(debug)
				e.printStackTrace();
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
			// The temporary file is deleted whether or not the download succeeded.
			if(f != null)
				f.delete();
		}
		return retBuffer;
		
	}

	/**
	 * Uploads each file with its own smbclient put. Files whose directory or name fails
	 * isCommandArgument are skipped silently. Unlike the other methods, any other failure is
	 * rethrown as AccessDenyException carrying the exception text.
	 */
	public static void uploadFile(Share share, String directory, ArrayList<UploadFile> files) throws AccessDenyException {
		BufferedReader rd = null;
		try {
			if(java.lang.System.getProperty("os.name").startsWith("Linux")) {
				
				for(int i = 0; i < files.size(); i ++) {
					UploadFile uploadFile = files.get(i);
					String filePath = uploadFile.getTempFile().getAbsolutePath(); 
					try {
						String fileName = uploadFile.getOriginalFileName();
						// strip any client-side Windows path
						int folderIdx = fileName.lastIndexOf('\\');
						if(folderIdx > 0) 
							fileName = fileName.substring(folderIdx + 1);
						if(!isCommandArgument(directory) || !isCommandArgument(fileName))
							continue;
						Host host = share.getHost();
						String[] cmdLine = new String[8];
						cmdLine[0] = "/usr/bin/smbclient";
						cmdLine[1] = new StringBuffer().append("//").append(host.getHostName()).append("/").append(share.getShareName()).toString();
						cmdLine[2] = "-d0";
						cmdLine[3] = new StringBuffer().append("-W").append(host.getWorkgroup().getWorkgroupName()).toString();
						if(share.getPassword() != null) 
							cmdLine[4] = "-d0";
						else
							cmdLine[4] = "-N";	
						if(share.getUserName() != null) 
							cmdLine[5] = new StringBuffer().append("-U").append(share.getUserName()).toString();	
						else
							cmdLine[5] = "";	
						cmdLine[6] = "-c";
						// The remote path joins directory and name with a backslash: directory
						// "\docs" and "a.txt" give put <temp path> "\docs\a.txt".
						cmdLine[7] = new StringBuffer().append("put ").append(filePath).append(" \"").append(directory).append("\\").append(fileName).append("\"").toString();
						if(debug) {
							StringBuffer debugBuffer = new StringBuffer();
							for(int j = 0; j < cmdLine.length; j ++)
								debugBuffer.append(new StringBuffer().append(j == 4 && share.getPassword() != null ? "****" : cmdLine[j]).append(" ").toString());
							System.out.println(debugBuffer.toString());			
						}
						Process p = Runtime.getRuntime().exec(cmdLine, passwordEnvironment(share.getPassword()));
						p.waitFor();
						rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
						String line = rd.readLine();
						if(debug)
							System.out.println(line);
						// As with get, an empty output counts as success.
						checkResult(line,true);
					} finally {
						// Runs for every file, including ones skipped by the continue above, so
						// each upload's close is always called.
						uploadFile.close();
					}
				}
			}
		} catch (AccessDenyException ae) {
			throw ae;
		} catch(Throwable e) {
			if(debug)
				e.printStackTrace();
			throw new AccessDenyException(e.toString());
		} finally {
			try {
				if(rd != null) {
					rd.close();
					rd = null;
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * The environment that hands smbclient the password as PASSWD, or null (the JVM's own
	 * environment) when there is no password.
	 */
	private static String[] passwordEnvironment(String password) {
		if(password == null)
			return null;
		// Copies the JVM's environment so the child keeps variables such as PATH; an existing
		// PASSWD is overwritten.
		Map<String,String> env = new HashMap<String,String>(System.getenv());
		env.put("PASSWD", password);
		String[] envp = new String[env.size()];
		int i = 0;
		// exec expects each entry as a KEY=VALUE string.
		for(Map.Entry<String,String> entry : env.entrySet())
			envp[i++] = entry.getKey()+"="+entry.getValue();
		return envp;
	}

	/**
	 * True only for a non-null value without a double quote, semicolon, carriage return or line
	 * feed, the characters that would end the quoted name or split the -c command.
	 */
	private static boolean isCommandArgument(String value) {
		return value != null && value.indexOf('"') < 0 && value.indexOf(';') < 0
				&& value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
	}

	/**
	 * Maps known smbclient failure prefixes to AccessDenyException with a short message. For
	 * example "session setup failed: NT_STATUS_LOGON_FAILURE" becomes "session setup failed". Any
	 * other line, including normal output, passes. A null line fails unless mayBeNull is true.
	 */
	public static void checkResult(String result,boolean mayBeNull) throws AccessDenyException {
		if(result == null) {
			if(mayBeNull)
				return;
			throw new AccessDenyException("Exec failed!");			
		} else if(result.startsWith("session setup failed:")) {
			throw new AccessDenyException("session setup failed");
		} else if(result.startsWith("tree connect failed:")) {
			throw new AccessDenyException("tree connect failed");
		} else if("Error returning browse list: NT_STATUS_ACCESS_DENIED".equals(result)) {
			throw new AccessDenyException("NT_STATUS_ACCESS_DENIED");
		} else if(result.startsWith("NT_STATUS_OBJECT_NAME_INVALID opening remote file")) {
			throw new AccessDenyException("NT_STATUS_OBJECT_NAME_INVALID");
		} else if(result.startsWith("NT_STATUS_OBJECT_NAME_NOT_FOUND opening remote file")) {
			throw new AccessDenyException("NT_STATUS_OBJECT_NAME_NOT_FOUND");
		} else if(result.startsWith("NT_STATUS_OBJECT_PATH_NOT_FOUND opening remote file")) {
			throw new AccessDenyException("NT_STATUS_OBJECT_PATH_NOT_FOUND");
		}
	}		
}
