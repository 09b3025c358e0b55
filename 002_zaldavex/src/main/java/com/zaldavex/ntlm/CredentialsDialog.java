/*
 * Collects proxy credentials in a Swing dialog that shows the proxy, the realm (left out for NTLM)
 * and the scheme, then takes a user name, a password and, for NTLM only, a domain. The constructor
 * stores the proxy, realm and scheme before buildLayout runs, because the layout reads them to
 * fill the labels and to choose which rows to add. OK and Cancel both set the cancelled flag and
 * dispose the dialog. The caller then reads isCancelled and the getters, which return the current
 * contents of the fields.
 */
package com.zaldavex.ntlm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CredentialsDialog extends JDialog{

	private BorderLayout layout = new BorderLayout();
	private GridBagLayout gridLayout = new GridBagLayout();
	private JPanel formPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JLabel spacerLabel = new JLabel(" ");
	private JLabel proxyLabel = new JLabel("Proxy:");
	private JLabel realmLabel  = new JLabel("Realm:");
	private JLabel schemeLabel = new JLabel("Scheme:");
	private JLabel proxyValueLabel = new JLabel();
	private JLabel realmValueLabel  = new JLabel();
	private JLabel schemeValueLabel = new JLabel();
	private JLabel userNameLabel = new JLabel("User Name:");
	private JLabel passwordLabel = new JLabel("Password:");
	private JLabel domainLabel = new JLabel("Domain Name:");
	private JTextField userNameField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JTextField domainField = new JTextField();
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");
	
	//tell the parent dialog whether auth is cancelled or not
	private boolean cancelled = true;
	private String proxyText;
	private String realmText;
	/**
	 * One of the ProxyAuthenticator scheme constants. Any other value leaves the scheme label
	 * blank and is laid out like Basic or Digest, with a realm row and no domain row.
	 */
	private int scheme;
	
	public CredentialsDialog(Frame parent, String title, String proxyText, String realmText, int scheme, boolean modal){
		super(parent, title, modal);
		
		this.proxyText = proxyText;
		this.realmText = realmText;
		this.scheme = scheme;
		
		// A failure while building is printed and swallowed, so the constructor still returns a
		// dialog, possibly only partly laid out.
		try {
			buildLayout();
		}catch(Exception e) {
		  e.printStackTrace();
		}
	}
	
	private void buildLayout() throws Exception {
		
		//populate proxy, scheme and realm informations
		this.proxyValueLabel.setText(this.proxyText);
		this.realmValueLabel.setText(this.realmText);
		if(this.scheme == ProxyAuthenticator.SCHEME_NTLM)
			this.schemeValueLabel.setText("NTLM");
		else if(this.scheme == ProxyAuthenticator.SCHEME_BASIC)
			this.schemeValueLabel.setText("basic");
		else if(this.scheme == ProxyAuthenticator.SCHEME_DIGEST)
			this.schemeValueLabel.setText("digest");
		
	    //the flag stays true only when the dialog is cancelled or closed
	    this.okButton.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	      	onOk(e);
	      }
	    });
	    this.cancelButton.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	        onCancel(e);
	      }
	    });	
	    // The dialog is never packed, so this fixed size is also the size used below to centre it.
	    this.setSize(new Dimension(400, 217));	
	    
	    this.formPanel.setLayout(this.gridLayout);
	    
	    this.formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
	    
	    // The grid has two columns: labels sit in column 0 with weightx 0, and values and fields
	    // sit in column 1 with weightx 1.0, so all extra width goes to the right column. Rows 0 to
	    // 5 hold the proxy, realm, scheme, user name, password, and then the domain or the spacer.
	    this.formPanel.add(this.proxyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(0, 0, 0, 0), 0, 0));
	    this.formPanel.add(this.proxyValueLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(0, 10, 5, 10), 0, 0));
	    
	    //realm information for basic/digest authentication
	    if(this.scheme != ProxyAuthenticator.SCHEME_NTLM){
	    	this.formPanel.add(this.realmLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
		    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    	      new Insets(0, 0, 0, 0), 0, 0));
	    	this.formPanel.add(this.realmValueLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
		    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    	      new Insets(0, 10, 5, 10), 0, 0));
	    }
	    
	    //display the authentication scheme
	    this.formPanel.add(this.schemeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(0, 0, 10, 0), 0, 0));
	    // Row 2 stays fixed even when row 1 is skipped for NTLM; GridBagLayout gives an empty row
	    // no height, so no gap is left.
	    this.formPanel.add(this.schemeValueLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(0, 10, 5, 10), 0, 0));
	    
	    this.formPanel.add(this.userNameLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
    	      new Insets(0, 0,0, 0), 0, 0));
	    this.formPanel.add(this.userNameField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
    	      new Insets(0, 10, 5, 10), 0, 0));
	    
	    this.formPanel.add(this.passwordLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(0, 0, 0, 0), 0, 0));
	    this.formPanel.add(this.passwordField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
	    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
	    	      new Insets(5, 10, 5, 10), 0, 0));
	    
	    //bottom row (domain or spacer)
	    if(this.scheme == ProxyAuthenticator.SCHEME_NTLM){
	    	//added only for NTLM authentication
	    	this.formPanel.add(this.domainLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
		    	      ,GridBagConstraints.WEST, GridBagConstraints.NONE,
		    	      new Insets(0, 0, 10, 0), 0, 0));
		    // The domain field is laid out only for NTLM. For other schemes it is never shown, and
		    // getDomain returns its empty text.
		    this.formPanel.add(this.domainField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
		    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    	      new Insets(5, 10, 10, 10), 0, 0));
	    }else
	    	this.formPanel.add(this.spacerLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
		    	      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    	      new Insets(5, 0, 10, 0), 0, 0));
		
	    this.buttonPanel.add(this.okButton);
	    this.buttonPanel.add(this.cancelButton);
	    
	    this.getContentPane().setLayout(layout);
	    this.getContentPane().add(this.formPanel, BorderLayout.CENTER);
	    this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
	    
	    // Enter in any field triggers OK, which clears the cancelled flag.
	    this.getRootPane().setDefaultButton(this.okButton);
	    
	    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension size = this.getSize();

	    // The size is clamped to the screen and the dialog is then centred. For example, a
	    // 1920x1080 screen and the 400x217 size give the location (760, 431); integer division
	    // drops the half pixel.
	    if (size.height > screen.height) {
	      size.height = screen.height;
	    }
	    if (size.width > screen.width) {
	      size.width = screen.width;
	    }
	    this.setLocation( (screen.width - size.width) / 2,
	                     (screen.height - size.height) / 2);
	    
	    // Closing from the title bar only disposes the dialog and leaves cancelled unchanged.
	    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	private void onOk(ActionEvent e){
		// The flag is set before dispose, so it already reads false by the time the dialog closes.
		this.cancelled = false;
		this.dispose();
	}
	
	private void onCancel(ActionEvent e){
		// Setting the flag back to true gives the same result as closing from the title bar.
		this.cancelled = true;
		this.dispose();
	}
	
	/**
	 * Whitespace is trimmed from the user name and the domain but not from the password.
	 */
	public String getUserName(){
		return this.userNameField.getText().trim();
	}
	
	public String getDomain(){
		return this.domainField.getText().trim();
	}
	
	/**
	 * JPasswordField hands back a new, untrimmed char array, which the caller may clear after use.
	 */
	public char[] getPassword(){
		return this.passwordField.getPassword();
	}
	
	/**
	 * Starts true and turns false only through OK.
	 */
	public boolean isCancelled(){
		return this.cancelled;
	}
}
