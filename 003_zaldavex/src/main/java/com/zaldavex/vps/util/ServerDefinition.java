/*
 * Holds the access rules for one connection type as TCP and UDP whitelists and blacklists, two
 * drop flags and a URL list. For the "GENERIC_CS" type, the constructor reads them from a
 * CRLF-separated text that begins with a version header. getData writes that text back, and
 * toBinary packs the rules into a hex string through IoHelper and VPSAccessControl. The per-list
 * setters take CRLF text, and the Str getters join a list back into such text.
 */
package com.zaldavex.vps.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.zaldavex.io.IoHelper;

/**
 * Access Rules Class
 * 
 * Abstraction of access rules for a given connection type
 * such as client-server or VPN
 *
 */
public class ServerDefinition {
	
	/**
	 * Only "GENERIC_CS" is read or written. Any other type, including "VPN", leaves the lists
	 * empty, and getData and toBinary return null.
	 */
	private String type;
	/**
	 * Each list holds trimmed entry strings. The getters return the live list, so a caller's edits
	 * change later output, while the setters swap in a new list.
	 */
	private ArrayList tcpWhitelist = new ArrayList();
	private ArrayList tcpBlacklist = new ArrayList();
	private ArrayList udpWhitelist = new ArrayList();
	private ArrayList udpBlacklist = new ArrayList();
	private ArrayList urls = new ArrayList();
	/**
	 * In parsed text a flag is set by the mere presence of its prefixed line, whatever follows the
	 * colon.
	 */
	private boolean dtcpEnabled, dudpEnabled;
	
