/*
 * Stand-in for Processing's SQLite library (de.bezier.data.sql), which no
 * registry serves: a small replacement that hands on to sqlite-jdbc, with just
 * the members that the sketch calls. An SQL error is printed, and the sketch
 * goes on (next() is then false).
 */
package de.bezier.data.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import processing.core.PApplet;

public class SQLite {

	String file; // the database file; a relative name is taken in the sketch's folder
	Connection connection;
	Statement statement;
	ResultSet result; // the rows of the last query, null if it had none

	public SQLite(PApplet applet, String file) {
		this.file = new File(file).isAbsolute() ? file : applet.sketchPath(file);
	}

	public boolean connect() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection("jdbc:sqlite:" + file);
			}
			return true;
		} catch (SQLException e) {
			PApplet.println("SQLite: " + e.getMessage());
			return false;
		}
	}

	public void execute(String sql) {
		result = null;
		try {
			if (statement != null) {
				statement.close(); // also closes the last query's rows
			}
			statement = connection.createStatement();
			if (statement.execute(sql)) {
				result = statement.getResultSet();
			}
		} catch (SQLException e) {
			PApplet.println("SQLite: " + e.getMessage() + " in " + sql);
		}
	}

	public void query(String sql) {
		execute(sql);
	}

	public boolean next() {
		try {
			return result != null && result.next();
		} catch (SQLException e) {
			PApplet.println("SQLite: " + e.getMessage());
			return false;
		}
	}

	public int getInt(int column) {
		try {
			return result.getInt(column);
		} catch (SQLException e) {
			PApplet.println("SQLite: " + e.getMessage());
			return 0;
		}
	}

	public String getString(String column) {
		try {
			return result.getString(column);
		} catch (SQLException e) {
			PApplet.println("SQLite: " + e.getMessage());
			return null;
		}
	}
}
