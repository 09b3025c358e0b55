/*
 * Handles the firewall-policy admin commands by editing rules stored as Rule elements under the
 * root of an XML document in the data folder under catalina.home. handleIt picks a method from the
 * cmd parameter. The add, modify, delete and move methods each parse fw.tmp.xml if it exists, else
 * fw.xml, change the DOM, and write the whole document back to fw.tmp.xml, so edits build up in
 * that pending copy. Revert discards the pending copy, while Apply copies it over fw.xml, deletes
 * it and then asks the Vpn singleton to set up the firewall. Rules are addressed by their
 * zero-based position among the root's Rule children.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PolicyAction implements ActionHandler {
    /**
     * Routes on the cmd parameter; a missing cmd and an unknown cmd get the same error page. Only
     * DbException is caught, logged and turned into an error page here; ServletException,
     * IOException and runtime exceptions from the handlers propagate to the caller.
     */
    public void handleIt(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        try {
            String cmd = request.getParameter("cmd");
            VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
            if (cmd == null) {
                JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
            } else if (cmd.equals("PolicyDel")){
                doDeleteRules(request, response);
            } else if (cmd.equals("PolicyAdd")){
                doAddRule(request, response);        
            } else if (cmd.equals("PolicyMod")){
                doModifyRule(request, response);       
            } else if (cmd.equals("MoveUp")){
                doMoveUpRule(request, response);             
            } else if (cmd.equals("MoveDown")){
                doMoveDownRule(request, response);             
            } else if (cmd.equals("Revert")){
                doRevertPolicy(request, response);             
            } else if (cmd.equals("Apply")){
                doApplyPolicy(request, response);             
            } else {
                JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
            }
        } catch (com.zaldavex.vps.util.db.DbException e) {
            VPSLogger.log(e);
            JspHelper.sendError(request, response, e);
        }
    }

    /**
     * Appends a new Rule at the end of the policy, copying each request parameter into the
     * attribute of the same meaning without checking it.
     */
    private void doAddRule(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException, DbException {
        String ruleName = request.getParameter("ruleName");
        String desc= request.getParameter("desc"); 
        String action = request.getParameter("action");
        String destMode =request.getParameter("destMode");
        String dest = request.getParameter("dest");
        String protoMode = request.getParameter("protoMode");
        String proto = request.getParameter("proto");
        String destPortType = request.getParameter("destPortType");
        String destPortMode = request.getParameter("destPortMode");
        String destPort = request.getParameter("destPort");
        String destPortRangeMode = request.getParameter("destPortRangeMode");
        String destPortFrom = request.getParameter("destPortFrom");
        String destPortTo = request.getParameter("destPortTo");
        
        // pending edits are kept in fw.tmp.xml; without one, start from the applied fw.xml
        File f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (!f.exists()) {
            f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Document doc = null;
            // When neither fw.tmp.xml nor fw.xml exists, a fresh document with an empty Policy
            // root is built, so the first rule added creates the policy.
            if (f.exists()) {
                fis = new FileInputStream(f);
                doc = XmlUtil.parse(fis);
                // The input is fully parsed and closed before fw.tmp.xml is opened for writing;
                // since f may be fw.tmp.xml itself, opening the output first would truncate the
                // file being read.
                fis.close();
                fis = null;
            } else {
                doc = XmlUtil.newDocument();
                doc.appendChild(doc.createElement("Policy"));
            }
            Element e = doc.getDocumentElement();
            Element ruleElement = doc.createElement("Rule");
            e.appendChild(ruleElement);
            ruleElement.setAttribute("RuleName", ruleName);
            ruleElement.setAttribute("Description", desc);
            ruleElement.setAttribute("Action", action);
            ruleElement.setAttribute("DestMode", destMode);
            ruleElement.setAttribute("Dest", dest);
            ruleElement.setAttribute("ProtoMode", protoMode);
            ruleElement.setAttribute("Proto", proto);
            ruleElement.setAttribute("DestPortType", destPortType);
            ruleElement.setAttribute("DestPortMode", destPortMode);
            ruleElement.setAttribute("DestPort", destPort);
            ruleElement.setAttribute("DestPortRangeMode", destPortRangeMode);
            ruleElement.setAttribute("DestPortFrom", destPortFrom);
            ruleElement.setAttribute("DestPortTo",destPortTo);
            // The result always goes to fw.tmp.xml, never to fw.xml, so the live policy is
            // untouched until Apply.
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
            XmlUtil.serialize(doc, fos);
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }
        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);
    }

    /**
     * Overwrites every attribute of the rule at position policyId with the submitted values,
     * keeping its place in the order.
     */
    private void doModifyRule(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
       String policyId = request.getParameter("policyId");
        String ruleName = request.getParameter("ruleName");
        String desc= request.getParameter("desc"); 
        String action = request.getParameter("action");
        String destMode =request.getParameter("destMode");
        String dest = request.getParameter("dest");
        String protoMode = request.getParameter("protoMode");
        String proto = request.getParameter("proto");
        String destPortType = request.getParameter("destPortType");
        String destPortMode = request.getParameter("destPortMode");
        String destPort = request.getParameter("destPort");
        String destPortRangeMode = request.getParameter("destPortRangeMode");
        String destPortFrom = request.getParameter("destPortFrom");
        String destPortTo = request.getParameter("destPortTo");
        
        File f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (!f.exists()) {
            f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
        }        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Document doc = null;
            if (f.exists()) {
                fis = new FileInputStream(f);
                doc = XmlUtil.parse(fis);
                fis.close();
                fis = null;
            } else {
                // Unlike add, modify needs an existing policy file, because there is no rule to
                // change otherwise.
                JspHelper.sendError(request, response, "Error", "Invalid state.", false);
                return;
            }
            Element e = doc.getDocumentElement();
            ArrayList childElements = XmlUtil.getChildElementByName(e, "Rule");
            // parseRuleIndex turns policyId into a position in the Rule list, or -1; for example
            // "1" with three rules gives 1, while "3" or "x" gives -1 and the error page.
            int index = parseRuleIndex(policyId, childElements.size());
            if (index < 0) {
                JspHelper.sendError(request, response, "Error", "Invalid parameter.", false);
                return;
            }
            Element ruleElement = (Element)childElements.get(index);
            ruleElement.setAttribute("RuleName", ruleName);
            ruleElement.setAttribute("Description", desc);
            ruleElement.setAttribute("Action", action);
            ruleElement.setAttribute("DestMode", destMode);
            ruleElement.setAttribute("Dest", dest);
            ruleElement.setAttribute("ProtoMode", protoMode);
            ruleElement.setAttribute("Proto", proto);
            ruleElement.setAttribute("DestPortType", destPortType);
            ruleElement.setAttribute("DestPortMode", destPortMode);
            ruleElement.setAttribute("DestPort", destPort);
            ruleElement.setAttribute("DestPortRangeMode", destPortRangeMode);
            ruleElement.setAttribute("DestPortFrom", destPortFrom);
            ruleElement.setAttribute("DestPortTo",destPortTo);
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
            XmlUtil.serialize(doc, fos);
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }
        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);
    }

    /**
     * Removes every rule named by a del_ parameter, where the suffix is the rule's zero-based
     * position.
     */
    private void doDeleteRules(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
        // the request parameters contains the rule to be deleted. the name is like del_<policy id>
        Enumeration parameterNames = request.getParameterNames();
        
        File f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (!f.exists()) {
            f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
        }        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Document doc = null;
            if (f.exists()) {
                fis = new FileInputStream(f);
                doc = XmlUtil.parse(fis);
                fis.close();
                fis = null;
            } else {
                JspHelper.sendError(request, response, "Error", "Invalid state.", false);
                return;
            }
            Element e = doc.getDocumentElement();
            // The list is taken once, before any removal, so every del_ index refers to the
            // original order; deleting del_0 and del_2 from A,B,C removes A and C, not A and a
            // shifted element.
            ArrayList childElements = XmlUtil.getChildElementByName(e, "Rule");
            if (parameterNames != null) {
                while (parameterNames.hasMoreElements()) {
                    String strName = (String) parameterNames.nextElement();
                    if (strName.startsWith("del_")) {
                        int index = parseRuleIndex(strName.substring(4), childElements.size());
                        // One bad index stops the whole request before anything is written, so
                        // none of the other requested deletions are saved either.
                        if (index < 0) {
                            JspHelper.sendError(request, response, "Error", "Invalid parameter.", false);
                            return;
                        }
                        Element ruleElement = (Element)childElements.get(index);
                        // Guards against removing the same element twice, for instance when del_1
                        // and del_01 both parse to index 1.
                        if (ruleElement.getParentNode() == e) {
                            e.removeChild(ruleElement);
                        }
                    }
                }
            }
            
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
            XmlUtil.serialize(doc, fos);
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }
        

        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);        
    }

    /**
     * Swaps the rule at policyId with the one before it; valid positions run from 1 to the rule
     * count minus one.
     */
    private void doMoveUpRule(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
        int policyId = Integer.parseInt(request.getParameter("policyId"));
        // Position 0 is rejected here, before any file is read, because the first rule has nothing
        // above it.
        if (policyId < 1) {
            JspHelper.sendError(request, response, "Error", "Invalid parameter.", false);
            return;
        }

        File f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (!f.exists()) {
            f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
        }        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Document doc = null;
            if (f.exists()) {
                fis = new FileInputStream(f);
                doc = XmlUtil.parse(fis);
                fis.close();
                fis = null;
            } else {
                JspHelper.sendError(request, response, "Error", "Invalid state.", false);
                return;
            }
            Element e = doc.getDocumentElement();
            ArrayList childElements = XmlUtil.getChildElementByName(e, "Rule");
            if (policyId >= childElements.size()) {
                JspHelper.sendError(request, response, "Error", "Invalid parameter.", false);
                return;
            }
            // Worked example: with rules A,B,C and policyId 2, prev is B and curr is C; removing C
            // and inserting it before B gives A,C,B.
            Element prev = (Element)childElements.get(policyId - 1);
            Element curr = (Element)childElements.get(policyId);
            e.removeChild(curr);
            e.insertBefore(curr, prev);
            
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
            XmlUtil.serialize(doc, fos);
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }

        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);        
    }

    /**
     * Swaps the rule at policyId with the one after it; valid positions run from 0 to the rule
     * count minus two.
     */
    private void doMoveDownRule(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
        int policyId = Integer.parseInt(request.getParameter("policyId"));

        File f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (!f.exists()) {
            f = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
        }        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Document doc = null;
            if (f.exists()) {
                fis = new FileInputStream(f);
                doc = XmlUtil.parse(fis);
                fis.close();
                fis = null;
            } else {
                JspHelper.sendError(request, response, "Error", "Invalid state.", false);
                return;
            }
            Element e = doc.getDocumentElement();
            ArrayList childElements = XmlUtil.getChildElementByName(e, "Rule");
            // The upper bound is size - 1 because the last rule has no successor; with three rules
            // only 0 and 1 are accepted.
            if (policyId < 0 || policyId >= childElements.size() - 1) {
                JspHelper.sendError(request, response, "Error", "Invalid parameter.", false);
                return;
            }
            // Worked example: with rules A,B,C and policyId 0, curr is A and next is B; moving B
            // before A gives B,A,C.
            Element curr = (Element)childElements.get(policyId);
            Element next = (Element)childElements.get(policyId + 1);
            e.removeChild(next);
            e.insertBefore(next, curr);
            
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
            XmlUtil.serialize(doc, fos);
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }

        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);        
    }

    /**
     * Discards all pending edits by deleting fw.tmp.xml, so later reads fall back to fw.xml; with
     * no pending file there is nothing to revert and an error page is shown.
     */
    private void doRevertPolicy(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
        File fwF = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (fwF.exists()) {
            fwF.delete();

            RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
            rd.forward(request, response);      
        } else {
            JspHelper.sendError(request, response, "Error", "Invalid state.", false);
        }
    }

    /**
     * Makes the pending policy live; without fw.tmp.xml nothing happens and the manager page is
     * shown again without an error.
     */
    private void doApplyPolicy(HttpServletRequest request, HttpServletResponse response) throws DbException, javax.servlet.ServletException, java.io.IOException {
        File fwTmpF = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.tmp.xml");
        if (fwTmpF.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(fwTmpF);
                fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.xml");
                // The copy replaces fw.xml byte for byte, since the FileOutputStream opened above
                // truncates it first.
                IoHelper.transferData(fis, fos);
                fis.close();
                fis = null;
                // Both streams are closed before the pending file is deleted and before the
                // firewall is set up, so fw.xml is fully written by then.
                fos.close();
                fos = null;
                fwTmpF.delete();
                // Runs only after a successful copy; an IOException during the transfer skips the
                // delete and the firewall setup and propagates out of handleIt.
                com.zaldavex.vps.relay.Vpn.getInstance().setupFirewall();
            } finally {
                IoHelper.closeInputStream(fis);
                IoHelper.closeOutputStream(fos);
            }
        }

        RequestDispatcher rd = request.getRequestDispatcher("/jsp/"+VPSUtility.determineFileName(request,"admPolicyMgr")+".jsp");
        rd.forward(request, response);      
    }

    /**
     * Maps a rule-position string to an index in 0..size-1, returning -1 for null, non-numeric or
     * out-of-range input so callers need one check.
     */
    private static int parseRuleIndex(String value, int size) {
        if (value == null) {
            return -1;
        }
        try {
            int index = Integer.parseInt(value);
            return (index >= 0 && index < size) ? index : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
