/*
 * Holds the optional user-search criteria and turns them into a SQL condition string. Each setter
 * stores a raw request value. getFilter joins every non-blank field as a column equality, in a
 * fixed order, separated by AND, and resolves the group name to its id through a database lookup.
 * Because the object is serializable it can stay in the HTTP session, where UserMgr keeps it
 * between requests and reuses it for counting and paging.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;

import java.io.Serializable;

public class UserFilter implements Serializable {

	private static final long serialVersionUID = -1407539255226528039L;
	/**
	 * All eight criteria are optional; a null or whitespace-only value is left out of the
	 * condition entirely.
	 */
	private String userId, groupName, phone, fullName, email, userSource, authType, active;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUserSource() {
		return userSource;
	}
	public void setUserSource(String userSource) {
		this.userSource = userSource;
	}
	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}
	/**
	 * Returns an empty string when no criterion is set. If a DbException interrupts, the exception
	 * is only printed and whatever was built so far is returned.
	 */
	public String getFilter() {
		StringBuffer sb = new StringBuffer();
		DbHelper dbHelper = null;
		try {
			dbHelper = DbHelper.getInstance();
			if (userId != null && userId.trim().length() > 0)
				sb.append("USER_ID = '").append(dbHelper.inputReplace(userId, true)).append("'");
			if (phone != null && phone.trim().length() > 0) {
				// The buffer length is how each clause knows whether an AND separator is needed;
				// with only phone and email set the result is PHONE = '...' AND EMAIL = '...'.
				if (sb.length() > 0)
					sb.append(" AND ");
				sb.append("PHONE = '").append(dbHelper.inputReplace(phone)).append("'");
			}
			if (fullName != null && fullName.trim().length() > 0) {
				if (sb.length() > 0)
					sb.append(" AND ");
				// fullName is matched against the FIRST_NAME column.
				sb.append("FIRST_NAME = '").append(dbHelper.inputReplace(fullName, true)).append("'");
			}
			if (email != null && email.trim().length() > 0) {
				if (sb.length() > 0)
					sb.append(" AND ");
				sb.append("EMAIL = '").append(dbHelper.inputReplace(email)).append("'");
			}
			if (userSource != null && userSource.trim().length() > 0) {
				if (sb.length() > 0)
					sb.append(" AND ");
				sb.append("USER_SOURCE = '").append(dbHelper.inputReplace(userSource)).append("'");
			}
			if (authType != null && authType.trim().length() > 0) {
				if (sb.length() > 0)
					sb.append(" AND ");
				sb.append("AUTH_TYPE = '").append(dbHelper.inputReplace(authType)).append("'");
			}
			if (active != null && active.trim().length() > 0) {
				if (sb.length() > 0)
					sb.append(" AND ");
				sb.append("ACTIVE = '").append(dbHelper.inputReplace(active)).append("'");
			}
			if (groupName != null && groupName.trim().length() > 0) {
				// The group criterion is matched by id, so the name is looked up first.
				GroupInfo grpInfo = dbHelper.getGroupByName(groupName);
				if (grpInfo != null) {
					if (sb.length() > 0)
						sb.append(" AND ");
					String grpId = grpInfo.get(GroupInfo.GROUP_ID);
					sb.append("USER_ID IN (SELECT USER_ID FROM USER_GROUP WHERE GROUP_ID = '").append(grpId).append("')");
				} else {
					if (sb.length() > 0)
						sb.append(" AND ");
					// An unknown group name adds the always-false 1 = 0, so the filter matches no
					// users rather than silently ignoring the group criterion.
					sb.append("1 = 0");
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			// The helper obtained from getInstance is closed on every path, including after an
			// exception.
			if (dbHelper != null)
				dbHelper.close();
		}
		return sb.toString();
	}
}
