package com.zaldavex.vps.neighborhood;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.db.DbHelper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The network neighborhood from the portal pages, against samba on 127.0.0.1 (SambaPeer). */
class NeighborhoodTest {
	static Tomcat tomcat;
	static Path pub;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(SambaPeer.start(), "samba (smbd) and SMB_CONF_PATH");
		pub = SambaPeer.dir().resolve("pub");
		tomcat = BehindTheChecks.startServer(0);
		BehindTheChecks.freshSettings();
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
		DbHelper.getInstance().checkUpdate();
	}

	@AfterAll
	static void stop() throws Exception {
		if (tomcat != null) {
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
			tomcat.stop();
			tomcat.destroy();
		}
		SambaPeer.stop();
	}

	/** A new portal user, logged in as the web tunnel's cookies and the login page lead a browser. */
	static Browser portal() throws Exception {
		String user = "nb" + System.nanoTime() % 1000000;
		UserPortalTest.addUser(user, "pw-" + user);
		Browser b = Browser.throughTunnel(tomcat.getConnector().getLocalPort());
		UserPortalTest.login(b, user, "pw-" + user);
		return b;
	}

	static String q(String... params) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			s.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return s.toString();
	}

	/** Browses as the pages lead, down to the share's folder; answers the folder page. */
	static String browse(Browser b, String share, String path) throws Exception {
		b.get("/rap/jsp/filesharing/AppWorkgroups_en.jsp");
		b.get("/rap/jsp/filesharing/AppHosts_en.jsp" + q("workgroup", "RAPTEST"));
		b.get("/rap/jsp/filesharing/AppShares_en.jsp" + q("workgroup", "RAPTEST", "host", "LOCALHOST"));
		return b.get("/rap/jsp/filesharing/AppFiles_en.jsp"
				+ q("workgroup", "RAPTEST", "host", "LOCALHOST", "share", share, "path", path));
	}

	static String getFile(Browser b, String share, String path) throws Exception {
		return b.get("/rap/servlet/AppServlet"
				+ q("handler", "GetFile", "workgroup", "RAPTEST", "host", "LOCALHOST", "share", share, "path", path));
	}

	/** Posts the upload form of a folder page: its hidden fields, then files as name, content, ... */
	static String upload(Browser b, String path, String... files) throws Exception {
		String boundary = "----nb" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		String[] fields = { "workgroup", "RAPTEST", "host", "LOCALHOST", "share", "pub", "path", path };
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		for (int i = 0; i < files.length; i += 2) {
			int n = i / 2 + 1;
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"attr").append(n)
					.append("\"; filename=\"").append(files[i]).append("\"\r\nContent-Type: text/plain\r\n\r\n")
					.append(files[i + 1]).append("\r\n--").append(boundary)
					.append("\r\nContent-Disposition: form-data; name=\"name").append(n).append("\"\r\n\r\n")
					.append(files[i]).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		return b.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
				+ "/rap/servlet/AppServlet?handler=UploadFile"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	@Test
	void browseWorkgroupHostSharesAndFolders() throws Exception {
		Browser b = portal();
		String workgroups = b.get("/rap/jsp/filesharing/AppWorkgroups_en.jsp");
		assertTrue(workgroups.matches("(?s).*oneWorkgroup\\(\\d+,'RAPTEST'\\);.*"), workgroups);
		assertFalse(workgroups.contains("RAP_WORKGROUP"), "the server's own workgroup is left out");
		String hosts = b.get("/rap/jsp/filesharing/AppHosts_en.jsp" + q("workgroup", "RAPTEST"));
		assertTrue(hosts.contains("'LOCALHOST');") && hosts.contains("'OTHERPC');"), hosts);
		String shares = b.get("/rap/jsp/filesharing/AppShares_en.jsp" + q("workgroup", "RAPTEST", "host", "LOCALHOST"));
		assertTrue(shares.contains("'pub');") && shares.contains("'team');"), shares);
		assertFalse(shares.contains("IPC$"), shares);
		String top = b.get("/rap/jsp/filesharing/AppFiles_en.jsp"
				+ q("workgroup", "RAPTEST", "host", "LOCALHOST", "share", "pub", "path", ""));
		assertTrue(top.matches("(?s).*oneFolder\\(\\d+,'docs','D','0','.*"), top);
		assertFalse(top.contains("'..'"), top);
		String docs = b.get("/rap/jsp/filesharing/AppFiles_en.jsp"
				+ q("workgroup", "RAPTEST", "host", "LOCALHOST", "share", "pub", "path", "\\docs"));
		assertTrue(docs.contains("path='\\\\docs';"), docs);
		assertTrue(docs.contains("oneFile('readme.txt','N','20','"), docs);
	}

	@Test
	void downloadAFileOrAMissingOne() throws Exception {
		Browser b = portal();
		browse(b, "pub", "\\docs");
		assertEquals("hello from the share", getFile(b, "pub", "\\docs\\readme.txt"));
		String missing = getFile(b, "pub", "\\docs\\gone.txt");
		assertTrue(missing.contains("NT_STATUS_OBJECT_NAME_NOT_FOUND"), missing);
	}

	@Test
	void uploadTwoFiles() throws Exception {
		Browser b = portal();
		browse(b, "pub", "\\docs");
		String status = upload(b, "\\docs", "a.txt", "first upload", "C:\\fakepath\\b.txt", "second upload");
		assertTrue(status.contains("uploaded"), status);
		assertEquals("first upload", Files.readString(pub.resolve("docs/a.txt")));
		assertEquals("second upload", Files.readString(pub.resolve("docs/b.txt")));
		assertTrue(browse(b, "pub", "\\docs").contains("oneFile('b.txt',"));
		String gone = upload(b, "\\gone", "c.txt", "third upload");
		assertTrue(gone.contains("NT_STATUS_OBJECT_PATH_NOT_FOUND"), gone);
	}

	@Test
	void uploadNothingOrNoForm() throws Exception {
		Browser b = portal();
		browse(b, "pub", "");
		assertEquals("", upload(b, "", "", ""), "an empty file field uploads nothing");
		assertEquals(1, pub.toFile().list().length);
		assertTrue(b.post("/rap/servlet/AppServlet?handler=UploadFile", "path", "").contains("Not the Multipart request!"));
	}

	@Test
	void protectedShareAsksForCredentials() throws Exception {
		Browser b = portal();
		String asked = browse(b, "team", "");
		assertTrue(asked.contains("handler=Authentication") && asked.contains("'/jsp/filesharing/AppFiles'"), asked);
		assertTrue(getFile(b, "team", "\\plan.txt").contains("tree connect failed"));
		String[] form = { "referer", "/jsp/filesharing/AppFiles", "workgroup", "RAPTEST", "host", "LOCALHOST",
				"share", "team", "path", "", "userName", "daemon", "password", "wrong" };
		assertTrue(b.post("/rap/servlet/AppServlet?handler=Authentication", form).contains("handler=Authentication"),
				"a wrong password is refused and asked again");
		form[form.length - 1] = "team-pw";
		String files = b.post("/rap/servlet/AppServlet?handler=Authentication", form);
		assertTrue(files.contains("oneFile('plan.txt',"), files);
		assertEquals("team plan", getFile(b, "team", "\\plan.txt"));
	}
}
