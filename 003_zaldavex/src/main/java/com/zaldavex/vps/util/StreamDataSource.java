/*
 * Wraps an already open InputStream and its content type as a JavaBeans Activation DataSource for
 * reading only. Every getInputStream call returns the same stream object, so its data can be
 * consumed only once.
 */
package com.zaldavex.vps.util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Serves an InputStream of unknown length as a DataSource
 * 
 * 
 */
class StreamDataSource implements DataSource
{
  private String contentType;
  private InputStream inputStream;

  public StreamDataSource (InputStream stream, String contentType)
  {
    this.contentType = contentType;
    this.inputStream = stream;
  }

  public String getContentType ()
  {
    return contentType;
  }

  public InputStream getInputStream ()
  {
    return inputStream;
  }

  public OutputStream getOutputStream ()
  {
    // Writing is not supported, so null is returned.
    return null;
  }

  public String getName ()
  {
    // Every instance reports this same fixed name.
    return "Multipart Data";
  }
}
