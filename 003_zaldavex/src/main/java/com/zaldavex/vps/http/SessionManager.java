/*
 * Keeps one process-wide map from session id to VPSSession, guarded by synchronizing on the map,
 * and pairs each new session with an HttpSession from SessionManagerBridge. A request's session is
 * found by the id it carries; a missing or unknown id yields a fresh session under a random unused
 * id. Other lookups scan the map by client IP, user and server attributes. A daemon thread
 * invalidates sessions idle longer than the timeout every 30 seconds.
 */
package com.zaldavex.vps.http;

import com.zaldavex.vps.util.SessionManagerBridge;
import com.zaldavex.vps.util.SystemConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpSession;

public class SessionManager {
	public static final String SESSION_COOKIE_NAME="HELM$ESSIONID";
	private static final int SCAVENGE_INTERVAL_MILLIS=30000;
	private int sessionTimeoutMillis=1200000;
    private Map sessions;
    private Random random = new SecureRandom();
    private SessionScavenger scavenger;  
    /**
     * Created when the class loads, which also starts the scavenger thread.
     */
    private static SessionManager instance=new SessionManager();      
	
    private SessionManager() {
    	sessions=new HashMap();

    	scavenger=new SessionScavenger();
		try{
			String setting=SystemConfig.getSetting("USER_TIME_OUT");
			if(setting!=null){
				// USER_TIME_OUT is in minutes: "30" gives 30*60*1000 = 1,800,000 ms. A non-numeric
				// value keeps the default of 1,200,000 ms, 20 minutes.
				sessionTimeoutMillis=Integer.parseInt(setting)*60*1000;
			}
		}catch(NumberFormatException e){
		}
		random.nextLong();
		scavenger.start();
    }
    
    public static SessionManager getInstance(){
    	return instance;
    }
    
    public int getSessionCount(){
    	return sessions.size();
    }
    
    public VPSSession getSession(HttpRequest request){
    	return findOrCreateSession(request, true);
    }
    /**
     * A missing or unknown id, or an invalid session when create is true, gets a new session under
     * a newly generated id, not the id sent. With create false an invalid session is returned as
     * is, but a missing or unknown id still creates one.
     */
    public VPSSession findOrCreateSession(HttpRequest request, boolean create)  {
        String sessionId = extractSessionId(request);
        
        VPSSession session;
        if (sessionId == null) {
        	session=createSession(generateSessionId());
        } else {
        	session=getSessionById(sessionId);
        	if(session==null || (!session.isValid() && create)){
            	session=createSession(generateSessionId());
        	}else{
        		return session;
        	}
        }

        synchronized (sessions) {
        	sessions.put(session.getId(), session);
        }
        
        return session;
    }

    /**
     * Unlike findOrCreateSession, an unknown or invalid session is recreated under the caller's
     * own id, replacing any map entry with that id; only a null id gets a generated one.
     */
    public VPSSession openSession(String sessionId){
        VPSSession session;
        if (sessionId == null) {
        	session=createSession(generateSessionId());
        } else {
        	session=getSessionById(sessionId);
        	if(session==null || (!session.isValid())){
            	session=createSession(sessionId);
        	}else{
        		return session;
        	}
        }

        synchronized (sessions) {
        	sessions.put(session.getId(), session);
        }
        
        return session;
    }

    public VPSSession getSessionById(String id) {
        VPSSession session;
    	synchronized (sessions) {
    		session=(VPSSession)sessions.get(id);        	
        }
        return session;
    }
    /**
     * Returns the first session, in map iteration order, whose REMOTE_IP equals ip and RAP_USER
     * user, which has a DEFAULT_SERVER, and whose server list holds an entry with the given context.
     */
    public VPSSession findSessionByServer(String ip, String user, String context){
    	// find session of the same user and IP whose server list contains the context
    	synchronized(sessions) {
	    	// ip must be non-null since ip.equals is called, and each ConnectionInfo context must
	    	// be non-null for the comparison below.
	    	java.util.Iterator iter=sessions.values().iterator();
	    	VPSSession session=null;
	    	while(iter.hasNext()){
	    		session=(VPSSession)iter.next();
	            if(session.isValid() && ip.equals( session.getAttribute("REMOTE_IP")) && user != null && user.equals(session.getAttribute("RAP_USER"))){
	            	ConnectionParam cParam=(ConnectionParam)session.getAttribute("SERVER_LIST");
	            	ArrayList connectionList=cParam==null?null:cParam.getServerList();
	            	String defaultServer=(String)session.getAttribute("DEFAULT_SERVER");
	            	
	            	if(connectionList!=null && defaultServer!=null){
	            		for(int i=0;i<connectionList.size();i++){
	            			ConnectionInfo info=(ConnectionInfo)connectionList.get(i);
	            			if(info.getContext().equals(context)){
	            				return session;
	            			}   
	            		}
	            		
	            	}
	            }
	    	}        
	    	return null;
    	}
    }
    
