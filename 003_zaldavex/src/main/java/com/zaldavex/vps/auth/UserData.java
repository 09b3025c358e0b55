/*
 * Serializable bean holding one user's directory details; KerberosLogin's user search returns it,
 * and login keeps it as currentUser. Every field starts null, and the setters store values as
 * given, without checks.
 */
package com.zaldavex.vps.auth;

import java.io.Serializable;
import java.util.ArrayList;

public class UserData implements Serializable {
    /**
     * Kept fixed so that serialized instances stay readable after compatible edits to the class.
     */
    private static final long serialVersionUID = 1965545958125068892L;
	private String userName;
    private String displayName;
    private String dn;
    private String email;
    private String cert;
    private String password;
    private String phone;
    private String guid;
    /**
     * Raw list with no element type. setGroups keeps the caller's list itself, so later changes to
     * that list show through getGroups.
     */
    private ArrayList groups;

    public UserData() {
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
    
    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getCert() {
        return cert;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGroups(ArrayList groups) {
        this.groups = groups;
    }

    public ArrayList getGroups() {
        return groups;
    }
}
