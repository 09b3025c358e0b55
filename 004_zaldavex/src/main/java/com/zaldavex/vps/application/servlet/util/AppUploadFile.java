/*
 * Handles a multipart upload of up to three files into a network share chosen by the workgroup,
 * host and share form fields. The parsed form is read by name: file parts attr1 to attr3, their
 * client file names in name1 to name3, and a target path. The share is resolved through the
 * WORKGROUPS map held in the session, and NetworkPlace.uploadFile writes the files before the
 * request is forwarded to the upload status page.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.neighborhood.AccessDenyException;
import com.zaldavex.vps.neighborhood.Host;
import com.zaldavex.vps.neighborhood.NetworkPlace;
import com.zaldavex.vps.neighborhood.Share;
import com.zaldavex.vps.neighborhood.Workgroup;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppUploadFile
{

  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
  {
    try
    {
      ServletInputStream sis = request.getInputStream();
      String ct = request.getContentType();
      HashMap hm = null;
      try
      {
        // A parse failure is logged, shown on the error page with the parser's own message, and
        // ends the request.
        hm = new MultipartParser().parse(sis, ct);
      }
      catch (Exception e)
      {
        VPSLogger.log(e);
        JspHelper.sendErrorPage(request, response, e.getMessage());
        return;
      }

      String wgName = (String)hm.get("workgroup");
      String hostName = (String)hm.get("host");
      String shareName = (String)hm.get("share");
      String targetPath = (String)hm.get("path");

      ArrayList alist = new ArrayList();
      // Only indexes 1 to 3 are read. A missing part is skipped, so a form that sends only attr1
      // and attr3 still uploads both files.
      for (int i = 1; i < 4; i++)
      {
        UploadFile uploadFile = (UploadFile)hm.get("attr" + i);
        if (uploadFile != null)
        {
          String clientFileName = (String)hm.get("name" + i);
          uploadFile.setOriginalFileName(clientFileName);
          alist.add(uploadFile);
        }
      }

      HttpSession session = request.getSession();

      HashMap hmWg = (HashMap)session.getAttribute("WORKGROUPS");
      // With no workgroup map in the session, or no file in the form, the request ends without a
      // response.
      if ( hmWg == null || (alist.size() == 0))
      {
        return;
      }

      // The lookup walks workgroup, then host, then share, each by the name sent in the form.
      Workgroup wg = (Workgroup)hmWg.get(wgName);
      HashMap h = wg.getHostList();
      Host hst = (Host)h.get(hostName);
      h = hst.getShareList();
      Share sr = (Share)h.get(shareName);

      // AccessDenyException and IOException from here or from the forward are logged and shown on
      // the error page.
      NetworkPlace.uploadFile(sr, targetPath, alist);

      String forwardUrl = VPSUtility.determineFileName(request, "/jsp/filesharing/UploadStatus");
      forwardUrl = forwardUrl + ".jsp";

      RequestDispatcher rd = request.getRequestDispatcher(forwardUrl);
      rd.forward(request, response);
    }
    catch (AccessDenyException e)
    {
      VPSLogger.log(e);
      JspHelper.sendErrorPage(request, response, e.getMessage());
    }
    catch (IOException e)
    {
      VPSLogger.log(e);
      JspHelper.sendErrorPage(request, response, e.getMessage());
    }
  }
}
