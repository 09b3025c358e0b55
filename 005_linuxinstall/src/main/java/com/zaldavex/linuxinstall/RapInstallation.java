/*
 * Runs the Linux client installer either as an applet in a browser or as a stand-alone frame
 * started by main, and in both cases places one InstallWizardPanel in the center of this
 * container. init reads the applet parameters only in applet mode, passes the debug flag on to
 * Installer, hands the panel this object and then lays it out. main must clear appletMode and set
 * userId before calling init, so that no applet parameters are read. getRapServer, getUserId and
 * isDebugMode expose the values gathered here.
 */
package com.zaldavex.linuxinstall;

import com.zaldavex.linuxinstall.installer.Installer;
import com.zaldavex.linuxinstall.wizard.InstallWizardPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;

/**
* The main applet class. It extract the URL Parameter and initiate the 
* main window.
*
*/
public class RapInstallation extends Applet {
    private BorderLayout layout = new BorderLayout();
    private InstallWizardPanel panel = new InstallWizardPanel();
    private String userId;
    private boolean debugMode;
    /**
     * True unless main clears it. It decides whether init reads applet parameters and whether
     * getRapServer uses the page address or localhost.
     */
    private boolean appletMode = true;
    /**
     * Set only by main, so it stays null when running as an applet.
     */
    private Frame frame;

    /**
    * Initialize the applet
    */
    public void init() {
       if (appletMode) {
           readParameters();
       }

       // Installer keeps this in a static field, so it also turns on Installer's timestamped log
       // and the verbose output of every CommandExecutor it creates afterwards.
       Installer.setDebug(debugMode);

       // Gives the wizard panel a reference to this applet, whose getters supply the server
       // address, user id and debug flag.
       panel.setInstallation(this);

       try {
           jbInit();
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
    * Start the applet
    */
    public void start() {
       validate();
    }

    /**
    * Initialize the layout of the window
    *
    * @exception Exception
    */
    public void jbInit() throws Exception {
       this.setLayout(layout);

       add(panel, BorderLayout.CENTER);

       if (debugMode)
          System.out.println("Main window initialized.");
    }

    /**
    * Get the address to the RAP server. When the applet is running in 
    * applet mode. It will use the document base host. Otherwise, it uses 
    * the localhost
    *
    * @return String default the host that applet composed from
    */
    public String getRapServer() {
       String s;
       if (appletMode) {
          URL url = getDocumentBase();

          s = new StringBuffer().append(url.getProtocol()).append("://").append(url.getHost()).append((url.getPort() == -1) ? "" : new StringBuffer().append(":").append(url.getPort()).toString()).toString();
       }
       else
       {
          s = "https://localhost"; //NOI18N
       }
       if (debugMode)
       {
          System.out.println(s);
       }

      return s;
    }

    /**
    * Get the id of the client account to register
    *
    * @ return String user id
    */
    public String getUserId() {
        return userId;
    }

    /**
    * Flag indicating the status of debug mode
    *
    * @return boolean 
    */
    public boolean isDebugMode() {
       return debugMode;
    }

    /**
    * Read the parameters passed in from the applet invocation
    */
    private void readParameters() {
       userId = getParameter("USERID");
       debugMode = "true".equalsIgnoreCase(getParameter("DEBUG"));
       try {
           if (debugMode)
           {
              // The log is opened before any other output, so later prints from Installer and
              // CommandExecutor go to the file. If the file cannot be opened, the exception is
              // swallowed and output stays on the console.
              PrintStream logStream = new PrintStream(new FileOutputStream("/tmp/rap_install.log"));
              System.setOut(logStream);
              System.setErr(logStream);
           }
        } catch (Exception e) { }

       if (debugMode) {
           System.out.println(new StringBuffer().append("Read Parameter USERID: ").append(userId).toString());
       }
    }

   public static void main(String[] args)
   {
      RapInstallation applet = new RapInstallation();
      applet.appletMode = false;
      applet.userId = "vps";
      Frame frame = new Frame("Linux Installation");
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension windowSize = new Dimension(600, 325);
      frame.setSize(windowSize);

      // Only the size used for centering is clamped; the frame keeps the 600x325 size set above.
      // On a 1024x768 screen the frame is placed at (212, 221).
      if (windowSize.height > screenSize.height) {
         windowSize.height = screenSize.height;
      }
      if (windowSize.width > screenSize.width) {
         windowSize.width = screenSize.width;
      }

      frame.setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);

      frame.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
              // Closing the window ends the whole JVM, including any installation step still
              // running.
              System.exit(0);
          }
      });
      frame.add("Center", applet); //NOI18N
      applet.frame = frame;
      applet.frame.show();
      // init runs after the frame is shown, so the panel is added to a visible container; the
      // validate calls that follow lay it out.
      applet.init();
      applet.start();
      applet.validate();
   }
}
