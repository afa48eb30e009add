/*
 * Exposes one database row, a map from column name to value, as Scriptable text variables and
 * writes text back into it. Reads render String, Integer, Long and Date values as strings. Writes
 * parse the text into the type of the value already stored under that key. The map passed in is
 * kept as the same object, so setVariable changes the caller's map.
 */
package com.welvivio.util.db;

import com.welvivio.util.script.Scriptable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SQLDataObject implements Scriptable {

	private Map<String, Object> rec = null;
	
	public SQLDataObject(Map<String, Object> record) {
		rec = record;
	}

	@Override
	public Map<String, String> getVariables() {
		Map<String,String> vars = new HashMap<String,String>();

		Set<String> keys = rec.keySet();

		// Keys whose value is null or of any other type still appear in the result, mapped to
		// null.
		for(String key : keys) {
			String value = getVariable(key);
			
			vars.put(key, value);
		}

		return vars;
	}

	@Override
	public String getVariable(String var) {
		String value = null;
		
		Object objectValue = rec.get(var);
		if (objectValue!=null) {
			if (objectValue instanceof String) {
				value = (String)objectValue;
			} else if (objectValue instanceof Integer) {
				value = objectValue.toString();
			} else if (objectValue instanceof Long) {
				value = objectValue.toString();
			} else if (objectValue instanceof Date) {
				// The pattern has only seconds precision, so a Date read here and written back
				// through setVariable loses its milliseconds.
				value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)objectValue);
			}
		}
		
		return value;
	}
	
	@Override
	public Object getVariableObject(String var) {
		return rec.get(var);
	}
	
	public void setVariable(String var, String value) {
		Object objectValue = rec.get(var);
		// Only keys that already hold a non-null value are updated. A missing key or a null value
		// leaves the map unchanged, because the stored type decides how the text is parsed.
		if (objectValue!=null) {
			try {
				if (objectValue instanceof String) {
					rec.put(var, value);
				} else if (objectValue instanceof Integer) {
					rec.put(var, Integer.parseInt(value));
				} else if (objectValue instanceof Long) {
					rec.put(var, Long.parseLong(value));
				} else if (objectValue instanceof Date) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					rec.put(var, sdf.parse(value));
				}
			} catch (NumberFormatException ne) {
				ne.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