	public ServerDefinition(String text, String type) {
		this.type = type;
		// Null text leaves every list empty and both flags false.
		if (text == null)
			return;
		if ("GENERIC_CS".equals(type))
		{
			// Text without the header is ignored as a whole. Within it, the header and any line
			// with an unknown prefix are skipped.
			if (text.startsWith("[VERSION="))
			{
                // Only CRLF splits lines. Text with bare LF separators stays one line starting
                // with the header, so no rules are read.
                String[] lines = text.split("\r\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].startsWith("TCPW:")) {
                        // substring(5) drops the five-character prefix and trim removes padding,
                        // so "TCPW:  abc " stores "abc".
                        tcpWhitelist.add(lines[i].substring(5).trim());
                    } else if (lines[i].startsWith("TCPB:")) {
                        tcpBlacklist.add(lines[i].substring(5).trim());
                    } else if (lines[i].startsWith("UDPW:")) {
                        udpWhitelist.add(lines[i].substring(5).trim());
                    } else if (lines[i].startsWith("UDPB:")) {
                        udpBlacklist.add(lines[i].substring(5).trim());
                    } else if (lines[i].startsWith("DTCP:")) {
                        dtcpEnabled = true;
                    } else if (lines[i].startsWith("DUDP:")) {
                        dudpEnabled = true;
                    } else if (lines[i].startsWith("URL:")) {
                        // The URL prefix is four characters, hence substring(4).
                        urls.add(lines[i].substring(4).trim());
                    }
                }
            }
		}
		else if ("VPN".equals(type))
		{
		}
	}
	
	public String getData() {
		if ("GENERIC_CS".equals(type)) {
			StringBuffer rules = new StringBuffer();
			// Always writes version 1, then each list in a fixed order, so feeding the result back
			// to the constructor restores the same state. With all lists empty and both flags
			// false, the output is just the header line.
			rules.append("[VERSION=1]\r\n");
			for (int i = 0; i < tcpWhitelist.size(); i++)
				rules.append("TCPW:").append((String)tcpWhitelist.get(i)).append("\r\n");
			for (int i = 0; i < tcpBlacklist.size(); i++)
				rules.append("TCPB:").append((String)tcpBlacklist.get(i)).append("\r\n");
			for (int i = 0; i < udpWhitelist.size(); i++)
				rules.append("UDPW:").append((String)udpWhitelist.get(i)).append("\r\n");
			for (int i = 0; i < udpBlacklist.size(); i++)
				rules.append("UDPB:").append((String)udpBlacklist.get(i)).append("\r\n");
			if (dtcpEnabled)
				rules.append("DTCP:true\r\n");
			if (dudpEnabled)
				rules.append("DUDP:true\r\n");
			for (int i = 0; i < urls.size(); i++)
				rules.append("URL:").append((String)urls.get(i)).append("\r\n");
			return rules.toString();
		} else {
			return null;	
		}
	}
	
	public String toBinary() {
		if ("GENERIC_CS".equals(type)) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] intData = new byte[4];
				
				// Four 4-byte counts come first. The one buffer is reused because each write
				// copies its bytes into the stream right away.
				IoHelper.writeInt(tcpWhitelist.size(), intData, 0);
				bos.write(intData);
				IoHelper.writeInt(tcpBlacklist.size(), intData, 0);
				bos.write(intData);
				IoHelper.writeInt(udpWhitelist.size(), intData, 0);
				bos.write(intData);
				IoHelper.writeInt(udpBlacklist.size(), intData, 0);
				bos.write(intData);
				
				// The TCP rules and then the UDP rules follow, then one byte per drop flag (1 or
				// 0). A reader must keep this exact order.
				VPSAccessControl tcp = new VPSAccessControl(tcpWhitelist, tcpBlacklist);
				tcp.export(bos);
				VPSAccessControl udp = new VPSAccessControl(udpWhitelist, udpBlacklist);
				udp.export(bos);
				bos.write(dtcpEnabled ? 1 : 0);
				bos.write(dudpEnabled ? 1 : 0);
				bos.close();
				return IoHelper.toHexString(bos.toByteArray()); 
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public void setDropTcp(boolean dtcpEnabled) {
		this.dtcpEnabled = dtcpEnabled;
	}
	
	public boolean getDropTcp() {
		return this.dtcpEnabled;
	}

	public void setDropUdp(boolean dudpEnabled) {
		this.dudpEnabled = dudpEnabled;
	}
	
	public boolean getDropUdp() {
		return this.dudpEnabled;
	}

	public void setTcpWhitelist(String tcpWhitelistText) {
		// Null text stores null in place of the list, and later getData, toBinary or Str calls
		// then throw NullPointerException.
		this.tcpWhitelist = parseLines(tcpWhitelistText);
	}
	
	public ArrayList getTcpWhitelist() {
		return this.tcpWhitelist;
	}
	
	public void setTcpBlacklist(String tcpBlacklistText) {
		this.tcpBlacklist = parseLines(tcpBlacklistText);
	}
	
	public ArrayList getTcpBlacklist() {
		return this.tcpBlacklist;
	}
	
	public void setUdpWhitelist(String udpWhitelistText) {
		this.udpWhitelist = parseLines(udpWhitelistText);
	}

	public ArrayList getUdpWhitelist() {
		return this.udpWhitelist;
	}

	public void setUdpBlacklist(String udpBlacklistText) {
		this.udpBlacklist = parseLines(udpBlacklistText);
	}

	public ArrayList getUdpBlacklist() {
		return this.udpBlacklist;
	}

	public void setWebServerList(String urlText) {
		this.urls = parseLines(urlText);
	}
	
	public ArrayList getUrls() {
		return this.urls;
	}
	
	public String getTcpWhitelistStr(boolean includePrefix) {
		// With the prefix the lines match getData's format. Without it, the result has one entry
		// per CRLF line, ready to pass back to the matching setter.
		return joinLines(includePrefix ? "TCPW:" : "", this.tcpWhitelist);
	}
	
	public String getTcpBlacklistStr(boolean includePrefix) {
		return joinLines(includePrefix ? "TCPB:" : "", this.tcpBlacklist);
	}
	
	public String getUdpWhitelistStr(boolean includePrefix) {
		return joinLines(includePrefix ? "UDPW:" : "", this.udpWhitelist);
	}
	
	public String getUdpBlacklistStr(boolean includePrefix) {
		return joinLines(includePrefix ? "UDPB:" : "", this.udpBlacklist);
	}
	
	public String getWebServerListStr(boolean includePrefix) {
		return joinLines(includePrefix ? "URL:" : "", this.urls);
	}
	
	/**
	 * Splits on CRLF, trims each line and drops blank ones, so " a \r\n\r\nb" gives [a, b].
	 */
	private ArrayList parseLines(String text) {
		if (text == null)
			return null;
		String[] lines = text.split("\r\n");
		ArrayList nonEmptyLines = new ArrayList(lines.length);
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
			if (lines[i].length() > 0)
				nonEmptyLines.add(lines[i]);
		}
		return nonEmptyLines;
	}

	private String joinLines(String linePrefix, ArrayList lines) {
		// Every entry, including the last, ends with CRLF. An empty list gives "".
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			text.append(linePrefix).append((String)lines.get(i)).append("\r\n");
		return text.toString();
	}
	
}      // class ServerDefinition
