/*
 * Holds one prepared statement together with the connection that SQLUtil.prepareStatement opened
 * for it, so the statement can be run repeatedly with string parameters. Construct it, call
 * executeStatement or executeStatementQuery as often as needed, then call closeStatement to
 * release both the statement and its connection. Query rows come back as maps from column label to
 * string value.
 */
package com.welvivio.util.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQLStatement {

	  private SQLUtil connection;
	  private String statement;
	  private PreparedStatement preparedStatement;
	  private SQLUtil.JdbcConnectedStatement jdbcConnectionData;
	  
	  public SQLStatement(SQLUtil connection, String statement) {
		  this.connection = connection;
		  this.statement = statement;
		  
		  // With a null connection or statement text, or when prepareStatement returns null,
		  // preparedStatement stays null and later executions return false or an empty list.
		  if ((connection!=null) && (statement!=null)) {
			  jdbcConnectionData = connection.prepareStatement(statement);
			  if (jdbcConnectionData!=null)
				  preparedStatement = (PreparedStatement)jdbcConnectionData.getJdbcStatement();
		  }
	  }
	  
	  public String toString() {
		  return statement;
	  }
	  
	  public SQLUtil getConnection() { return connection; }
	  
	  /**
	   * Closes the statement first and then its connection. A close error is printed, and any step
	   * after it is skipped.
	   */
	  public void closeStatement() {
		  if (jdbcConnectionData!=null) {
			  try {
				  if (jdbcConnectionData.getJdbcStatement()!=null)
					  jdbcConnectionData.getJdbcStatement().close();
				  if (jdbcConnectionData.getJdbcConnection()!=null)
					  jdbcConnectionData.getJdbcConnection().close();
			  } catch(Exception ee) {
				  ee.printStackTrace();
			  }
		  }
	  }
	  
	  public boolean executeStatement(String[] parameters) {
		  boolean hasResultSet = false;
		  
		  try {
			  if (preparedStatement!=null) {
				  // Parameters bind by position: array index 0 goes to JDBC marker 1, and each
				  // value is bound as a string.
				  for(int ndx = 0; ndx<parameters.length; ndx++)
					  preparedStatement.setString(ndx+1, parameters[ndx]);
			  }
			  
			  // True means the first result is a result set; an update count gives false.
			  // Exceptions other than SQLException are swallowed, and false is returned then as
			  // well.
			  hasResultSet = preparedStatement.execute();
		  } catch (SQLException e) {
			System.err.println(e.toString());
			
			} catch (Exception ne) {
				
			}
		  
		  return hasResultSet;
	  }
	  
	  public List<Map<String,Object>> executeStatementQuery(Map<String,String> parameters) {
			List<Map<String,Object>> rows= new LinkedList<Map<String,Object>>();
			
		  try {
			  // Runs with whatever parameter values are currently bound on the statement, for
			  // example from an earlier executeStatement call.
			  ResultSet rs = preparedStatement.executeQuery();
			  
			  ResultSetMetaData s_meta = rs.getMetaData();
			  int numColumns = s_meta.getColumnCount();

			  // Get column labels and widths for the result set.
			  //
			  String labels[]   = new String[numColumns];
			  int widths[]      = new int[numColumns];

			  for (int i = 1; i <= numColumns; i++) {
			     labels[i - 1]  = s_meta.getColumnLabel(i);
			     widths[i - 1]  = Math.max(labels[i - 1].length(),
			                     s_meta.getColumnDisplaySize(i));
			  }
			  
			  // Collect the query results.
			  //
			  while (rs.next()) {
				  Map<String, Object> record = new HashMap<String,Object>();
				  
			     for (int i = 1; i <= numColumns; i++) {
			        // Values are read as strings, so SQL NULL becomes null. When two columns share
			        // a label, only the later value is kept.
			        record.put(labels[i-1], rs.getString(i));
			     }
			     rows.add(record);
			  }

		  } catch (Exception e) {
		  }
		  
		  // Any failure leaves the rows collected so far, which may be none.
		  return rows;
	  }

}
