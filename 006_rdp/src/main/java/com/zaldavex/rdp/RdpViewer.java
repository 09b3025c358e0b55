package com.zaldavex.rdp;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * The remote-desktop viewer applet. Parameters: CONNECTION, the connection string the portal page
 * writes (JspHelper.appRdp), which the tunnel connector takes to the relay and on to the agent on
 * the target machine; LANGUAGE, en (default) or cn.
 * <p>
 * Its session thread connects, asks for the remote-control password, shows the desktop and reads
 * the agent's messages; the watchdog asks whether to retry when a wait takes too long.
 */
public class RdpViewer extends Applet implements Runnable, ActionListener {

    /** Set when the host gives the applet a context whose status bar shows messages. */
    boolean hasAppletContext;
    /** Set once the desktop shows; input is sent only then. */
    boolean detailsShown;
    /** The code of the error that ended the last session (0 for none), sent to the agent. */
    int errorCode;
    PasswordPanel connectPanel;
    DesktopCanvas display;
    Component toggleButton;
    Watchdog watchdog;
    RdpConnection connection;
    ClipboardFrame clipboard;
    Button ctrlAltDelButton;
    Button refreshButton;
    Button controlButton;
    Button okButton;
    Label statusLabel;
    Component shown;
    Thread thread;

    public void init() {
        hasAppletContext = getAppletContext() != null;
        setLayout(new BorderLayout());
        connectPanel = new PasswordPanel(this);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        toggleButton = addButton(buttons, RdpMsg.textClipboard);
        ctrlAltDelButton = addButton(buttons, RdpMsg.simulateCtrlAltDel);
        refreshButton = addButton(buttons, RdpMsg.refresh);
        controlButton = addButton(buttons, RdpMsg.disableControl);
        okButton = addButton(buttons, RdpMsg.ok);
        statusLabel = new Label(RdpMsg.connecting);
        buttons.add(statusLabel);
        add(buttons, BorderLayout.NORTH);
        clipboard = new ClipboardFrame(this);
        watchdog = new Watchdog();
        setControls(false);
    }

    public void start() {
        if (thread == null) {
            startThread();
        }
    }

    public void destroy() {
        closeSession();
    }

    String readParameter(String name) {
        String value = getParameter(name);
        return value == null ? null : value.trim();
    }

    void startThread() {
        status(RdpMsg.connecting);
        thread = new Thread(this, "RdpViewer");
        thread.start();
    }

    /**
     * Ends the session: the thread of a closed session reports nothing more.
     */
    void closeSession() {
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        watchdog.timers.clearTimers();
        detailsShown = false;
        setControls(false);
        RdpConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        try {
            watchdog.timers.addTimerForFlags(2);
            RdpConnection c = new RdpConnection(this, getCodeBase(), readParameter("CONNECTION"));
            connection = c;
            if (me != thread) {
                c.close();
                return;
            }
            if (!c.sendConnectRequest()) {
                throw new RdpError(RdpMsg.connectToHostFailed, RdpException.SESSION_CONNECT);
            }
            watchdog.timers.removeTimers(2);
            byte[] challenge = new byte[16];
            int result = -1;
            while (result != 0) {
                watchdog.timers.addTimerForFlags(1024);
                int status = c.handshake();
                watchdog.timers.removeTimers(1024);
                if (status != 0) {
                    throw new RdpError(RdpMsg.connectToHostFailed, RdpException.SESSION_CONNECT);
                }
                synchronized (connectPanel) {
                    show(connectPanel);
                    connectPanel.passwordField.requestFocus();
                    connectPanel.wait();
                }
                if (c.prepareKeys(challenge) != 0) {
                    continue;
                }
                result = c.authenticate(challenge);
                if (result != 0) {
                    connectPanel.setStatus(RdpMsg.authenticationFailedShort + RdpMsg.retryPrompt, true);
                }
            }
            connectPanel.setStatus(RdpMsg.authenticationOk, false);
            display = new DesktopCanvas(this, c.screenWidth, c.screenHeight);
            ScrollPane scroller = new ScrollPane();
            scroller.add(display);
            show(scroller);
            watchdog.timers.addTimerForFlags(4);
            synchronized (c) {
                c.sendUpdateRequest(0, 0, c.screenWidth, c.screenHeight, false, true);
            }
            DisplayHost images = new DisplayHost(c.input);
            while (c.readUpdate()) {
                if (c.messageType == RdpConnection.MSG_FRAMEBUFFER_UPDATE) {
                    // the count of rectangles; each follows with its own header and PNG image
                    c.inPos = 4;
                    c.rectCount = c.readUInt16();
                    for (int i = 0; i < c.rectCount; i++) {
                        if (!c.readFramebufferUpdate()) {
                            throw new RdpError("Invalid URD message type! " + c.messageType, 0x40000005);
                        }
                        display.draw(images.readImage(), c.rectX, c.rectY);
                    }
                    watchdog.timers.removeTimers(4);
                    if (!detailsShown) {
                        detailsShown = true;
                        setControls(true);
                        display.requestFocus();
                    }
                    synchronized (c) {
                        c.sendUpdateRequest(0, 0, c.screenWidth, c.screenHeight, true, false);
                    }
                } else if (c.messageType == RdpConnection.MSG_CLIPBOARD_TEXT) {
                    clipboard.setClipboardText(c.readString());
                }
            }
            // the agent ended the session
            if (me == thread) {
                closeSession();
                status(RdpMsg.goodbyeMessage);
            }
        } catch (InterruptedException e) {
            // closeSession ended the wait for the password
            return;
        } catch (IOException e) {
            if (me == thread) {
                fail(e);
            }
        }
    }

