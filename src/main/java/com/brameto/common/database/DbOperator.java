package com.brameto.common.database;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Runs the statements of one command on one connection of a pool: the connection is taken at the
 * first prepareStatement and handed back by close.
 */
public class DbOperator {

	private static final Logger logger = Logger.getLogger(DbOperator.class);

	private final DbPoolInterface pool;

	/**
	 * Held from the first prepareStatement until close, so several statements share one
	 * connection.
	 */
	private Connection connection;

	private PreparedStatement statement;

	public DbOperator(DbPoolInterface pool) {
		this.pool = pool;
	}

	/**
	 * Before any statement is prepared there are no parameters to clear.
	 */
	public void clearParameters() throws SQLException {
		if (statement != null) {
			statement.clearParameters();
		}
	}

	/**
	 * Closes the statement, and with it its result set, and hands the connection back to the pool.
	 */
	public void close() {
		closeStatement();
		// Once connection is null, calling close again only skips this step.
		if (connection != null) {
			pool.releaseConnection(connection);
			connection = null;
		}
	}

	/**
	 * prepareStatement must come first; until then statement is null.
	 */
	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/**
	 * Replaces the statement prepared before, if any.
	 */
	public void prepareStatement(String sql) throws SQLException {
		// Closing the previous statement also closes any result set still open on it.
		closeStatement();
		if (connection == null) {
			connection = pool.getConnection();
		}
		statement = connection.prepareStatement(sql);
	}

	public void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
	}

	public void setString(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	private void closeStatement() {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"DbOperator close statement error : " + ex.getMessage(), LogTask.ERROR));
			}
			// Cleared even when closing failed, so a later close does not try it again.
			statement = null;
		}
	}
}
