package com.zaldavex.vps.admin.servlet.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an interface class. All action handler classes must implement to this
 * interface.
 * 
 */
public interface Action {
  /**
   * This method is used to handle the form actions.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              A servlet exception
   * @exception IOException
   *              An I/O exception.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException;
}
