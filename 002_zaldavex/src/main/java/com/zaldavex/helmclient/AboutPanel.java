package com.zaldavex.helmclient;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class AboutPanel extends JPanel {
    private Border border = BorderFactory.createEtchedBorder();
    private GridBagLayout layout = new GridBagLayout();
    private JLabel productNameLabel = new JLabel();
    private JLabel versionLabel = new JLabel();
	private JLabel supportLabel = new JLabel();
	private JLabel websiteLabel = new JLabel();
	private JLabel phoneLabel = new JLabel();
	private JLabel urlLabel = new JLabel();
	private JLabel copyrightLabel = new JLabel();
	private JSeparator separator = new JSeparator();

    /**
     * Any exception from buildUi is printed and swallowed, so the panel keeps whatever components
     * were added before the failure.
     */
    public AboutPanel() {
        try {
            buildUi();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    //Component initialization
    private void buildUi() throws Exception {
        setLayout(layout);
        this.setBorder(border);
        productNameLabel.setText(Messages.title);
		// Keeps the look and feel's default label font name and changes only the style and size,
		// giving bold 16 point.
		String fontName = productNameLabel.getFont().getFontName();
        productNameLabel.setFont(new Font(fontName, Font.BOLD, 16));
        productNameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        productNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        versionLabel.setText("Version: " + "1.0.1.16");
		versionLabel.setHorizontalAlignment(SwingConstants.CENTER);

		supportLabel.setText(Messages.support);
		websiteLabel.setText(Messages.homePageLabel);
		phoneLabel.setText("0000-12345678");
		urlLabel.setText("http://www.vendor.example");
		copyrightLabel.setText("Copyright \u00A9 2002-2005 Examplesoft Inc. All Rights Reserved. ");
		separator.setOpaque(true);

        this.add(productNameLabel, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
        this.add(versionLabel, new GridBagConstraints(0, 1, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 5, 0), -12, 1));
        this.add(separator, new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        // Rows 3 and 4 form two columns: captions sit in column 0 with a 20-pixel left inset, and
        // values sit in column 1 with a 15-pixel right inset.
        this.add(supportLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 10), 0, 0));
        this.add(websiteLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 10), 0, 0));
        this.add(phoneLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 15), 0, 0));
        this.add(urlLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 15), 0, 0));
        this.add(copyrightLabel, new GridBagConstraints(0, 5, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 10, 15), 0, 0));
    }

}
