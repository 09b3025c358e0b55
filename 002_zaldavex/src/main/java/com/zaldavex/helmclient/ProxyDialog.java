/*
 * Edits an HTTP proxy host and port, saves them in the configuration that VpnClient loads and
 * saves, and applies them as JVM-wide system properties. The constructor loads the saved host and
 * port into the fields and applies them right away. Building the dialog therefore sets or clears
 * the proxy properties before it is ever shown. OK applies and saves the fields, while Cancel only
 * hides the dialog.
 */
package com.zaldavex.helmclient;

import com.zaldavex.vpnclient.VpnClient;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyDialog extends JDialog {
    
    private BorderLayout outerLayout = new BorderLayout();
    private BorderLayout contentLayout = new BorderLayout();
    private GridBagLayout formLayout = new GridBagLayout();

    private JPanel mainPanel = new JPanel();
    private JPanel formPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();

    private JLabel proxyLabel = new JLabel(Messages.proxyServerLabel);
    private JLabel portLabel = new JLabel(Messages.portLabel);
    private JLabel userLabel = new JLabel(Messages.userIdLabel);
    private JLabel passwordLabel = new JLabel(Messages.passwordLabel);
    private JLabel realmLabel = new JLabel(Messages.realmLabel);

    private JTextField proxyField = new JTextField();
    private JTextField portField = new JTextField();
    private JTextField userField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JTextField realmField = new JTextField();

    private JButton okButton = new JButton(Messages.okButton);
    private JButton cancelButton = new JButton(Messages.cancelButton);
    
    /**
     * Starts true. onOk sets it false and onCancel sets it true; nothing resets it between
     * showings.
     */
    private boolean cancelled = true;

    /**
     * 构造函数. 
     */
    public ProxyDialog() {
        // The dialog has no owner and is not modal, so show returns at once and isCancelled
        // reflects the previous button press.
        this(null, "", false);
    }

    /**
     * 构造函数. 
     * @param owner 父窗口
     * @param title 窗口标题
     * @param modal 是否模式窗口
     */
    public ProxyDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        // Layout, config loading and applying share one try block. An exception anywhere is
        // printed, and the remaining steps are skipped.
        try {
            buildLayout();
            
            // 从配置文件中读入代理设置
            Properties props = VpnClient.loadConfig();
            // Only keys present in the config are copied, so a missing key leaves its field empty.
            // With an empty field, applyProxySettings removes the proxy properties.
            if (props.getProperty("proxy") != null) {
                proxyField.setText(props.getProperty("proxy"));
            }
            if (props.getProperty("port") != null) {
                portField.setText(props.getProperty("port"));
            }
            // 应用读入的代理设置
            applyProxySettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildLayout() throws Exception {
        NumericDocument doc = new NumericDocument(65535L, true);
        portField.setDocument(doc);
        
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
        // There are two rows, host and port. Labels have weightx 0 and fields weightx 1.0, so the
        // fields take the extra width.
        formPanel.add(proxyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 5, 0), 0, 0));
        formPanel.add(proxyField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 10), 0, 0));
        formPanel.add(portLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 5, 0), 0, 0));
        formPanel.add(portField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 10), 0, 0));

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        mainPanel.setLayout(outerLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Display type dialog at the center of the screen
        Dimension preferredSize = new Dimension(299, 151);
        // The 299x151 size is capped to the screen and then centred. On a 1280x1024 screen the
        // location is ((1280-299)/2, (1024-151)/2) = (490, 436).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (preferredSize.height > screenSize.height){
            preferredSize.height = screenSize.height;
        }
        if (preferredSize.width > screenSize.width){
            preferredSize.width = screenSize.width;
        }
        setLocation((screenSize.width - preferredSize.width) / 2, 
                (screenSize.height - preferredSize.height) / 2);

        getContentPane().setLayout(contentLayout);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);

        // Size dialog but make sure it isn't too big
        setSize(preferredSize);
        setResizable(false);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * @return 用户是否取消操作
     */
    public boolean isCancelled() {
        return cancelled;
    }

    private void onOk(ActionEvent e) {
        // cancelled is cleared before anything else.
        cancelled = false;
        String proxyHost = getProxyHost();
        String proxyPort = getProxyPort();
        // applyProxySettings reads the fields again itself. The locals above are used only for
        // saving.
        applyProxySettings();
        
        // 保存代理设置
        Properties props = VpnClient.loadConfig();
        // Empty values are saved as empty strings. On the next start the constructor reads "" into
        // the fields, and applyProxySettings then removes the proxy properties.
        props.setProperty("proxy", proxyHost);
        props.setProperty("port", proxyPort);
        VpnClient.saveConfig(props);
        
        this.hide();
    }
    
    private void applyProxySettings(){
        String proxyHost = getProxyHost();
        String proxyPort = getProxyPort();
        // Both host and port must be non-empty. For host "gw" and port "3128", the list property
        // becomes "http=gw:3128,https=gw:3128".
        if (proxyHost.length() > 0 && proxyPort.length() > 0) {
            System.setProperty("javaplugin.proxy.config.list", 
                new StringBuffer().append("http=")
                    .append(proxyHost).append(":")
                    .append(proxyPort).append(",")
                    .append("https=")
                    .append(proxyHost).append(":")
                    .append(proxyPort).toString());
            // http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort are the JDK's
            // standard networking properties. They apply to later URL connections anywhere in this
            // JVM.
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("http.proxyPort", "" + proxyPort);
            System.setProperty("https.proxySet", "true");
            System.setProperty("https.proxyHost", proxyHost);
            System.setProperty("https.proxyPort", "" + proxyPort);
        } else {
            // If either value is blank, every key is removed from the live system properties. The
            // list also includes http.userName, http.password and http.realm, which the setting
            // branch never writes.
            Properties props = System.getProperties();
            props.remove("javaplugin.proxy.config.list");
            props.remove("http.proxySet");
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
            props.remove("https.proxySet");
            props.remove("https.proxyHost");
            props.remove("https.proxyPort");
            props.remove("http.userName");
            props.remove("http.password");
            props.remove("http.realm");
        }
    }

    private void onCancel(ActionEvent e) {
        // Nothing is applied or saved. The fields keep what was typed and will be used on the next
        // OK.
        cancelled = true;
        this.hide();
    }
    /**
     * 代理服务器地址
     */
    public String getProxyHost() {
        // Host and port are trimmed, so a field holding only spaces counts as empty in
        // applyProxySettings.
        return proxyField.getText().trim();
    }
    /**
     * 代理服务器端口
     */
    public String getProxyPort() {
        return portField.getText().trim();
    }

    public String getUserId() {
        return userField.getText().trim();
    }
    /**
     * 用户密码
     */
    public String getPassword() {
        return new String(passwordField.getPassword()).trim();
    }

    public String getRealm() {
        return realmField.getText();
    }
    
}
