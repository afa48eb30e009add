package com.welvivio.util.db;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A SQLDataSet is constructed from a list of row maps; each row is passed to
 * the record type's {@code (Map)} constructor.
 *
 * @param <T> The Record Type
 */
public class SQLDataSet<T> {

	private List<T> recordObjectSet = new ArrayList<T>(); 
	
	public SQLDataSet (List<Map<String,Object>> resultSet, Class<T> resultClass) {
   		try {
   			// The record type needs a public constructor taking a Map, otherwise the set stays
   			// empty. A row whose construction throws is skipped and the others are kept.
   			Constructor<T> constructor = resultClass.getConstructor(Map.class);
			
   			for(Map<String,Object> recordData : resultSet) {
				
  				try {
   					T recordObject = constructor.newInstance(recordData);

   					if (recordObject!=null) {
   						recordObjectSet.add(recordObject);
   					}
   				} catch(Exception exe) {
   					exe.printStackTrace();
   				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	
	public List<T> getRecords() {
		// Returns the internal list, not a copy.
		return recordObjectSet;
	}
}
