/*
 * Registers a new user from form parameters and stores them in the database. It validates the id,
 * email and optional expiration date, generates a password and encodes it with Encryptogram or
 * StringUtil.encodePassword depending on EXTERNAL_CRYPTO_ALG. It then saves the user and assigns
 * it to the unAuthUsers group, creating that group on first use. Each validation failure sends an
 * error page and returns before the database is touched. The plain password is mailed to the user
 * and to SYS_ADM_EMAIL, and the request is forwarded to a purchase page chosen by the Language
 * parameter. If mailing or forwarding fails, the error page carries the id and password instead.
 */
package com.zaldavex.vps.application.servlet.handlers;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.mail.MailSender;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle the new commers who would pay for VPS currently.
 */
public class UserRegisterServlet {

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        ActionMessages messages = StringUtil.getMessages(request);

        String userId = request.getParameter("userId");
        String userName = request.getParameter("userName");
        String email = request.getParameter("email");
        String phone = request.getParameter("phone");
        String expireDate = request.getParameter("expiration");
        // A new password is generated for every request, including ones rejected below; the plain
        // form is needed both for encoding and for the mails.
        String password = StringUtil.generatePassword();
        String question = request.getParameter("question");
        String answer = request.getParameter("answer");
        
        // A missing or empty id is rejected first, so the format check below only sees a non-empty
        // value.
        if ((userId == null) || userId.equals("")) {
            JspHelper.sendErrorPage(request, response, messages.messageText57);
            return;
        }

        if (!StringUtil.isValidUserId(userId)) {
            JspHelper.sendErrorPage(request, response, messages.messageText138 + " '" + userId + "' "
                                                       + messages.messageText140);
            return;
        }

        // Only a missing email is rejected here; an empty string passes on to the duplicate check
        // in the database.
        if (email == null) {
            JspHelper.sendErrorPage(request, response, messages.messageText59);
            return;
        }

