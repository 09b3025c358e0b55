/*
 * Keeps a process-wide map from user ID to the login record bound into that user's HTTP session,
 * so other code can find, count or list logged-in users. The servlet container drives the map.
 * Binding an instance into a session registers it under its user ID, replacing any earlier record
 * for that ID. Unbinding removes it again and writes a logout record through AppLogger. Each
 * record also collects the VPSSession objects opened for the user, which clearSessions invalidates
 * together, and stores only the HTTP session ID, resolving the live session through
 * ApacheSessionHelper on demand.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.http.VPSSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class UserList implements HttpSessionBindingListener, Serializable {
	
	/**
	 * Default Serial Version
	 */
	private static final long serialVersionUID = 4684848436990545867L;
	
	/**
	 * Static and shared by all sessions; the static accessors and the binding callbacks lock on
	 * the map itself.
	 */
	private static HashMap<String, UserList> userList = new HashMap<String, UserList> ();
	
   private String userId;
   
   // VPS Session
   private ArrayList<VPSSession> vpsSessions;
	
	private String ipAddress;
	private String httpSessionId;
	
	/**
	 * Default constructor
	 */
	public UserList () {}
	
	/**
	 * Create a new Userlist
	 * @param userId
	 * @param ipAddress
	 * @param session
	 */
	public UserList(String userId, String ipAddress, HttpSession session) {
		this.userId = userId;
		this.ipAddress = ipAddress;
		this.httpSessionId = session.getId();
		// Only this constructor creates the session list; the no-argument constructor leaves every
		// field unset.
		vpsSessions = new ArrayList<VPSSession> ();
	}
	
	/**
	 * Get userList from a hash Map
	 * @param userId
	 * @return UserList with the specified userId
	 */
	public static UserList getUserList (String userId) {
		synchronized (userList) {
			return userList.get(userId);
		}
	}
	
	/**
	 * Remove a userList from a hash Map
	 * @param userId
	 */
	public static void removeUserList (String userId) {
		synchronized (userList) {
			userList.remove(userId);
		}
	}

	
	/**
	 * Get current number of user sessions
	 * @return number of user sessions
	 */
	public static int getUserListCount () {
		synchronized (userList) {
			return userList.size();
		}
	}
	
	/**
	 * Get UserList keys
	 * @return a ArrayList that contains all keys
	 */
	public static ArrayList<String> getUserListKeys () {
		synchronized (userList) {
			// Returns a copy of the keys so callers can iterate after the lock is released.
			return new ArrayList<String> (userList.keySet());
		}
	}

   /**
    * @return Returns the userID.
    */
   public String getUserId() {
   	return userId;
   }
	
	/**
	 * @return Returns the IP address.
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @return Returns the HTTP session ID
	 */
	public String getHttpSessionId() {
		return httpSessionId;
	}
	
	/**
	 * @return HttpSession
	 */
	public HttpSession getHttpSession() {
		ApacheSessionHelper as = ApacheSessionHelper.getInstance();
		try {
			// Looks the session up by its stored ID on every call; any exception from the lookup
			// is printed and yields null.
			return as.findSession(httpSessionId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void addVpsSession(VPSSession vpsSession) {
		vpsSessions.add(vpsSession);
	}
	
	public void clearSessions() {
		VPSSession vpsSession;
		for (int i = 0; i < vpsSessions.size(); i ++) {
			vpsSession = vpsSessions.get(i);
			// Swallowing the exception lets the loop reach the remaining sessions before the list
			// is emptied.
			try { 
				vpsSession.invalidate();
			}
			catch (IllegalStateException e) {
				// session invalidated by others
			}
		}
		vpsSessions.clear();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
      // Overriding any existing user session
      synchronized(userList) {
      	// A second login with the same ID replaces the first record here, so the map points at the
      	// most recently bound record.
      	userList.put(userId, this);
      }
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
	   synchronized(userList) {
	   	// Removal depends on identity: when an older session holding a replaced record is unbound,
	   	// the newer record stays registered.
	   	if (userList.get(userId) == this) {
	   		userList.remove (userId);
	   	}
	   }
	   // The logout is logged on every unbind, whether or not this record was still the one in the
	   // map.
	   AppLogger.logRecord(userId,"",ipAddress, "Logout");
		AppLogger.setUsersRecordToFile(userId + " from " + ipAddress + " " + "Logout" + " ");
	}
	
	/**
	 * Custom deserialization; registers the restored user in the user map
	 * 
	 * @param aInputStream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		//always perform the default de-serialization first
		aInputStream.defaultReadObject();
		// Re-registers the user when a serialized session is restored, because the static map is
		// not part of the serialized state.
		userList.put(userId, this);
	}

	/**
	 * Custom serialization hook.
	 *  
	 * @param aOutputStream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		//perform the default serialization for all non-transient
		aOutputStream.defaultWriteObject();
	}
	
	/**
	 * override java.lang.Object
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return userId;
	}

}
