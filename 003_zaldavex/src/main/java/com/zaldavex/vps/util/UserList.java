/*
 * Tracks logged-in users in a static map keyed by user id. Each entry carries the user's address,
 * HTTP session id and the VPS sessions opened for that user. An instance enters the map when it is
 * bound into an HttpSession and leaves it when unbound, at which point a logout is logged.
 * Deserialization puts the instance back into the map, so restored sessions can be found again.
 * The static methods here lock the map itself around every access.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.application.util.AccessLog;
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

public class UserList implements HttpSessionBindingListener, Serializable
{
  private static final long serialVersionUID = 4684848436990545867L;
  /**
   * Maps user id to UserList. A later login for the same id replaces the earlier entry.
   */
  private static HashMap sessionsByUserId = new HashMap();
  private String userId;
  private String ipAddress;
  private ArrayList vpsSessions;
  private String httpSessionId;
  
  public UserList () { }
  
  public UserList (String userId, String ipAddress, HttpSession httpSession)
  {
    this.userId = userId;
    this.ipAddress = ipAddress;
    // Only the session id is kept; getHttpSession looks up the live session from it each time.
    this.httpSessionId = httpSession.getId();
    this.vpsSessions = new ArrayList();
  }
  
  public static UserList findUser (String userId)
  {
    synchronized (sessionsByUserId)
    {
      return (UserList)sessionsByUserId.get(userId);
    }
  }
  
  public static void removeUser (String userId)
  {
    synchronized (sessionsByUserId)
    {
      sessionsByUserId.remove(userId);
    }
  }
  
  public static int countUsers ()
  { 
    synchronized (sessionsByUserId)
    {
      return sessionsByUserId.size();
    }
  }
  
  public static ArrayList getUserIds ()
  {
    synchronized (sessionsByUserId)
    {
      // Returns a copy of the keys, so callers can iterate over them without holding the lock.
      return new ArrayList(sessionsByUserId.keySet());
    }
  }
  
  public String getUserId ()
  {
    return userId;
  }
  
  public String getIpAddress ()
  {
    return ipAddress;
  }
  
  public String getHttpSessionId ()
  {
    return httpSessionId;
  }
  
  public HttpSession getHttpSession ()
  {
  	SessionManagerBridge bridge = SessionManagerBridge.getInstance();
  	HttpSession httpSession = null;
  	// Returns null if the bridge lookup throws; the stack trace is printed.
  	try { httpSession = bridge.findSession(this.httpSessionId); }
  	catch (Exception e) { e.printStackTrace(); }
  	return httpSession;
  }
  
  public void addVpsSession (VPSSession vpsSession)
  {
    vpsSessions.add(vpsSession);
  }
  
  public void closeVpsSessions ()
  {
    for (int i = 0; i < vpsSessions.size(); i++)
    {
      VPSSession nextSession = (VPSSession)vpsSessions.get(i);
      // An IllegalStateException, which a session that is already invalidated can throw, is
      // ignored so that the remaining sessions are still closed.
      try {  nextSession.invalidate();  }
      catch (IllegalStateException e) { }
    }
    // Because the list is cleared afterwards, a second call does nothing.
    vpsSessions.clear();
  }
  
  public void valueBound (HttpSessionBindingEvent event)
  {
    synchronized (sessionsByUserId)
    {
      sessionsByUserId.put(userId, this);
    }
  }
  
  public void valueUnbound (HttpSessionBindingEvent event)
  {
    synchronized (sessionsByUserId)
    {
      // The entry is removed only if it still maps to this instance. Unbinding an older session
      // for a user who has logged in again therefore keeps the newer entry.
      if (sessionsByUserId.get(userId) == this)
        sessionsByUserId.remove(userId);
    }
    // The logout is logged even when the map entry belonged to another instance.
    AccessLog.recordAccess(userId, "", ipAddress, "Logout");
    AccessLog.writeLogLine(userId + " from " + ipAddress + " Logout ");
  }
  
  private void readObject (ObjectInputStream in)
  throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // Registers the instance again under the restored userId, replacing any entry already there.
    sessionsByUserId.put(userId, this);
  }
  
  private void writeObject (ObjectOutputStream out)
  throws IOException
  {
    out.defaultWriteObject();
  }
  
  public String toString ()
  {
    return userId;
  }
}
