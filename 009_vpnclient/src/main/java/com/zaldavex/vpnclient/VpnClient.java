/*
 * Prepares a Windows SSL VPN session and tears it down again. The constructor picks one of two
 * client layouts (install folder, version string, required file list, adapter installer) from the
 * installed network adapters. It then either checks that a VPN adapter exists or downloads and
 * unpacks a package, installs the driver and may generate a client certificate with openssl. Next
 * it opens a local TCP tunnel to the gateway, starts a relay on the bound port and polls ipconfig
 * output until the VPN adapter reports an address, then rewrites the default route. The static
 * fields installDir, currentVersion, requiredFiles and nicInstallerName are shared by every static
 * helper, so loadConfig, saveConfig and generateClientCert act on whichever layout was chosen
 * last; disconnect restores the saved route, and connectShare with LoginDialog runs a
 * share-mapping tool with user credentials.
 */
package com.zaldavex.vpnclient;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.io.IoHelper;

/**
 * SSL VPN client
 */
public class VpnClient {
	/**
	 * Stored under the VERSION key of conf.properties; installPackage compares the stored value
	 * with currentVersion and reinstalls when they differ.
	 */
	public static final String VERSION_5_1 = "5.1";
	public static final String VERSION_1_1 = "1.1";
	
	/**
	 * Skips client certificate generation when set
	 */
	public static boolean skipCertInit = true;
	
	static final String HELMVPN_EXE = "helmvpn.exe";
	private static final String NIC_INSTALL_EXE = "helm_nicinstall.exe";
	private static final String NIC_EXE = "nic.exe";
	private static final String OPENSSL_EXE = "openssl.exe";
	private static final String NETUSE_EXE = "netuse.exe";
	private static final String OEM_INF = "OemWin2k.inf";
	private static final String TAP0901_SYS = "tap0901.sys";
	private static final String TAP0801_SYS = "tap0801.sys";
	
	private static final String ADAPTER_V9_NAME = "Zaldavex Ethernet Adapter V9";
	private static final String ADAPTER_NAME = "Zaldavex Ethernet Adapter";
	
	/**
	 * Every name here must be present in the install folder for the layout that uses this list; it
	 * differs from the older list only in the adapter installer and the driver file.
	 */
	private static final String[] NEW_REQUIRED_FILES = new String[] {
		NIC_INSTALL_EXE, HELMVPN_EXE, OPENSSL_EXE, NETUSE_EXE,
		OEM_INF, TAP0901_SYS, "libeay32.dll", "libssl32.dll"
	};
	
	private static final String[] OLD_REQUIRED_FILES = new String[] {
		NIC_EXE, HELMVPN_EXE, OPENSSL_EXE, NETUSE_EXE,
		OEM_INF, TAP0801_SYS, "libeay32.dll", "libssl32.dll"
	};
	
	/**
	 * Computed once at class load from user.home; the old layout keeps its files, conf.properties
	 * and openssl data here.
	 */
	static final String APP_DATA_DIR =
		System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "zaldavex";

	static final String HELMVPN_BIN_DIR = 
		System.getProperty("user.home") + File.separator + "HELMVPN" + File.separator + "bin";

	private String connection;
	/**
	 * Reassigned by the constructor, installPackage and connectShare; every helper reads it at
	 * call time, so its current value decides which folder is used.
	 */
	public static String installDir = APP_DATA_DIR;
	private PortForwarder tunnel;
	private VpnProcessRunner relay;
	private String routeTable[];
	/**
	 * Dotted address of the gateway host, used for the host route that keeps tunnel traffic on the
	 * physical link; stays null if resolution failed.
	 */
	private String serverAddress;
	private String assignedIp;
	/**
	 * Set only when the IP monitor in the constructor finds an address, and cleared by disconnect.
	 */
	private boolean connected;

	private static String currentVersion;
	private static String[] requiredFiles;
	private static String nicInstallerName;
	
	// Debug switch
	private boolean verbose;

	/**
	 * Prepares the client installation, opens the tunnel to the gateway and
	 * waits for the VPN adapter to get its address.
	 *
	 * @param gwAddress the gateway URL; the package is fetched from "../vpn.jar" relative to it
	 * @param connection the connection string (ConnInfo) of the relay
	 * @param user User name
	 * @param verbose Whether the debug info is produced or not
	 * @param newUser passed on to installPackage
	 * @param appSender the applet used to open the installer page
	 * @throws InstantiationException if the client is not installed or the installation failed
	 */
	public VpnClient(URL gwAddress, String connection, String user,
			boolean verbose, String newUser, Applet appSender) throws TunnelException, InstantiationException {
		// Lower-cased OS name split on spaces, so "Windows XP" gives strs[1] "xp" and "Windows 7"
		// gives "7"; the code needs the name to have at least two words.
		String os = System.getProperty("os.name").toLowerCase();
		String[] spares = new String[2];
		String[] strs = os.split(" ");
		
		// Stays 0 on Windows 7 or when the patch level has fewer than three words; "Service Pack
		// 3" splits into three words and yields 3.
		int servicePack = 0;
		boolean shouldInstall = true;
		
		// Check system version firstly
		if(shouldUseNewDriver()) {
			installDir = HELMVPN_BIN_DIR;
			currentVersion = VERSION_5_1;
			requiredFiles = NEW_REQUIRED_FILES;
			nicInstallerName = NIC_INSTALL_EXE;
			shouldInstall = false;
		} else {
			installDir = APP_DATA_DIR;
			currentVersion = VERSION_1_1;
			requiredFiles = OLD_REQUIRED_FILES;
			nicInstallerName = NIC_EXE;
			shouldInstall = true;
		}
		
		// The patch level is read only outside Windows 7, where the service pack decides whether
		// XP counts as supported.
		if(!strs[1].startsWith("7")) {
			String shortVersion = System.getProperty("sun.os.patch.level");
			spares = shortVersion.split(" ");
			if(spares.length > 2)
				servicePack = Integer.parseInt(spares[2]);
		}

		this.connection = connection;
		this.verbose = verbose;
		this.appSender = appSender;
		
		// A resolution failure is only logged; serverAddress stays null and the later route
		// commands receive it as is.
		try {
			serverAddress = InetAddress.getByName(gwAddress.getHost()).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString());			
		}

