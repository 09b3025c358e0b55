/*
 * Runs the smbclient command-line tool to browse an SMB network in four levels (workgroups, hosts
 * per workgroup, shares per host, files per share) and to copy files to and from a share. Each
 * listing method starts one smbclient process, checks its first output line with checkOutput, then
 * fills caller-owned model objects from lines that match a fixed-width pattern. Credentials come
 * from the Host or Share being browsed: the user goes on the command line and the password is
 * passed through the PASSWD environment variable built by passwordEnvironment. On systems other
 * than Linux the listing methods add fixed sample entries instead of running anything.
 */
package com.zaldavex.vps.neighborhood;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.TempFileStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmbClient
{
	/**
	 * Read once when the class loads, so changing the debug bits later has no effect; when set,
	 * every command, output line and swallowed exception is printed to standard output.
	 */
	private static boolean debug=DebugScheme.isBit7Set();

	/**
	 * Adds one Workgroup per name found, each with its master browser as a Host; names already
	 * present in the map are kept, so repeated calls never replace existing objects. An
	 * AccessDenyException from checkOutput reaches the caller, while any other failure is
	 * swallowed and leaves the map with whatever was added before it.
	 */
	public static void listWorkgroups(HashMap workgroupList) throws AccessDenyException
	{
		BufferedReader in=null;
		try
		{
			if(System.getProperty("os.name").startsWith("Linux"))
			{
				String command="/usr/bin/smbclient -Llocalhost -N -d0";
				if(debug)
					System.out.println(command);
				Process p=Runtime.getRuntime().exec(command);

				in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line=in.readLine();
				if(debug)
					System.out.println(line);
				// Only the first output line is checked for a login or browse error; a null here
				// means the process printed nothing and raises AccessDenyException.
				checkOutput(line,false);
				// Skips everything up to the workgroup table header, then reads past the dashed
				// underline that follows it.
				while((line=in.readLine())!=null)
				{
					if(debug)
						System.out.println(line);
					if("\tWorkgroup            Master".equals(line))
					{
						line=in.readLine(); // skip a line
						break;
					}
				}
				// Name runs up to its last non-space, then two or more spaces, then the master;
				// for a tab followed by "HOME", several spaces and "PC 1", group 1 is "HOME" and
				// group 2 is "PC 1".
				Pattern p0=Pattern.compile("^\\t([\\S ]*\\S) {2,}(\\S[\\S ]*)$");

				while((line=in.readLine())!=null)
				{
					// A second copy of the header marks the start of another table, so parsing
					// stops there.
					if("\tWorkgroup            Master".equals(line))
					{
						break;
					}
					if(debug)
						System.out.println(line);
					Matcher m=p0.matcher(line);
					if(m.matches())
					{
						String workgroupName=m.group(1).trim();
						// This name is skipped rather than added as a workgroup.
						if("RAP_WORKGROUP".equals(workgroupName))
						{
							continue;
						}
						String masterBrowserName=m.group(2).trim();

						if(workgroupList.get(workgroupName)==null)
						{
							Workgroup workgroup=new Workgroup(workgroupName);

							Host masterBrowser=new Host(workgroup,masterBrowserName);

							workgroup.designateMasterBrowser(masterBrowser);

							workgroupList.put(workgroupName,workgroup);
						}
					}
				}
			}
			else
			{
				Workgroup workgroup=new Workgroup("ZALDAVEX");

				Host masterBrowser=new Host(workgroup,"VPS");

				workgroup.designateMasterBrowser(masterBrowser);

				workgroupList.put("ZALDAVEX",workgroup);
			}
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Exception e)
		{
			if(debug)
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
		}
	}

	/**
	 * Lists hosts through the workgroup's master browser, using the master's stored credentials,
	 * and adds each new host name with its comment; hosts already in the workgroup are left
	 * untouched.
	 */
	public static void listHosts(Workgroup workgroup) throws AccessDenyException
	{
		BufferedReader in=null;
		try
		{
			if(System.getProperty("os.name").startsWith("Linux"))
			{
				Host masterBrowser=workgroup.getMasterBrowser();
				String command="/usr/bin/smbclient -L "+masterBrowser.getHostName()+" -d0 -W"+workgroup.getWorkgroupName();
				String[] envp=null;
				// Without a user, or with a user but no password, -N stops smbclient from asking
				// for a password; with a password, the password travels in the environment and not
				// on the command line.
				if(masterBrowser.getUserName()!=null)
				{
					command+=" -U"+masterBrowser.getUserName();
					if(masterBrowser.getPassword()!=null)
					{
						String password=masterBrowser.getPassword();
						envp=passwordEnvironment(password);
					}
					else
					{
						command+=" -N";
					}
				}
				else
				{
					command+=" -N";
				}

				if(debug)
					System.out.println(command);
				Process p=Runtime.getRuntime().exec(command,envp);

				in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
				String line=in.readLine();
				if(debug)
					System.out.println(line);
				checkOutput(line,false);
				while((line=in.readLine())!=null)
				{
					if(debug)
						System.out.println(line);
					if("\tServer               Comment".equals(line))
					{
						line=in.readLine(); // skip a line
						break;
					}
				}
				// Requires five or more spaces after the name and allows an empty comment, so a
				// tab, "PC1" and trailing spaces give host "PC1" with description "".
				Pattern p0=Pattern.compile("^\\t([\\S ]*\\S) {5,}(\\S[\\S ]*|\\S|)$");
				while((line=in.readLine())!=null)
				{
					// The workgroup table follows the server table in the same output, so reaching
					// its header ends the host list.
					if("\tWorkgroup            Master".equals(line))
					{
						break;
					}
					if(debug)
						System.out.println(line);
					Matcher m=p0.matcher(line);
					if(m.matches())
					{
						String hostName=m.group(1).trim();
						String description=m.group(2).trim();

						if(workgroup.getHostList().get(hostName)==null)
						{
							Host host=new Host(workgroup,hostName);
							host.setDescription(description);
							workgroup.addHost(host);
						}
					}
				}
			}
			else
			{
				Host host=new Host(workgroup,"host2");
				host.setDescription("comment");
				workgroup.addHost(host);
			}
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Exception e)
		{
			if(debug)
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
		}
	}

	/**
	 * Adds the host's Disk shares with their comments, skipping entries described as "Remote
	 * Admin" and share names already known.
	 */
	public static void listShares(Host host) throws AccessDenyException
	{
		BufferedReader in=null;
		try
		{
			if(System.getProperty("os.name").startsWith("Linux"))
			{
				String command="/usr/bin/smbclient -L "+host.getHostName()+" -d0 -W"+host.getWorkgroup().getWorkgroupName();
				String[] envp=null;
				if(host.getUserName()!=null)
				{
					command+=" -U"+host.getUserName();
					if(host.getPassword()!=null)
					{
						String password=host.getPassword();
						envp=passwordEnvironment(password);
					}
					else
					{
						command+=" -N";
					}
				}
				else
				{
					command+=" -N";
				}

				if(debug)
					System.out.println(command);
				Process p=Runtime.getRuntime().exec(command,envp);

				in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));

				String line=in.readLine();
				if(debug)
					System.out.println(line);
				checkOutput(line,false);

				// Share names are one non-space followed by at most 14 more characters, and only
				// lines whose type column is Disk match.
				Pattern p0=Pattern.compile("^\\s+(\\S[\\S ]{0,14})\\s+(Disk)\\s+([\\S ]*)");

				while((line=in.readLine())!=null)
				{
					if("\tServer               Comment".equals(line))
					{
						break;
					}
					if(debug)
						System.out.println(line);
					// Unlike the other listings, every line here goes through checkOutput, so an
					// error line anywhere before the server table aborts with AccessDenyException.
					checkOutput(line,false);
					Matcher m=p0.matcher(line);
					if(m.matches())
					{
						String shareName=m.group(1).trim();
						String type=m.group(2).trim();
						String description=m.group(3).trim();

						if("Remote Admin".equals(description))
						{
							continue;
						}

						if(host.getShareList().get(shareName)==null)
						{
							Share share=new Share(host,shareName,type);
							share.setDescription(description);
							host.addShare(share);
						}
					}
				}
			}
			else
			{
				Share share=new Share(host,"shared","Disk");
				share.setDescription("comment");
				host.addShare(share);
			}
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Exception e)
		{
			if(debug)
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
		}
	}

	/**
	 * Returns the entries of directory s on the share as SharedFile objects; failures other than
	 * AccessDenyException yield the entries parsed so far, possibly an empty list.
	 */
	public static ArrayList listFiles(Share share,String s) throws AccessDenyException
	{
		ArrayList list=new ArrayList();

		BufferedReader in=null;
		try
		{
			String[] commandArray=null;
			Host host=null;

			if(System.getProperty("os.name").startsWith("Linux"))
			{
				host=share.getHost();
				// The array is passed to exec as separate arguments, so spaces in host, share or
				// path stay inside one argument.
				commandArray=new String[10];

				commandArray[0]="/usr/bin/smbclient";
				commandArray[1]="//"+host.getHostName()+"/"+share.getShareName();
				commandArray[2]="-d0";
				commandArray[3]="-W"+host.getWorkgroup().getWorkgroupName();
				// Slot 4 holds either -d0 or -N so that all ten slots are filled; the password
				// itself is sent through PASSWD.
				if(share.getPassword()!=null)
				{
					commandArray[4]="-d0";
				}
				else
				{
					commandArray[4]="-N";
				}
				if(share.getUserName()!=null)
				{
					commandArray[5]="-U"+share.getUserName();
				}
				else
				{
					commandArray[5]="";
				}
				commandArray[6]="-c";
				commandArray[7]="ls";
				commandArray[8]="-D";
				// double every backslash of the path
				commandArray[9]=s.replaceAll("\\\\","\\\\\\\\");
			}
			else
			{
				SharedFile f0=new SharedFile(s,"folder","D","0","");
				SharedFile f1=new SharedFile(s,"file","","100","");

				list.add(f0);
				list.add(f1);
				return list;
			}

			if(debug)
			{
				StringBuffer sb=new StringBuffer();
				for(int i=0;i<commandArray.length;i++)
				{
					// Slot 4 is printed as asterisks whenever the share has a password.
					sb.append((i==4&&share.getPassword()!=null?"****":commandArray[i])+" ");
				}
				System.out.println(sb.toString());
			}
			Process p=Runtime.getRuntime().exec(commandArray,passwordEnvironment(share.getPassword()));

			in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));

			String line=in.readLine();
			if(debug)
				System.out.println(line);
			checkOutput(line,false);
			// Matches lines with attribute letters from H, D, R, S and A, a size, two spaces and
			// the date text; a name made only of dots is also accepted.
			Pattern p0=Pattern.compile("^  ([\\S ]*\\S|[\\.]+) {5,}([HDRSA]+) +([0-9]+)  (\\S[\\S ]+\\S)$");
			// Fallback for lines with no attribute letters, which need six or more spaces before
			// the size; such files get an empty attribute string.
			Pattern p1=Pattern.compile("^  ([\\S ]*\\S|[\\.]+) {6,}([0-9]+)  (\\S[\\S ]+\\S)$");
			while((line=in.readLine())!=null)
			{
				if(debug)
					System.out.println(line);
				Matcher m=p0.matcher(line);
				if(m.matches())
				{
					String fileName=m.group(1).trim();
					// The parent entry is dropped, while "." is kept and any entry parsed through
					// p1 is never filtered.
					if("..".equals(fileName))
					{
						continue;
					}
					String attribute=m.group(2).trim();
					String size=m.group(3).trim();
					String date=m.group(4).trim();
					SharedFile file=new SharedFile(s,fileName,attribute,size,date);
					list.add(file);
				}
				else
				{
					m=p1.matcher(line);
					if(m.matches())
					{
						String fileName=m.group(1).trim();
						String size=m.group(2).trim();
						String date=m.group(3).trim();
						SharedFile file=new SharedFile(s,fileName,"",size,date);
						list.add(file);
					}
				}
			}
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Exception e)
		{
			if(debug)
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
		}

		return list;
	}

	/**
	 * Copies one remote file into a fresh temp file, reads it fully into memory and returns the
	 * bytes; it returns null off Linux or on any failure other than AccessDenyException.
	 */
	public static byte[] downloadFile(Share share,String s) throws AccessDenyException
	{
		File temp=null;
		BufferedReader in=null;
		try
		{
			String[] commandArray=null;

			if(!System.getProperty("os.name").startsWith("Linux"))
			{
				return null;
			}

			temp=File.createTempFile("vps",".nbr",new File(System.getProperty("java.io.tmpdir")));
			String tempPath=temp.getAbsolutePath();

			Host host=share.getHost();
			commandArray=new String[8];

			commandArray[0]="/usr/bin/smbclient";
			commandArray[1]="//"+host.getHostName()+"/"+share.getShareName();
			commandArray[2]="-d0";
			commandArray[3]="-W"+host.getWorkgroup().getWorkgroupName();
			if(share.getPassword()!=null)
			{
				commandArray[4]="-d0";
			}
			else
			{
				commandArray[4]="-N";
			}
			if(share.getUserName()!=null)
			{
				commandArray[5]="-U"+share.getUserName();
			}
			else
			{
				commandArray[5]="";
			}
			commandArray[6]="-c";
			// The remote path is quoted inside the -c command string, so checkCommandArgument
			// rejects any path holding a quote or semicolon before it can end the quoting or start
			// a second command.
			commandArray[7]="get \""+checkCommandArgument(s)+"\" "+tempPath+" -";

			if(debug)
			{
				StringBuffer sb=new StringBuffer();
				for(int i=0;i<commandArray.length;i++)
				{
					sb.append((i==4&&share.getPassword()!=null?"****":commandArray[i])+" ");
				}
				System.out.println(sb.toString());
			}
			Process p=Runtime.getRuntime().exec(commandArray,passwordEnvironment(share.getPassword()));
			// Waits for smbclient to finish so the temp file is complete before it is read.
			p.waitFor();

			in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));

			String line=in.readLine();
			if(debug)
				System.out.println(line);
			// A successful get may print nothing, so a null first line is accepted here.
			checkOutput(line,true);
			FileInputStream fis=new FileInputStream(temp);
			if(debug)
				System.out.println("File size:"+fis.available());

			// The buffer size is taken from available() on a freshly opened local file, and one
			// read call fills it.
			byte[] b=new byte[fis.available()];
			fis.read(b);
			fis.close();
			return b;
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Throwable e)
		{
			if(debug)
				e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
			// The temp file is removed on every path, including success, since its contents have
			// already been copied into the returned array.
			if(temp!=null)
			{
				temp.delete();
			}
		}
	}

	/**
	 * Uploads each TempFileStream in the list into directory s on the share, one smbclient process
	 * per file; every failure, including a rejected path character, surfaces as
	 * AccessDenyException.
	 */
	public static void uploadFiles(Share share,String s,ArrayList list) throws AccessDenyException
	{
		BufferedReader in=null;
		try
		{
			if(System.getProperty("os.name").startsWith("Linux"))
			{
				for(int k=0;k<list.size();k++)
				{
					TempFileStream temp=(TempFileStream)list.get(k);
					String tempPath=temp.getFile().getAbsolutePath();

					try
					{
						String filename=temp.getName();

						// Keeps only the part after the last backslash, so "C:\docs\a.txt" becomes
						// "a.txt"; a name whose only backslash is at index 0 is left whole.
						int i=filename.lastIndexOf('\\');
						if(i>0)
							filename=filename.substring(i+1);

						Host host=share.getHost();
						String[] commandArray=new String[8];

						commandArray[0]="/usr/bin/smbclient";
						commandArray[1]="//"+host.getHostName()+"/"+share.getShareName();
						commandArray[2]="-d0";
						commandArray[3]="-W"+host.getWorkgroup().getWorkgroupName();
						if(share.getPassword()!=null)
						{
							commandArray[4]="-d0";
						}
						else
						{
							commandArray[4]="-N";
						}
						if(share.getUserName()!=null)
						{
							commandArray[5]="-U"+share.getUserName();
						}
						else
						{
							commandArray[5]="";
						}
						commandArray[6]="-c";
						// Target is the directory and file name joined by a backslash inside one
						// quoted string, each part checked for quotes and semicolons.
						commandArray[7]="put "+tempPath+" \""+checkCommandArgument(s)+"\\"+checkCommandArgument(filename)+"\"";

						if(debug)
						{
							StringBuffer sb=new StringBuffer();
							for(int i1=0;i1<commandArray.length;i1++)
							{
								sb.append((i1==4&&share.getPassword()!=null?"****":commandArray[i1])+" ");
							}
							System.out.println(sb.toString());
						}
						Process p=Runtime.getRuntime().exec(commandArray,passwordEnvironment(share.getPassword()));
						p.waitFor();

						in=new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));

						String line=in.readLine();
						if(debug)
							System.out.println(line);

						checkOutput(line,true);
					}
					finally
					{
						// Each temp file is deleted after its own upload, even when that upload
						// fails, so files later in the list remain untouched on an early failure.
						temp.delete();
					}
				}
			}
		}
		catch(AccessDenyException a)
		{
			throw a;
		}
		catch(Throwable e)
		{
			if(debug)
				e.printStackTrace();
			// Other errors are wrapped so callers see a single exception type for every failed
			// upload.
			throw new AccessDenyException(e.toString());
		}
		finally
		{
			try
			{
				if(in!=null)
				{
					in.close();
				}
			}
			catch(Exception ee)
			{
			}
		}
	}

	// Builds the current environment plus PASSWD read by smbclient; null (the JVM's own) without a password
	private static String[] passwordEnvironment(String password)
	{
		// Returning null makes exec inherit the JVM's environment unchanged.
		if(password==null)
			return null;
		ArrayList env=new ArrayList();
		Iterator it=System.getenv().entrySet().iterator();
		while(it.hasNext())
		{
			// Any inherited PASSWD is dropped so the child sees exactly one value, the one added
			// below.
			Map.Entry e=(Map.Entry)it.next();
			if(!"PASSWD".equals(e.getKey()))
				env.add(e.getKey()+"="+e.getValue());
		}
		env.add("PASSWD="+password);
		return (String[])env.toArray(new String[env.size()]);
	}

	// Rejects characters that smbclient -c treats as quote or command separator
	private static String checkCommandArgument(String value)
	{
		// Null passes through unchanged; otherwise the check is a plain character search with no
		// escaping.
		if(value!=null&&(value.indexOf('"')>=0||value.indexOf(';')>=0))
		{
			throw new IllegalArgumentException("Invalid character in path: "+value);
		}
		return value;
	}

	// Turns known smbclient failure lines into AccessDenyException
	public static void checkOutput(String line,boolean allowNull) throws AccessDenyException
	{
		// A null line means no output; callers that expect output pass allowNull false so silence
		// counts as failure.
		if(line==null)
		{
			if(!allowNull)
			{
				throw new AccessDenyException("Exec failed!");
			}
		}
		else if(line.startsWith("session setup failed:"))
		{
			throw new AccessDenyException("session setup failed");
		}
		else if("Error returning browse list: NT_STATUS_ACCESS_DENIED".equals(line))
		{
			throw new AccessDenyException("NT_STATUS_ACCESS_DENIED");
		}
		else if(line.startsWith("NT_STATUS_OBJECT_NAME_INVALID opening remote file"))
		{
			throw new AccessDenyException("NT_STATUS_OBJECT_NAME_INVALID");
		}
		else if(line.startsWith("NT_STATUS_OBJECT_PATH_NOT_FOUND opening remote file"))
		{
			throw new AccessDenyException("NT_STATUS_OBJECT_PATH_NOT_FOUND");
		}
	}
}
