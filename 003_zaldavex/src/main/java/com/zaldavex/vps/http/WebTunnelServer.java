/*
 * Runs the tunnel's accept loop on its own thread. restart() replaces the single static instance
 * and server socket, and run() builds a plain or TLS server socket from SystemConfig settings,
 * then gives each accepted connection to a new HttpProcessor thread in a shared thread group. For
 * TLS it either uses the factory chosen when SSL_SOCKET is OPENSSL, or builds an SSLContext from
 * the keystore named in server.xml, with PKIX trust and revocation data from a local ca.crl file
 * or from an LDAP CRL store filtered by issuer names. Any failure while setting up the socket
 * halts the JVM.
 */
package com.zaldavex.vps.http;

import com.zaldavex.provider.ZaldavexProvider;
import com.zaldavex.sslwraper.ssl.SSLeayServerSocketFactory;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebTunnelServer extends Thread {

    public static final String COMMAND_KEY = "ZALDAVEX_CMD";
    /**
     * Read once at class load, in milliseconds, and used as each socket's read timeout; it is
     * 120000 when unset, and a non-numeric value fails class initialization.
     */
    public static final int CONNECTION_TIMEOUT = SystemConfig.getSetting("CONNECTION_TIME_OUT") == null ? 120000 : Integer.parseInt(SystemConfig.getSetting("CONNECTION_TIME_OUT"));
    /**
     * Ends with a separator so that file names can be appended directly; if catalina.home is unset
     * the path starts with "null".
     */
    private static final String CRL_DIRECTORY = System.getProperty("catalina.home") + System.getProperty("file.separator") + "data" + System.getProperty("file.separator") + "crldns" + System.getProperty("file.separator");
    /**
     * Static so that restart() can close the previous instance's socket; run() assigns it.
     */
    private static ServerSocket serverSocket;
    private static WebTunnelServer instance;
    /**
     * Every HttpProcessor is created in this group, which getStatistics enumerates.
     */
    private ThreadGroup threadGroup;
    /**
     * Checked before each accept, so clearing it stops the loop only after the pending accept
     * returns.
     */
    private boolean running = true;

    private WebTunnelServer() {
        threadGroup = new ThreadGroup("HttpProcessorGroup");
    }

    /**
     * Synchronized so that restarts do not interleave. It clears the old loop's flag and then
     * closes the socket, which makes a blocked accept throw; close errors are ignored. The new
     * instance opens its own socket in run().
     */
    public static synchronized void restart() {
        if (instance != null) {
            instance.stopAccepting();
            instance = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
            serverSocket = null;
        }
        instance = new WebTunnelServer();
        instance.start();
    }

    /**
     * When no instance exists, the returned ConnectionStats is left unfilled.
     */
    public static ConnectionStats getStatistics() {
        ConnectionStats stats = new ConnectionStats();
        if (instance != null) {
            ThreadGroup group = instance.threadGroup;
            // activeCount is only an estimate, so enumerate may fill fewer slots, which the null
            // check skips, and threads started after the count are not seen.
            int active = group.activeCount();
            int idle = 0;
            Thread[] threads = new Thread[active];
            group.enumerate(threads);
            for (int i = 0; i < active; i++) {
                if (threads[i] == null || !(threads[i] instanceof HttpProcessor)) {
                    continue;
                }
                HttpProcessor hp = (HttpProcessor) threads[i];
                // The idle figure is the sum of each processor's connectionsByContext size.
                if (hp.connectionsByContext != null) {
                    idle += hp.connectionsByContext.size();
                }
            }
            stats.setActiveCount(active);
            stats.setIdleCount(idle);
            stats.setRequestCount(SessionManager.getInstance().getSessionCount());
            stats.setTotalTime(HttpProcessor.nextId);
            stats.setBytesSent(HttpProcessor.totalElapsed);
            stats.setBytesReceived(HttpProcessor.maxElapsed);
            stats.setStartTime(HttpProcessor.minElapsed);
            stats.setQueueLength(HttpProcessor.requestCount);
            stats.setEndTime(HttpProcessor.totalRequestTime);
            stats.setLastTime(HttpProcessor.maxRequestTime);
            stats.setTotalTime(HttpProcessor.minRequestTime);
        }
        return stats;
    }

    public void run() {
        try {
            // TUNNEL_PORT must be set and numeric; otherwise the exception reaches the catch below
            // and halts the JVM.
            int port = Integer.parseInt(SystemConfig.getSetting("TUNNEL_PORT"));
            if ("https".equalsIgnoreCase(SystemConfig.getSetting("TUNNEL_PROTOCOL"))) {
                if ("OPENSSL".equals(SystemConfig.getSetting("SSL_SOCKET"))) {
                    if (DebugScheme.isDebugEnabled()) {
                        System.out.println("Using openssl socket.");
                    }
                    serverSocket = ((SSLServerSocketFactory)new SSLeayServerSocketFactory()).createServerSocket(port, 5000);
                } else {
                    // Keystore location, password and type come from the first Service and
                    // Connector in catalina.home/conf/server.xml, read from a nested Factory
                    // element when one exists and otherwise from the Connector's own attributes.
                    InputStream inputStream = new FileInputStream(System.getProperty("catalina.home") + File.separator + "conf" + File.separator + "server.xml");
                    Document document = XmlUtil.parseDocument(inputStream);
                    inputStream.close();
                    Element root = document.getDocumentElement();
                    Element service = XmlUtil.getChildElement(root, "Service");
                    Element connector = XmlUtil.getChildElement(service, "Connector");
                    Element factory = XmlUtil.getChildElement(connector, "Factory");
                    if (factory == null) {
                        factory = connector;
                    }
                    String keyStorePath = System.getProperty("catalina.home") + File.separator + factory.getAttribute("keystoreFile");
                    String keyStorePassword = factory.getAttribute("keystorePass");
                    String keyStoreTpye = factory.getAttribute("keystoreType");
                    // DOM getAttribute returns an empty string for a missing attribute, so the
                    // length check is what applies the JKS default.
                    if (keyStoreTpye == null || keyStoreTpye.length() == 0) {
                        keyStoreTpye = "JKS";
                    }
                    //init javax.net.ssl
                    KeyStore keyStore = KeyStore.getInstance(keyStoreTpye);
                    // The keystore supplies the server key here, and below it also supplies the
                    // trust anchors for PKIXBuilderParameters.
                    keyStore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                    keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
                    // init trust manager
                    String LDAP_IP = SystemConfig.getSetting("CRL");
                    String LDAP_DN = getCrlNames();
                    X500Principal[] principals = null;
                    File file = new File(CRL_DIRECTORY);
                    if (file.exists()) {
                        principals = loadCrlIssuers(file);
                    }
                	// flag1: an LDAP CRL address is configured. flag2: issuer DNs are stored in
                	// the database. flag3: the crldns directory listed entries.
                	boolean flag1 = !(LDAP_IP == null) && !"".equals(LDAP_IP) && LDAP_IP.length() > 0;
                	boolean flag2 = !(LDAP_DN == null) && !"".equals(LDAP_DN) && LDAP_DN.trim().length() > 0;
                	boolean flag3 = 	!(principals == null) && 	principals.length > 0;
                    // Refuses to start when issuer names exist and client certificates are
                    // requested but no LDAP address is set, because the issuer names are used only
                    // to filter the LDAP store below.
                    if (
                    	( flag2 || flag3) && 
                    	!flag1 &&
                    	(
                    	"true".equalsIgnoreCase(SystemConfig.getSetting("CLIENT_AUTH")) ||
                    	"want".equalsIgnoreCase(SystemConfig.getSetting("CLIENT_AUTH"))
                    	)
                    	)
                    {
                        String message = "Please set the LDAP server stored CRL IP in <CRL> attribute of sysconfig.xml when needs DN match.";
                    	throw new Exception(message);
                    }
                    // An empty selector puts no constraint on the target certificate.
                    X509CertSelector selector = new X509CertSelector();
                    PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(keyStore, selector);
                    File crlFile = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "ca.crl");
                    // A local ca.crl takes precedence: when it exists, the LDAP address and issuer
                    // names are ignored and only this one CRL is checked.
                    if (crlFile.exists()) {
                        pkixParams.setRevocationEnabled(true);
                        ArrayList<X509CRL> crls = new ArrayList<X509CRL>();
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream is = new FileInputStream(crlFile);
                        crls.add((X509CRL)cf.generateCRL(is));
                        is.close();
                        pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
                    } else if (flag1) {
                        // The provider is registered before CertStore.getInstance looks up the
                        // "HELM" type.
                        Security.addProvider(new ZaldavexProvider());
                        pkixParams.setRevocationEnabled(true);
                        CertStore certStore = CertStore.getInstance("HELM", new LDAPCertStoreParameters(LDAP_IP));
                        // Without issuer names, the LDAP store itself is added and queried during
                        // validation; otherwise the CRLs are fetched once here and held in a
                        // Collection store, so later changes on the server are not seen until the
                        // next start.
                        if (!flag2 && !flag3) {
                            pkixParams.addCertStore(certStore);
                        } else {
                            X509CRLSelector crlSelector = new X509CRLSelector();
                            // Null clears the certificate criterion, leaving the issuer names as
                            // the only filter.
                            crlSelector.setCertificateChecking(null);
                            if (flag2) {
                                // Database names are split on '|', so "CN=A|CN=B" gives two
                                // issuers; when both sources exist, the database names win over
                                // the directory.
                                String[] cas = LDAP_DN.split("\\|");
                                X500Principal[] cap = new X500Principal[cas.length];
                                for (int j = 0; j < cas.length; j++) {
                                    cap[j] = new X500Principal(cas[j]);
                                    crlSelector.addIssuerName(cap[j].getEncoded());
                                }
                            } else if (flag3) {
                                for (int j = 0; j < principals.length; j++) {
                                    // Slots from loadCrlIssuers are null for subdirectories and
                                    // for files that failed to parse, so these are skipped.
                                    if (principals[j] != null) {
                                        crlSelector.addIssuerName(principals[j].getEncoded());
                                    }
                                }
                            }
                            Collection<? extends CRL> crlCollection = certStore.getCRLs(crlSelector);
                            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlCollection)));
                        }
                    } else {
                        // Without ca.crl or an LDAP address, revocation checking is off.
                        pkixParams.setRevocationEnabled(false);
                    }
                    CertPathTrustManagerParameters tmParams = new CertPathTrustManagerParameters(pkixParams);
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
                    trustManagerFactory.init(tmParams);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), SecureRandom.getInstance("SHA1PRNG"));
                    serverSocket = sslContext.getServerSocketFactory().createServerSocket(port, 1000);
                    // CLIENT_AUTH "true" requires a client certificate and "want" only requests
                    // one; otherwise a configured LDAP address is cleared and the config saved, so
                    // the next start sees none.
                    if ("true".equalsIgnoreCase(SystemConfig.getSetting("CLIENT_AUTH"))) {
                        ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
                    } else if ("want".equalsIgnoreCase(SystemConfig.getSetting("CLIENT_AUTH"))) {
                        ((SSLServerSocket) serverSocket).setWantClientAuth(true);
                    } else if (!(LDAP_IP == null) && !"".equals(LDAP_IP)) {
                        SystemConfig.setSetting("CRL", "");
                        SystemConfig.saveConfig();
                    }
                }
            } else {
                serverSocket = new ServerSocket(port, 1000);
            }
        } catch (Throwable t) {
            // Startup failures end the process through halt, which skips shutdown hooks, because
            // the loop below needs serverSocket.
            t.printStackTrace();
            System.out.println("Can't start Web Tunnel Server!");
            Runtime.getRuntime().halt(-1);
        }
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // Each socket gets the read timeout and has Nagle's algorithm turned off before
                // its own processor thread takes it over.
                socket.setSoTimeout(CONNECTION_TIMEOUT);
                socket.setTcpNoDelay(true);
                HttpProcessor processor = new HttpProcessor(threadGroup, socket);
                processor.start();
            } catch (Throwable t) {
                // Accept errors are printed and the loop keeps going while running is true.
                t.printStackTrace();
            }
        }
    }

    /**
     * Reads CRL_NAMES from the database's DN names; any exception, for example when the database
     * is unavailable, yields an empty string, which counts as no names.
     */
    private String getCrlNames() {
        DatabaseManager manager;
        String value = "";
        try {
            manager = DatabaseManager.getInstance();
            value = manager.getDnNames().getValue("CRL_NAMES");
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * Parses each regular file in the directory as an X.509 certificate, not a CRL, and keeps its
     * issuer principal at the file's index. Slots stay null for subdirectories and for files that
     * fail to parse, so the array is as long as the directory listing.
     */
    private X500Principal[] loadCrlIssuers(File file) {
        InputStream is;
        File[] files = file.listFiles();
        File[] crlFiles = new File[files.length];
        X500Principal[] principals = new X500Principal[files.length];
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                try {
                    // Rebuilds the path from CRL_DIRECTORY and the file name, which points to the
                    // same file as files[i].
                    crlFiles[i] = new File(CRL_DIRECTORY + files[i].getName());
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    is = new FileInputStream(crlFiles[i]);
                    X509Certificate crlCert = (X509Certificate)cf.generateCertificate(is);
                    principals[i] = crlCert.getIssuerX500Principal();
                    is.close();
                } catch (Exception e) {
                    principals[i] = null;
                }
            }
        }
        return principals;
    }

    /**
     * Only clears the flag; the loop ends once its pending accept returns, which restart() brings
     * about by closing the socket.
     */
    public void stopAccepting() {
        running = false;
    }
}
