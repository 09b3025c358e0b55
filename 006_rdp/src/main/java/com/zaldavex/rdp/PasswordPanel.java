/*
 * Builds a password prompt panel whose texts come from RdpMsg, in the language named by the
 * viewer's LANGUAGE parameter. Pressing Enter in the field, the connect button or the cancel
 * button calls notifyAll on the panel. This wakes any thread waiting on the panel's monitor, and
 * that thread then reads the field itself. Cancel empties the field first. setStatus shows text in
 * the status row, mirrors it to the applet status bar when there is an applet context, and can
 * wipe the typed password.
 */
package com.zaldavex.rdp;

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

class PasswordPanel extends Panel implements ActionListener {

    Label titleLabel;
    Label subtitleLabel;
    Label statusLabel;
    Label promptLabel;
    TextField passwordField;
    Button okButton;
    Button clearButton;
    RdpViewer viewer;

    public PasswordPanel(RdpViewer v) {
        viewer = v;
        String param = viewer.readParameter("LANGUAGE");
        if (param == null) {
            param = "en";
        }
        // The language is set before any label reads its RdpMsg text.
        RdpMsg.setLanguage(param);
        titleLabel = new Label(RdpMsg.remoteDesktop
                               + RdpMsg.emptyText
                               + RdpMsg.authorization,
                               Label.CENTER);
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 18));
        subtitleLabel = new Label(RdpMsg.authentication, Label.CENTER);
        subtitleLabel.setFont(new Font("Helvetica", Font.BOLD, 18));
        promptLabel = new Label(RdpMsg.passwordLabel, Label.CENTER);
        passwordField = new TextField(10);
        passwordField.setEchoChar('*');
        okButton = new Button(RdpMsg.connect);
        clearButton = new Button(RdpMsg.cancel);
        statusLabel = new Label("", Label.CENTER);
        statusLabel.setFont(new Font("Courier", Font.BOLD, 12));
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gb);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(titleLabel, gbc);
        this.add(titleLabel);
        gb.setConstraints(subtitleLabel, gbc);
        this.add(subtitleLabel);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(statusLabel, gbc);
        this.add(statusLabel);
        // The prompt and the field share one row: the prompt takes one cell and the field ends the
        // row.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gb.setConstraints(promptLabel, gbc);
        this.add(promptLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(passwordField, gbc);
        this.add(passwordField);
        // Both buttons get 40 pixels of extra width and 10 of extra height. The cancel button also
        // gets a 20 pixel gap to its left.
        gbc.ipady = 10;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.ipadx = 40;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gb.setConstraints(okButton, gbc);
        this.add(okButton);
        gbc.ipady = 10;
        gbc.insets = new Insets(10, 20, 0, 0);
        gbc.ipadx = 40;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gb.setConstraints(clearButton, gbc);
        this.add(clearButton);
        clearButton.addActionListener(this);
        passwordField.addActionListener(this);
        okButton.addActionListener(this);
        passwordField.requestFocus();
    }

    public synchronized void actionPerformed(ActionEvent e) {
        if (e.getSource() == clearButton) {
            // Cancel empties the field before waking waiters, so they find no password after a
            // cancel.
            passwordField.setText(null);
        }
        // Every action wakes waiters, including cancel. notifyAll needs the monitor that this
        // synchronized method holds.
        notifyAll();
    }

    /**
     * With reset the typed password is cleared. The applet status bar gets the message too when
     * viewer.hasAppletContext is set.
     */
    public void setStatus(String message, boolean reset) {
        statusLabel.setText(message);
        if (viewer.hasAppletContext) {
            viewer.getAppletContext().showStatus(message);
        }
        if (reset) {
            passwordField.setText("");
        }
    }

}
