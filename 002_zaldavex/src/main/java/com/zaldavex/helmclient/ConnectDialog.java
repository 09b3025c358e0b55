/*
 * Collects a user ID, password and RAP server, logs in through ServerLogin and then opens either a
 * VpnClient tunnel or a VpnManager client-server session, depending on the appType system
 * property. The constructor fills the form from the saved config and decrypts a remembered
 * password with RC4. onConnect checks the form, logs in, writes the config back and replaces any
 * existing session, and its finally block reports the result on the owning MainFrame. isConnected,
 * hasPortConflict, getSessionInfo and disconnect read or close whichever session field the mode
 * uses. changePassword repeats the same login steps before asking the server to change the
 * password.
 */
package com.zaldavex.helmclient;

import com.zaldavex.httpsocket.util.RC4;
import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vpnclient.ConnectionInfo;
import com.zaldavex.vpnclient.VpnClient;
import com.zaldavex.vpnclient.VpnManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal or modeless login form whose owner must be a MainFrame, because onConnect casts
 * getParent() to MainFrame to update its status label and menu item; any other Frame owner makes
 * that cast throw ClassCastException.
 */
public class ConnectDialog extends JDialog {

    private BorderLayout outerLayout = new BorderLayout();

    private BorderLayout contentLayout = new BorderLayout();

    private GridBagLayout formLayout = new GridBagLayout();

    private JPanel mainPanel = new JPanel();

    private JPanel formPanel = new JPanel();

    private JPanel buttonPanel = new JPanel();

    private JLabel userLabel = new JLabel(Messages.userIdLabel);

    private JLabel passwordLabel = new JLabel(Messages.passwordLabel);

    private JLabel serverLabel = new JLabel(Messages.rapServerLabel);

    private JTextField userField = new JTextField();

    private JPasswordField passwordField = new JPasswordField();

    private JTextField serverField = new JTextField();

    private JCheckBox rememberCheckBox = new JCheckBox(Messages.rememberCredentials);

    private JButton okButton = new JButton(Messages.connectItem);

    private JButton cancelButton = new JButton(Messages.cancelButton);

    private JButton settingsButton = new JButton(Messages.optionMenu);

    /**
     * Built in the constructor after initLayout, so the Settings button opens the same ProxyDialog
     * instance every time.
     */
    private ProxyDialog settingsDialog;

    /**
     * Read once in the constructor and never changed; only "VPN" and "CLIENT_SERVER" lead to a
     * session, and any other value makes isConnected always return false.
     */
    private String appType;

    private String defaultTitle;

    /**
     * Set only in VPN mode; it stays null until onConnect builds a client, and disconnect sets it
     * back to null.
     */
    private VpnClient vpnClient;

    /**
     * Set only in CLIENT_SERVER mode; isConnected, hasPortConflict and getSessionInfo all check it
     * for null first and report no session when it is null.
     */
    private VpnManager clientServerSession;

    /**
     * One ServerLogin for the lifetime of the dialog, shared by onConnect and changePassword;
     * after a login call, its flags and strings (isLoggedIn, getConnStr, getListeners, and so on)
     * describe the most recent attempt.
     */
    private ServerLogin loginManager;

