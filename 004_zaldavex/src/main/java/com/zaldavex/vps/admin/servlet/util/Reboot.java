/*
 * Implements the reboot admin action by calling VPSUtility.rebootSystem for every request, without
 * reading parameters or writing a response here.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.VPSUtility;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Reboot implements ActionHandler {

    public void handleIt(HttpServletRequest req, HttpServletResponse rsp) throws java.io.IOException, ServletException {
        VPSUtility.rebootSystem();
    }
}
