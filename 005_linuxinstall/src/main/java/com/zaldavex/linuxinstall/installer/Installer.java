package com.zaldavex.linuxinstall.installer;

import com.zaldavex.linuxinstall.RapInstallation;
import com.zaldavex.rdp.DesCipher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Installer for RAP Linux Client. The installer copy the installation package from
 * the jar archive into local file system and installs it. The installer also
 * sets the VNC password to the one given in the installation wizard panel.
 *  
 */
public class Installer {
    
   /** The RPM package of the RAP Linux Client */
   public static final String CLIENT_PACKAGE = "RAPLinuxClient.rpm"; //NOI18N
   
   /** The temporary directory to hold the package */
   public static final String TEMP_DIR = "/tmp/raptemp"; //NOI18N
   
   /** The minimum length of password has to be selected by installing user. */
   public static final int MIN_PASSWORD_LENGTH = 6;
   
   /** The startup script file name */
   public static final String STARTUP_SCRIPT = "rapstartup.sh"; //NOI18N

   /** The shutdown script file name */
   public static final String SHUTDOWN_SCRIPT = "rapshutdown.sh"; //NOI18N

   /** Flag indicating the debug mode */
   public static boolean debug = false;
   
   // DES key used to encrypt the VNC password (placeholder)
   static final byte[] PASSWORD_KEY 
       = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
             (byte)0x00, (byte)0x00, (byte)0x00};

   /**
    * Enable debug mode. Progress messages are printed to System.out
    * in debug mode.
    */
   public static void setDebug(boolean set) {
       debug = set;
   }

   /**
    * The install process for Linux Client. It involves:
    * <li> Stop the VNC server running on display :1
    * <li> Remove old VNC product from system
    * <li> Copy the package to install from jar archive
    * <li> Install the RPM package
    */
   public static void installClient() throws InstallException {
       try {
           if (System.getProperty("os.name").startsWith("Windows")) {
               throw new InstallException(InstallException.ERROR_PLATFORM);
           }
           
           String uninstallProducts = null;
           log("stopping the current vnc running on display :1, reserved for RAP server ..."); //NOI18N
           CommandExecutor executor = new CommandExecutor(debug);
           try {
               executor.execute("vncserver -kill :1"); //NOI18N
           } catch (IOException ex) { }
           log("detecting current vnc package ..."); //NOI18N
           uninstallProducts = executor.execute("rpm -q -a *vnc*"); //NOI18N
           if (uninstallProducts != null) {
               log("removing current vnc package: " + uninstallProducts); //NOI18N
               if (uninstallProducts != null && uninstallProducts.trim().length() != 0) {
                   removePackages(uninstallProducts.trim());
               }
           }
           
           log("detecting current vnc package ..."); //NOI18N
           uninstallProducts = executor.executeInShell("rpm -qa | grep vnc"); //NOI18N
           if (uninstallProducts != null) {
               log("removing current vnc package: " + uninstallProducts); //NOI18N
               if (uninstallProducts != null && uninstallProducts.trim().length() != 0) {
                   String products = uninstallProducts.trim();
                   if (-1 != products.indexOf("vnc")) //NOI18N
                       removePackages(products);
               }
           }
                
           log("creating a temp directory for RAP installation ..."); //NOI18N
           executor.execute("rm -rf " + TEMP_DIR); //NOI18N
           if (!new File(TEMP_DIR).mkdir()) {
               throw new InstallException(InstallException.ERROR_FILE_ACCESS);
           }
           log("removing .vnc folder from old installation ...");
           executor.execute("rm -rf /root/.vnc"); //NOI18N
           log("writing the new " + CLIENT_PACKAGE + " to local directory ..."); //NOI18N
           InputStream in = RapInstallation.class.getResourceAsStream(CLIENT_PACKAGE);
           String localFileName = TEMP_DIR + "/" + CLIENT_PACKAGE; //NOI18N
           OutputStream out = new FileOutputStream(localFileName);
           int rc = 0;
           byte data[] = new byte[1024];
           while ((rc = in.read(data)) > 0) {
               out.write(data, 0, rc);
           }
           out.close();
           in.close();
           log("installing RAP Linux Client Package: rpm -i " + localFileName); //NOI18N
           executor.execute("rpm -i " + localFileName); //NOI18N
           // rpm tells of a failed installation on its standard error
           if (executor.getLastError().trim().length() != 0) {
               throw new InstallException(InstallException.ERROR_INVALID_PACKAGE, executor.getLastError());
           }
           log("Install RAP Linux Client Package finished"); //NOI18N
       } catch (InstallException ex) {
           throw ex;
       } catch (SecurityException ex) {
           ex.printStackTrace();
           throw new InstallException(InstallException.ERROR_SECURITY);
       } catch (IOException ex) {
           ex.printStackTrace();
           throw new InstallException(InstallException.ERROR_FILE_ACCESS);
       } catch (Throwable ex) {
           ex.printStackTrace();
           throw new InstallException(InstallException.ERROR_FILE_ACCESS);
       }
   }

   /*
    * Remove old version package
    */
   private static void removePackages(String packages) throws IOException {
       StringTokenizer token = new StringTokenizer(packages);
       CommandExecutor executor = new CommandExecutor(debug);
       while (token.hasMoreTokens()) {
           String pkg = token.nextToken();
           log("running: rpm -e " + pkg); //NOI18N
           executor.execute("rpm -e " + pkg); //NOI18N
       }
   }

   /**
    * Set the password used by VNC in RAP Linux Client. The password is
    * encrypted the same way vncpasswd does and written to the VNC password
    * file. The installation wizard requires that the password to 
    * be 6 to 8 characters long.
    *
    * @param password the password to be set.
    */
   public static void setPassword(String password) throws InstallException {
        try {
           if (password == null || password.trim().length() < MIN_PASSWORD_LENGTH) {
               throw new InstallException(InstallException.ERROR_PASSWORD_SHORT);
           }

           password = password.trim();

           log("creating vnc folder and change folder access mode ..."); //NOI18N
           File vncDir = new File("/root/.vnc"); //NOI18N
           if (!vncDir.mkdirs()) {
               throw new InstallException(InstallException.ERROR_FILE_ACCESS);
           }

           byte[] encryptedPassword = encryptPassword(password);

           log("setup RAP Linux Client password ..."); //NOI18N
           FilterOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(vncDir.getAbsolutePath() + "/passwd")); //NOI18N
           fileOut.write(encryptedPassword);
           fileOut.close();
           log("change RAP password file access mode ..."); //NOI18N
           new CommandExecutor(debug).execute("chmod -R 700 /root/.vnc"); //NOI18N                
        } catch (IOException ex) {
            throw new InstallException(InstallException.ERROR_FILE_ACCESS);
        }
   }

   /**
    * The 8 bytes of the VNC password file for a password: its first 8 characters up to any NUL,
    * padded with zeros and encrypted with the VNC password key.
    */
   static byte[] encryptPassword(String password) {
       // We have to use the same password encryption algorithm used in vnc
       // vnc only allows 8 charaters password.

       DesCipher desEncoder = new DesCipher(PASSWORD_KEY);
       byte[] encryptedPassword = new byte[8];
       String normalizedPassword = (password.length() > 8) ? password.substring(0, 8) : password;
       int dIndex = normalizedPassword.indexOf('\0');
       if (dIndex != -1) {
           normalizedPassword = normalizedPassword.substring(0, dIndex);
       }
       byte[] originalPassword = new byte[8];
       originalPassword[0] = 0;
       originalPassword[1] = 0;
       originalPassword[2] = 0;
       originalPassword[3] = 0;
       originalPassword[4] = 0;
       originalPassword[5] = 0;
       originalPassword[6] = 0;
       originalPassword[7] = 0;
       System.arraycopy(normalizedPassword.getBytes(), 0, originalPassword, 0, normalizedPassword.length());
       log("Encrypt password ..."); //NOI18N
       desEncoder.encrypt(originalPassword, 0, encryptedPassword, 0);
       return encryptedPassword;
   }

   /**
    * Setup the installed RAP Linux Client package as a service. There are four steps
    * needs to accomplish in this part: <br> 
    * <li> Create a startup shell script for RAP Linux Client server
    * <li> Create a shutdown shell script for RAP Linux Client server
    * <li> Create the file links to the startup and shutdown script to the rc? initial
    *      scripts.
    * <li> Run the startup script to start RAP Linux Client.
    */
   public static void installService() throws InstallException {
       try {
           // create a rap folder to hold rap initial script
           String rapPath = "/root/rap";
           log("creating rap folder ..."); //NOI18N
           CommandExecutor executor = new CommandExecutor(debug);
           executor.execute("rm -rf " + rapPath); //NOI18N
           executor.execute("mkdir " + rapPath); //NOI18N

           // write the inital script to the folder
           log("creating RAP startup script ..."); //NOI18N
           FilterOutputStream startupOut = new BufferedOutputStream(new FileOutputStream(rapPath + "/" + STARTUP_SCRIPT)); //NOI18N
           String startupCommand = "su - root -c \"/usr/bin/vncserver :1 -rfbport 8803\""; //NOI18N
           startupOut.write(startupCommand.getBytes());
           startupOut.close();
           log("creating RAP shutdown script ..."); //NOI18N
           FilterOutputStream shutdownOut = new BufferedOutputStream(new FileOutputStream(rapPath + "/" + SHUTDOWN_SCRIPT)); //NOI18N
           String shutdownCommand = "su - root -c \"/usr/bin/vncserver -kill :1\""; //NOI18N
           shutdownOut.write(shutdownCommand.getBytes());
           shutdownOut.close();

           executor.execute("chmod 744 " + rapPath + "/" + STARTUP_SCRIPT); //NOI18N
           executor.execute("chmod 744 " + rapPath + "/" + SHUTDOWN_SCRIPT); //NOI18N

           // make the file to be run at startup and shutdown
           log("creating RAP service link ..."); //NOI18N
           executor.execute("rm -rf " + "/etc/rc.d/rc5.d/S93RAPServer"); //NOI18N
           executor.execute("rm -rf " + "/etc/rc.d/rc5.d/S93RAPServer"); //NOI18N
           executor.execute("ln -sf " + rapPath + "/" + STARTUP_SCRIPT + " /etc/rc.d/rc5.d/S93RAPServer"); //NOI18N
           executor.execute("ln -sf " + rapPath + "/" + STARTUP_SCRIPT + " /etc/rc.d/rc3.d/S93RAPServer"); //NOI18N
           executor.execute("ln -sf " + rapPath + "/" + SHUTDOWN_SCRIPT + " /etc/rc.d/rc0.d/K93RAPServer"); //NOI18N
           executor.execute("ln -sf " + rapPath + "/" + SHUTDOWN_SCRIPT + " /etc/rc.d/rc1.d/K93RAPServer"); //NOI18N
           executor.execute("ln -sf " + rapPath + "/" + SHUTDOWN_SCRIPT + " /etc/rc.d/rc6.d/K93RAPServer"); //NOI18N
           // start up vnc server
           log("startup RAP service ..."); //NOI18N
           executor.execute("/usr/bin/vncserver :1 -rfbport 8803");
       } catch (IOException ex) {
           throw new InstallException(InstallException.ERROR_FILE_ACCESS);
       }
   }

   /**
    * Remove the temporary directory to hold the installation package.
    */
   public static void removeTempDirectory() {
       try {
           log("removing the temp RAP folder ..."); //NOI18N
           new CommandExecutor(debug).execute("rm -rf " + TEMP_DIR); //NOI18N
       } catch (IOException ex) {
           ex.printStackTrace();
       }
   }

   private static void log(String info) {
       if (debug) {
           System.out.println(new Date() + ": " + info); //NOI18N
       }
   }
}
