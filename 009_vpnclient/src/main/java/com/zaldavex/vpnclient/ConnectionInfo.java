package com.zaldavex.vpnclient;

import java.util.ArrayList;

/**
 * class ConnectionInfo holds a label / value pair of vpn connection
 * information, optionally with a list of nested items.
 *
 */
public class ConnectionInfo {

  /**
   * the label of the connection information line.
   */
  private String label;

  /**
   * the vpn connection value info.
   */
  private ArrayList items;

  /**
   * value and items can be set together. The no-arg constructor leaves label, value and items
   * null.
   */
  private String value;

  public ConnectionInfo() {
  }

  public ConnectionInfo(String label, String value) {
    this.label = label;
    this.value = value;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * The list is kept as given, so later changes by the caller show through.
   */
  public void setItems(ArrayList items) {
    this.items = items;
  }

  public ArrayList getItems() {
    return items;
  }

}
