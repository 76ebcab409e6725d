package edu.umich.engin.rax.libcom;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * This class allows for CRUD access to the MySQL DB.  
 */
public class MySQLInterface {

	String db_address = null;
	String db_userid = null;
	String db_pass = null;
	Connection db_connection = null;
	
	public MySQLInterface(String in_address, String userid, String password){
		db_address = in_address;
		db_userid = userid;
		db_pass = password;
	}
	
	/*
	 * Establishes a connection to the DB
	 */
	public void connectDB() {
		
		try {
			// A failure to load the driver or to connect is only printed, and db_connection keeps
			// its previous value.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			db_connection = DriverManager.getConnection(db_address, db_userid, db_pass);
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
			
	}
	
	/*
	 * Returns a Resultset object following an SQL read query
	 */
	public synchronized ResultSet queryDB(String query) throws SQLException {
		
		checkConnection();	
		
		Statement stmt = db_connection.createStatement();
		
		// The Statement stays open because closing it would also close the ResultSet the caller
		// still has to read.
		return stmt.executeQuery(query);
		
	}
	
	/*
	 * Returns the number of rows affected by some executed query
	 */
	public synchronized Integer updateDB(String update) throws SQLException {
		
		checkConnection();
		
		try (Statement stmt = db_connection.createStatement()) {
			return stmt.executeUpdate(update);
		}
		
	}
	
	public void closeConnection() {
		
		if (db_connection != null) {
			try {
				db_connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void checkConnection() throws SQLException {
		
		try {
			// Reconnects when there is no connection or it fails a validity check with a 3-second
			// timeout.
			if(db_connection == null || !db_connection.isValid(3))
				connectDB();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// connectDB prints errors instead of throwing, so this check is how a failed first connect
		// reaches the caller.
		if (db_connection == null)
			throw new SQLException("Not connected to " + db_address);
		
	}

}
