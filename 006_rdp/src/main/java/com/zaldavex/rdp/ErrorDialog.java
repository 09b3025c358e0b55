/*
 * Shows an error window with a message, an optional prompt line, an OK button and, when type is 0,
 * a Cancel button. The text is either passed in directly or, when the message is empty, picked
 * from the RetryCounter's kind, which also sets the retry prompt. Pressing either button hides the
 * window and, if a RetryCounter was given, reports its kind to the viewer's watchdog. OK on a type
 * 0 dialog also closes the viewer's session and starts its thread again.
 */
package com.zaldavex.rdp;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ErrorDialog extends Frame implements ActionListener { 
	
	Button          okButton;
	Button          cancelButton;
	Label           messageLabel;
	Label           detailLabel;
	String          message;
	String          promptText;
	RetryCounter    error;
	RdpViewer       viewer;
	int 			type;

	/** Creates a new instance of ErrorDialog */
	ErrorDialog(RdpViewer viewer, String message, String promptText,
			    RetryCounter error, int type) {
		super("Error!");
		this.viewer = viewer;
		this.type = type;
		// An explicit message takes priority, and the given prompt is kept only alongside it;
		// otherwise both texts come from the error kind.
		if ((message != null) && !message.equals("")) {
			this.message = message;
			if ((promptText != null) && !promptText.equals(""))
				this.promptText = promptText;
		}
		else if (error != null) {
			// Kept so that actionPerformed can report this kind to the watchdog.
			this.error = error;
			chooseMessage();
		}
		GridBagLayout      layoutManager = new GridBagLayout();
		setLayout(layoutManager);
		GridBagConstraints constraints = new GridBagConstraints();

		// Display error message.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// With gridwidth REMAINDER each label gets its own row, and weighty 1 gives spare height
		// to the labels rather than the buttons.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1;
		messageLabel = new Label(this.message, Label.LEFT);
		messageLabel.setFont(new Font("Courier",Font.BOLD,12));
		constraints.insets = new Insets(10, 15, 0, 15);
		layoutManager.setConstraints(messageLabel, constraints);
		add(messageLabel);

		// Display prompt if needed.
		if (this.promptText != null) {
			// The zero top inset places the prompt directly under the message.
			constraints.insets = new Insets(0, 15, 5, 15);
			detailLabel = new Label(this.promptText, Label.LEFT);
			detailLabel.setFont(new Font("Courier",Font.BOLD,12));
			layoutManager.setConstraints(detailLabel, constraints);
			add(detailLabel);
		}

		// Add buttons.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Buttons share one row (gridwidth 1) and get no spare height (weighty 0).
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		// Type 0 uses lopsided insets so OK and Cancel sit side by side, type 2 squeezes a lone OK
		// between 165-pixel margins, and other types use 65 on each side.
		switch(type) {
		case 0:
			constraints.insets = new Insets(5, 45, 5, 15);
			break;
		case 2:
			constraints.insets = new Insets(5, 165, 5, 165);
			break;
		default:
			constraints.insets = new Insets(5, 65, 5, 65);
			break;
		} 
		okButton = new Button("  OK  ");
		layoutManager.setConstraints(okButton, constraints);
		add(okButton);
		okButton.addActionListener(this);
		// Only type 0 gets Cancel, with insets mirroring OK's.
		if (type == 0) {
			constraints.insets = new Insets(5, 15, 5, 45);
			cancelButton = new Button("Cancel");
			layoutManager.setConstraints(cancelButton, constraints);
			add(cancelButton);
			cancelButton.addActionListener(this);
		}

		// Show dialog.
		setVisible(true);
		setResizable(false);
		setBackground(Color.lightGray);
		setLocation(300,300);
		// Only type 1 is retitled; every other type keeps "Error!".
		switch(type) {
		case 1:
			setTitle("Security Alert!");
			break;
		default:
			break;
		} 
		this.pack();
	}

	// ////////////////////////////////////
	// Interface ActionListener
	// ////////////////////////////////////
	/** Respond to user event. */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		// Runs for both buttons, before the window hides.
		if (error != null)
			viewer.watchdog.notifyAction(error.kind);
		setVisible(false);
		// Cancel, or OK on any type other than 0, only hides the window.
		if ((source == okButton) && (type == 0)) {
			viewer.closeSession();
			viewer.startThread();
		}
	}

	/** Choose message and prompt depending on the error kind. */
	private void chooseMessage() {
		// Every kind gets this prompt; kind 0 then returns, leaving the message unset.
		promptText = "Do you want to retry?"; // Default prompt.
		switch(error.kind) {
		case 0:
			return;
		case 1:
		// For example, kind 128 gets the remote-server timeout text, kind 8 gets the
		// receiving-data text, and an unlisted kind such as 512 falls through to the generic text.
		case 128:
		case 256:
			message = "Connection timed out, remote server not responding.";
			break;
		case 2:
			message = "Relay server not responding.";
			break;
		case 4:
		case 8:
		case 16:
		case 32:
		case 64:
			message = "Connection timed out when receiving data from the server.";
			break;
		case 1024:
			message = "Target machine not responding.";
			break;
		case 4096:
			message = "A fatal network error has occured.";
			break;
		default:
			message = "Connection timed out."; 
			break;
		}
	}
}
