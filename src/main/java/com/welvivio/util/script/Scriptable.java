/*
 * Lets callers read named variables as strings, a map, or objects.
 */
package com.welvivio.util.script;

import java.util.Map;

public interface Scriptable {
	public Map<String, String> getVariables();
	public String getVariable(String name);
	public Object getVariableObject (String name);
}
