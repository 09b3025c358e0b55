/*
 * Shows the USB key details that the caller supplies, asks for a PIN, and on OK signs the stored
 * challenge through AgentBridge.signChallenge. The caller fills the device fields and calls
 * setChallenge, then calls requestSignature. If an earlier OK succeeded, requestSignature re-signs
 * silently with the PIN still in the field; otherwise it shows the dialog. In a modal dialog, show
 * blocks until onOk or onCancel hides it. The fields cancelled, pinVerified and signature are how
 * the button handlers pass their result back to requestSignature.
 */
package com.zaldavex.helmclient;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordDialog extends JDialog {
    
    private BorderLayout outerLayout = new BorderLayout();
    private BorderLayout contentLayout = new BorderLayout();
    private GridBagLayout formLayout = new GridBagLayout();

    private JPanel mainPanel = new JPanel();
    private JPanel formPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();

    private JLabel deviceNameLabel = new JLabel(Messages.certificateOwnerLabel);
    private JLabel deviceIdLabel = new JLabel(Messages.emailLabel);
    private JLabel deviceInfoLabel = new JLabel(Messages.issuerLabel);
    private JLabel pinLabel = new JLabel(Messages.passwordLabel);

    private JTextField deviceNameField = new JTextField();
    private JTextField deviceIdField = new JTextField();
    private JTextField deviceInfoField = new JTextField();
    private JPasswordField pinField = new JPasswordField();

    private JButton okButton = new JButton(Messages.okButton);
    private JButton cancelButton = new JButton(Messages.cancelButton);
    
    /**
     * Starts true and is set to true again before each show. Only a successful onOk clears it, so
     * closing the window any other way counts as a cancel.
     */
    private boolean cancelled = true;
    /**
     * Set after a signing on OK succeeds. It is cleared by Cancel or when a silent re-sign fails.
     * While it is true, requestSignature reuses the PIN left in pinField.
     */
    private boolean pinVerified;
    private String challenge;
    private String signature;
    
    /**
     * 构造函数. 
     */
    public PasswordDialog() {
        // With no owner and modal set to false, show does not block. requestSignature then reads
        // cancelled right after showing and returns null.
        this(null, "", false);
    }

    /**
     * 构造函数. 
     * @param owner 父窗口
     * @param title 窗口标题
     * @param modal 是否模式窗口
     */
    public PasswordDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        // A layout exception is only printed, and the dialog is still built.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildLayout() throws Exception {
        // The three device fields are read-only. Only the setters fill them.
        deviceNameField.setEditable(false);
        deviceIdField.setEditable(false);
        deviceInfoField.setEditable(false);
        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });

        formPanel.setLayout(formLayout);
        // There are four rows. Labels sit in column 0 with weightx 0, and fields sit in column 1
        // with weightx 1.0, so the fields take all the extra width.
        formPanel.add(deviceNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 10, 0), 0, 0));
        formPanel.add(deviceNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(deviceIdLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 10, 0), 0, 0));
        formPanel.add(deviceIdField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(deviceInfoLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 10, 0), 0, 0));
        formPanel.add(deviceInfoField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(pinLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 10, 0), 0, 0));
        formPanel.add(pinField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        mainPanel.setLayout(outerLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Display type dialog at the center of the screen
        Dimension preferredSize = new Dimension(380, 218);
        // The 380x218 size is capped to the screen and then centred. On a 1024x768 screen the
        // location is ((1024-380)/2, (768-218)/2) = (322, 275).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (preferredSize.height > screenSize.height){
            preferredSize.height = screenSize.height;
        }
        if (preferredSize.width > screenSize.width){
            preferredSize.width = screenSize.width;
        }
        setLocation((screenSize.width - preferredSize.width) / 2, 
                (screenSize.height - preferredSize.height) / 2);

        getContentPane().setLayout(contentLayout);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // With OK as the default button, pressing Enter in the PIN field triggers onOk.
        getRootPane().setDefaultButton(okButton);

        // Size dialog but make sure it isn't too big
        setSize(preferredSize);
        setResizable(false);
        getRootPane().setDefaultButton(okButton);
    }

    public void setDeviceName(String deviceName) {
        deviceNameField.setText(deviceName);
    }

    public void setDeviceId(String deviceId) {
        deviceIdField.setText(deviceId);
    }

    public void setDeviceInfo(String deviceInfo) {
        deviceInfoField.setText(deviceInfo);
    }

    public String getPin() {
        // The PIN is trimmed, so leading and trailing spaces the user types are not sent.
        return new String(pinField.getPassword()).trim();
    }

    /**
     * @return 用户是否取消操作
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
    /**
     * @return challenge的签名, 用户取消时为null
     */
    public String requestSignature() {
        // 如果Pin码已经通过认证直接签名即可
        if (pinVerified) {
            // This is the silent path: sign with the PIN from the earlier successful OK. Any
            // non-zero result clears pinVerified and falls through to showing the dialog.
            String[] values = new String[1];
            if (AgentBridge.signChallenge(challenge, getPin(), values) == 0) {
                return values[0];
            } else {
                pinVerified = false;
            }
        }
        // 等待用户认证
        this.cancelled = true;
        // When this returns, onOk has either stored signature and cleared cancelled, or the dialog
        // was cancelled or closed.
        this.show();
        if (isCancelled()) {
            return null;
        }
        return signature;
    }

    private void onOk(ActionEvent e) {
        try {
            String[] values = new String[1];
            // The exit code picks the branch. 0 stores the signature and -3 shows the insert-key
            // message. -2 shows the wrong-password message, and any other code, ERR_IO included,
            // shows a system error. Every failure branch returns with the dialog still open, so
            // the user can retry.
            switch (AgentBridge.signChallenge(challenge, getPin(), values)) {
            case 0 :
                signature = values[0];
                break;
            case AgentBridge.ERR_LOCKED :
                JOptionPane.showMessageDialog(this, Messages.msgInsertUsbKey, 
                        Messages.msgError, JOptionPane.ERROR_MESSAGE );
                return;
            case AgentBridge.ERR_WRONG_PIN :
                JOptionPane.showMessageDialog(this, Messages.msgInvalidPassword, 
                        Messages.msgError, JOptionPane.ERROR_MESSAGE );
                return;
            default :
                JOptionPane.showMessageDialog(this, Messages.msgSystemError, 
                        Messages.msgError, JOptionPane.ERROR_MESSAGE );
                return;
            }
        } catch (Exception err) {
            err.printStackTrace();
            JOptionPane.showMessageDialog(this, err.getMessage(), Messages.msgError, 
                    JOptionPane.ERROR_MESSAGE );
            return;
        }
        // This is reached only from case 0. The dialog is marked verified and not cancelled before
        // hide, so requestSignature returns the signature.
        this.pinVerified = true;
        this.cancelled = false;
        hide();
    }

    private void onCancel(ActionEvent e) {
        // Clearing pinVerified makes the next requestSignature show the dialog again instead of
        // reusing the PIN.
        this.cancelled = true;
        this.pinVerified = false;
        hide();
    }

}
