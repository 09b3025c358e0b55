package com.zaldavex.rdp;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Shows the remote desktop and sends the pointer and keys typed on it to the target machine while
 * inputEnabled is set (the Disable/Enable Control button).
 */
class DesktopCanvas extends Canvas implements MouseListener, MouseMotionListener, KeyListener {

    static boolean inputEnabled = true;
    RdpViewer viewer;
    BufferedImage screen;

    DesktopCanvas(RdpViewer viewer, int width, int height) {
        this.viewer = viewer;
        screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        setSize(width, height);
        // Tab goes to the target machine instead of moving the focus
        setFocusTraversalKeysEnabled(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
    }

    public Dimension getPreferredSize() {
        return new Dimension(screen.getWidth(), screen.getHeight());
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        g.drawImage(screen, 0, 0, null);
    }

    /**
     * A large rectangle is on its way: the wait cursor shows until it is drawn.
     */
    void beginLargeUpdate() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    void draw(Image image, int x, int y) {
        Graphics g = screen.getGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
        setCursor(Cursor.getDefaultCursor());
        repaint(x, y, image.getWidth(null), image.getHeight(null));
    }

    void send(InputEvent e) {
        RdpConnection connection = viewer.connection;
        if (connection == null) {
            return;
        }
        try {
            synchronized (connection) {
                if (e instanceof MouseEvent) {
                    connection.sendMouseEvent((MouseEvent) e);
                } else {
                    connection.sendKeyEvent((KeyEvent) e);
                }
            }
        } catch (IOException ex) {
            viewer.status(RdpMsg.connectionFailed);
        }
    }

    public void mousePressed(MouseEvent e) {
        requestFocus();
        send(e);
    }

    public void mouseReleased(MouseEvent e) {
        send(e);
    }

    public void mouseMoved(MouseEvent e) {
        send(e);
    }

    public void mouseDragged(MouseEvent e) {
        send(e);
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void keyPressed(KeyEvent e) {
        send(e);
    }

    public void keyReleased(KeyEvent e) {
        send(e);
    }

    public void keyTyped(KeyEvent e) {
        send(e);
    }
}
