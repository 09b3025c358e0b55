package com.zaldavex.vps.application.servlet.handlers;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordChange {
    public void handle(HttpServletRequest req, HttpServletResponse resp)
        throws java.io.IOException, ServletException {
        
        String userId = JspHelper.getUserId(req);
        if (userId == null) {
            // Without a user id there is no record to update, so the request ends here with
            // messageText14.
            ActionMessages am = StringUtil.getMessages(req);
            resp.setHeader("Reason", "userId not found.");
            JspHelper.sendErrorPage(req, resp, am.messageText14);
            return;
        }
        
        String newPwd = req.getParameter("NewPW");
        String oldPwd = req.getParameter("Password");

        // A value that is empty or only whitespace counts as missing. Old-password problems show
        // messageText19 and new-password problems show messageText20. A non-blank value is used
        // later without trimming.
        if (oldPwd == null || oldPwd.trim().length() == 0) {
            resp.setHeader("Reason", "Invalid parameter.");
            JspHelper.sendErrorPage(req, resp, StringUtil.getMessages(req).messageText19);
            return;
        }
        if (newPwd == null || newPwd.trim().length() == 0) {
            resp.setHeader("Reason", "Invalid parameter.");
            JspHelper.sendErrorPage(req, resp, StringUtil.getMessages(req).messageText20);
            return;
        }
        
        DatabaseManager dm = null;
        try {
            String newTmp, oldTmp;
            String externalCryptoAlg = SystemConfig.getSetting("EXTERNAL_CRYPTO_ALG");
            // Any value other than null, empty, "0" or "N" selects Encryptogram with
            // CUSTOMER_CRYPTO_KEY. For example, "Y" or "1" encrypts, while "0" or "N" uses the
            // miniMD5 branch.
            if (externalCryptoAlg != null && !"".equals(externalCryptoAlg)
                && !"0".equals(externalCryptoAlg) && !"N".equals(externalCryptoAlg)) {
                
                String customerCryptoKey =SystemConfig.getSetting("CUSTOMER_CRYPTO_KEY");                    
                // An encryption failure ends the request before any database connection is opened,
                // so the finally block has nothing to close.
                try {
                    newTmp = Encryptogram.encryptOp(newPwd, customerCryptoKey);
                } catch(Exception e) {
                    e.printStackTrace();
                    resp.setHeader("Reason", "Encryption error!");
                    JspHelper.sendErrorPage(req, resp, e.getMessage());
                    return;
                }
            } else {
                // The non-external scheme encodes the new password with StringUtil.miniMD5 using
                // the fixed arguments shown. StringUtil.verifyPassword checks the old password on
                // the same branch.
                newTmp = StringUtil.miniMD5(100, newPwd
                    , "123456", 20);
            }
            
            dm = DatabaseManager.getInstance();
            
            UserInfo userInfo = dm.getUser(userId);
            // Index 2 of the user record holds the stored password form. The old password is
            // checked against it, and it is overwritten below.
            oldTmp = userInfo.getValue(2);

            if (externalCryptoAlg != null && !"".equals(externalCryptoAlg)
                    && !"0".equals(externalCryptoAlg) && !"N".equals(externalCryptoAlg)) {

                String customerCryptoKey =SystemConfig.getSetting("CUSTOMER_CRYPTO_KEY");
                // If CUSTOMER_CRYPTO_KEY is absent, the check counts as a mismatch and the user
                // gets the same messageText23 page as for a wrong password.
                if (customerCryptoKey != null
                    && Encryptogram.checkPassword(oldPwd, oldTmp, customerCryptoKey)) {
                    
                    // oldTmp is reused to carry the value to store, so after either successful
                    // branch it holds the newly encoded password.
                    oldTmp = newTmp;
                } else {
                    JspHelper.sendErrorPage(req, resp, StringUtil.getMessages(req).messageText23);
                    return;
                }
            } else { 
                if (StringUtil.verifyPassword(oldPwd, oldTmp)) {
                    oldTmp = newTmp;
                } else {
                    JspHelper.sendErrorPage(req, resp, StringUtil.getMessages(req).messageText23);
                    return;
                }
            }
            // The record is written only after the old password matched, because both mismatch
            // branches return before reaching here.
            userInfo.setValue(2, oldTmp);
            dm.saveUser(userInfo);
            
            RequestDispatcher rd = req.getRequestDispatcher(
                StringUtil.getLocalePath(req, "/jsp/AppMain")+".jsp");
            // The Result header is set before forwarding, because the response may be committed
            // once the forwarded page is written.
            resp.setHeader("Result", "true");
            rd.forward(req, resp);
            
        } catch (DbException de) {
            // Database failures set a Reason header, are logged, and show the exception message on
            // the error page.
            resp.setHeader("Reason", "Database error!");
            LogConfig.printError(de);
            JspHelper.sendErrorPage(req, resp, de.getMessage());
        } finally {
            if (dm != null) {
                dm.close();
            }
        }
    }
}
