/*
 * A String-keyed HashMap with chainable builders, so arguments can be built in one expression such
 * as createArgs("date", t).addArg("k", v). Every add and remove returns the same map.
 */
package com.welvivio.util.messaging;

import java.util.HashMap;

public class SystemEventArguments extends HashMap<String, Object> {

	public static SystemEventArguments createArgs(String key, Object value) {
		return new SystemEventArguments().addArg(key, value);
	}

	public SystemEventArguments addArg(String key, Object value) {
		super.put(key, value);
		return this;
	}

	public static SystemEventArguments createArgs(String key, String value) {
		return new SystemEventArguments().addArg(key, value);
	}

	public SystemEventArguments addArg(String key, String value) {
		super.put(key, value);
		return this;
	}

	public static SystemEventArguments createArgs(String key, long value) {
		// Explicit boxing stores a Long, so a handler reading this value must cast to Long, not
		// Integer.
		return new SystemEventArguments().addArg(key, (Long) value);
	}

	public SystemEventArguments addArg(String key, long value) {
		super.put(key, (Long) value);
		return this;
	}

	public SystemEventArguments removeArg(String key) {
		super.remove(key);
		return this;
	}

}
