package applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stands in for the browser's Java plug-in, which no longer exists: runs one applet in a window
 * with what the server's page gives it (the applet tag's code and codebase, and its param
 * elements), and does the host's part and no more. What the applet asks of the page
 * (showDocument, e.g. a javascript: URL) is printed.
 * <p>
 * java applet.AppletWindow CLASS CODEBASE [NAME=VALUE ...]
 */
public class AppletWindow extends Frame implements AppletStub, AppletContext {
    private Applet applet;
    private URL codeBase;
    private Map params;
    private Map streams = new HashMap();

    public static void main(String[] args) throws Exception {
	if (args.length < 2) {
	    System.err.println("usage: java applet.AppletWindow CLASS CODEBASE [NAME=VALUE ...]");
	    System.exit(2);
	}
	Map params = new HashMap();
	for (int i = 2; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    params.put(args[i].substring(0, eq).toUpperCase(), args[i].substring(eq + 1));
	}
	Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
	new AppletWindow(applet, new URL(args[1]), params).setVisible(true);
    }

    public AppletWindow(Applet applet, URL codeBase, Map params) {
	super(applet.getClass().getName());
	this.applet = applet;
	this.codeBase = codeBase;
	this.params = params;
	applet.setStub(this);
	add(applet, BorderLayout.CENTER);
	setSize(500, 320);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		AppletWindow.this.applet.stop();
		AppletWindow.this.applet.destroy();
		dispose();
		System.exit(0);
	    }
	});
	applet.init();
	applet.start();
    }

    public boolean isActive() {
	return isDisplayable();
    }

    public URL getDocumentBase() {
	return codeBase;
    }

    public URL getCodeBase() {
	return codeBase;
    }

    /** Param names are matched without regard to case, as the browsers did. */
    public String getParameter(String name) {
	return (String) params.get(name.toUpperCase());
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
	setSize(width, height);
    }

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	return name.equals(getParameter("NAME")) ? applet : null;
    }

    public Enumeration getApplets() {
	return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
	System.out.println("page: " + url);
    }

    public void showDocument(URL url, String target) {
	System.out.println("page (" + target + "): " + url);
    }

    public void showStatus(String status) {
	System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
	streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }
}
