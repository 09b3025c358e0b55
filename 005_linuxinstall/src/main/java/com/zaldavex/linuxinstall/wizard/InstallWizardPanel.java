package com.zaldavex.linuxinstall.wizard;

import com.zaldavex.linuxinstall.RapInstallation;
import com.zaldavex.linuxinstall.installer.InstallException;
import com.zaldavex.linuxinstall.installer.Installer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * The installation wizard of the RAP Linux Client. It takes the password of the remote control
 * (6 to 8 characters) and the name the PC is to have in the portal, installs the client package
 * and its service, and registers the PC with the RAP server as a Linux host of the user.
 *
 */
public class InstallWizardPanel extends Panel implements ActionListener, Runnable {

    /** The maximum length of password, vnc only uses 8 characters */
    public static final int MAX_PASSWORD_LENGTH = 8;

    /** The port the vncserver of the RAP Linux Client listens on (Installer.installService) */
    public static final int SERVICE_PORT = 8803;

    /** The host type of a Linux PC in the RAP database */
    public static final String LINUX_HOST = "6"; //NOI18N

    Label titleLabel = new Label("RAP Linux Client Installation", Label.CENTER);
    Label hostLabel = new Label("Host name:");
    TextField hostField = new TextField(20);
    Label passwordLabel = new Label("Password (6-8 characters):");
    TextField passwordField = new TextField(20);
    Button installButton = new Button("Install");
    Label statusLabel = new Label("", Label.CENTER);
    private RapInstallation installation;

    public InstallWizardPanel() {
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 18));
        passwordField.setEchoChar('*');
        try {
            hostField.setText(InetAddress.getLocalHost().getHostName());
        } catch (IOException ex) {
            // no name for this PC: the user types one
        }
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        Panel form = new Panel(gb);
        // Rows: title, host name, password and the button; the status line takes the whole width below.
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(titleLabel, gbc);
        form.add(titleLabel);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gb.setConstraints(hostLabel, gbc);
        form.add(hostLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(hostField, gbc);
        form.add(hostField);
        gbc.gridwidth = 1;
        gb.setConstraints(passwordLabel, gbc);
        form.add(passwordLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(passwordField, gbc);
        form.add(passwordField);
        gbc.anchor = GridBagConstraints.CENTER;
        gb.setConstraints(installButton, gbc);
        form.add(installButton);
        setLayout(new BorderLayout());
        add(form, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        installButton.addActionListener(this);
        passwordField.addActionListener(this);
    }

    /**
     * Set the applet that runs the wizard: it gives the RAP server and the user to register with
     */
    public void setInstallation(RapInstallation installation) {
        this.installation = installation;
    }

    /**
     * Start the installation in its own thread, once the password has 6 to 8 characters
     */
    public void actionPerformed(ActionEvent e) {
        String password = passwordField.getText().trim();
        if (password.length() < Installer.MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH) {
            statusLabel.setText(new InstallException(InstallException.ERROR_PASSWORD_SHORT).getMessage());
            return;
        }
        installButton.setEnabled(false);
        new Thread(this).start();
    }

    /**
     * The installation: install the package, set the password, install and start the service,
     * remove the temporary files, then register the host. The status line tells how it ended.
     */
    public void run() {
        try {
            statusLabel.setText("Installing ...");
            Installer.installClient();
            Installer.setPassword(passwordField.getText());
            Installer.installService();
            Installer.removeTempDirectory();
            statusLabel.setText("Registering ...");
            statusLabel.setText(register(hostField.getText().trim(), SERVICE_PORT));
        } catch (InstallException ex) {
            statusLabel.setText(ex.getMessage());
        } finally {
            installButton.setEnabled(true);
        }
    }

    /**
     * Register this PC with the RAP server as a Linux host of the user. The server probes the PC
     * on the given port before it saves the host, and answers with a message page.
     *
     * @return the message of the server
     * @exception InstallException when the server can not be reached or refuses the host
     */
    String register(String hostDesc, int port) throws InstallException {
        String reply;
        try {
            URL url = new URL(installation.getRapServer() + "/rap/servlet/RegisterServlet?Command=LinuxRegister&UserID=" //NOI18N
                    + URLEncoder.encode(installation.getUserId(), "UTF-8") + "&Type=" + LINUX_HOST + "&HostDesc=" //NOI18N
                    + URLEncoder.encode(hostDesc, "UTF-8") + "&port=" + port + "&mac=" //NOI18N
                    + URLEncoder.encode(macAddresses(), "UTF-8")); //NOI18N
            if (installation.isDebugMode())
                System.out.println("register: " + url); //NOI18N
            InputStream in = url.openStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            int rc = 0;
            byte data[] = new byte[1024];
            while ((rc = in.read(data)) > 0) {
                page.write(data, 0, rc);
            }
            in.close();
            reply = page.toString("UTF-8"); //NOI18N
        } catch (IOException ex) {
            throw new InstallException(InstallException.ERROR_HOST_REGISTER, ex.toString());
        }
        // the message page holds the message as msg="...";
        int start = reply.indexOf("msg=\""); //NOI18N
        int end = reply.indexOf("\";", start + 1); //NOI18N
        String message = (start < 0 || end < 0) ? "" : reply.substring(start + 5, end); //NOI18N
        if (message.length() == 0 || message.startsWith("ERROR_REGISTER")) { //NOI18N
            throw new InstallException(InstallException.ERROR_HOST_REGISTER, message);
        }
        return message;
    }

    /**
     * The MAC address of each IPv4 address of this PC, as ip-mac;ip-mac;..., so that the server
     * keeps the one of the address the PC registers from
     */
    static String macAddresses() {
        StringBuffer macs = new StringBuffer();
        try {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                byte[] mac = ni.getHardwareAddress();
                for (Enumeration a = ni.getInetAddresses(); mac != null && a.hasMoreElements();) {
                    InetAddress address = (InetAddress) a.nextElement();
                    if (address instanceof Inet4Address) {
                        macs.append(address.getHostAddress()).append('-');
                        for (int i = 0; i < mac.length; i++) {
                            macs.append(i == 0 ? "" : ":").append(Integer.toHexString((mac[i] & 0xff) | 0x100).substring(1)); //NOI18N
                        }
                        macs.append(';');
                    }
                }
            }
        } catch (IOException ex) {
            // the interfaces can not be listed: the server keeps no MAC address
        }
        return macs.toString();
    }
}
