/*
 * Wraps the servlet container's own session manager so the application can create, find, touch,
 * expire and replicate sessions by id. The constructor reflectively walks from the ServletContext
 * through two private "context" fields to the container context, takes its manager, and caches the
 * Method handles that every later call reuses. Cluster replication is wired up only when the
 * manager is org.apache.catalina.ha.session.DeltaManager. getInstance(ServletConfig) must run once
 * before the no-argument getInstance, which otherwise throws IllegalStateException.
 */
package com.zaldavex.vps.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class ApacheSessionHelper {
	/**
	 * Built once by getInstance(ServletConfig); every later call shares it, along with its cached
	 * manager and methods.
	 */
	static private ApacheSessionHelper helper = null;
	private Object manager;
	private Method createMethod, findMethod;
	private Method accessMethod, expireMethod, requestCompletedMethod, sendMethod;
	private Method getMembersMethod;
	
	/**
	 * Set only for a DeltaManager; it stays null otherwise, so getClusterMembers falls back to 1.
	 */
	private Object cluster;
	private boolean sendClusterDomainOnly;
	private Method sendClusterDomainMethod;
	
	private ApacheSessionHelper(ServletConfig config) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		ServletContext application = config.getServletContext();
		// Two hops are needed: the first private "context" field holds an object whose own
		// "context" field holds the container context that owns the manager.
		Field context1 = application.getClass().getDeclaredField("context");
		AccessibleObject.setAccessible(new AccessibleObject[] { context1 }, true);
		Object o = context1.get(application);
		Field context2 = o.getClass().getDeclaredField("context");
		AccessibleObject.setAccessible(new AccessibleObject[] { context2 }, true);
		o = context2.get(o);
		// the context's manager, declared in the context class or its superclass by container version
		manager = o.getClass().getMethod("getManager", new Class[] {}).invoke(o, new Object[] {});
		
		// stringClass is loaded lazily once through loadClass and then reused for the findSession
		// and requestCompleted lookups.
		createMethod = manager.getClass().getMethod("createSession", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		findMethod = manager.getClass().getMethod("findSession", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		// The Session interface is resolved through the manager's own class loader without
		// initialising it, so the lookups match the container's type and not a copy the webapp
		// might load.
		Class sessionClass = Class.forName("org.apache.catalina.Session", false, manager.getClass().getClassLoader());
		accessMethod = sessionClass.getMethod("access", new Class[] {});
		expireMethod = sessionClass.getMethod("expire", new Class[] {});
		
		// Only this manager class gets requestCompleted, cluster and send resolved; for any other
		// class those stay null, and send() repeats this check before using them.
		if ("org.apache.catalina.ha.session.DeltaManager".equals(manager.getClass().getName())) {
			requestCompletedMethod = manager.getClass().getMethod("requestCompleted", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
			// The cluster field is read from the manager's direct superclass, so a DeltaManager
			// subclass would make getDeclaredField throw NoSuchFieldException.
			Field clusterField = manager.getClass().getSuperclass().getDeclaredField("cluster");
			AccessibleObject.setAccessible(new AccessibleObject[] { clusterField }, true);
			cluster = clusterField.get(manager);
			Class clusterMessageClass = Class.forName("org.apache.catalina.ha.ClusterMessage", false, cluster.getClass().getClassLoader());
			sendMethod = cluster.getClass().getMethod("send", new Class[] { clusterMessageClass });
			
			getMembersMethod = cluster.getClass().getMethod("getMembers", new Class[] {});
			System.out.println("getMembersMethod: " + getMembersMethod);
		}
	}
	
	/**
	 * Synchronized, so concurrent first calls build a single instance; once it exists, the config
	 * argument is ignored.
	 */
	public synchronized static ApacheSessionHelper getInstance(ServletConfig config) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		if (null == helper) {
			helper = new ApacheSessionHelper(config);
		}
		return helper;
	}

	public static ApacheSessionHelper getInstance() {
		if (null == helper) {
			throw new IllegalStateException();
		}
		return helper;
	}
	
	public HttpSession createSession(String sessionId) throws IllegalAccessException, InvocationTargetException {
		// The container's session object is cast straight to HttpSession; errors thrown inside the
		// container surface as InvocationTargetException.
		return (HttpSession) createMethod.invoke(manager, new Object[] { sessionId });
	}

	public HttpSession findSession(String sessionId) throws IllegalAccessException, InvocationTargetException {
		return (HttpSession) findMethod.invoke(manager, new Object[] { sessionId });
	}
	
	/**
	 * An unknown id makes findSession return null, and the call then does nothing rather than
	 * failing.
	 */
	public void accessSession(String sessionId) throws IllegalAccessException, InvocationTargetException {
		Object session = findMethod.invoke(manager, new Object[] { sessionId });
		if (null != session) {
			accessMethod.invoke(session, new Object[] {});
		}
	}

	public void expireSession(String sessionId) throws IllegalAccessException, InvocationTargetException {
		Object session = findMethod.invoke(manager, new Object[] { sessionId });
		if (null != session) {
			expireMethod.invoke(session, new Object[] {});
		}
	}
	
	public void send(String sessionId) throws IllegalAccessException, InvocationTargetException {
		if ("org.apache.catalina.ha.session.DeltaManager".equals(manager.getClass().getName())) {
			// requestCompleted yields the pending replication message, or null when there is
			// nothing to send; only a non-null message is broadcast.
			Object data = requestCompletedMethod.invoke(manager, new Object[] { sessionId });
			if (null != data) {
				sendMethod.invoke(cluster, new Object[] { data });
			}
		}
	}
	
	public int getClusterMembers() {
		if (null == cluster || null == getMembersMethod) {
			return 1;
		}
		
		int members = 1;
		try {
			// Counts the members array and adds one. If reflection fails, the stack trace is
			// printed and 1 is returned, as when no cluster exists.
			members = Array.getLength(getMembersMethod.invoke(cluster, new Object[] {})) + 1;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return members;
	}
	
	static Class stringClass;
	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
	 * as its cause.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}
}
