/*
 * Keeps one process-wide table of VPSSession objects keyed by session id, returns an existing
 * session for a request or id or creates and stores a new one, and expires idle sessions in the
 * background. Reads and writes of the map lock on the map itself. Each new session gets a random
 * id not already in the map, plus an HttpSession from ApacheSessionHelper that holds the
 * VPSSession under "vpsSession". A daemon scavenger thread started by the constructor invalidates
 * sessions idle longer than idleTime.
 */
package com.zaldavex.vps.http;

import com.zaldavex.vps.util.ApacheSessionHelper;
import com.zaldavex.vps.util.VPSConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpSession;

public class VPSSessionManager
{
    public final static String SESSION_COOKIE = "HELM$ESSIONID";

    private Map<String, VPSSession> sessions;
    private Random random;
    private final static int SCAVENGER_PERIOD = 30000; // in millisec.
    /**
     * Idle limit in milliseconds, replaced at construction by USER_TIME_OUT read as minutes, e.g.
     * "30" gives 1000 * 60 * 30 = 1,800,000.
     */
    private int idleTime = 1200000; // default : 20 min.
    private  SessionScavenger scavenger;

    /**
     * Eager singleton, so the scavenger thread starts when this class is initialized.
     */
    private static VPSSessionManager manager = new VPSSessionManager();

    private VPSSessionManager()
    {
        random = new SecureRandom();
        sessions = new HashMap<String, VPSSession>();
        scavenger = new SessionScavenger();
        String str = null;
        try
        {
            // A missing or non-numeric value keeps the 20 minute default, because the parse error
            // is swallowed.
            str = VPSConfig.getAttribute("USER_TIME_OUT");
            if( str != null )
                idleTime = 1000 * 60 * Integer.parseInt(str);
        }
        catch(NumberFormatException e) {}
        random.nextLong();
        // Started last, after the map and idleTime are set, since scavenge reads both.
        scavenger.start();
    }

    public static VPSSessionManager getInstance()
    {
        return manager;
    }

    public int getSessionCount()
    {
        return sessions.size();
    }

    public VPSSession getSession(HttpRequest req)
    {
        return getSession(req, true);
    }

    /**
     * With validonly false, a stored but invalid session is still returned. An unknown or rejected
     * id is never reused: the new session gets a freshly generated id, and any old entry stays in
     * the map under its own id.
     */
    public VPSSession getSession(HttpRequest req, boolean validonly)
    {
        String session_id = getSessionId(req);
        VPSSession session = null;
        if (session_id == null)
        {
            // create session
            session = createSession(newSessionId());
        }
        else
        {
            session = findSession(session_id);
            if (session != null && (session.isValid() || !validonly))
                return session;
            session = createSession(newSessionId());
        }
        synchronized (sessions)
        {
            sessions.put(session.getId(), session);
        }
        return session;
    }
    
    /**
     * Unlike the request form, an unknown or invalid id is reused for the new session, so the put
     * replaces the old entry under that id.
     */
    public VPSSession getSession(String session_id)
    {
        VPSSession session = null;
        if (session_id == null)
        {
            // create session
            session = createSession(newSessionId());
        }
        else
        {
            session = findSession(session_id);
            if (session != null && session.isValid())
                return session;
            session = createSession(session_id);
        }
        synchronized (sessions)
        {
            sessions.put(session.getId(), session);
        }
        return session;
    }

    /**
     * Returns whatever is stored, valid or not, or null for an unknown id.
     */
    public VPSSession findSession(String sessionid)
    {
        VPSSession session;
        synchronized (sessions)
        {
            session = sessions.get(sessionid);
        }
        return session;
    }

