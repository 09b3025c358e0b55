package com.zaldavex.vps.http;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.admin.AdminPagesTest;
import com.zaldavex.vps.util.VPSConfig;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** StartupServlet, registered in the admin web.xml, starts the server's services with Tomcat. */
public class StartupServletTest {

	@Test
	void startsTheTunnelAndRelayAndServesThePortalThroughTheTunnel() throws Exception {
		SSLContext client = TunnelTest.secureHome();
		Path home = BehindTheChecks.install();
		// the portal that the tunnel forwards /rap to is at localhost:8805
		Tomcat tomcat = BehindTheChecks.startServer(8805);
		try {
			int tunnelPort = Integer.parseInt(VPSConfig.getAttribute("TUNNEL_PORT"));
			int relayPort = Integer.parseInt(VPSConfig.getAttribute("RELAY_PORT"));
			for (int i = 0; i < 50; i++) {
				try (Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), tunnelPort);
						Socket relay = new Socket(InetAddress.getLoopbackAddress(), relayPort)) {
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(100);
				}
			}
			new Socket(InetAddress.getLoopbackAddress(), relayPort).close();
			assertFalse(Files.exists(home.resolve("data/fw.sh")), "the shipped data writes no firewall script");

			String[] login = TunnelTest.send(client, tunnelPort, "GET /rap/index.jsp HTTP/1.1\r\nHost: 127.0.0.1:"
					+ tunnelPort + "\r\nConnection: close\r\n\r\n");
			assertTrue(login[0].startsWith("HTTP/1.1 200"), login[0]);
			assertTrue(login[1].contains("action=\"" + HttpProcessor.SYSTEM_CONTEXT + "/rap/servlet/AppServlet?handler=Login\""), login[1]);
			assertTrue(login[0].contains("Set-Cookie: HELM$ESSIONID="), login[0]);
			assertTrue(login[0].contains("Set-Cookie: " + HttpProcessor.SYSTEM_CONTEXT + "JSESSIONID="), login[0]);

			// the admin's statistics count the tunnel's requests
			Browser admin = new Browser(tomcat.getConnector().getLocalPort());
			AdminPagesTest.login(admin, "admin", "admin");
			String stat = admin.get("/servlet/AdmServlet?handler=SysConfig&action=GetStat");
			Matcher requests = Pattern.compile("<TotalRequest>(\\d+)</TotalRequest>").matcher(stat);
			assertTrue(requests.find() && Integer.parseInt(requests.group(1)) > 0, stat);
		} finally {
			tomcat.stop();
			tomcat.destroy();
			BehindTheChecks.freshSettings();
		}
	}
}
