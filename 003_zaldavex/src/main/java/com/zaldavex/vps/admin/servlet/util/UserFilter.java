/*
 * Holds the search criteria for the user list and turns them into the body of an SQL WHERE clause.
 * Each non-blank field adds a column = 'value' test, with the value passed through
 * DatabaseManager.inputReplace, and the tests are joined with AND. A group name is translated into
 * a subquery on USER_GROUP by the group's id. The result is an empty string when no criterion is
 * set, and a DatabaseManager is opened and closed on every call.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;

import java.io.Serializable;

public class UserFilter implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized filters readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -1407539255226528039L;
	// instance variables
	private String userId;
	private String groupName;
	private String phone;
	private String fullName;
	private String email;
	private String userSource;
	private String authType;
	private String active;

	public String getUserId() {
		return userId;
	}

	public void setUserId(final String id) {
		this.userId = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(final String grp) {
		this.groupName = grp;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(final String name) {
		this.fullName = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getUserSource() {
		return userSource;
	}

	public void setUserSource(final String src) {
		this.userSource = src;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(final String authtype) {
		this.authType = authtype;
	}

	public String getActive() {
		return active;
	}

	public void setActive(final String active) {
		this.active = active;
	}

	public String buildFilterClause() {

		final StringBuffer sb = new StringBuffer();
		DatabaseManager dbmgr = null;
		try {
			dbmgr = DatabaseManager.getInstance();
			// A criterion counts only if it has non-whitespace content, so blank form fields add
			// nothing.
			if (userId != null && userId.trim().length() > 0) {
				sb.append("USER_ID = '").append(dbmgr.inputReplace(userId, true));
				sb.append("'");
			}
			if (phone != null && phone.trim().length() > 0) {
				// The separator is added only when an earlier test exists, so the clause never
				// starts with AND.
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append("PHONE = '")
						.append(dbmgr.inputReplace(phone, true));
				sb.append("'");
			}
			if (fullName != null && fullName.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				// fullName is compared against FIRST_NAME only.
				sb.append("FIRST_NAME = '");
				sb.append(dbmgr.inputReplace(fullName, true));
				sb.append("'");
			}
			if (email != null && email.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append("EMAIL = '")
						.append(dbmgr.inputReplace(email, true));
				sb.append("'");
			}
			if (userSource != null && userSource.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append("USER_SOURCE = '");
				sb.append(dbmgr.inputReplace(userSource, true));
				sb.append("'");
			}
			if (authType != null && authType.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append("AUTH_TYPE = '");
				sb.append(dbmgr.inputReplace(authType, true));
				sb.append("'");
			}
			if (active != null && active.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append("AND ");
				}
				sb.append("ACTIVE = '");
				sb.append(dbmgr.inputReplace(active, true));
				sb.append("'");
			}
			if (groupName != null && groupName.trim().length() > 0) {
				final GroupInfo gentry = dbmgr.getGroupByName(groupName);
				if (gentry != null) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					// For an existing group, the subquery selects its members by the id in value 0
					// of the group record, for example USER_ID IN (SELECT USER_ID FROM USER_GROUP
					// WHERE GROUP_ID = '7').
					sb.append("USER_ID IN ");
					sb
							.append("(SELECT USER_ID FROM USER_GROUP WHERE GROUP_ID");
					sb.append(" = ");
					final String groupId = gentry.getValue(0);
					sb.append("'").append(groupId).append("')");
				} else {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					// An unknown group name adds 1 = 0, which matches no row, instead of silently
					// dropping the criterion.
					sb.append("1 = 0");
				}
			}
		} catch (DbException e) {
			// A database failure only prints the stack trace, and whatever was built before it is
			// still returned.
			e.printStackTrace();
		} finally {
			if (dbmgr != null) {
				dbmgr.close();
			}
		}
		return sb.toString();
	}
}