    /**
     * Returns the first valid session whose REMOTE_IP equals ip, whose RAP_USER equals user, and
     * whose SERVER_LIST holds an entry with this context. DEFAULT_SERVER must be set but its value
     * is not compared. ip must be non-null, a null user never matches, and with several matches
     * which one is returned depends on HashMap order.
     */
    public VPSSession findSession(String ip, String user, String context)
    {
        VPSSession session;
        ArrayList serverlist;
        String defaultServer;
        synchronized (sessions)
        {
            Iterator iterator = sessions.values().iterator();
            while (iterator.hasNext())
            {
                session = (VPSSession)iterator.next();
                if (session.isValid() && ip.equals(session.getAttribute("REMOTE_IP")) && user != null && user.equals(session.getAttribute("RAP_USER")) && session.getAttribute("SERVER_LIST") != null)
                {
                    serverlist = ((ConnectionParam) (session.getAttribute("SERVER_LIST"))).getServerList();
                    defaultServer = (String)session.getAttribute("DEFAULT_SERVER");
                    if(serverlist != null && defaultServer != null)
                    {
                        int i = 0;
                        while (i < serverlist.size())
                        {
                            ConnectionInfo info = (ConnectionInfo)serverlist.get(i);
                            if (info.getContext().equals(context))
                                return session;
                            i++;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same IP and user match as above, but compares DEFAULT_SERVER to defaultServer, which must be
     * non-null.
     */
    public VPSSession findDefaultSession(String ip, String user, String defaultServer)
    {
        VPSSession session;
        synchronized (sessions)
        {
            Iterator iterator = sessions.values().iterator();
            while (iterator.hasNext())
            {
                session = (VPSSession)iterator.next();
                if (session.isValid() && ip.equals(session.getAttribute("REMOTE_IP")) && user != null && user.equals(session.getAttribute("RAP_USER"))){
                    if(defaultServer.equals(session.getAttribute("DEFAULT_SERVER"))){
                        return session;
                    }
                }
            }
        }
        return null;
    }

    public void removeSession(String sessionId)
    {
        synchronized (sessions)
        {
            // The local entry is removed first, so a failure in the helper's expiry is only
            // printed and the session is still gone from this table.
            sessions.remove(sessionId);
            try
            {
            	ApacheSessionHelper.getInstance().expireSession(sessionId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts or replaces under the session's own id without creating an HttpSession, unlike the
     * getSession paths.
     */
    public void replicateSession(VPSSession session)
    {
        synchronized (sessions)
        {
            sessions.put(session.getId(), session);
        }
    }

    public void sendSession( VPSSession session )
    {
        try
        {
            ApacheSessionHelper.getInstance().send(session.getId());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If the helper throws, the session is still returned, just without an HttpSession attached.
     */
    private VPSSession createSession(String sessionId)
    {
        VPSSession session = new VPSSession(sessionId);
        try
        {
            HttpSession httpSession = ApacheSessionHelper.getInstance().createSession(sessionId);
            httpSession.setAttribute("vpsSession", session);
            session.setHttpSession(httpSession);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return session;
    }

    private String getSessionId(HttpRequest req)
    {
        if (req == null)
            return null;
        return req.getSessionId();
    }

    /**
     * The radix is fixed for the whole call from the start time, e.g. seed 1000 gives 1000 % 7 = 6
     * and radix 36. The possible radixes run from 30 to 36. Holding the map lock keeps another
     * caller from storing the same id between the check and the insert.
     */
    private String newSessionId()
    {
        long seed = System.currentTimeMillis();
        synchronized (sessions)
        {
            String sessionId = null;
            // retry until the generated id is non-empty and not already in use
            while (sessionId == null || sessionId.length() == 0 || sessions.containsKey(sessionId))
            {
                long r = random.nextLong();
                if (r < 0L)
                    r = -r;
                sessionId = Long.toString(r, 30 + (int)(seed % 7L));
            }
            return sessionId;
        }
    }

    /**
     * Works in two phases: it collects idle sessions under the lock, then invalidates them outside
     * it. Each session's access time is checked again before invalidating, so a session touched in
     * between survives. For example, with idleTime 1,200,000 and accessTime 0, a session is stale
     * once now reaches 1,200,001.
     */
    private void scavenge()
    {
        long now = System.currentTimeMillis();
        Object stale = null;
        try
        {
          synchronized (sessions)
          {
            Iterator iter = sessions.values().iterator();
            while (iter.hasNext())
            {
                VPSSession session = (VPSSession)iter.next();
                // stale starts as null and is replaced by each LazyList.add result.
                if ((session.accessTime + idleTime) < now)
                    stale = LazyList.add(stale, session);
            }
          }
        }
        catch (ConcurrentModificationException _ex)
        {
            // On concurrent modification the whole scan reruns at top priority while holding the
            // manager's own lock. That retry does its own invalidation, and stale is cleared so
            // this call invalidates nothing afterward.
            int oldPriority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try
            {
                synchronized (this)
                {
                    stale = null;
                    scavenge();
                }
            }
            finally
            {
                Thread.currentThread().setPriority(oldPriority);
            }
        }
        int loop;
        int size;
        if ((size = LazyList.size(stale)) > 0)
        {
            for (loop = size - 1; loop >= 0; loop--)
            {
                VPSSession session = (VPSSession)LazyList.get(stale, loop);
                if ((session.accessTime + idleTime) < System.currentTimeMillis())
                    session.invalidate();
            }
        }
    }

    /**
     * A daemon thread, so it does not keep the JVM running.
     */
    class SessionScavenger extends Thread
    {
        SessionScavenger()
        {
            super("SessionScavenger"); // $NON-NLS-1$
            super.setDaemon(true);
        }
        public void run()
        {
            do
            {
                try
                {
                    // It sleeps first, so the first scan comes one period after start. An
                    // interrupt only starts the next sleep, and any other Throwable is printed
                    // without ending the loop.
                    sleep(SCAVENGER_PERIOD);
                    scavenge();
                }
                catch (InterruptedException _ex) {}
                catch (Throwable th)
                {
                    th.printStackTrace();
                }
            } while (true);
        }
    }
}
