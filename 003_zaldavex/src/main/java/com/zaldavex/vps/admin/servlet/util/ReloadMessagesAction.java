/*
 * Admin action that makes StringUtil reload its translated message texts. It reads no parameters,
 * and it neither writes to the response nor forwards, so any page shown afterwards is left to the
 * caller.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an action class for reloading the internationalization messages.
 */
public class ReloadMessagesAction implements Action {
  /**
   * This method reloads the translated messages.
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
    StringUtil.reloadMessages();
  }
}
