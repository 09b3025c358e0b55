/*
 * Streams an export as a zip archive straight into the HTTP response, with the type parameter
 * choosing the contents. For USER, every user is read from the database in batches and written as
 * one CSV line into users.txt, with the user's group names joined by a pipe. For DB, the
 * configuration files under catalina.home/data are added, followed by the database dump from
 * exportAll. Any other type yields an empty archive. The zip is finished only after the database
 * manager has been closed.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.ZipUtils;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class exports the users as a CSV file, or the configuration files and
 * the database, into a zip archive.
 */
public class UserExportAction implements Action {
  /**
   * The number of records to be retrieved from the database in one batch.
   */
  private static final int BATCH_SIZE = 1000;
  /**
   * This method reads the user records and the groups of each user, formats
   * them as CSV and writes them to the zip output stream.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              A servlet exception.
   * @exception IOException
   *              An I/O exception.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException {
    final String type = request.getParameter("type");
    response.setContentType("application/x-zip");
    // The zip wraps the response stream directly, so entries go out as they are written and no
    // temporary file is used.
    final ZipOutputStream zout = new ZipOutputStream(response.getOutputStream());
    DatabaseManager dm = null;
    try {
      dm = DatabaseManager.getInstance();
      if ("USER".equals(type)) {
        zout.putNextEntry(new ZipEntry("users.txt"));
        // ISO-8859-1 fixes the byte encoding of the CSV text regardless of the platform default.
        final PrintWriter pout = new PrintWriter(new OutputStreamWriter(zout,
            "ISO-8859-1"));
        int offset = 0;
        ArrayList entries;
        // read the records in batches
        do {
          entries = dm.getUsers(offset, BATCH_SIZE);
          for (int n = 0; n < entries.size(); n++) {
            // offset advances once per record written, so the next batch starts right after the
            // last user processed.
            offset++;
            final UserInfo uentry = (UserInfo) entries.get(n);
            final String userName = (String) uentry.getValue(1);
            final String pwd = (String) uentry.getValue(2);
            final String firstName = (String) uentry.getValue(4);
            final String lastName = (String) uentry.getValue(6);
            final StringBuffer groups = new StringBuffer();
            final String phone = (String) uentry.getValue(16);
            final String email = (String) uentry.getValue(7);
            final String userSource = (String) uentry.getValue(8);
            final String authType = (String) uentry.getValue(18);
            final String active = (String) uentry.getValue(15);
            final String expDate = (String) uentry.getValue(14);
            final String isCert = (String) uentry.getValue(12);
            // Only the first 1000 groups of a user are fetched, since a single page of size
            // BATCH_SIZE is requested.
            final ArrayList gentries = dm.getGroups(userName, 0,
                BATCH_SIZE);
            for (int m = 0; m < gentries.size(); m++) {
              final GroupInfo gentry = (GroupInfo) gentries.get(m);
              groups.append((String) gentry.getValue(1));
              // The separator goes only between names, so groups A and B become A|B.
              if (m < gentries.size() - 1) {
                groups.append("|");
              }
            }
            pout.print(csvField(userName));
            pout.print(",");
            // The password is not passed through csvField and gets a literal {MD} prefix.
            pout.print("{MD}" + pwd);
            pout.print(",");
            pout.print(csvField(firstName));
            pout.print(",");
            pout.print(csvField(lastName));
            pout.print(",");
            pout.print(csvField(groups.toString()));
            pout.print(",");
            pout.print(csvField(phone));
            pout.print(",");
            pout.print(csvField(email));
            pout.print(",");
            pout.print(csvField(userSource));
            pout.print(",");
            pout.print(csvField(authType));
            pout.print(",");
            pout.print(csvField(active));
            pout.print(",");
            pout.print(csvField(expDate));
            pout.print(",");
            pout.println(csvField(isCert));
          }
        } while (entries.size() == BATCH_SIZE);
        // The writer must be flushed before closeEntry, or buffered CSV text would be missing from
        // users.txt.
        pout.flush();
        zout.closeEntry();
      } else if ("DB".equals(type)) {
        final ZipUtils zu = ZipUtils.getInstance();
        final File ch = new File(System.getProperty("catalina.home"));
        final File dataDir = new File(ch, "data");
        final String basePath = ch.getCanonicalPath();
        final File customFile = new File(dataDir, "customize.xml");
        final File sysFile = new File(dataDir, "sysconfig.xml");
        final File vpstore = new File(dataDir, "vpstore");
        final File mobConfig = new File(dataDir, "mobile.properties");
        // customize.xml is optional and skipped when absent; the other three paths are added
        // unconditionally.
        if (customFile.exists()) {
          zu.addToZip(zout, customFile, basePath, null);
        }
        zu.addToZip(zout, sysFile, basePath, null);
        zu.addToZip(zout, vpstore, basePath, null);
        zu.addToZip(zout, mobConfig, basePath, null);
        dm.exportAll(zout);
      }
    } catch (DbException e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
      return;
    } finally {
      if (dm != null) {
        dm.close();
      }
    }
    zout.flush();
    zout.close();
  }

  /**
   * Returns the properly formatted CSV field.
   * 
   * @param value
   *          The field value.
   * @return The formatted field value.
   */
  private String csvField(final String value) {
    // A null field becomes an empty column.
    if (value == null) {
      return "";
    }
    // Quoting applies only when a comma occurs after the first character, and embedded quotes are
    // then doubled, so a,"b becomes "a,""b".
    if (value.indexOf(",") > 0) {
      return "\"" + value.replaceAll("\"", "\"\"") + "\"";
    } else {
      return value;
    }
  }
}
