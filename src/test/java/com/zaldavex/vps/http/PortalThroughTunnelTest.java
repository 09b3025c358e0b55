package com.zaldavex.vps.http;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** A user logs in to the portal through the tunnel, and handler=Connect opens a web server in it. */
public class PortalThroughTunnelTest {
	SSLContext client;
	int port;

	@Test
	void logsInAndConnectsToAWebServerThroughTheTunnel() throws Exception {
		client = TunnelTest.secureHome();
		com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", x -> {
			byte[] page = "<html><a href=\"/p2.html\">next</a></html>".getBytes();
			x.getResponseHeaders().add("Content-Type", "text/html");
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		site.start();
		// the portal that the tunnel forwards /rap to is at localhost:8805
		Tomcat tomcat = BehindTheChecks.startServer(8805);
		try {
			port = Integer.parseInt(VPSConfig.getAttribute("TUNNEL_PORT"));
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
			addUserAndServer("http://127.0.0.1:" + site.getAddress().getPort() + "/start.html");
			String[] login = request("GET /rap/index.jsp", "", "");
			StringBuilder cookies = new StringBuilder();
			Matcher set = Pattern.compile("Set-Cookie: ([^;\r]*)").matcher(login[0]);
			while (set.find()) {
				cookies.append(cookies.length() > 0 ? "; " : "").append(set.group(1));
			}
			String form = "userid=tunnelbob&password=secret&Language=en&challenge="
					+ URLEncoder.encode(Browser.jsVar(login[1], "challenge"), "UTF-8");
			String main = request("POST " + HttpProcessor.SYSTEM_CONTEXT + "/rap/servlet/AppServlet?handler=Login", cookies.toString(), form)[1];
			assertTrue(main.contains("handler=Logout"), main);

			String connect = "GET " + HttpProcessor.SYSTEM_CONTEXT + "/rap/servlet/AppServlet?handler=Connect&serverId=TUNNEL1";
			// the licence gate: a hosts-per-user value over 199 refuses Connect
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 200);
			try {
				assertTrue(request(connect, cookies.toString(), "")[1].contains(VPSMessage_en.getInstance().BAD_COMMAND));
			} finally {
				BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 0);
			}
			String jump = request(connect, cookies.toString(), "")[1];
			Matcher to = Pattern.compile("location=\"https://\" \\+ location.hostname \\+ \":" + port + "([^\"]*)\"").matcher(jump);
			assertTrue(to.find(), jump);
			String[] moved = request("GET " + to.group(1), "", "");
			Matcher cookie = Pattern.compile("Set-Cookie: (HELM\\$ESSIONID=[^;]*)").matcher(moved[0]);
			Matcher location = Pattern.compile("Location: (\\S*)").matcher(moved[0]);
			assertTrue(cookie.find() && location.find(), moved[0]);
			String context = location.group(1).substring(0, location.group(1).indexOf("/start.html"));
			String page = request("GET " + location.group(1), cookie.group(1), "")[1];
			assertEquals("<html><a href=\"" + context + "/p2.html\">next</a></html>", page);
			// with the portal's session again, the user's own server is still reached
			assertEquals(page, request("GET " + location.group(1), cookies.toString(), "")[1]);

			// a server whose URL takes single sign-on credentials asks for them once, and keeps them
			String sso = connect.replace("TUNNEL1", "TUNNEL2");
			String ask = request(sso, cookies.toString(), "")[1];
			assertEquals("", Browser.jsVar(ask, "ssoUser"), ask);
			String given = request(sso.replace("GET ", "POST "), cookies.toString(),
					"continue=true&serverId=TUNNEL2&ssoUser=carol&ssoPwd=pw1")[1];
			assertTrue(given.contains("/start.html?u=carol&p=pw1&webServerLink=firstLink&ZALDAVEX_CMD="), given);
			String again = request(sso, cookies.toString(), "")[1];
			assertEquals("carol", Browser.jsVar(again, "ssoUser"));
			assertEquals("pw1", Browser.jsVar(again, "ssoPwd"));
		} finally {
			DbHelper db = DbHelper.getInstance();
			try {
				db.deleteUser("tunnelbob");
				db.deleteServer("TUNNEL1");
				db.deleteServer("TUNNEL2");
			} finally {
				db.close();
			}
			tomcat.stop();
			tomcat.destroy();
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
			site.stop(0);
			BehindTheChecks.freshSettings();
		}
	}


	String[] request(String line, String cookies, String form) throws Exception {
		return TunnelTest.send(client, port, line + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
				+ (cookies.length() > 0 ? "\r\nCookie: " + cookies : "")
				+ (form.length() > 0 ? "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() : "")
				+ "\r\nConnection: close\r\n\r\n" + form);
	}

	static void addUserAndServer(String url) throws Exception {
		UserPortalTest.addUser("tunnelbob", "secret");
		DbHelper db = DbHelper.getInstance();
		try {
			String[][] servers = { { "TUNNEL1", url }, { "TUNNEL2", url + "?u=%RAP_SSO_USER%&p=%RAP_SSO_PASSWORD%" } };
			for (String[] server : servers) {
				ServerInfo s = new ServerInfo();
				String[] fields = { server[0], "site", "WWW", "", server[1], "", "", "", "Y", "Y", "" };
				for (int i = 0; i < fields.length; i++) {
					s.set(i, fields[i]);
				}
				db.saveServer(s);
			}
		} finally {
			db.close();
		}
	}
}