    /**
     * RC4 key used to encrypt/decrypt the password stored in the
     * config properties (placeholder value).
     */
    private byte[] encryptionKey = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * The appType default means that, with no system property set, the dialog runs in
     * CLIENT_SERVER mode. Any exception from building the layout or loading the config is only
     * printed, so the dialog can open with empty fields.
     */
    public ConnectDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        appType = System.getProperty("appType", "CLIENT_SERVER");
        loginManager = new ServerLogin(this, appType);
        try {
            initLayout();
            settingsDialog = new ProxyDialog(this, Messages.proxySettings, true);
            Properties config = VpnClient.loadConfig();
            String savedUserId = config.getProperty("USER_ID");
            String savedPassword = config.getProperty("PASSWORD");
            // A saved USER_ID means the user chose to remember credentials earlier, so the
            // checkbox starts ticked; without it, the next connect removes the stored credentials.
            if (savedUserId != null) {
                userField.setText(savedUserId);
                rememberCheckBox.setSelected(true);
            }
            // The stored password is the value onConnect or changePassword wrote with
            // IoHelper.toHexString. It is read back with IoHelper.toByteArray and decrypted with
            // the same key. ISO-8859-1 maps each byte to one char, matching the encoding used when
            // it was saved. A decryption failure is printed and leaves the password field empty.
            if (savedPassword != null) {
                try {
                    RC4 cipher = new RC4();
                    cipher.engineInitDecrypt(encryptionKey);
                    byte[] decryptedBytes = cipher.crypt(IoHelper
                            .toByteArray(savedPassword));
                    savedPassword = new String(decryptedBytes, "ISO-8859-1");
                    passwordField.setText(savedPassword);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A RAP_SERVER system property takes priority over the config and locks the field, so
            // the user cannot connect to another server. Without the property, the saved value
            // stays editable.
            String savedRapServer = System.getProperty("RAP_SERVER");
            if (savedRapServer == null) {
                savedRapServer = config.getProperty("RAP_SERVER");
            } else {
                serverField.setEditable(false);
            }
            if (savedRapServer != null) {
                serverField.setText(savedRapServer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the button listeners, builds a two-column GridBag form (labels in column 0 with weight
     * 0, fields in column 1 with weight 1, so only the fields widen), and sizes and centres the
     * dialog.
     */
    private void initLayout() throws Exception {

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onConnect(e);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });

        formPanel.setLayout(formLayout);
        formPanel.add(userLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 10, 2), 0, 0));
        formPanel.add(userField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        formPanel
                .add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 20, 10, 2), 0, 0));
        formPanel.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(serverLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 5, 2), 0, 0));
        formPanel.add(serverField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.SOUTHEAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 30), 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the checkbox spans the rest of row
        // 3 below both columns.
        formPanel.add(rememberCheckBox, new GridBagConstraints(0, 3, 0, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(settingsButton, null);

        mainPanel.setLayout(outerLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Fixed size clamped to the screen, then centred. On a 1024x768 screen the dialog keeps
        // 380x218 and is placed at ((1024-380)/2, (768-218)/2) = (322, 275). On a screen narrower
        // than 380, the width shrinks to the screen width and x becomes 0.
        Dimension d = new Dimension(380, 218);
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();

        settingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSettings(e);
            }
        });

        if (d.height > s.height) {
            d.height = s.height;
        }
        if (d.width > s.width) {
            d.width = s.width;
        }
        setLocation((s.width - d.width) / 2, (s.height - d.height) / 2);
        getContentPane().setLayout(contentLayout);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // The OK button is the default, so pressing Enter in any field runs onConnect.
        getRootPane().setDefaultButton(okButton);
        this.setSize(d);
        this.setResizable(false);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Returns true only if the server accepted the change. The password typed in this dialog must
     * match oldPassword after trimming; otherwise no login is attempted. The user is then logged
     * in again with the dialog's current fields, and every failure shows a message on callerDialog
     * and returns false.
     */
    public boolean changePassword(JDialog callerDialog, String oldPassword, String newPassword) {
        String userId;
        String password;
        String rapServer;
        int result;
        try {
            userId = userField.getText().trim();
            password = new String(passwordField.getPassword()).trim();
            rapServer = serverField.getText().trim();

            if (!password.equals(oldPassword)) {
                JOptionPane.showMessageDialog(callerDialog,
                        Messages.msgWrongOldPassword,
                        Messages.msgError, JOptionPane.ERROR_MESSAGE);
                return false;
            }

            result = loginManager.login(rapServer, userId, password);
            // Same result codes as onConnect: 0 continues, 1 returns without a message, -3 and -2
            // show their own errors, and any other value is treated as a system error.
            switch (result) {
                case -3:
                    JOptionPane.showMessageDialog(callerDialog,
                            Messages.msgInsertUsbKey,
                            Messages.msgError, JOptionPane.ERROR_MESSAGE);
                    return false;
                case -2:
                    JOptionPane.showMessageDialog(callerDialog,
                            Messages.msgInvalidPassword,
                            Messages.msgError, JOptionPane.ERROR_MESSAGE);
                    return false;
                case 0:
                    break;
                case 1:
                    return false;
                default:
                    JOptionPane.showMessageDialog(callerDialog,
                            Messages.msgSystemError,
                            Messages.msgError, JOptionPane.ERROR_MESSAGE);
                    return false;
            }
            // A login can return 0 and still be rejected, so both flags are checked before the
            // change request is sent.
            if (loginManager.isAlreadyLoggedIn()) {
                JOptionPane.showMessageDialog(callerDialog,
                        Messages.msgAlreadyLoggedIn, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!loginManager.isLoggedIn()) {
                JOptionPane.showMessageDialog(callerDialog,
                        Messages.msgLoginFailed, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            boolean pwdChanged = loginManager.changePassword(rapServer, oldPassword, newPassword);

            // The new password is encrypted and stored as hex in the same PASSWORD property the
            // constructor reads. The config is only written when the remember box is ticked, so an
            // unticked box leaves the stored file unchanged. The field is updated either way, so a
            // later connect uses the new password.
            if (pwdChanged) {
                Properties config = VpnClient.loadConfig();
                try {
                    RC4 cipher = new RC4();
                    cipher.engineInitEncrypt(encryptionKey);
                    byte[] encryptbytes = cipher
                            .crypt(newPassword.getBytes("ISO-8859-1"));
                    config.setProperty("PASSWORD", IoHelper.toHexString(encryptbytes));
                    if (rememberCheckBox.isSelected()) {
                        VpnClient.saveConfig(config);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                passwordField.setText(newPassword);
                JOptionPane.showMessageDialog(callerDialog,
                        Messages.msgPasswordChanged, Messages.titleInformation,
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(callerDialog,
                        Messages.msgPasswordChangeFailed, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
            }
            return pwdChanged;
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(callerDialog,
                    Messages.msgConnectFailed, Messages.msgError,
                    JOptionPane.ERROR_MESSAGE);
        } catch (TunnelException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(callerDialog, ex.getMessage(),
                    Messages.msgError, JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Precondition: vpnClient is only non-null after a VPN-mode connect that was not followed by
     * disconnect, so call this only in that state.
     */
    public String getSessionId() {
        return vpnClient.getAssignedIp();
    }

    /**
     * Reports the live state of the session object for the current mode, not a cached flag. With
     * no session yet, or after disconnect, the field is null and the result is false.
     */
    public boolean isConnected() {
        if ("VPN".equals(appType)) {
            return vpnClient != null ? vpnClient.isConnected() : false;
        } else if ("CLIENT_SERVER".equals(appType)) {
            return clientServerSession != null ? clientServerSession.isConnected() : false;
        } else {
            return false;
        }
    }

    /**
     * Always false in VPN mode, since only VpnManager tracks port conflicts.
     */
    public boolean hasPortConflict() {
        if ("CLIENT_SERVER".equals(appType)) {
            return clientServerSession != null ? clientServerSession.hasPortConflict() : false;
        } else {
            return false;
        }
    }

    /**
     * Returns the port mapping of the client-server session, or null in VPN mode or before a
     * session exists; callers must handle null.
     */
    public ConnectionInfo getSessionInfo() {
        if ("CLIENT_SERVER".equals(appType) && clientServerSession != null) {
            return clientServerSession.getPortMapping();
        }
        return null;
    }

    /**
     * Cache for the HelmClient Class object; filled the first time onConnect needs it through
     * class$.
     */
    static Class class$com$zaldavex$helmclient$HelmClient;

    /**
     * Connect flow: check that all three fields are present, in order user, password, server, and
     * focus the first empty one. Then log in, save the config, build the server URL and open the
     * session for the current mode. The finally block runs on every path, including the early
     * returns, so the status label always ends up showing the real state afterwards.
     */
    private void onConnect(ActionEvent e) {
        try {
            String userId = userField.getText().trim();
            String password = new String(passwordField.getPassword()).trim();
            String rapServer = serverField.getText().trim();
            int result;
            if (userId.length() == 0) {
                JOptionPane.showMessageDialog(this, Messages.msgUserIdRequired,
                        Messages.msgError, JOptionPane.ERROR_MESSAGE);
                userField.requestFocus();
                return;
            }
            if (password.length() == 0) {
                JOptionPane.showMessageDialog(this,
                        Messages.msgPasswordRequired, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                passwordField.requestFocus();
                return;
            }
            if (rapServer.length() == 0) {
                JOptionPane.showMessageDialog(this,
                        Messages.msgRapServerRequired, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                serverField.requestFocus();
                return;
            }

            ((MainFrame) getParent()).statusLabel
                    .setText(Messages.statusConnecting);

            // Code 0 is the only one that continues. Code 1 returns with no dialog, -3 asks for a
            // USB key, -2 reports a bad password, and any other value is a system error.
            result = loginManager.login(rapServer, userId, password);
            switch (result) {
                case -3:
                    JOptionPane.showMessageDialog(this,
                            Messages.msgInsertUsbKey, Messages.msgError,
                            JOptionPane.ERROR_MESSAGE);
                    return;
                case -2:
                    JOptionPane.showMessageDialog(this,
                            Messages.msgInvalidPassword, Messages.msgError,
                            JOptionPane.ERROR_MESSAGE);
                    return;
                case 0:
                    break;
                case 1:
                    return;
                default:
                    JOptionPane.showMessageDialog(this,
                            Messages.msgSystemError, Messages.msgError,
                            JOptionPane.ERROR_MESSAGE);
                    return;
            }
            if (loginManager.isAlreadyLoggedIn()) {
                JOptionPane.showMessageDialog(this,
                        Messages.msgAlreadyLoggedIn, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!loginManager.isLoggedIn()) {
                JOptionPane.showMessageDialog(this,
                        Messages.msgLoginFailed, Messages.msgError,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A null connection string means the account has no intranet access, so no session is
            // opened; unc is optional and only used in VPN mode.
            String session = loginManager.getConnStr();
            String unc = loginManager.getUnc();
            if (session == null) {
                JOptionPane.showMessageDialog(this, Messages.msgNoIntranetAccess,
                        Messages.msgError, JOptionPane.ERROR_MESSAGE);
                return;
            }

            // RAP_SERVER is always saved. The credentials are written only when the remember box
            // is ticked and are removed otherwise, so unticking it before connecting clears what
            // the constructor would load next time. If encryption fails, the exception is printed
            // and the credentials are not stored.
            Properties config = VpnClient.loadConfig();
            config.setProperty("RAP_SERVER", rapServer);
            if (rememberCheckBox.isSelected()) {
                try {
                    RC4 cipher = new RC4();
                    cipher.engineInitEncrypt(encryptionKey);
                    byte[] encryptbytes = cipher
                            .crypt(password.getBytes("ISO-8859-1"));
                    config.setProperty("USER_ID", userId);
                    config.setProperty("PASSWORD", IoHelper.toHexString(encryptbytes));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                config.remove("USER_ID");
                config.remove("PASSWORD");
            }
            VpnClient.saveConfig(config);

            URL url = new URL("https://" + rapServer + "/rap/jsp/");

            if ("VPN".equals(appType)) {
                // Installs the vpn.jar resource found next to the HelmClient class before a
                // VpnClient is created, passing the user ID in both name positions.
                VpnClient.installPackage((class$com$zaldavex$helmclient$HelmClient != null ? class$com$zaldavex$helmclient$HelmClient : (class$com$zaldavex$helmclient$HelmClient = class$("com.zaldavex.helmclient.HelmClient"))).getResource("vpn.jar"), userId, userId, true);

                // Any previous VPN client is disconnected first, so at most one tunnel is live.
                // Because the field is cleared before the new client is built, a failed
                // construction leaves no client.
                if (vpnClient != null) {
                    vpnClient.disconnect();
                    vpnClient = null;
                }
                vpnClient = new VpnClient(url, session, userId, loginManager
                        .isDebugEnabled(), userId, null);
                // The client is checked right after construction; if it is not connected, a
                // timeout is reported and the dialog stays open for another attempt.
                if (!vpnClient.isConnected()) {
                    JOptionPane.showMessageDialog(this,
                            com.zaldavex.vpnclient.Messages.connectionTimeout,
                            Messages.msgError, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                hide();
                // The UNC value is passed to promptLogin only when it has non-blank text.
                if (unc != null && unc.trim().length() > 0) {
                    vpnClient.promptLogin(unc);
                }
            } else if ("CLIENT_SERVER".equals(appType)) {
                String listeners = loginManager.getListeners();
                String hostName = loginManager.getHostName();
                // Client-server mode needs both the listener list and the host name from the
                // login; if either is missing, it is treated the same as having no intranet
                // access.
                if (listeners == null || hostName == null) {
                    JOptionPane.showMessageDialog(this,
                            Messages.msgNoIntranetAccess, Messages.msgError,
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // An existing session is closed and cleared before the new one is created, so a
                // failed connect() leaves a VpnManager that reports not connected, and the finally
                // block shows the not-connected status.
                if (clientServerSession != null) {
                    clientServerSession.disconnect();
                    clientServerSession = null;
                }
                clientServerSession = new VpnManager(url, listeners, session,
                        hostName, loginManager.isDebugEnabled());
                try {
                    clientServerSession.connect();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(),
                            Messages.msgError, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                hide();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, Messages.msgConnectFailed,
                    Messages.msgError, JOptionPane.ERROR_MESSAGE);
        } catch (TunnelException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    Messages.msgError, JOptionPane.ERROR_MESSAGE);
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    Messages.msgError, JOptionPane.ERROR_MESSAGE);
        } finally {
            // When a session is live, the MainFrame status shows either the assigned VPN IP, the
            // ready message, or the conflict message. The change-password menu item is also
            // enabled.
            if (isConnected()) {
                String status = null;
                if ("VPN".equals(appType) && vpnClient != null) {
                    status = Messages.statusConnectedIp + vpnClient.getAssignedIp();
                } else if ("CLIENT_SERVER".equals(appType)
                        && clientServerSession != null) {
                    if (clientServerSession.hasPortConflict()) {
                        status = Messages.msgPortConflict;
                        ArrayList entries = clientServerSession
                                .getPortMapping().getItems();
                        // report the first local port that had to be remapped
                        for (int i = 0; i < entries.size(); ++i) {
                            int[] ports = (int[]) entries.get(i);
                            if (ports[0] != ports[1]) {
                                status += ": " + ports[0] + " -> " + ports[1];
                                break;
                            }
                        }
                    } else {
                        status = Messages.statusConnectedReady;
                    }
                }
                ((MainFrame) getParent()).changePasswordItem.setEnabled(true);
                ((MainFrame) getParent()).statusLabel.setText(status);
            } else {
                ((MainFrame) getParent()).statusLabel
                        .setText(Messages.statusNotConnected);
            }
        }
    }

    /**
     * Only hides the dialog; any existing session and the typed values stay as they are.
     */
    private void onCancel(ActionEvent e) {
        hide();
    }

    private void onSettings(ActionEvent e) {
        settingsDialog.show();
    }

    /**
     * Closes both possible sessions regardless of appType and clears the fields, so isConnected
     * returns false afterwards and a later onConnect starts a fresh session.
     */
    public void disconnect() {
        if (vpnClient != null) {
            vpnClient.disconnect();
            vpnClient = null;
        }
        if (clientServerSession != null) {
            clientServerSession.disconnect();
            clientServerSession = null;
        }
    }

    /**
     * Loads a class by name for the cached HelmClient reference and turns a ClassNotFoundException
     * into a NoClassDefFoundError carrying the same message.
     */
    static Class class$(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

}
