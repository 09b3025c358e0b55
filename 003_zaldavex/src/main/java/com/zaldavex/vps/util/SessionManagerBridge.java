/*
 * Gives application code direct access to the servlet container's session manager, which the
 * servlet API does not expose. The constructor reaches the manager through private fields by
 * reflection and caches Method handles, and the public methods invoke those handles by session id.
 * initialize builds the single instance, and getInstance returns it afterwards. When the manager
 * is a Catalina DeltaManager, the cluster object is also captured so completed requests can be
 * replicated and cluster members counted.
 */
package com.zaldavex.vps.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class SessionManagerBridge {

	private static SessionManagerBridge instance;

	private Method createSessionMethod;
	private Method findSessionMethod;
	private Object manager;

	private Object cluster;
	private boolean ready;

	private Method requestCompletedMethod;
	private Method getSessionMethod;
	private Method sendMessageMethod;

	private Method accessMethod;
	private Method expireMethod;
	private Method getMembersMethod;

	// Reaches the container's session manager through its internal context fields.
	private SessionManagerBridge(ServletConfig config) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			ClassNotFoundException {

		// Walks three private fields: the ServletContext's "context", that object's "context", and
		// then "manager" declared on the superclass of the result. Any change in this field layout
		// surfaces as a NoSuchFieldException from the constructor.
		ServletContext ctx = config.getServletContext();
		Field contextField = ctx.getClass().getDeclaredField("context");
		contextField.setAccessible(true);
		Object ceifCtx = contextField.get(ctx);

		contextField = ceifCtx.getClass().getDeclaredField("context");
		contextField.setAccessible(true);
		Object standardCtx = contextField.get(ceifCtx);
		contextField = standardCtx.getClass().getSuperclass().getDeclaredField("manager");
		contextField.setAccessible(true);
		this.manager = contextField.get(standardCtx);

		this.createSessionMethod = this.manager.getClass().getMethod("createSession",
				new Class[] { String.class });
		this.findSessionMethod = this.manager.getClass().getMethod("findSession",
				new Class[] { String.class });

		// Loaded through the manager's class loader, without initialization, because the webapp's
		// own loader may not see the container's Session type.
		Class sessionClazz = Class.forName("org.apache.catalina.Session", false, this.manager.getClass().getClassLoader());
		this.accessMethod = sessionClazz.getMethod("access");
		this.expireMethod = sessionClazz.getMethod("expire");

		// The cluster fields are set only for a DeltaManager. For any other manager, cluster,
		// requestCompletedMethod, sendMessageMethod and getMembersMethod stay null.
		if ("org.apache.catalina.ha.session.DeltaManager".equals(this.manager.getClass().getName())) {
			this.requestCompletedMethod = this.manager.getClass().getMethod("requestCompleted",
					new Class[] { String.class });
			contextField = this.manager.getClass().getSuperclass().getDeclaredField("cluster");
			contextField.setAccessible(true);
			this.cluster = contextField.get(this.manager);
			Class clusterMessageClass = Class.forName("org.apache.catalina.ha.ClusterMessage", false, this.cluster.getClass().getClassLoader());
			this.sendMessageMethod = this.cluster.getClass().getMethod("send", new Class[] { clusterMessageClass });

			this.getMembersMethod = this.cluster.getClass().getMethod("getMembers");
			System.out.println("getMembersMethod: " + this.getMembersMethod);
		}
	}

	/**
	 * The config from the first call builds the single instance; later calls return that instance
	 * and ignore their argument. This must run before getInstance, which otherwise throws
	 * IllegalStateException.
	 */
	public static synchronized SessionManagerBridge initialize(
			ServletConfig config) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException,
			NoSuchFieldException, ClassNotFoundException {
		if (instance == null) {
			instance = new SessionManagerBridge(
					config);
		}
		return instance;
	}

	public static SessionManagerBridge getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	/**
	 * Exceptions thrown by the manager itself arrive wrapped in InvocationTargetException.
	 */
	public HttpSession createSession(String id) throws IllegalAccessException, InvocationTargetException {
			return (HttpSession) this.createSessionMethod.invoke(
					this.manager, new Object[] { id });
	}

	public HttpSession findSession(String id) throws IllegalAccessException, InvocationTargetException {
			return (HttpSession) this.findSessionMethod.invoke(
					this.manager, new Object[] { id });
	}

	/**
	 * Updates the session's access time through Session.access so that it does not time out, and
	 * ignores an id with no session. expireSession below follows the same lookup-then-invoke
	 * pattern.
	 */
	public void touchSession(String id) throws IllegalAccessException, InvocationTargetException {
			Object session = this.findSessionMethod.invoke(this.manager,
					new Object[] { id });
			if (session != null) {
				this.accessMethod.invoke(session);
			}
	}

	public void expireSession(String id) throws IllegalAccessException, InvocationTargetException {
			Object session = this.findSessionMethod.invoke(this.manager,
					new Object[] { id });
			if (session != null) {
				this.expireMethod.invoke(session);
			}
	}

	/**
	 * Under a DeltaManager, the message returned by requestCompleted, if any, is sent to the
	 * cluster so other nodes receive the session changes. For other managers nothing happens.
	 */
	public void requestCompleted(String id) throws IllegalAccessException, InvocationTargetException {
		if ("org.apache.catalina.ha.session.DeltaManager".equals(this.manager.getClass().getName())) {
				Object clusterMessage = this.requestCompletedMethod.invoke(
						this.manager, new Object[] { id });
				if (clusterMessage != null) {
					this.sendMessageMethod.invoke(
							this.cluster, new Object[] { clusterMessage });
				}
		}
	}


	/**
	 * Counts the other members the cluster reports plus this node, so two peers give 3. Without a
	 * cluster, or on a reflection failure, the answer is 1.
	 */
	public int getMemberCount() {
		if (this.cluster != null && this.getMembersMethod != null) {
			try {
				Object members = this.getMembersMethod.invoke(this.cluster);
				return Array.getLength(members) + 1;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}
}
