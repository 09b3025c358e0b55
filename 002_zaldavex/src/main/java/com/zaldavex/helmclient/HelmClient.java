/*
 * Entry point that sets the system look and feel, creates the MainFrame, centres it, shows it and
 * opens the connect dialog straight away. Other code can then query the connection state through
 * the delegating accessors, which read the frame's connectDialog field.
 */
package com.zaldavex.helmclient;

import com.zaldavex.vpnclient.ConnectionInfo;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class HelmClient {
	private final static String appDataPath = System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "zaldavex";

	MainFrame mainFrame;

    public HelmClient() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) {
        	e.printStackTrace();
        }

		mainFrame = new MainFrame();
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Clamping the frame to the screen keeps the offsets from going negative; for example, a
        // 508x376 frame on a 1024x768 screen lands at (258, 196).
        Dimension frameSize = mainFrame.getSize();
        if(frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if(frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        mainFrame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		// The close button does nothing by itself, so closing the window goes through onExit,
		// which asks for confirmation and does nothing when the noExit property is set.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				mainFrame.onExit(null);
			}
		});
		mainFrame.setVisible(true);
		mainFrame.onConnect(null);
    }

    //Main method
    public static void main(String[] args) {
		new HelmClient();
    }

	public boolean isConnected() {
		return mainFrame.connectDialog.isConnected();
	}

	public boolean isPortConflict() {
		return mainFrame.connectDialog.hasPortConflict();
	}

	public ConnectionInfo getBindingInfo() {
		return mainFrame.connectDialog.getSessionInfo();
	}

	public void hide() {
		mainFrame.setVisible(false);
	}

	public void exit() {
		mainFrame.onExit(null);
	}
}
