/*
 * An AWT panel that shows a status line above a detail text area, with a fixed reminder line at
 * the bottom, inside a 40-pixel margin.
 */
package com.zaldavex.vpnclient;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;

public class StatusPanel extends Panel {

    private String appName;

    private BorderLayout layout = new BorderLayout(20, 20);
    private Label headerLabel = new Label("");
    /**
     * The text is read once, when the panel is constructed; later locale changes do not update it.
     */
    private Label footerLabel = new Label(Messages.keepWindowOpen);
    private TextArea textArea = new TextArea();

    public StatusPanel(){
	try{
	    buildUi();
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

    private void buildUi() throws Exception{
	this.setLayout(layout);
	this.setBackground(SystemColor.control);
	this.add(footerLabel, BorderLayout.SOUTH);
	this.add(headerLabel, BorderLayout.NORTH);
	this.add(textArea, BorderLayout.CENTER);
    }

    public Insets getInsets(){
	return new Insets(40, 40, 40, 40);
    }

    public void setAppName(String name){
	this.appName = name;
    }

    public void setStatus(String s){
	headerLabel.setText(s);
    }

    public void setDetails(String d){
	textArea.setText(d);
    }

}
