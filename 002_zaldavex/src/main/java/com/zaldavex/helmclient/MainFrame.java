/*
 * Main window of the client: a fixed-size frame with a logo, a status line, and File and Help
 * menus whose items forward to the onX handlers. It owns the ConnectDialog, created after the rest
 * of the UI. The connect, disconnect, change-password and exit actions work through that dialog,
 * and HelmClient reads it through the package-visible field. The noExit system property leaves the
 * File menu out and makes onExit return at once.
 */
package com.zaldavex.helmclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;

public class MainFrame extends JFrame {
    private BorderLayout contentLayout = new BorderLayout();
    private BorderLayout panelLayout = new BorderLayout();

	/**
	 * Starts with the not-connected text, and onDisconnect sets it back to that text.
	 */
	JLabel statusLabel = new JLabel();

	//Define menu
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenu helpMenu = new JMenu();

	private JMenuItem connectItem = new JMenuItem();
	private JMenuItem disconnectItem = new JMenuItem();
	/**
	 * Package-visible; it starts disabled, onDisconnect disables it again, and nothing in this
	 * class enables it.
	 */
	JMenuItem changePasswordItem = new JMenuItem();
	private JMenuItem exitItem = new JMenuItem();

	private JMenuItem aboutItem = new JMenuItem();

    private JPanel centerPanel = new JPanel();

	private JLabel logoLabel = new JLabel();
	private JEditorPane noticeEditor = new JEditorPane();

	/**
	 * Created in the constructor only after buildUi returns normally; if buildUi throws, this
	 * stays null.
	 */
	ConnectDialog connectDialog;

    //Construct the frame
    public MainFrame() {
        try {
			buildUi();
			connectDialog = new ConnectDialog(this, Messages.connectDialogTitle, true);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    //Component initialization
    private void buildUi() throws Exception {
		setTitle(Messages.clientTitle);
        getContentPane().setLayout(contentLayout);
		// Both images are looked up relative to the HelmClient class, and the logo file name comes
		// from the loaded Messages bundle, so each language can show its own picture.
		setIconImage(Toolkit.getDefaultToolkit().getImage(HelmClient.class.getResource("logo.gif")));

        this.setJMenuBar(menuBar);
        logoLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(HelmClient.class.getResource(Messages.imageName))));
        centerPanel.setLayout(panelLayout);

        centerPanel.setBorder(BorderFactory.createEmptyBorder(0,1,2,1));
		noticeEditor.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        fileMenu.setText(Messages.fileMenu);
        connectItem.setText(Messages.connectItem);
		connectItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onConnect(actionEvent);
			}
		});
        disconnectItem.setText(Messages.disconnectItem);
		disconnectItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onDisconnect(actionEvent);
			}
		});
		changePasswordItem.setText(Messages.changePassword);
		changePasswordItem.setEnabled(false);
		changePasswordItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onChangePassword(actionEvent);
			}
		});
        exitItem.setText(Messages.exitItem);
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onExit(actionEvent);
			}
		});
		helpMenu.setText(Messages.helpMenu);
		aboutItem.setText(Messages.aboutItem);
		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onAbout(actionEvent);
			}
		});

		statusLabel.setText(Messages.statusNotConnected);
		statusLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		fileMenu.add(connectItem);
		fileMenu.add(disconnectItem);
		fileMenu.add(changePasswordItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(exitItem);
		// Boolean.getBoolean is true only when the system property noExit equals "true", ignoring
		// case, as with -DnoExit=true; in that case the File menu is built but never added.
		if(!Boolean.getBoolean("noExit"))
			menuBar.add(fileMenu);

		helpMenu.add(aboutItem);
        menuBar.add(helpMenu);

        getContentPane().add(statusLabel, BorderLayout.SOUTH);
		centerPanel.add(logoLabel, BorderLayout.CENTER);
        getContentPane().add(centerPanel, BorderLayout.CENTER);

		// The size is fixed and resizing is turned off; HelmClient centres the window based on
		// this size.
		setSize(new Dimension(508, 376));
		setResizable(false);
    }

	private void onAbout(ActionEvent actionEvent) {
		JOptionPane.showMessageDialog(this, new AboutPanel(), Messages.aboutItem, JOptionPane.PLAIN_MESSAGE);
	}

    /**
     * Disables password change, asks the dialog to disconnect, then restores the not-connected
     * status text.
     */
    private void onDisconnect(ActionEvent actionEvent) {
    	changePasswordItem.setEnabled(false);
		connectDialog.disconnect();
		statusLabel.setText(Messages.statusNotConnected);
    }

	private void onChangePassword(ActionEvent actionEvent) {
		new PasswordDialog2(this, connectDialog, Messages.changePassword, true).setVisible(true);
	}

	void onExit(ActionEvent actionEvent) {
		if(Boolean.getBoolean("noExit"))
			return;
		
		// Only a Yes answer disconnects and ends the JVM with status 0; No, or closing the prompt,
		// leaves the client running.
		if(JOptionPane.showConfirmDialog(this, Messages.msgConfirmExit, Messages.exitItem, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			connectDialog.disconnect();
			System.exit(0);
		}
    }

	/**
	 * HelmClient also calls this with a null event right after the frame is shown; the event
	 * argument is ignored.
	 */
	void onConnect(ActionEvent actionEvent) {
		connectDialog.show();
	}
}
