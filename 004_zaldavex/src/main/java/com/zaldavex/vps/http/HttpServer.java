/*
 * Runs the tunnel's listening thread and hands each accepted socket to a new HttpProcessor thread
 * in one shared ThreadGroup. restart() is the entry point: it stops the current instance, closes
 * the static listening socket and starts a fresh thread, whose run() first builds either a plain
 * ServerSocket or a TLS one from VPSConfig attributes, then loops on accept. The TLS setup uses
 * either an OpenSSL-based factory or JSSE, with the keystore named in the first Service/Connector
 * of Tomcat's server.xml and PKIX trust whose revocation checking draws on a local ca.crl file or
 * an LDAP store filtered by issuer DNs. getHttpServerStatistics reads that thread group and
 * HttpProcessor's static counters. Any failure while building the listener halts the JVM.
 */
package com.zaldavex.vps.http;

import com.zaldavex.provider.ZaldavexProvider;
import com.zaldavex.sslwraper.ssl.SSLeayServerSocketFactory;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.ConfigInfo;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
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
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpServer extends Thread
{
	/**
	 * 连接超时时间 默认设为2分钟
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT =VPSConfig.getAttribute("CONNECTION_TIME_OUT")==null?2 * 60000
			: (Integer.parseInt(VPSConfig.getAttribute("CONNECTION_TIME_OUT")));

	public static final String ZALDAVEX_HOST_PARAM="ZALDAVEX_CMD";
    /**
     * Directory catalina.home/data/crldns/ with a trailing separator, so file names can be
     * appended directly; its files are parsed as X.509 certificates whose issuers become CRL
     * filters.
     */
    private static final String CRLDNS_PATH = System.getProperty("catalina.home")
			+ System.getProperty("file.separator") + "data"
			+ System.getProperty("file.separator") + "crldns"
			+ System.getProperty("file.separator");
	/**
	 * Static so restart() can close the listener of the previous instance before starting a new
	 * one.
	 */
	private static ServerSocket server;
	private static HttpServer currentServer;
	private ThreadGroup processorGroup;
	/**
	 * Checked by the accept loop; since accept blocks, the loop only sees the cleared flag after
	 * accept returns or throws, which happens when restart() closes the socket.
	 */
	private boolean running=true;
	private HttpServer()
	{
		processorGroup=new ThreadGroup("HttpProcessorGroup");
	}

	/**
	 * Synchronized so concurrent restarts cannot each start a listener on the same port.
	 */
	public synchronized static void restart()
	{
		if(currentServer!=null)
		{
			currentServer.stopIt();
			currentServer=null;
		}
		if(server!=null)
		{
			try
			{
				server.close();
			}
			catch(IOException ex)
			{

			}
			server=null;
		}
		currentServer=new HttpServer();
		currentServer.start();
	}

	/**
	 * Returns an empty statistics object when no server has been started.
	 */
	public static HttpServerStatistics getHttpServerStatistics()
	{
		HttpServerStatistics stl=new HttpServerStatistics();
		if(currentServer!=null)
		{
			ThreadGroup group=currentServer.processorGroup;
			int activecount=group.activeCount();
			Thread [] processorlist=new Thread[activecount];
			// activeCount is only an estimate, so enumerate may fill fewer slots than allocated;
			// the null check below skips the unfilled ones.
			group.enumerate(processorlist);
			HttpProcessor processor=null;
			int activeConnection=0;
			for(int i=0;i<activecount;i++)
			{
				if(processorlist[i]==null) continue;
				if(processorlist[i] instanceof HttpProcessor)
				{
					processor=(HttpProcessor)processorlist[i];
					if(processor.connections==null) continue;
					activeConnection+=processor.connections.size();
				}
			}
			stl.setActiveCount(activecount);
			stl.setActiveConnections(activeConnection);
			stl.setVpsSessionSize(VPSSessionManager.getInstance().getSessionCount());
			// These totals come from static fields of HttpProcessor, so they are copied as they
			// stand and are not reset when the server restarts.
			stl.setTotalConnection(HttpProcessor.connectionCount);
			stl.setTotalConnectionTime(HttpProcessor.totalConnectionTime);
			stl.setMaxConnectionTime(HttpProcessor.maxConnectionTime);
			stl.setMinConnectionTime(HttpProcessor.minConnectionTime);
			stl.setTotalRequest(HttpProcessor.requestCount);
			stl.setTotalProcessingTime(HttpProcessor.totalProcessingTime);
			stl.setMaxProcessingTime(HttpProcessor.maxProcessingTime);
			stl.setMinProcessingTime(HttpProcessor.minProcessingTime);

		}
		return stl;
	}

	public void run()
	{
		try
		{
			// TUNNEL_PORT must hold an integer; a missing or bad value ends in the catch below and
			// halts the JVM.
			int port=Integer.parseInt(VPSConfig.getAttribute("TUNNEL_PORT"));
			String protocol=VPSConfig.getAttribute("TUNNEL_PROTOCOL");
			if("https".equalsIgnoreCase(protocol))
			{
				if("OPENSSL".equals(VPSConfig.getAttribute("SSL_SOCKET")))
				{
					if(DebugScheme.isDebugEnabled())
					System.out.println("Using openssl socket.");
					ServerSocketFactory ssf=new SSLeayServerSocketFactory();
					// Backlog of 5000 pending connections on this path versus 1000 on the JSSE and
					// plain paths.
					server=((SSLServerSocketFactory)ssf).createServerSocket(port,
						5000);
				}
				else
				{
					// Reads the first Service element, its first Connector, and that Connector's
					// Factory child if present, else the Connector itself; keystoreFile is
					// resolved relative to catalina.home.
					InputStream ins = new FileInputStream(System.getProperty("catalina.home")
						+ File.separator + "conf" + File.separator + "server.xml");
					Document document = XmlUtil.parse(ins);
					ins.close();
					Element ele = XmlUtil.getFirstChildElement((XmlUtil
						.getFirstChildElement(document.getDocumentElement(), "Service")),
						"Connector");
					Element factory = XmlUtil.getFirstChildElement(ele, "Factory");
					if (factory == null)
					{
						factory = ele;
					}
					String keystoreFile = System.getProperty("catalina.home")
						+ File.separator
						+ factory.getAttribute("keystoreFile");
					String keystorePass = factory.getAttribute("keystorePass");
					String keystoreType = factory.getAttribute("keystoreType");
					// An absent or empty keystoreType attribute falls back to JKS.
					if (keystoreType == null || keystoreType.length() == 0)
					{
						keystoreType = "JKS";
					}
					KeyStore keyStore = KeyStore.getInstance(keystoreType);
					keyStore.load(new FileInputStream(keystoreFile), keystorePass.toCharArray());

					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509",
						"SunJSSE");
					keyManagerFactory.init(keyStore, keystorePass.toCharArray());
                    X500Principal[] certDNs=null;
					String certFilePath = VPSConfig.getAttribute("CRL");
                    String certDN=getCrlDistinguishedName();
                    File crlDns=new File(CRLDNS_PATH);
                    if(crlDns.exists()){
                        certDNs=getCrlDNX500PrincipalsFromFiles(crlDns);
                    }
                    // Three switches: CRL address configured, DN list from the database non-blank,
                    // and at least one entry in the crldns directory.
                    boolean ifCrlEnabled=false;
                    boolean ifCertDNSets=false;
                    boolean ifCertFilesExist=false;
                    if(certFilePath==null||"".equals(certFilePath)||certFilePath.length()<=0){
                            ifCrlEnabled=false;
                    }else{
                            ifCrlEnabled=true;
                    }
                    if(certDN==null||"".equals(certDN)||certDN.trim().length()<=0){
                            ifCertDNSets=false;
                    }else{
                            ifCertDNSets=true;
                    }
                    if(certDNs==null||certDNs.length<=0){
                            ifCertFilesExist=false;
                    }else{
                            ifCertFilesExist=true;
                    }
//check
					if((ifCertDNSets||ifCertFilesExist)&&!ifCrlEnabled&&("true".equalsIgnoreCase(VPSConfig.getAttribute("CLIENT_AUTH"))||"want".equalsIgnoreCase(VPSConfig.getAttribute("CLIENT_AUTH")))){
						throw new Exception("Please set the LDAP server stored CRL IP in <CRL> attribute of sysconfig.xml when needs DN match.");
					}
		        // Trust anchors are taken from the same keystore that supplies the server key.
		        PKIXBuilderParameters params=new PKIXBuilderParameters(keyStore,new X509CertSelector());
                File ca = new File(System.getProperty("catalina.home")+File.separator+"data"+ File.separator+"ca.crl");
                // A local ca.crl file takes precedence: revocation is checked against that single
                // CRL and the LDAP settings are not consulted.
                if(ca.exists())
                {   params.setRevocationEnabled(true);
                    ArrayList crlList = new ArrayList();
                    CertificateFactory cf1 = CertificateFactory.getInstance("X.509");
                    FileInputStream x = new FileInputStream(ca);
                    crlList.add((X509CRL) cf1.generateCRL(x));
                    x.close();
                    CertStore cs1 = CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlList));
                    params.addCertStore(cs1);
                }else{
                        if(ifCrlEnabled)
                        {
                            Security.addProvider(new ZaldavexProvider());
			    params.setRevocationEnabled(true);
                            // The CRL attribute value is used as the LDAP server name.
                            CertStore certstore=CertStore.getInstance("HELM",new LDAPCertStoreParameters(certFilePath));
                            if(ifCertDNSets||ifCertFilesExist){

                                    X509CRLSelector selector = new X509CRLSelector();
				    selector.setCertificateChecking(null);

                                    // Database DNs win over certificate files. DNs are split on
                                    // "|", so "CN=A|CN=B" adds two issuer names to the selector.
                                    if(ifCertDNSets){
                                        String certDNAry[]=certDN.split("\\|");
                                        X500Principal x500DN[]=new X500Principal[certDNAry.length];
                                        for(int i=0;i<certDNAry.length;i++){
                                            x500DN[i]=new X500Principal(certDNAry[i]);
                                            selector.addIssuerName(x500DN[i].getEncoded());
                                        }
                                    }else{
                                        if(ifCertFilesExist){
                                                for(int i=0;i<certDNs.length;i++){
                                                    // entries of unreadable files are null
                                                    if(certDNs[i]!=null)
                                                        selector.addIssuerName(certDNs[i].getEncoded());
                                                }
                                        }
                                    }
                                    // CRLs are fetched once here and held in an in-memory
                                    // Collection store; without a DN filter the LDAP store itself
                                    // is added and queried during each validation.
                                    Collection crls = certstore.getCRLs(selector);
				    CertStore certstore2 = CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls));
				    params.addCertStore(certstore2);
                            }else{
                                params.addCertStore(certstore);
                            }
			}else{
                            // No local CRL and no CRL address: revocation checking is turned off.
                            params.setRevocationEnabled(false);
                    }
}


					CertPathTrustManagerParameters tps=new CertPathTrustManagerParameters(params);


					// -- use PKIX as certificate checker
					TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
					tmf.init(tps);

					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(),
						SecureRandom.getInstance("SHA1PRNG"));
					server = sslContext.getServerSocketFactory().createServerSocket(port,
					    1000);


					// "true" requires a client certificate, "want" requests one but accepts
					// connections without it.
					if ("true".equalsIgnoreCase(VPSConfig.getAttribute("CLIENT_AUTH")))
					{
						((SSLServerSocket)server).setNeedClientAuth(true);
					}
					else if("want".equalsIgnoreCase(VPSConfig.getAttribute("CLIENT_AUTH")))
					{
                        	((SSLServerSocket)server).setWantClientAuth(true);
                   			}else{
						// Without client authentication a configured CRL address is cleared and
						// the configuration saved, so later startups skip CRL setup.
						if(certFilePath==null||"".equals(certFilePath)){
						}else{
							VPSConfig.setAttribute("CRL","");
							VPSConfig.saveConfig();
						}
					}
				}
			}
			else
			{
				server=new ServerSocket(port,
					1000);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			System.out.println("Can't start Web Tunnel Server!");
			// halt ends the JVM at once without running shutdown hooks, since no listener could be
			// built.
			Runtime.getRuntime().halt(-1);
		}
		while(running)
		{
			try
			{
				Socket socket=server.accept();
				// Each accepted socket gets the read timeout and has Nagle's algorithm disabled
				// before its processor thread starts.
				socket.setSoTimeout(DEFAULT_CONNECTION_TIMEOUT);
				socket.setTcpNoDelay(true);
				HttpProcessor httpprocessor=new HttpProcessor(processorGroup,socket);
				httpprocessor.start();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * Reads CRL_NAMES from the database; any exception yields an empty string, and the helper is
	 * closed in every case.
	 */
	private String getCrlDistinguishedName(){
		String DN=null;
		DN="";
        DbHelper db=null;
        try{
			db=DbHelper.getInstance();
			ConfigInfo dnInfo=db.getDnNames();
			DN=dnInfo.get("CRL_NAMES");
		}catch(Exception e){
			DN="";
		}finally{
			if(db!=null) db.close();
		}
        return DN;
	}

	/**
	 * Keeps one slot per directory entry in listFiles order; subdirectories and unparsable files
	 * leave their slot null, which callers skip.
	 */
	private X500Principal[] getCrlDNX500PrincipalsFromFiles(File crlDns){
		File []files=crlDns.listFiles();

		X500Principal x500DN[]=new X500Principal[files.length];
		File crlDNFiles[]=new File[files.length];
		X509Certificate cert=null;
		for(int i=0;i<files.length;i++){
            if(files[i].isFile()){
                try{
                    crlDNFiles[i]=new File(CRLDNS_PATH+files[i].getName());
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");
                    FileInputStream in=new FileInputStream(crlDNFiles[i]);
                    cert=(X509Certificate)cf.generateCertificate(in);
                    x500DN[i]=cert.getIssuerX500Principal();
                    in.close();
                }catch(Exception e){
                    x500DN[i]=null;
                }
            }
        }
        return x500DN;
	}

   /**
    * Only clears the flag; the listening socket is closed by restart().
    */
   public void stopIt()
	{
		running=false;
	}
}