    public VPSSession findSessionByIpAndDefaultServer(String ip, String user, String dftServer){
    	// find session with same IP, user and DEFAULT SERVER
    	synchronized(sessions) {
	    	java.util.Iterator iter=sessions.values().iterator();
	    	VPSSession session=null;
	    	while(iter.hasNext()){
	    		session=(VPSSession)iter.next();
	            // Needs non-null ip and dftServer; returns the first valid session in map order
	            // whose REMOTE_IP, RAP_USER and DEFAULT_SERVER equal the arguments, or null.
	            if(session.isValid() && ip.equals( session.getAttribute("REMOTE_IP")) && user != null && user.equals(session.getAttribute("RAP_USER")) && dftServer.equals(session.getAttribute("DEFAULT_SERVER"))){
	            	return session;
	            }
	    	}        
	    	return null;
    	}
    }
    public void removeSession(String id) {
    	synchronized (sessions) {
    		// The entry is removed first; a bridge failure is printed and does not restore it. The
    		// bridge is called while the map lock is held.
    		sessions.remove(id);
    		try{
   			 	SessionManagerBridge.getInstance().expireSession(id);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }

    public void addSession(VPSSession session) {
    	synchronized (sessions) {
    		sessions.put(session.getId(), session);

    	}
    }    
    
    /**
     * Leaves the session in the map; it only reports the id to the bridge as a completed request.
     */
    public void destroySession(VPSSession session){
    	try{
    		SessionManagerBridge.getInstance().requestCompleted(session.getId());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private VPSSession createSession(String id) {
    	// create the session and bind it to an HttpSession from SessionManagerBridge
    	VPSSession session=new VPSSession(id);
    	try{
			// If the bridge fails, the error is printed and the session is returned with no
			// HttpSession bound.
			HttpSession httpSession=SessionManagerBridge.getInstance().createSession(id);
	    	httpSession.setAttribute("vpsSession", session);
	    	session.setHttpSession(httpSession);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return session;
    }
    
    private String extractSessionId( HttpRequest req) {
    	if(req==null) return null;

    	return req.getSessionId();
    }
    
   
    /**
     * The radix is 30 plus the current time modulo 7, so 30 to 36; when lastTime%7 is 4 the id is
     * written in base 34. Values are redrawn until non-empty and not already a key in the map.
     */
    private String generateSessionId(){
        long lastTime=System.currentTimeMillis();
        synchronized(sessions){
        String  sessionId=null;
        while(sessionId==null || sessionId.length()==0 || sessions.containsKey(sessionId)){
            long random=this.random.nextLong();
            if(random<0)
                random=-random;
            sessionId=Long.toString(random,30+(int)(lastTime%7));
        }
        return sessionId;
        }
    } 
    
    /**
     * Two passes: under the map lock it collects sessions whose accessTime plus timeout is before
     * now, then outside the lock rechecks each against a fresh time before invalidating it. With a
     * 1,200,000 ms timeout, accessTime 1,000,000 and now 2,300,000, 2,200,000 < 2,300,000, so it
     * expires.
     */
    private void expireSessions() {
      
        long timeNow = System.currentTimeMillis();
        Object hs = null;
        try{
          synchronized(sessions){
	        for (Iterator i=sessions.values().iterator();i.hasNext();) {
	            VPSSession session = (VPSSession)i.next();
	             if(session.accessTime+sessionTimeoutMillis<timeNow)
	                hs = LazyList.add(hs,session);
	        }
          }
        }catch(ConcurrentModificationException e){
        	// If the map changed during iteration, the scan is rerun recursively at maximum
        	// priority under this object's lock, and the old priority is restored after; hs is
        	// cleared so the partial list is not reused.
        	int priority=Thread.currentThread().getPriority();
        	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        	try{
        		synchronized(this){
        			hs=null;
        			expireSessions();
        		}
        	}finally{
        		Thread.currentThread().setPriority(priority);
        	}
        }
            
        int expired = LazyList.size(hs);
        while(expired-->0) {
            VPSSession session = (VPSSession)LazyList.get(hs, expired);
            long now=System.currentTimeMillis();
            if(session.accessTime+sessionTimeoutMillis<now){
            	session.invalidate();
            }
        }
    } 
    
    class SessionScavenger extends Thread{
        SessionScavenger(){
            super("SessionScavenger");
            this.setDaemon(true);
        }
        public void run(){
            while(true){
                try{
                    sleep(SCAVENGE_INTERVAL_MILLIS);
                    expireSessions();
                }catch(InterruptedException e){
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }
}
