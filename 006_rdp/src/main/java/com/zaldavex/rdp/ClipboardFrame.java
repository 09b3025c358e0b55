/*
 * Shows a window with an editable text area and two buttons for exchanging clipboard text with the
 * viewer. Text pushed in through setClipboardText is remembered in lastText. The send button
 * passes the area's text to the viewer's sendText only when that text differs from lastText.
 * Iconifying the frame disables the viewer's toggle button, and restoring it enables the button
 * again.
 */
package com.zaldavex.rdp;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class ClipboardFrame extends Frame implements ActionListener, WindowListener {

    TextArea textArea;
    Button clearButton;
    Button sendButton;
    RdpViewer viewer;
    /**
     * Starts empty so that an untouched empty area is not sent. A null value blocks sending
     * altogether.
     */
    String lastText = "";

    ClipboardFrame(RdpViewer v) {
        super(v.getClipboardTitle());
        viewer = v;
        GridBagLayout gb = new GridBagLayout();
        this.setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        // The text area spans the whole row and takes all extra height, because the buttons below
        // get weighty 0.
        gbc.weighty = 1.0;
        textArea = new TextArea(5, 40);
        gb.setConstraints(textArea, gbc);
        this.add(textArea);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 45, 5, 15);
        clearButton = new Button(v.getClearTextLabel());
        gb.setConstraints(clearButton, gbc);
        this.add(clearButton);
        clearButton.addActionListener(this);
        gbc.insets = new Insets(5, 15, 5, 45);
        sendButton = new Button(v.getSendTextLabel());
        gb.setConstraints(sendButton, gbc);
        this.add(sendButton);
        sendButton.addActionListener(this);
        this.addWindowListener(this);
        this.pack();
    }

    void setClipboardText(String text) {
        lastText = text;
        textArea.setText(text);
        if (isVisible()) {
            textArea.selectAll();
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == sendButton) {
            // Pressing send twice with the same text sends it only once, because lastText is
            // updated before sendText is called.
            if (lastText != null && !lastText.equals(textArea.getText())) {
                lastText = textArea.getText();
                viewer.sendText(lastText);
            }
        }
        else if (source == clearButton) {
            // Clearing leaves lastText unchanged, so pressing send afterwards sends an empty
            // string if lastText was not empty.
            textArea.setText("");
        }
    }

    public void windowActivated(WindowEvent e) {}

    public void windowClosed(WindowEvent e) {}

    public void windowClosing(WindowEvent e) {
        // Closing only hides the frame, so it can be shown again with its text intact.
        setVisible(false);
    }

    public void windowDeactivated(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {
        viewer.toggleButton.setEnabled(true);
    }

    public void windowIconified(WindowEvent e) {
        viewer.toggleButton.setEnabled(false);
    }

    public void windowOpened(WindowEvent e) {}

}
