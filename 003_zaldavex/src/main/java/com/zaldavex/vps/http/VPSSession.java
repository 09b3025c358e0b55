/*
 * Holds one session's id, the id of a linked servlet session, its creation and access times and a
 * map of attributes created on first set. access() updates the time and forwards the id to
 * ApacheSessionHelper. invalidate() removes the session from VPSSessionManager and sends unbind
 * events to its listener values. After that, a second invalidate, getCreationTime, isNew and the
 * attribute methods throw IllegalStateException.
 */
package com.zaldavex.vps.http;

import com.zaldavex.vps.util.ApacheSessionHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A session kept by the VPS, holding attributes and access times.
 */
public class VPSSession implements Serializable {
	private static final long serialVersionUID = 457739280800878318L;
	private String sessionId; 
	private String httpSessionId;
	/**
	 * Package-visible and not synchronized, unlike the attribute methods.
	 */
	long accessTime;
	private long createTime;
	private boolean isInvalid = false;
	private boolean isNew = true;
	private Map attributes;
	public VPSSession(){
		accessTime=createTime=System.currentTimeMillis();
	}
	public VPSSession(String id){
		this();
		this.sessionId = id;
	}
	public void setHttpSession(HttpSession httpSession){
		// Only the servlet session id is kept, and null unlinks it.
		this.httpSessionId = httpSession == null ? null : httpSession.getId();
	}
	public void access() {
		isNew = false;
		accessTime = System.currentTimeMillis();
		// Only a linked session is forwarded; a failure there is printed and does not stop the
		// access.
		if (httpSessionId != null) {
			try {
				ApacheSessionHelper.getInstance().accessSession(httpSessionId);
			} 
			catch (Exception e) { e.printStackTrace(); }	
		}
	}
	public boolean isValid(){
		return !isInvalid;
	}
	public String getId() {
		return sessionId;
	}
	
	public long getCreationTime() throws java.lang.IllegalStateException{
		if (isInvalid) {
			throw new IllegalStateException();
		}
		return this.createTime;
	}
	public long getLastAccessedTime(){
		return this.accessTime;
	}
	public synchronized void invalidate() throws java.lang.IllegalStateException{
		if (isInvalid) {
			throw new IllegalStateException();
		}
		VPSSessionManager sessionManager = VPSSessionManager.getInstance();
		// The flag is set and the entry removed under the manager's lock, so that lock also orders
		// this step against other manager calls.
		synchronized (sessionManager){
			isInvalid = true;
			sessionManager.removeSession(sessionId);
		}
		if (attributes != null){
			Iterator iter = attributes.values().iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				// Listeners receive null in place of a binding event here, in setAttribute and in
				// removeAttribute.
				if (obj instanceof HttpSessionBindingListener){
					((HttpSessionBindingListener)obj).valueUnbound(null);
				}
			}
		}
	}
	public boolean isNew() throws java.lang.IllegalStateException{
		if (isInvalid) {
			throw new IllegalStateException();
		}
		return isNew;
	}
	public synchronized Object getAttribute(String key) {
		if (isInvalid) {
			throw new IllegalStateException();
		}
		if (attributes == null){
			return null;
		}
		return attributes.get(key);
	}
	public synchronized void setAttribute(String key, Object value) {
		if (isInvalid) {
			throw new IllegalStateException();
		}
		if (attributes == null){
			attributes = new HashMap();
		}
		// valueBound is called before the value is stored.
		if (value instanceof HttpSessionBindingListener) { 	
			((HttpSessionBindingListener)value).valueBound(null);
		}
		attributes.put(key, value);
	}
	public synchronized void removeAttribute(String key) {
		if (isInvalid) {
			throw new IllegalStateException();
		}
		if (attributes == null){
			return;
		}
		Object obj = attributes.get(key);
		if (obj instanceof HttpSessionBindingListener) { 
			((HttpSessionBindingListener)obj).valueUnbound(null);
		}
		attributes.remove(key);
	}
	private void readObject(ObjectInputStream inputStream) 
		throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		// Every deserialized session is passed to the session manager through replicateSession.
		VPSSessionManager.getInstance().replicateSession(this);
	}
	private void writeObject(ObjectOutputStream outputStream) 
		throws IOException {
		outputStream.defaultWriteObject();
	}
}
