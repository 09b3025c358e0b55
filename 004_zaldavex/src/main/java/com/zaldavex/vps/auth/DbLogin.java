/*
 * Checks a login ID and password against the user record read through DbHelper. It returns 0 on
 * success and 1 for a wrong password. It returns 2 for an unknown user or one whose source isn't
 * "1", 4 for an inactive account and 3 on a database error. The helper is closed on every path.
 */
package com.zaldavex.vps.auth;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.UserInfo;

public class DbLogin implements PamLogin {

	public DbLogin() {
	}

	public int login(String loginID, String password) {
		DbHelper db = null;
		try {
			db = DbHelper.getInstance();
			UserInfo user = db.getUser(loginID);
			if (user == null || !"1".equals(user.get(UserInfo.USER_SOURCE)))
				return 2;
			// 账户标志不为 Y 时拒绝登录
			if (!"Y".equals(user.get(UserInfo.ACTIVE))) {
				return 4; 
			} else {
				String passwd = user.get(UserInfo.PASSWORD);
				// Encryptogram
				if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null
						&& !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
						&& !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
						&& !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
					String carryKey = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
					boolean flag = false;
					if (carryKey != null) {
						flag = Encryptogram.checkPassword(password, passwd, carryKey);
						if (flag) {
							return 0;
						}
					}
					return 1;
				} else {
					// 使用默认方式匹配口令
					boolean flag = VPSUtility.checkPassword(password, passwd);
					if (flag) {
						return 0;
					}
				}
			}
			return 1;
		} catch (DbException e) {
			VPSLogger.log(e);
			return 3;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