        // userName defaults to empty, while phone, question and answer are stored as received,
        // possibly null.
        if (userName == null) userName = "";
        // A supplied date is only checked to parse with the yyyy-MM-dd pattern and is then stored
        // exactly as sent, not reformatted.
        if ((expireDate != null) && (expireDate.length() > 0)) {
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                timeFormat.parse(expireDate);
            } catch (Exception e) {
                JspHelper.sendErrorPage(request, response, messages.messageText60);
                return;
            }
        } else {
            try {
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            	Calendar calendar = Calendar.getInstance();

            	// Without a supplied date the expiration is today plus the configured days; for 30
            	// days that adds 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, which exceeds the int
            	// range, so the cast to long before multiplying is required.
            	int days = StringUtil.getExpirationDays();
            	expireDate = sdf.format(new Long(calendar.getTimeInMillis() + (long)days * 24L * 3600L * 1000L));
			} catch (Exception e) {
                JspHelper.sendErrorPage(request, response, messages.messageText60);
                return;
			}
        }

        String param;
        DatabaseManager db = null;
        try {
            // The external cipher is used only when EXTERNAL_CRYPTO_ALG is set to something other
            // than empty, 0 or N; any failure there aborts the request as a ServletException
            // before any database work.
            if ((SystemConfig.getSetting("EXTERNAL_CRYPTO_ALG") != null)
                && !"".equals(SystemConfig.getSetting("EXTERNAL_CRYPTO_ALG"))
                && !"0".equals(SystemConfig.getSetting("EXTERNAL_CRYPTO_ALG"))
                && !"N".equals(SystemConfig.getSetting("EXTERNAL_CRYPTO_ALG"))) {
                String secretKey = SystemConfig.getSetting("CUSTOMER_CRYPTO_KEY");
                try {
                    param = Encryptogram.encryptOp(password, secretKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ServletException(e);
                }
            } else {
                // Otherwise the password is encoded locally by StringUtil.encodePassword with the
                // fixed arguments shown.
                param = StringUtil.encodePassword(100, password, "123456", 20);
            }

            db = DatabaseManager.getInstance();

            // Uniqueness is checked by user id and then by email, each with its own message,
            // before anything is written.
            UserInfo userInfo = db.getUser(userId);
            if (userInfo != null) {
                JspHelper.sendErrorPage(request, response, messages.messageText97);
                return;
            }
            boolean duplicated = db.existEmail(email);
            if (duplicated) {
                JspHelper.sendErrorPage(request, response, messages.messageText35);
                return;
            }
            userInfo = new UserInfo();

            // UserInfo fields are addressed by numeric index; index 2 receives the encoded value
            // held in param, never the plain password.
            userInfo.setValue(1, userId);
            userInfo.setValue(4, userName);
            userInfo.setValue(6, email);
            userInfo.setValue(7, phone);
            userInfo.setValue(8, expireDate);
            userInfo.setValue(15, "1");
            userInfo.setValue(12, "0");
            userInfo.setValue(18, "Y");
            userInfo.setValue(9, question);
            userInfo.setValue(10, answer);
            userInfo.setValue(2, param);
            userInfo.setValue(11, "1");

            // The user is saved before the group work, so the user row already exists when
            // assignGroup runs.
            db.saveUser(userInfo);

            // Record user into unAuthUsers group
            GroupInfo groupInfo;
            groupInfo = db.getGroupByName("unAuthUsers");
            // The group is built only on the first registration, with its key from db.getNextId();
            // later registrations find it by name and reuse it.
            if (groupInfo == null) {
                groupInfo = new GroupInfo();

                groupInfo.setValue(0, db.getNextId());
                groupInfo.setValue(1, "unAuthUsers");
                groupInfo.setValue(2, "The registered users whose payment have been not proccessed");
                groupInfo.setValue(3, "1");
                groupInfo.setValue(4, null);
                groupInfo.setValue(5, "Y");
                db.saveGroup(groupInfo);
            }
            // The key is read from index 0, the same index filled with getNextId() when the group
            // is created here.
            String groupKey = groupInfo.getValue(0);
            db.assignGroup(userId, groupKey);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // Mailing starts only after the finally block has closed the database handle.
        String destAddress = null;
        String currUrl = null;
        try {
            String content = StringUtil.getPagePath(request, "joinIn") + ".txt";
            String attachment = StringUtil.getPagePath(request, "subjects") + ".txt";
            // The same content file, attachment, user id and plain password go first to the
            // registrant and then to SYS_ADM_EMAIL; if the first send throws, the second is
            // skipped.
            MailSender wm = new MailSender(email, content, userId, password, attachment);
            wm.send();
            destAddress = SystemConfig.getSetting("SYS_ADM_EMAIL");
            wm = new MailSender(destAddress, content, userId, password, attachment);
            wm.send();
            // Only the exact value en selects the English page; any other or missing Language gets
            // the default page.
            if ("en".equals(request.getParameter("Language"))) {
                currUrl = "/jsp/purchase_en.jsp";
            } else {
                currUrl = "/jsp/purchase.jsp";
            }
            request.getRequestDispatcher(currUrl).forward(request, response);

        } catch (Exception ex) {
            if (DebugScheme.isDebugEnabled()) {
                ex.printStackTrace();
            }
            // param is reused for the message text, which gives the user id, the generated
            // password and the administrator email so the user still learns the credentials when
            // the mail or forward fails.
            param = new StringBuffer().append(messages.messageText139).append(" '").append(userId).append("' ")
                                      .append(messages.messageText33).append(password).append(", ")
                                      .append(messages.messageText145).append(messages.messageText146).append("(")
                                      .append(SystemConfig.getSetting("SYS_ADM_EMAIL")).append(")")
                                      .toString();
            // The error path uses page paths with a /rap prefix, unlike the forward in the success
            // path.
            if ("en".equals(request.getParameter("Language"))) {
                currUrl = "/rap/jsp/purchase_en.jsp";
            } else {
                currUrl = "/rap/jsp/purchase.jsp";
            }
            JspHelper.sendErrorPage(request, response, param, currUrl);
            return;
        }
    }
}
