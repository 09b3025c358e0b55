package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stands in for the browser's Java plug-in, which no longer exists: runs one applet in a window
 * with the parameters and document base a page would give it, and a status bar. Like a plug-in,
 * it takes the javascript: URLs an applet shows (the page's script would run them) and prints them.
 * <p>
 * Run: java -cp target/classes plugin.AppletWindow CLASS DOCUMENT_URL WIDTH HEIGHT [NAME=VALUE...]
 */
public class AppletWindow extends Frame implements AppletStub, AppletContext {
    public final Applet applet;
    public final Label statusBar = new Label();
    private final URL documentBase;
    private final Map<String, String> parameters;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

    public AppletWindow(Applet applet, URL documentBase, int width, int height, Map<String, String> parameters) {
        super(applet.getClass().getName());
        this.applet = applet;
        this.documentBase = documentBase;
        this.parameters = parameters;
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(width, height));
        add(applet, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                AppletWindow.this.applet.stop();
                AppletWindow.this.applet.destroy();
                dispose();
            }
        });
        applet.init();
        pack();
        setVisible(true);
        applet.start();
    }

    public boolean isActive() {
        return isVisible();
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return documentBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(parameters.get("NAME")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        statusBar.setText(status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    /** The javascript: protocol: such a URL names a call of the page's script, nothing to open. */
    static final URLStreamHandler JAVASCRIPT = new URLStreamHandler() {
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("a script call, run by the page: " + url);
        }
    };

    public static void main(String[] args) throws Exception {
        URL.setURLStreamHandlerFactory(protocol -> "javascript".equals(protocol) ? JAVASCRIPT : null);
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletWindow(applet, new URL(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), parameters);
    }
}
