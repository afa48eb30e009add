/*
 * Runs SQL through JDBC, taking each connection either from a supplied DataSource or from
 * DriverManager with the stored url, user and password. The annotation-driven methods read select,
 * selectAll, insert or update text from a SQLStatement annotation, turn %name% placeholders into ?
 * markers with bindPlaceholders, and run the result through executeBoundQuery or
 * executeBoundUpdate. Query rows come back as maps from column label to string value, and
 * SQLDataSet hands each map to the record type's Map constructor. Each method opens and closes its
 * own connection, except prepareStatement, whose connection stays open for the caller to close.
 * Failures are printed and turned into null, false or an empty list.
 */
package com.welvivio.util.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class SQLUtil {

	  /**
	   * Connection defaults. The five-argument constructor replaces all five. The DataSource
	   * constructor keeps them, and then only name is still read, by toString.
	   */
	  private String url   = "jdbc:mysql://db-host.example:3306/autodb";
	  private String name  = "db-host.example"; 
	  private String user  = "tomcat"; 
	  private String pwd   = "PASSWORD_PLACEHOLDER"; 
	  private String driver= "com.mysql.jdbc.Driver";
	  private DataSource predefinedDS = null;
	  
	  /**
	   * Pairs a statement with the connection it was created on, so a holder such as SQLStatement
	   * can close both.
	   */
	  public static interface JdbcConnectedStatement {
		  public Connection getJdbcConnection();
		  public Statement getJdbcStatement();
	  }
	  
	  /**
	   * Connections then come only from this DataSource, and no driver is registered.
	   */
	  public SQLUtil(DataSource dataSource) {
		  predefinedDS = dataSource;
	  }
	  
	  public SQLUtil(String name, String user, String pwd, String url) {
		// Supplies the MySQL driver class name.
		this("com.mysql.jdbc.Driver",name,user,pwd,url);
	  }
	  
	  public SQLUtil(String driverClassName, String name, String user, String pwd, String url) {
		  driver= driverClassName;
	      this.name = name; 
	      this.user = user; 
	      this.pwd  = pwd; 
	      this.url  = url;
	      try {
			// Registers a new driver instance created by reflection. A missing class or a failed
			// instantiation is printed, and the object is still built.
			DriverManager.registerDriver((Driver) Class.forName(driver).newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
	  
	  public static void main(String[] args) {
		  String host   = null;
		  String user   = null;
		  String pwd    = null;
		  String url    = null;
		  String script = null;

		  // Reads flag and value pairs: each recognised flag takes the next argument as its value.
		  // The last argument is never read as a flag, because no value follows it.
		  if ((args!=null) && (args.length>0)) {
			  int lastNdx = args.length -1;
			  for(int ndx=0; ndx<args.length; ndx++) {
				  int nextNdx = ndx+1;
				  if (nextNdx<=args.length-1) {
					  String commandName = args[ndx];
					  
					  if ("-host".equals(commandName) && (nextNdx<=lastNdx)) {
						  host = args[nextNdx];
						  System.out.println(commandName + " = " + host);
					  }
					  if ("-user".equals(commandName) && (nextNdx<=lastNdx)) {
						  user = args[nextNdx];
						  System.out.println(commandName + " = " + user);
					  }
					  if ("-pwd".equals(commandName) && (nextNdx<=lastNdx)) {
						  pwd = args[nextNdx];
						  // The password itself is not echoed.
						  System.out.println(commandName + " = ****");
					  }
					  if ("-url".equals(commandName) && (nextNdx<=lastNdx)) {
						  url = args[nextNdx];
						  System.out.println(commandName + " = " + url);
					  }
					  if ("-script".equals(commandName) && (nextNdx<=lastNdx)) {
						  script = args[nextNdx];
						  System.out.println(commandName + " = " + script);
					  }
				  }
			  }
		  }
		  
		  // Nothing runs without -script. Its text is executed as a query, and each row is printed
		  // as column:value lines followed by a blank line. The -host value becomes name, which
		  // only toString reads.
		  if (script!=null) {
			  SQLUtil connection = new SQLUtil(host, user, pwd, url);
			  if (connection!=null) {
				  List<Map<String,Object>> rs = connection.executeSQLWithResult(script);
				  if (rs!=null) {
					  for(Map<String,Object> record : rs) {
						  Set<String> columns = record.keySet();
						  for(String column : columns) {
							  // The cast holds because executeSQLWithResult stores every value
							  // through getString.
							  String value = (String)record.get(column);
							  System.out.println(column+":"+value);
						  }
						  System.out.println("\n");
					  }
				  }
			  }
		  }
	    }

	
	/**
	 * Execute the SELECT statement annotated on the result class and return the first record read.
	 * 
	 * @param resultClass
	 * @param parameters
	 * @return Found Record or null
	 */
	public <T> T executeSQLSelectWithUnique(Class<T> resultClass, String... parameters) {
		T firstRecord = null;
		
		SQLDataSet<T> dataSet = executeSQLSelectWithDataSet(resultClass,parameters);
		if ((dataSet!=null) && (dataSet.getRecords()!=null)) {
			// Only the first record is kept, but the data set has already fetched and built every
			// row.
			for(T record : dataSet.getRecords()) {
				firstRecord = record;
				break;
			}
		}
		
		return firstRecord;
	}
	
	/**
	 * 
	 * @param resultClass
	 * @return SQLDataSet (recordset)
	 * @param <T>
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> resultClass) {
		// The String[] cast passes a null array rather than an array holding one null, so the
		// callee uses selectAll when it is set.
		return executeSQLSelectWithDataSet(resultClass, (String[])null);
	}
	
	/**
	 * Execute the SELECT statement annotated on the result class; %1%, %2%, ... are
	 * replaced by the parameters. Without parameters the selectAll statement is used.
	 * @param resultClass
	 * @param parameters
	 * @return SQLDataSet (recordset)
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> resultClass, String... parameters) {
		SQLDataSet<T> dataSet = null;
		String _sql = null;
		
		try {
			if (resultClass!=null) {
				// A class without the annotation leaves _sql null, so the method returns null
				// rather than an empty data set.
				com.welvivio.util.db.annotation.SQLStatement sqlQuery = resultClass.getAnnotation(com.welvivio.util.db.annotation.SQLStatement.class);
				if (sqlQuery!=null) {
					_sql = sqlQuery.select();
					// selectAll, when given, is used only for a null parameters array. A call with
					// empty varargs passes an empty array and keeps select.
					if (parameters==null && sqlQuery.selectAll().length()>0) {
						_sql = sqlQuery.selectAll();
					}
				}
			
				if (_sql!=null) {
					List<String> bound = new ArrayList<String>();
					// For example, select text "... WHERE id=%1%" with parameters {"7"} becomes
					// "... WHERE id=?" with bound ["7"]. With no parameters nothing is replaced
					// and bound stays empty.
					_sql = bindPlaceholders(_sql, numberedValues(parameters), bound);
					
					dataSet = new SQLDataSet<T>(executeBoundQuery(_sql, bound), resultClass);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataSet;
	}
	
	/**
	 * Execute the SELECT statement annotated on sqlAnnotation; %1%, %2%, ... are
	 * replaced by the parameters. The rows are built as resultClass records.
	 * @param sqlAnnotation
	 * @param resultClass
	 * @param parameters
	 * @return SQLDataSet (recordset)
	 * 
	 * @param <T>
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<?> sqlAnnotation, Class<T> resultClass, String... parameters) {
		SQLDataSet<T> dataSet = null;
		String _sql = null;
		
		try {
			if (resultClass!=null) {
				// The statement comes from sqlAnnotation's annotation, not from resultClass, and
				// selectAll is never consulted here. A null sqlAnnotation throws inside the try,
				// and the method returns null.
				com.welvivio.util.db.annotation.SQLStatement sqlQuery = 
						sqlAnnotation.getAnnotation(com.welvivio.util.db.annotation.SQLStatement.class);
				if (sqlQuery!=null) {
					_sql = sqlQuery.select();
				}
			
				if (_sql!=null) {
					List<String> bound = new ArrayList<String>();
					_sql = bindPlaceholders(_sql, numberedValues(parameters), bound);
					
					dataSet = new SQLDataSet<T>(executeBoundQuery(_sql, bound), resultClass);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataSet;
	}
	
	/** Execute an INSERT statement aganist the database.  the INSERT statment will 
	 * be parsed with the Entity properties (%name%) and populates the database.
	 * 
	 * @param resultClass
	 * @param record
	 * @return boolean result
	 */
	public <T extends SQLDataObject> boolean executeSQLInsert(Class<T> resultClass, T record) {
		boolean inserted = false;
		String _sql = null;
		
		try {
			if (record!=null) {
				com.welvivio.util.db.annotation.SQLStatement sqlQuery = resultClass.getAnnotation(com.welvivio.util.db.annotation.SQLStatement.class);
				if (sqlQuery!=null) {
					_sql = sqlQuery.insert();
				}
			
				if (_sql!=null) {
					// Placeholder names are the record's column keys, so %status% takes that
					// column's text. Date values are bound in yyyy-MM-dd HH:mm:ss form.
					Map<String,String> inRecord = record.getVariables();
					List<String> bound = new ArrayList<String>();
					_sql = bindPlaceholders(_sql, inRecord, bound);
					
					// True means the statement ran without an exception, whatever the affected row
					// count.
					inserted = executeBoundUpdate(_sql, bound);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return inserted;
	}
	
	
	/** Execute the given query and wrap the rows in a {@link SQLDataSet} of T
	 */
	public <T> SQLDataSet<T> executeSQLWithDataSet(String sql, Class<T> clazz) throws NoSuchMethodException, SecurityException {
		// Runs sql as given, without placeholder binding.
		return new SQLDataSet<T>(executeSQLWithResult(sql), clazz);
	}
	
	/** Execute a query (i.e SELECT * FROM whatever) and return the results in a set of Maps
	 * @param sql
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String,Object>> executeSQLWithResult(String sql) {
		List<Map<String,Object>> rows= new LinkedList<Map<String,Object>>();
		
		Connection con = null;
		try {
			if (predefinedDS!=null)
				con = predefinedDS.getConnection();
			else
				con = DriverManager.getConnection(url, user, pwd);
			
			con.getMetaData();

			// Runs the text exactly as given; nothing is bound.
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery(sql);
			ResultSetMetaData s_meta = rs.getMetaData();
			int numColumns = s_meta.getColumnCount();

			// Get column labels and widths for the result set.
			//
			String columnName[]   = new String[numColumns];
			int widths[]      = new int[numColumns];

			for (int i = 1; i <= numColumns; i++) {
				columnName[i - 1]  = s_meta.getColumnLabel(i);
			    widths[i - 1]  = Math.max(columnName[i - 1].length(),
			                     s_meta.getColumnDisplaySize(i));
			}

			// Collect the query results.
			//
			while (rs.next()) {
				  Map<String, Object> record = new HashMap<String,Object>();
				  
			     for (int i = 1; i <= numColumns; i++) {
			        // Rows are keyed by column label, with every value read as a string and SQL
			        // NULL as null. A repeated label keeps the later column's value.
			        record.put(columnName[i-1], rs.getString(i));
			     }
			     rows.add(record);
			}

		} catch (Exception e) {
			// A failure partway through returns the rows collected so far.
			e.printStackTrace();
			
		} finally {
		    try {
			    // Closing in finally releases the connection on both the success and the failure
			    // path.
			    if (con!=null)
			    	con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}


	/**
	 * execute (scriptText) SQL update statement
	 * @param scriptText
	 */
	public void executeSQL(String scriptText) {
    Connection con = null;
    Statement stmt = null;
    try {
      if (predefinedDS!=null)
    	  con = predefinedDS.getConnection();
      else
    	  con = DriverManager.getConnection(url, user, pwd);
      
      con.getMetaData();
    
      stmt = con.createStatement();
      stmt.executeUpdate(scriptText);
    }

    catch (Exception e) {
      // Errors are printed with their message only and are not rethrown, so the void return gives
      // the caller no sign of failure.
      System.out.println();
      System.out.println("ERROR: " + e.getMessage());
    }
    finally {
    	try {
    		if (stmt!=null) stmt.close(); 
    		if (con!=null) con.close();
    		
    	} catch (SQLException se) { }
	}
  }

	public <T> boolean executeSQLUpdate(Class<T> resultClass, String... parameters) {
		boolean updated = false;
		String _sql = null;
		
		try {
			// A null parameters array skips the update and returns false. An empty array runs the
			// statement with nothing bound and its placeholder text unchanged.
			if (parameters!=null) {
				com.welvivio.util.db.annotation.SQLStatement sqlQuery = resultClass.getAnnotation(com.welvivio.util.db.annotation.SQLStatement.class);
				if (sqlQuery!=null) {
					_sql = sqlQuery.update();
				}
			
				// An annotation with empty update text also yields false.
				if ((_sql!=null) && (_sql.length()>0)) {
					List<String> bound = new ArrayList<String>();
					_sql = bindPlaceholders(_sql, numberedValues(parameters), bound);
					
					updated = executeBoundUpdate(_sql, bound);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return updated;
	}
	
	public <T> boolean executeSQLUpdate(Class<T> resultClass, T record) {
		boolean updated = false;
		String _sql = null;
		
		try {
			// A record that is not a SQLDataObject is ignored, and false is returned.
			if ((record!=null) && (record instanceof SQLDataObject)) {
				SQLDataObject dataObject = (SQLDataObject)record;
				com.welvivio.util.db.annotation.SQLStatement sqlQuery = resultClass.getAnnotation(com.welvivio.util.db.annotation.SQLStatement.class);
				if (sqlQuery!=null) {
					_sql = sqlQuery.update();
				}
				
				Map<String, String> inRecord = dataObject.getVariables();
				
				if ((_sql!=null) && (_sql.length()>0)) {
					Map<String, String> values = new HashMap<String, String>();
					if (inRecord!=null) {
						if (inRecord.size()>0) {
							for(String key : inRecord.keySet()) {
								String value = inRecord.get(key);
								// A null value or the text <null>, in any case, is bound as a null
								// value instead of as text.
								if (value==null || "<null>".equalsIgnoreCase(value)) {
									values.put(key, null);
								} else {
									values.put(key, value);
								}
							}
						}
					}
					
					List<String> bound = new ArrayList<String>();
					_sql = bindPlaceholders(_sql, values, bound);
					
					updated = executeBoundUpdate(_sql, bound);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return updated;
	}
	
	/**
	 * Turns the varargs into 1-based keys in order, so {"a","b"} gives {"1"="a","2"="b"}. A null
	 * array gives an empty map.
	 */
	private static Map<String,String> numberedValues(String[] parameters) {
		Map<String,String> values = new LinkedHashMap<String,String>();
		if (parameters!=null) {
			for(int ndx=1; ndx<=parameters.length; ndx++) {
				values.put(String.valueOf(ndx), parameters[ndx-1]);
			}
		}
		return values;
	}
	
	// Replaces each %name% (or '%name%') with a JDBC marker and collects the values in order.
	private static String bindPlaceholders(String sql, Map<String,String> values, List<String> bound) {
		// With nothing to bind, the SQL is returned as is, leaving any %...% text in place and
		// bound untouched.
		if (values==null || values.isEmpty()) {
			return sql;
		}
		StringBuilder alternatives = new StringBuilder();
		for(String key : values.keySet()) {
			if (key==null || key.length()==0) continue;
			if (alternatives.length()>0) alternatives.append('|');
			// Pattern.quote makes each key match literally, even when it holds regex characters.
			alternatives.append(Pattern.quote(key));
		}
		if (alternatives.length()==0) {
			return sql;
		}
		// The quoted form comes first so that '%1%' loses its quotes along with the marker and
		// becomes ? rather than '?'. Example: "a='%1%' AND b=%2%" with {1=x,2=y} becomes "a=? AND
		// b=?" with bound [x, y]. A %key% that names no map key stays in the text.
		Pattern placeholder = Pattern.compile("'%(" + alternatives + ")%'|%(" + alternatives + ")%");
		Matcher m = placeholder.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String key = (m.group(1)!=null) ? m.group(1) : m.group(2);
			// Values are added in order of appearance, so a placeholder used twice is bound twice
			// and positions match the ? markers.
			bound.add(values.get(key));
			// "?" contains no $ or backslash, so appendReplacement inserts it literally.
			m.appendReplacement(out, "?");
		}
		m.appendTail(out);
		return out.toString();
	}
	
	private List<Map<String,Object>> executeBoundQuery(String sql, List<String> parameters) {
		List<Map<String,Object>> rows= new LinkedList<Map<String,Object>>();
		Connection con = null;
		try {
			if (predefinedDS!=null)
				con = predefinedDS.getConnection();
			else
				con = DriverManager.getConnection(url, user, pwd);
			
			PreparedStatement ps = con.prepareStatement(sql);
			// JDBC markers are 1-based, so bound index 0 goes to marker 1.
			for(int ndx=0; ndx<parameters.size(); ndx++)
				ps.setString(ndx+1, parameters.get(ndx));
			
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData s_meta = rs.getMetaData();
			int numColumns = s_meta.getColumnCount();
			while (rs.next()) {
				Map<String, Object> record = new HashMap<String,Object>();
				for (int i = 1; i <= numColumns; i++) {
					record.put(s_meta.getColumnLabel(i), rs.getString(i));
				}
				rows.add(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con!=null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}
	
	// Returns false when the statement failed; the error is printed.
	private boolean executeBoundUpdate(String sql, List<String> parameters) {
		boolean done = false;
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			if (predefinedDS!=null)
				con = predefinedDS.getConnection();
			else
				con = DriverManager.getConnection(url, user, pwd);
			
			stmt = con.prepareStatement(sql);
			for(int ndx=0; ndx<parameters.size(); ndx++)
				stmt.setString(ndx+1, parameters.get(ndx));
			stmt.executeUpdate();
			// Set only after executeUpdate returns, so a statement that affects zero rows still
			// counts as done.
			done = true;
		} catch (Exception e) {
			System.out.println();
			System.out.println("ERROR: " + e.getMessage());
		} finally {
			try {
				if (stmt!=null) stmt.close();
				if (con!=null) con.close();
			} catch (SQLException se) { }
		}
		return done;
	}
	
	public static Set<String> uniqueColumnValue(List<Map<String,Object>> rs, String column) {
		// The TreeSet sorts the values and drops duplicates. A null in the column makes add throw
		// NullPointerException under natural ordering, and a non-String value fails the cast.
		Set<String> uniqueSet = new TreeSet<String>();
		if (rs!=null) {
			for (Map<String,Object> record : rs) {
				uniqueSet.add((String)record.get(column));
			}
		}
		
		return uniqueSet;
	}

	public String toString() {
		return name;
	}
	
	public JdbcConnectedStatement prepareStatement(String statement) {
		JdbcConnectedStatement stat = null;
		try {
			if (statement!=null) {
				Connection con = null;
				if (predefinedDS!=null)
					con = predefinedDS.getConnection();
				else
					con = DriverManager.getConnection(url, user, pwd);
				
				// The final copies let the anonymous class capture them.
				final Connection connection = con;
				final PreparedStatement preparedStatement = con.prepareStatement(statement);
				
				// The connection stays open after this method returns; closing it is the caller's
				// job, as SQLStatement.closeStatement does.
				stat = new JdbcConnectedStatement() {
					@Override
					public Connection getJdbcConnection() {
						return connection;
					}
					
					@Override
					public Statement getJdbcStatement() {
						return preparedStatement;
					}
				};
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null is returned for null text, or when connecting or preparing throws SQLException.
		return stat;
	}
}
