package com.brameto.common.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of database connections.
 */
public interface DbPoolInterface {

	/**
	 * Builds the pool from its settings; with check, a connection is taken at once so that a wrong
	 * setting shows at start-up.
	 */
	void init(boolean check);

	/**
	 * Every connection taken must go back through releaseConnection.
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Hands a connection taken from the pool back to it.
	 */
	void releaseConnection(Connection connection);
}