		try {
			// Boolean.getBoolean reads the system property UPDATE_ROUTE; only when it is "true" is
			// the route table captured, and both route methods do nothing while routeTable is
			// null.
			if (Boolean.getBoolean("UPDATE_ROUTE"))
			{
				routeTable = readRouteTable();
				if(verbose) {
					System.out.print("===================== get route table:");
					for( int i = 0; i < routeTable.length;i ++)
					{
						System.out.print(" " + routeTable[i]);
					}
					System.out.println();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Newer layout: on Vista, 7 or XP SP3 and later the adapter must already be present; on
		// other versions the package is downloaded and installed, which switches back to the older
		// layout. Older layout: only the user is recorded.
		if(!shouldInstall) {
			if(strs[1].startsWith("vista") || strs[1].startsWith("7") ||
				(strs[1].startsWith("xp") && servicePack >= 3)) {
				try {
					Properties conf = loadConfig();
					// The certificate is regenerated only when the stored USER differs from this
					// user and skipCertInit has been cleared.
					if(!user.equals(conf.getProperty("USER"))
						&& (!skipCertInit)) {
						generateClientCert(user, verbose);
					}
					
					boolean found = false;
					Enumeration<NetworkInterface> interfaces =
						NetworkInterface.getNetworkInterfaces();
					while (interfaces.hasMoreElements()) {
						NetworkInterface ni = interfaces.nextElement();
						String dispName = ni.getDisplayName();
						if(verbose)
							System.out.println("Network Interface Display Name: "+ dispName);
						if(dispName != null) {
							// The V9 adapter name begins with the plain adapter name, so the
							// second test on its own already matches both adapters.
							if(dispName.indexOf(ADAPTER_V9_NAME) >= 0 ||
									dispName.indexOf(ADAPTER_NAME) >= 0) {
								found = true;
								break;
							}
						}
					}
					if(!found) {
						// Asks the browser to run the page's Run script through the applet
						// context, then aborts construction so no tunnel is opened.
						VpnClient.appSender.getAppletContext().showDocument(new URL("javascript:Run()"));
						
						throw new InstantiationException("AcmeVpn client have been not installed, please download, install and run it manually!");
					}
					// USER is stored only after the adapter check passed, so a failed attempt
					// leaves the previous user in place.
					conf.setProperty("USER", user);
					saveConfig(conf);
				} catch (Exception e) {
					e.printStackTrace();
					throw new InstantiationException(e.getMessage());
				}
			} else {
				URL url = null;
				try {
					url = new URL(gwAddress.toExternalForm()+"../vpn.jar");
				} catch (MalformedURLException e1) {
					System.out.println("Failed to download vpn.jar from: "+ gwAddress);
					throw new InstantiationException(Messages.clientInitFailed);				
				}
				installPackage(url, user, newUser, verbose);
			}
		} else {
			// The older layout skips installation here and only records the current user in
			// conf.properties.
			try {
				Properties conf = loadConfig();
				conf.setProperty("USER", user);
				saveConfig(conf);
			} catch (Exception e) {
				e.printStackTrace();
				throw new InstantiationException(e.getMessage());
			}
		}

		// The tunnel is bound to localhost before getBoundPort is read, and it is started before
		// the relay, so the relay is handed the port actually in use.
		tunnel = new PortForwarder(gwAddress, PortForwarder.TCP_MODE, 1194, connection, true, verbose);
		tunnel.bind("localhost");
		int localPort = tunnel.getBoundPort();
		tunnel.start();
		relay = new VpnProcessRunner(localPort, verbose);
		relay.start();

		/*---------------------------------------------------------
		 * Start IP Monitor
		 *---------------------------------------------------------
		 */ 
		for ( int i = 0; i < 50; i ++)
		{
			try {
				Thread.sleep(2000);
				assignedIp = readIpAddress();
				if ( assignedIp != null && assignedIp.length() > 0)
				{
					// Routes change only once an address is known, because the new default gateway
					// is derived from the assigned address.
					addVpnRoutes();
					connected = true;
					break;
				}
				Thread.yield();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(verbose)
		{
			System.out.println("================== IP Monitor finished ===================================");
			System.out.println("Got IP address: "+ assignedIp);
		}
		
		// On timeout the constructor still returns normally after disconnect, so callers must
		// check isConnected.
		if (!connected) disconnect();
	}

	/**
	 * Gets the assigned IP address. Only available after connected
	 *
	 * @return string The assigned IP address
	 *
	 * @see #isConnected
	 */
	public String getAssignedIp() {
		// Null before the IP monitor succeeds and again after disconnect.
		return assignedIp;
	}

	/**
	 * Disconnects from the server. This method restores the routes and
	 * terminates the relay and the tunnel.
	 */
	public void disconnect() {
		// The address is cleared before the routes are restored and the relay and tunnel are
		// stopped.
		assignedIp = null;

		replaceRoutes();
		
		if (relay != null)  relay.stopProcess();
		if(tunnel != null)  tunnel.closeSockets();

		connected = false;
	}

	/**
	 * Generates Client Certificate to authenticate us
	 * @param user User name
	 * @param verbose Whether the debug info is produced or not
	 * @throws InstantiationException When key or certificate generation failed in verbose mode,
	 * or on I/O errors.
	 */
	private static void generateClientCert(String user, boolean verbose)
	throws InstantiationException {	
		// Runs openssl twice in installDir: "req" creates an unencrypted key and a request, then
		// "ca" signs it; openssl.cnf resolves its CA folder through $ENV::HOME, which is set to
		// installDir here.
		try {
			// Reset the CA database and write the openssl configuration
			writeOpenSslConfig(user);

			// Generate the client key
			Runtime rt = Runtime.getRuntime();
			// This array replaces the child's whole environment, so HOME is the only variable
			// openssl sees.
			String[] env = new String[1];
			env[0] = "HOME="+ installDir;
			
			File dir = new File(installDir);
			// With -batch no prompts are shown, so the subject takes the defaults from
			// openssl.cnf, including the commonName default written from the user name.
			String[] args = new String[13];
			args[0] = installDir + File.separator + OPENSSL_EXE;
			args[1] = "req";
			args[2] = "-days";
			args[3] = "3650";
			args[4] = "-nodes";
			args[5] = "-new";
			args[6] = "-keyout";
			args[7] = "client.key";
			args[8] = "-out";
			args[9] = "client.csr";
			args[10] = "-batch";
			args[11] = "-config";
			args[12] = installDir+ File.separator+ "openssl.cnf";
			if(verbose) {
				StringBuffer cmdline = new StringBuffer();
				for(int i = 0; i < args.length; i ++) {
					cmdline.append(args[i]);
					cmdline.append(" ");
				}
				System.out.println(cmdline.toString());
			}
			Process proc = rt.exec(args, env, dir);

			InputStream is = proc.getInputStream();
			InputStream es = proc.getErrorStream();
			// stderr is drained into memory on a separate pump thread while stdout is read here,
			// so a full pipe cannot block the child.
			ByteArrayOutputStream eos = new ByteArrayOutputStream();
			StreamPump pump = new StreamPump(es, eos, null, null);
			pump.start();
			int bytesRead = 0;
			byte[] bytes = new byte[2048];
			while ((bytesRead = is.read(bytes)) >= 0) {
				if(verbose)
					System.out.write(bytes, 0, bytesRead);
			}
			is.close();
			// Joining the pump before reading eos makes sure all captured error bytes are present
			// when they are printed.
			pump.join();
			eos.close();
			if(verbose)
				System.out.write(eos.toByteArray());
			int returnCode = proc.waitFor();
			// With verbose off a nonzero exit is ignored and the signing step still runs.
			if(returnCode != 0 && verbose) {
				System.out.println("Failed to generate client key pair, errorCode: "+ returnCode);
				throw new InstantiationException(Messages.clientInitFailed);
			}

			// Generate the client certificate
			args = new String[11];
			// Signs client.csr with ca.crt and ca.key from installDir into client.crt, using the
			// index.txt and serial files that writeOpenSslConfig has just reset.
			args[0] = installDir+ File.separator+ OPENSSL_EXE;
			args[1] = "ca";
			args[2] = "-days";
			args[3] = "3650";
			args[4] = "-out";
			args[5] = "client.crt";
			args[6] = "-in";
			args[7] = "client.csr";
			args[8] = "-batch";
			args[9] = "-config";
			args[10] = installDir+ File.separator+ "openssl.cnf";
			if(verbose) {
				StringBuffer cmdline = new StringBuffer();
				for(int i = 0; i < args.length; i ++) {
					cmdline.append(args[i]);
					cmdline.append(" ");
				}
				System.out.println(cmdline.toString());
			}
			proc = rt.exec(args, env, dir);

			is = proc.getInputStream();
			es = proc.getErrorStream();
			eos = new ByteArrayOutputStream();
			pump = new StreamPump(es, eos, null, null);
			pump.start();
			bytesRead = 0;
			while ((bytesRead = is.read(bytes)) >= 0) {
				if(verbose)
					System.out.write(bytes, 0, bytesRead);
			}
			is.close();
			pump.join();
			eos.close();
			if(verbose)
				System.out.write(eos.toByteArray());

			returnCode = proc.waitFor();
			if(returnCode != 0 && verbose) {
				System.out.println("Failed to sign client certificate, errorCode: "+ returnCode);
				throw new InstantiationException(Messages.clientInitFailed);
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
			throw new InstantiationException(Messages.clientInitFailed);
		} catch (IOException e) {
			e.printStackTrace();
			throw new InstantiationException(Messages.clientInitFailed);
		}
	}

	/**
	 * Writes the openssl configuration file
	 * @param commonName The common name
	 * @throws IOException When failed with the configuration file.
	 */
	private static void writeOpenSslConfig(String commonName)
	throws IOException {
		// Resets the openssl CA database in installDir and writes a config whose commonName
		// default is the given name.
		File installDirFile = new File(installDir);

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".pem") || name.endsWith(".old") || name.endsWith(".attr");
			}
		};

		// openssl ca leaves .attr and .old files beside its database and a .pem copy of each
		// issued certificate in new_certs_dir; deleting them along with an empty index.txt and
		// serial 01 lets every run issue serial 01 again.
		File[] pemFiles = installDirFile.listFiles(filter);
		// listFiles returns null when the folder is missing or cannot be read, in which case
		// nothing is deleted.
		if (pemFiles != null) {
			for (int i = 0; i < pemFiles.length; i++)
				pemFiles[i].delete();
		}

		PrintWriter pw = new PrintWriter(new FileWriter(new File(installDirFile,  "index.txt")));
		pw.print("");
		pw.close();

		pw = new PrintWriter(new FileWriter(new File(installDirFile,  "serial")));
		pw.print("01");
		pw.close();

		pw = new PrintWriter(new FileWriter(new File(installDirFile,  "openssl.cnf")));
		// The config points every CA path at $ENV::HOME, so it only works together with the HOME
		// variable that generateClientCert sets.
		pw.print(
			"HOME = .\r\n" +
			"RANDFILE = $ENV::HOME/.rnd\r\n" +
			"oid_section = new_oids\r\n" +
			"\r\n" +
			"[ new_oids ]\r\n" +
			"\r\n" +
			"[ ca ]\r\n" +
			"default_ca = CA_default\r\n" +
			"\r\n" +
			"[ CA_default ]\r\n" +
			"dir = $ENV::HOME\r\n" +
			"certs = $dir\r\n" +
			"crl_dir = $dir\r\n" +
			"database = $dir/index.txt\r\n" +
			"new_certs_dir = $dir\r\n" +
			"certificate = $dir/ca.crt\r\n" +
			"serial = $dir/serial\r\n" +
			"crl = $dir/crl.pem\r\n" +
			"private_key = $dir/ca.key\r\n" +
			"RANDFILE = $dir/.rand\r\n" +
			"x509_extensions = usr_cert\r\n" +
			"default_days = 3650\r\n" +
			"default_crl_days= 30\r\n" +
			"default_md = md5\r\n" +
			"preserve = no\r\n" +
			"policy = policy_match\r\n" +
			"\r\n" +
			"[ policy_match ]\r\n" +
			"countryName = match\r\n" +
			"stateOrProvinceName = match\r\n" +
			"organizationName = match\r\n" +
			"organizationalUnitName = optional\r\n" +
			"commonName = supplied\r\n" +
			"emailAddress = optional\r\n" +
			"\r\n" +
			"[ policy_anything ]\r\n" +
			"countryName = optional\r\n" +
			"stateOrProvinceName = optional\r\n" +
			"localityName = optional\r\n" +
			"organizationName = optional\r\n" +
			"organizationalUnitName = optional\r\n" +
			"commonName = supplied\r\n" +
			"emailAddress = optional\r\n" +
			"\r\n" +
			"[ req ]\r\n" +
			"default_bits = 1024\r\n" +
			"default_keyfile = privkey.pem\r\n" +
			"distinguished_name = req_distinguished_name\r\n" +
			"attributes = req_attributes\r\n" +
			"x509_extensions = v3_ca\r\n" +
			"input_password = secret\r\n" +
			"output_password = secret\r\n" +
			"string_mask = nombstr\r\n" +
			"\r\n" +
			"[ req_distinguished_name ]\r\n" +
			"countryName = Country Name (2 letter code)\r\n" +
			"countryName_default = US\r\n" +
			"countryName_min = 2\r\n" +
			"countryName_max = 2\r\n" +
			"\r\n" +
			"stateOrProvinceName = State or Province Name (full name)\r\n" +
			"stateOrProvinceName_default = Example State\r\n" +
			"\r\n" +
			"localityName = Locality Name (eg, city)\r\n" +
			"localityName_default = Example City\r\n" +
			"\r\n" +
			"0.organizationName = Organization Name (eg, company)\r\n" +
			"0.organizationName_default = Acme Networks\r\n" +
			"\r\n" +
			"organizationalUnitName = Organizational Unit Name (eg, section)\r\n" +
			"organizationalUnitName_default = rap\r\n" +
			"\r\n" +
			"commonName = Common Name (eg, your name or your server\\'s hostname)\r\n" +
			"commonName_default = "
		);
		// The name is written verbatim as the value of commonName_default; it must fit on one line
		// or the config's layout changes.
		pw.print(commonName);
		pw.print(
			"\r\n" +
			"commonName_max = 64\r\n" +
			"emailAddress = Email Address\r\n" +
			"emailAddress_default = support@acme.example\r\n" +
			"emailAddress_max = 40\r\n" +
			"\r\n" +
			"[ req_attributes ]\r\n" +
			"challengePassword = A challenge password\r\n" +
			"challengePassword_min = 4\r\n" +
			"challengePassword_max = 20\r\n" +
			"unstructuredName = An optional company name\r\n" +
			"\r\n" +
			"[ usr_cert ]\r\n" +
			"basicConstraints=CA:FALSE\r\n" +
			"nsComment = \"Acme Networks Certificate\"\r\n" +
			"subjectKeyIdentifier=hash\r\n" +
			"authorityKeyIdentifier=keyid,issuer:always\r\n" +
			"subjectAltName=email:copy\r\n" +
			"issuerAltName=issuer:copy\r\n" +
			"\r\n" +
			"[ server ]\r\n" +
			"basicConstraints=CA:FALSE\r\n" +
			"nsCertType = server\r\n" +
			"nsComment = \"Acme Networks Certificate\"\r\n" +
			"subjectKeyIdentifier=hash\r\n" +
			"authorityKeyIdentifier=keyid,issuer:always\r\n" +
			"\r\n" +
			"[ v3_req ]\r\n" +
			"basicConstraints = CA:FALSE\r\n" +
			"keyUsage = nonRepudiation, digitalSignature, keyEncipherment\r\n" +
			"\r\n" +
			"[ v3_ca ]\r\n" +
			"subjectKeyIdentifier=hash\r\n" +
			"authorityKeyIdentifier=keyid:always,issuer:always\r\n" +
			"basicConstraints = CA:true\r\n" +
			"\r\n" +
			"[ crl_ext ]\r\n" +
			"authorityKeyIdentifier=keyid:always,issuer:always\r\n"
		);
		pw.close();
	}

	/**
	 * Whether the 5.1 version driver is used, i.e. no old (non V9) adapter is installed
	 * @return The boolean result
	 */
	public static boolean shouldUseNewDriver() {
		// Returns false at the first adapter whose name contains the plain adapter name but not
		// the V9 name; it returns true when none is found or when enumeration throws.
		try
		{
			Enumeration<NetworkInterface> interfaces =
				NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				String dispName = ni.getDisplayName();
				if(dispName != null) {
					if(dispName.indexOf(ADAPTER_NAME) >= 0) {
						if(dispName.indexOf(ADAPTER_V9_NAME) < 0) {
							return false;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Installs SSL VPN client package
	 *
	 * @param url The package URL
	 * @param user The user name
	 * @param newUser Not used
	 * @param verbose Whether the debug info is produced or not
	 *
	 * @throws InstantiationException When the installation failed.
	 */
	public static void installPackage(URL url, String user, String newUser,
			boolean verbose) throws InstantiationException {
		// Only Windows is accepted; the layout is then forced to the older one whatever the caller
		// chose before.
		String os = System.getProperty("os.name");
		if (!os.startsWith("Windows"))
			throw new InstantiationException("OS not supported.");

		installDir = APP_DATA_DIR;
		currentVersion = VERSION_1_1;
		requiredFiles = OLD_REQUIRED_FILES;
		nicInstallerName = NIC_EXE;

		try {
			File installDirFile = new File(installDir);
			if (!installDirFile.exists()) {
				if(!installDirFile.mkdirs()) {
					System.out.println("Can't install package, create folder failed!");
					throw new InstantiationException(Messages.clientInitFailed);
				}
			}

			// A reinstall is needed when the stored VERSION differs from currentVersion, which
			// includes a first run where VERSION is null, or when any required file is missing.
			boolean reInstall = false;
			Properties conf = loadConfig();
			String lastVersion = conf.getProperty("VERSION");
			String lastUser = conf.getProperty("USER");
			if(!currentVersion.equals(lastVersion)) {
				// if version doesn't match, we should re-Install
				reInstall = true;
			}

			String files[] = installDirFile.list();
			// The listing is sorted so binarySearch can test each required name; the first missing
			// name stops the scan.
			Arrays.sort(files);
			for(int i=0; i < requiredFiles.length; i ++) {
				if(Arrays.binarySearch(files, requiredFiles[i]) >= 0) {
					continue;
				} else {
					if(verbose) {
						System.out.println(requiredFiles[i]+ " is missing.");
						for(int j = 0; j < files.length; j ++) {
							System.out.println(files[j]);
						}
					}
					reInstall = true;
					break;
				}
			}

			if (reInstall) {
				if(verbose) {
					System.out.println("Downloding vpn.jar ...");
				}
				// Download the VPN package
				InputStream is = url.openStream();
				JarInputStream jis = new JarInputStream(is);

				// Unpack, only the files that fall inside the install folder
				String installPath = installDirFile.getCanonicalPath() + File.separator;
				JarEntry je = null;
				while ((je = jis.getNextJarEntry()) != null) {
					String fileName = je.getName();
					File file = new File(installDirFile, fileName);
					if (!file.getCanonicalPath().startsWith(installPath)) {
						continue;
					}
					FileOutputStream fos =
						new FileOutputStream(file);
					IoHelper.transferData(jis, fos);
					fos.close();
				}
				jis.close();
			}

			// Saving here records currentVersion as VERSION, so the next run reinstalls only if
			// files go missing or the version changes.
			saveConfig(conf);
			
			File clientCrt = new File(installDirFile, "client.crt");
			File clientKey = new File(installDirFile, "client.key");
			// Key material is refreshed after a reinstall, a change of user, or when client.crt or
			// client.key is missing, and only if skipCertInit is cleared.
			if(reInstall || !user.equals(lastUser)
				|| !clientCrt.exists() || !clientKey.exists()) {
				if(verbose) {
					System.out.println("initialize client...");
				}
				if(!skipCertInit) {
					generateClientCert(user, verbose);
				}
			}
			
			boolean found = false;
			Enumeration<NetworkInterface> interfaces =
				NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				String dispName = ni.getDisplayName();
				if(verbose)
					System.out.println("Network Interface Display Name: "+ dispName);
				if(dispName != null) {
					if(dispName.indexOf(ADAPTER_V9_NAME) >= 0 ||
							dispName.indexOf(ADAPTER_NAME) >= 0) {
						found = true;
						break;
					}
				}
			}
			// The driver installer runs only when no VPN adapter was found; it is given "install",
			// the inf path and "tap0801".
			if(!found) {
				// Install driver
				Runtime rt = Runtime.getRuntime();
				String[] args = new String[4];
				args[0] = installDir+ File.separator+ nicInstallerName;
				args[1] = "install";
				args[2] = installDir+ File.separator+ OEM_INF;
				args[3] = "tap0801";
				Process proc = rt.exec(args);

				InputStream is = proc.getInputStream();
				// stdout is read to the end before waitFor, so the child cannot stall on a full
				// output pipe.
				byte[] bytes = IoHelper.readFully(is);
				String str = new String(bytes);
				is.close();
				int returnCode = proc.waitFor();
				if(verbose)
					System.out.println(str);
				// Success needs a non-negative exit code and one of the two success phrases in the
				// output; an exit code of 0 without either phrase still fails.
				if(returnCode < 0 || ((str.indexOf("Drivers updated successfully.") < 0)
						&& (str.indexOf("Drivers installed successfully.") < 0))) {
					if(verbose)
						System.out.println("Failed to start acmevpn, errorCode: "+ returnCode);
					throw new InstantiationException(Messages.adapterInstallFailed);
				}
			}
			// USER is saved last, so an installation that failed leaves the previous user
			// recorded.
			conf.setProperty("USER", user);
			saveConfig(conf);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InstantiationException(e.getMessage());
		}
	}

	/**
	 * Reads installDir\conf.properties; a missing or unreadable file yields empty Properties, so
	 * USER and VERSION read as null and callers treat it as a first run.
	 */
	public static Properties loadConfig() {
		Properties conf = new Properties();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(installDir+ "\\conf.properties");
			conf.load(fin);
		} catch (IOException e) {
			IoHelper.closeInputStream(fin);
		}
		return conf;
	}

	/**
	 * Creates installDir if needed; VERSION is overwritten with currentVersion when a layout has
	 * been chosen, and I/O errors are dropped without a report.
	 */
	public static void saveConfig(Properties conf) {
		FileOutputStream fos = null;
		try {
			File installDirFile = new File(installDir);
			if (!installDirFile.exists()) {
				if(!installDirFile.mkdirs()) {
					System.out.println("Can't install package, create folder failed!");
					return;
				}
			}
			fos = new FileOutputStream(installDir+ "\\conf.properties");
			// the VERSION of a VPN client made before; the desktop client also saves its proxy here
			if (currentVersion != null)
				conf.setProperty("VERSION", currentVersion);
			conf.store(fos, "Acme Networks SSL VPN Client");
		} catch (IOException e) {
			IoHelper.closeOutputStream(fos);
		}
	}

	/**
	 * The dialog is modal, so setVisible blocks until it is disposed; the result is true only
	 * after OK with a successful connectShare.
	 */
	public boolean promptLogin(String shareAddress) {
		LoginDialog dialog = new LoginDialog(this, shareAddress,
				Messages.logonNetwork, true);
		dialog.setVisible(true);
		return !dialog.isCancelClicked();
	}

	public boolean connectShare(String shareAddress, String user,
			String password) {
		try {
			String domain = null;
			int index = user.indexOf("@");
			if (index > 0) {
				domain = user.substring(index+1);
				user = user.substring(0, index);
			} else {
				index = user.indexOf("\\");
				if(index > 0) {
					domain = user.substring(0, index);
					user = user.substring(index+1);
				}
			}

			String[] tmpHosts = shareAddress.split(";");
			// Builds tool, user, password, optional "-d domain", then one argument per
			// ";"-separated share; for two shares and a domain that is 3+2+2 = 7 slots, with the
			// shares copied into slots 5 and 6.
			int buffSize = 3+tmpHosts.length;
			if(domain != null)
				buffSize += 2; // "-d domain"
			String[] args = new String[buffSize];
			System.arraycopy(tmpHosts, 0, args,
				args.length-tmpHosts.length, tmpHosts.length);
			index = 0;
			// The tool's folder is chosen again from the installed adapters, which also changes
			// the shared installDir for every later helper call.
			if(shouldUseNewDriver()) {
				installDir = HELMVPN_BIN_DIR;
			} else {
				installDir = APP_DATA_DIR;
			}
			args[index++] = installDir + File.separator + NETUSE_EXE;
			args[index++] = user;
			args[index++] = password;
			if(domain != null) {
				args[index++] = "-d";
				args[index++] = domain;
			}
			
			if(verbose) {
				for(int i = 0; i < args.length; i ++) {
					System.out.print(args[i]+ " ");
				}
				System.out.println();
			}

			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(args);
			// Success means only that the tool exited with code 0; any exception yields false.
			int returnCode = proc.waitFor();
			return returnCode == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void addVpnRoutes() {
		try {
			if(  routeTable != null)
			{
				// route delete 0.0.0.0
				if(verbose)
					System.out.println("route delete 0.0.0.0");
				Process proc = Runtime.getRuntime().exec("route delete 0.0.0.0");
				InputStream is = proc.getInputStream();
				byte[] buffer = new byte[2048];
				int bytesRead = 0;
				// Each command's output is read to the end before waitFor, and only a negative
				// exit code is reported.
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("updateRouteTable = "+ buffer.toString());
					}
				}
				is.close();
				int returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("Failed to run: route delete 0.0.0.0, errorCode: "+ returnCode);
				}

				// route the gateway server through the original default gateway
				String[] args = new String[6];
				args[0] = "route.exe";
				args[1] = "add";
				args[2] = serverAddress;
				args[3] = "mask";
				args[4] = "255.255.255.255";
				args[5] = routeTable[2];
				if(verbose) {
					System.out.println(args[0]+ " "+ args[1]+ " "+ args[2]+ " "+ args[3]+ " "+ args[4]+ " "+ args[5]);
				}
				
				proc = Runtime.getRuntime().exec(args);
				is = proc.getInputStream();
				bytesRead = 0;
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("AddServerRouteTable = "+ buffer.toString());
					}
				}
				is.close();
				returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("\r\nFailed to run: route add 0.0.0.0 mask 0.0.0.0 "+
						routeTable[2]+ " metric "+ routeTable[4]+ ", errorCode: "+ returnCode);
				}

				// default route through the VPN subnet's .1 address
				String subValue = assignedIp.substring(0, assignedIp.lastIndexOf(".")+1);
				subValue += "1";
				args = new String[6];
				args[0] = "route.exe";
				args[1] = "add";
				args[2] = "0.0.0.0";
				args[3] = "mask";
				args[4] = "0.0.0.0";
				args[5] = subValue;
				if(verbose) {
					System.out.println();
					System.out.println(args[0]+ " "+ args[1]+ " "+ args[2]+ " "+ args[3]+ " "+ args[4]+ " "+ args[5]);
				}
				
				proc = Runtime.getRuntime().exec(args);
				is = proc.getInputStream();
				bytesRead = 0;
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("Add0000RouteTable = "+ buffer.toString());
					}
				}
				is.close();
				returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("\r\nFailed to run: route add 0.0.0.0 mask 0.0.0.0 "+
						routeTable[2]+ " metric "+ routeTable[4]+ ", errorCode: "+ returnCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes addVpnRoutes: it deletes the VPN default route and the gateway host route, then
	 * re-adds the original default route with the destination, mask, gateway and metric saved in
	 * routeTable.
	 */
	private void replaceRoutes() {
		try {
			if(  routeTable != null)
			{
				// route delete 0.0.0.0
				if(verbose)
					System.out.println("route delete 0.0.0.0");
				Process proc = Runtime.getRuntime().exec("route delete 0.0.0.0");
				InputStream is = proc.getInputStream();
				byte[] buffer = new byte[2048];
				int bytesRead = 0;
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("Del0000RouteTable = "+ buffer.toString());
					}
				}
				is.close();
				int returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("Failed to run: route delete 0.0.0.0, errorCode: "+ returnCode);
				}

				// route delete serverAddress
				if(verbose)
					System.out.println("route delete "+ serverAddress);
				proc = Runtime.getRuntime().exec("route delete "+ serverAddress);
				is = proc.getInputStream();
				buffer = new byte[2048];
				bytesRead = 0;
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("AddServerRouteTable = "+ buffer.toString());
					}
				}
				is.close();
				returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("Failed to run: route delete "+ serverAddress+ ", errorCode: "+ returnCode);
				}

