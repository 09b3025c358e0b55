package com.zaldavex.helmclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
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

public class PasswordDialog2 extends JDialog {
    private BorderLayout rootLayout = new BorderLayout();
    private BorderLayout contentLayout = new BorderLayout();
    private GridBagLayout formLayout = new GridBagLayout();
    private JPanel rootPanel = new JPanel();
    private JPanel formPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel oldPasswordLabel = new JLabel(Messages.oldPasswordLabel);
    private JLabel newPasswordLabel = new JLabel(Messages.newPasswordLabel);
    private JLabel confirmLabel = new JLabel(Messages.confirmPasswordLabel);
    private JPasswordField oldPasswordField = new JPasswordField();
    private JPasswordField newPasswordField = new JPasswordField();
    private JPasswordField confirmField = new JPasswordField();
    private JButton okButton = new JButton(Messages.okButton);
    private JButton cancelButton = new JButton(Messages.cancelButton);
    private ConnectDialog connectDialog;

    public PasswordDialog2(Frame frame, ConnectDialog connectDialog, String title, boolean modal) {
        super(frame, title, modal);
        this.connectDialog = connectDialog;

        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() throws Exception {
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
        formPanel.add(oldPasswordLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 20, 10, 2), 0, 0));
        formPanel.add(oldPasswordField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(newPasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 20, 10, 2), 0, 0));
        formPanel.add(newPasswordField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 0, 10, 30), 0, 0));
        formPanel.add(confirmLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 20, 5, 2), 0, 0));
        formPanel.add(confirmField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                              GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
                              new Insets(0, 0, 5, 30), 0, 0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        rootPanel.setLayout(rootLayout);
        rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rootPanel.add(formPanel, BorderLayout.CENTER);
        rootPanel.add(buttonPanel, BorderLayout.SOUTH);

        Dimension size = new Dimension(380, 218);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (size.height>screenSize.height)
            size.height = screenSize.height;
        if (size.width>screenSize.width)
            size.width = screenSize.width;

        setLocation((screenSize.width-size.width)/2,(screenSize.height-size.height)/2);

        getContentPane().setLayout(contentLayout);
        getContentPane().add(rootPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);
        setSize(size);
        setResizable(false);
        getRootPane().setDefaultButton(okButton);
    }

    private void onOk(ActionEvent e) {
        String oldPassword = new String(oldPasswordField.getPassword()).trim();
        String newPassword = new String(newPasswordField.getPassword()).trim();
        String confirm = new String(confirmField.getPassword()).trim();

        if (oldPassword.length()==0) {
            JOptionPane.showMessageDialog(this,
                                          Messages.msgOldPasswordRequired,
                                          Messages.msgError, JOptionPane.ERROR_MESSAGE);
            oldPasswordField.requestFocus();
            return;
        } else if (newPassword.length()==0) {
            JOptionPane.showMessageDialog(this,
                                          Messages.msgNewPasswordRequired,
                                          Messages.msgError, JOptionPane.ERROR_MESSAGE);
            newPasswordField.requestFocus();
            return;
        } else if (!newPassword.equals(confirm)) {
            JOptionPane.showMessageDialog(this,
                                          Messages.msgPasswordMismatch,
                                          Messages.msgError, JOptionPane.ERROR_MESSAGE);
            confirmField.requestFocus();
            return;
        } else if (connectDialog.changePassword(this, oldPassword, newPassword)) {
            dispose();
        }
    }

    private void onCancel(ActionEvent e) {
        dispose();
    }
}
