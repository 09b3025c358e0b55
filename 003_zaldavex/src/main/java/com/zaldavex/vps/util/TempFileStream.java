/*
 * Copies an input stream completely into a temporary file when constructed, records its length,
 * and then serves the data from that file. Readers call getInputStream or readBytes. moveTo
 * renames the file into a directory under the stored name. delete, or finalization, removes the
 * file.
 */
package com.zaldavex.vps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to collect a stream of unknown length in a temporary
 * file for consumption and later deletion.
 * 
 *
 */
public class TempFileStream
{
  private String name;
  private File file;
  private int length;
  private InputStream stream;
  
  /**
   * @param name This name will be used as the file name when
   * stored on disk, e.g., moveTo()
   * @param stream The stream to save to disk, e.g., an e-mail
   * attachment of arbitrary length
   */
  public TempFileStream (String name, InputStream stream)
  throws IOException
  {
    this.name = name;
    // The file is created in the directory named by java.io.tmpdir, with the prefix vps and the
    // suffix .nbr.
    file = File.createTempFile("vps", ".nbr", new File(System.getProperty("java.io.tmpdir")));
    FileOutputStream fOut = new FileOutputStream(file);
    byte[] buffer = new byte[1024];
    int bytesRead = 0;
    // read returns -1 at the end of the stream, which ends the loop. The bytes counted here become
    // length.
    while ((bytesRead = stream.read(buffer)) > 0)
    {
      fOut.write(buffer, 0, bytesRead);
      length += bytesRead;
    }
    fOut.close();
    // The caller's stream is closed here, so the caller cannot use it after construction.
    stream.close();
  }
  
  public String getName ()
  {
    return name;
  }
  
  public int getLength ()
  {
    return length;
  }
  
  public File getFile ()
  {
    return file;
  }
  
  public byte[] readBytes ()
  throws IOException
  {
    // The array is sized by length, which the constructor fixed.
    byte[] bytes = new byte[length];
    InputStream in = getInputStream();
    in.read(bytes);
    in.close();
    return bytes;
  }
  
  public InputStream getInputStream ()
  throws IOException
  {
    // The stream is opened on first use, and the same object is returned on later calls.
    if (stream == null) stream = new FileInputStream(file);
    return stream;
  }
  
  public void setName (String name)
  {
    this.name = name;
  }
  
  public void delete ()
  {
    // An IOException on close is ignored so that the file is still deleted.
    if (stream != null)
      try { stream.close(); }
      catch (IOException e) { }
    if (file != null) file.delete();
  }
  
  public void moveTo (File directory)
  {
    File newFile = new File(directory, name);
    // A failed rename raises IllegalStateException naming both paths.
    if (!file.renameTo(newFile))
      throw new IllegalStateException("Could not move " + file + " to " + newFile);
  }
  
  protected void finalize ()
  throws Throwable
  {
    // Deletes the temporary file when the object is collected, covering the case where delete was
    // never called.
    if (file != null) file.delete();
    super.finalize();
  }
}