				// restore the original default route
				String[] args = new String[8];
				args[0] = "route.exe";
				args[1] = "add";
				args[2] = routeTable[0];
				args[3] = "mask";
				args[4] = routeTable[1];
				args[5] = routeTable[2];
				args[6] = "metric";
				args[7] = routeTable[4];
				if(verbose) {
					System.out.println(args[0]+ " "+ args[1]+ " "+ args[2]+ " "+ args[3]+ " "+ args[4]+ " "+ args[5]+
							" "+ args[6]+ " "+ args[7]);
				}
				
				proc = Runtime.getRuntime().exec(args);
				is = proc.getInputStream();
				bytesRead = 0;
				while ((bytesRead = is.read(buffer)) >= 0) {
					if(verbose) {
						System.out.write(buffer, 0, bytesRead);
						System.out.println("AddrouteRouteTable = "+ buffer.toString());
					}
				}
				is.close();
				returnCode = proc.waitFor();
				if(returnCode < 0 ) {
					if(verbose)
						System.out.println("Failed to run: route add 0.0.0.0 mask 0.0.0.0 "+
						routeTable[2]+ " metric "+ routeTable[4]+ ", errorCode: "+ returnCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Modal dialog over JOptionPane's root frame that collects a user name and password and maps
	 * the share through connectShare; it stays open after validation or authentication failures.
	 */
	static class LoginDialog extends JDialog {

		public LoginDialog(VpnClient client, String shareHost, String title, boolean modal) {
			super(JOptionPane.getRootFrame(), title, modal);
			vpnClient = client;
			outerLayout = new BorderLayout();
			contentLayout = new BorderLayout();
			fieldsLayout = new GridBagLayout();
			mainPanel = new JPanel();
			formPanel = new JPanel();
			buttonPanel = new JPanel();
			userLabel = new JLabel(Messages.userIdLabel);
			passwordLabel = new JLabel(Messages.passwordLabel);
			userField = new JTextField();
			passwordField = new JPasswordField();
			okButton = new JButton(Messages.okLabel);
			cancelButton = new JButton(Messages.cancelLabel);
			this.shareHost = shareHost;
			try {
				// A layout failure is only logged, so the dialog is still created, possibly
				// incomplete.
				buildLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void buildLayout() throws Exception {
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onOkClicked(e);
				}
			});

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onCancelClicked(e);
				}
			});

