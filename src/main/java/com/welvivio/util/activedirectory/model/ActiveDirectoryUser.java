/*
 * Holds one directory user as a common name, fixed at construction, plus a mutable map of string
 * attributes filled through setAttribute.
 */
package com.welvivio.util.activedirectory.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ActiveDirectoryUser {

	private String cn = null;
	private Map<String, String> attributes = new HashMap<String,String>();
	
	public ActiveDirectoryUser(String CN) {
		super();
		this.cn = CN;
	}

	public String getCN() {
		return this.cn;
	}

	public String getAttribute(String key) {
		// Returns null both when the key is absent and when null was stored for it, since HashMap
		// accepts null values.
		return attributes.get(key);
	}
	
	public void setAttribute(String key, String value){
		attributes.put(key, value);
	}
	
	/**
	 * The result is a read-only view, not a copy, so later setAttribute calls show up in it.
	 */
	public Map<String, String> getAttributes(){
		return Collections.unmodifiableMap(attributes);
	}	

	
}