    void fail(IOException e) {
        closeSession();
        if (e instanceof RdpException) {
            errorCode = ((RdpException) e).getCode();
            status(e.toString());
            new ErrorDialog(this, e.toString(), null, null, e instanceof FatalRdpError ? 2 : 0);
        } else {
            status(RdpMsg.connectionLostRetry);
            new ErrorDialog(this, RdpMsg.connectionLostRetry, null, null, 0);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        RdpConnection c = connection;
        if (source == toggleButton) {
            clipboard.setVisible(!clipboard.isVisible());
        } else if (source == okButton) {
            closeSession();
            status(RdpMsg.goodbyeMessage);
        } else if (source == controlButton) {
            DesktopCanvas.inputEnabled = !DesktopCanvas.inputEnabled;
            setControls(detailsShown);
        } else if (c != null) {
            try {
                synchronized (c) {
                    if (source == refreshButton) {
                        c.sendUpdateRequest(0, 0, c.screenWidth, c.screenHeight, false, false);
                    } else if (source == ctrlAltDelButton && DesktopCanvas.inputEnabled) {
                        c.eventLength = 0;
                        c.bufferKeyEvent(65507, true);
                        c.bufferKeyEvent(65513, true);
                        c.bufferKeyEvent(65535, true);
                        c.bufferKeyEvent(65535, false);
                        c.bufferKeyEvent(65513, false);
                        c.bufferKeyEvent(65507, false);
                        c.flushPending();
                    }
                }
            } catch (IOException ex) {
                status(RdpMsg.connectionFailed);
            }
        }
    }

    /**
     * Tab was typed on the desktop: the focus stays there.
     */
    void setTabEvent() {
        if (display != null) {
            display.requestFocus();
        }
    }

    void sendText(String text) {
        RdpConnection c = connection;
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.sendClipboardText(text);
            }
        } catch (IOException e) {
            status(RdpMsg.connectionFailed);
        }
    }

    String getClipboardTitle() {
        return RdpMsg.clipboardLabel;
    }

    String getClearTextLabel() {
        return RdpMsg.clearText;
    }

    String getSendTextLabel() {
        return RdpMsg.sendText;
    }

    void status(String message) {
        statusLabel.setText(message);
        if (hasAppletContext) {
            getAppletContext().showStatus(message);
        }
        validate();
    }

    private Button addButton(Panel panel, String label) {
        Button button = new Button(label);
        button.addActionListener(this);
        panel.add(button);
        return button;
    }

    private void setControls(boolean connected) {
        ctrlAltDelButton.setEnabled(connected && DesktopCanvas.inputEnabled);
        refreshButton.setEnabled(connected);
        controlButton.setEnabled(connected);
        controlButton.setLabel(DesktopCanvas.inputEnabled ? RdpMsg.disableControl : RdpMsg.enableControl);
        if (connected) {
            status(DesktopCanvas.inputEnabled ? RdpMsg.connectedControlEnabled : RdpMsg.connectedControlDisabled);
        }
    }

    private void show(Component component) {
        if (shown != null) {
            remove(shown);
        }
        shown = component;
        add(component, BorderLayout.CENTER);
        validate();
    }

    /**
     * Asks whether to retry when a wait armed on its timers (a RetryCounter kind) takes too long;
     * one question a kind at a time, until the user answers it.
     */
    class Watchdog implements TimeElapsedListener {
        TimerManager timers = new TimerManager(1000);
        int asking;

        Watchdog() {
            timers.addListener(this);
        }

        public synchronized void timeElapsed(RetryCounter counter) {
            if ((asking & counter.kind) == 0) {
                asking |= counter.kind;
                new ErrorDialog(RdpViewer.this, null, null, counter, 0);
            }
        }

        synchronized void notifyAction(int kind) {
            asking &= ~kind;
        }
    }
}