			formPanel.setLayout(fieldsLayout);
			formPanel.add(userLabel,
					new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 20, 10, 0), 0, 0));
			formPanel.add(userField,
					new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 30),
							0, 0));
			formPanel.add(passwordLabel,
					new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL, new Insets(0, 20, 10, 0),
							0, 0));
			formPanel.add(passwordField,
					new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 30),
							0, 0));

			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			mainPanel.setLayout(outerLayout);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			mainPanel.add(formPanel, BorderLayout.CENTER);
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);

			// preferredSize is used only for centring, clamped to the screen so the offsets never
			// go negative; on a 1024x768 screen the dialog is placed at (322, 275), and its real
			// size is set to 380x180 below.
			Dimension preferredSize = new Dimension(380, 218);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (preferredSize.height > screenSize.height)
				preferredSize.height = screenSize.height;

			if (preferredSize.width > screenSize.width)
				preferredSize.width = screenSize.width;

			setLocation((screenSize.width - preferredSize.width) / 2,
					(screenSize.height - preferredSize.height) / 2);

			getContentPane().setLayout(contentLayout);
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			getRootPane().setDefaultButton(okButton);
			setSize(new Dimension(380, 180));
			setResizable(false);
			getRootPane().setDefaultButton(okButton);
		}

		public boolean isCancelClicked() {
			return cancelClicked;
		}

		/**
		 * Both fields are trimmed, so leading and trailing spaces never reach connectShare; an
		 * empty value shows an error, refocuses the field and keeps the dialog open.
		 */
		final void onOkClicked(ActionEvent e) {
			String user = userField.getText().trim();
			if (user.length() == 0) {
				JOptionPane.showMessageDialog(this, Messages.userNameEmpty,
						Messages.errorTitle, JOptionPane.ERROR_MESSAGE);
				userField.requestFocus();
				return;
			}

			String password = new String(passwordField.getPassword()).trim();
			if (password.length() == 0) {
				JOptionPane.showMessageDialog(this, Messages.passwordEmpty,
						Messages.errorTitle, JOptionPane.ERROR_MESSAGE);
				passwordField.requestFocus();
				return;
			}

			// On failure the dialog stays open so the user can retry; only success clears
			// cancelClicked and closes it.
			if (!vpnClient.connectShare(shareHost, user, password)) {
				JOptionPane.showMessageDialog(
						this, Messages.authenticationFailed,
						Messages.errorTitle, JOptionPane.ERROR_MESSAGE);
				return;
			}

			cancelClicked = false;
			dispose();
		}

		final void onCancelClicked(ActionEvent e) {
			cancelClicked = true;
			dispose();
		}

		private BorderLayout outerLayout;
		private BorderLayout contentLayout;
		private GridBagLayout fieldsLayout;
		private JPanel mainPanel;
		private JPanel formPanel;
		private JPanel buttonPanel;
		private JLabel userLabel;
		private JLabel passwordLabel;
		private JTextField userField;
		private JPasswordField passwordField;
		private JButton okButton;
		private JButton cancelButton;
		private String shareHost;
		/**
		 * Starts true, so closing the window without pressing OK counts as a cancel.
		 */
		private boolean cancelClicked = true;
		private final VpnClient vpnClient;
	}
	
	private String[] readRouteTable() throws InterruptedException, IOException {
		if ( verbose)
			System.out.println("route print");
		
		Process proc = Runtime.getRuntime().exec("route print");
		BufferedReader br = null;
		String line = null;
		String[] args = null;
		try {
			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((line = br.readLine()) != null) {
				if(verbose)
					System.out.println(line);
				line = line.trim();
				// The whole output is consumed before waitFor, so the child never blocks on a full
				// pipe.
				if(line.startsWith("0.0.0.0          0.0.0.0")) {
					args = line.split("\\s+");
				}
			}
			proc.waitFor();
		} finally {
			if ( br != null) br.close();
		}
		return args;
	}

	/**
	 * Scans "ipconfig /all" for the first usable address of the VPN adapter: a line containing an
	 * adapter name, not at its start, arms the capture, another Description line disarms it, and
	 * the next address line read while armed is parsed.
	 */
	private String readIpAddress() throws InterruptedException, IOException {
		/*---------------------------------------------------------------------
		 * Read the IP address assigned to the VPN adapter
		 *---------------------------------------------------------------------
		 */
		Process proc = Runtime.getRuntime().exec("ipconfig /all");
		BufferedReader br = null;
		String address = null;
		boolean getAddress = false;
		boolean canGetAddress = false;
		String os = System.getProperty("os.name").toLowerCase();
		String[] strs = os.split(" ");
		
		String currentLanguage = System.getProperty("user.language");
		
		try {
			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if(verbose)
					System.out.println(line);
				
				// The alternate prefixes apply only when user.language is "zh" on Windows 7 or
				// Vista; the address is taken from two characters after the first ":" up to one
				// character before the marker text.
				if("zh".equals(currentLanguage) && (strs[1].startsWith("7") || strs[1].startsWith("vista")) ) {
					if(!getAddress) {
						// special judge for WIN 7
						if( line.indexOf(ADAPTER_V9_NAME) > 0 || line.indexOf(ADAPTER_NAME) > 0) { 
			 				canGetAddress =  true;
			 				continue;
			 			} else if(line.startsWith("描述")) {
			 				canGetAddress = false;
			 				continue;
			 			} else if(line.startsWith("IPv4") && canGetAddress) {
			 				address = line.substring(line.indexOf(":") + 2, line.indexOf("首选") - 1).trim();
			 				
			 				if(address.length() > 0 && !"0.0.0.0".equals(address)) {
			 					getAddress = true;
			 				} else {
				 				address = null;
				 			}
			 				canGetAddress =  false;
			 				continue;
			 			}
					}
				} else {
					if(!getAddress) {
						if( line.indexOf(ADAPTER_V9_NAME) > 0 || line.indexOf(ADAPTER_NAME) > 0) { 
				 				canGetAddress =  true;
				 				continue;
				 			} else if(line.startsWith("Description . . . . . . . . . . . :")) {
				 				canGetAddress = false;
				 				continue;
				 			} else if((line.startsWith("IP Address. . . . . . . . . . . . :") || line.startsWith("IPv4 Address")) && canGetAddress) {
				 				address = line.substring(line.indexOf(":") + 1).replace("(Preferred)", "").trim();
				 				if(address.length() > 0 && !"0.0.0.0".equals(address)) {
				 					getAddress = true;
				 				} else {
					 				address = null;
					 			}
				 				canGetAddress =  false;
				 				continue;
				 			}
					}
				}
			}
			proc.waitFor();
		} finally {
			// BufferedReader could be null under some condition of exception, so we need this check to prevent a NPE.  
			if ( br != null) br.close();
		}
		return address;
	}

	/**
	 * This method indicates whether the VPN client is connected
	 * @return the result
	 */
	public boolean isConnected() {
		// True only between a successful IP monitor in the constructor and the next disconnect.
		return connected;
	}
	
	/**
	 * Static, so the applet passed to the most recently constructed client is the one used to show
	 * the installer page.
	 */
	private static Applet appSender = null;
}
