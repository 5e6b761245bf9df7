package com.brameto.common.database;

import com.brameto.GlobalParam;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.XmlTools;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.mariadb.jdbc.MariaDbPoolDataSource;

/**
 * Connection pool of one database of etc/&lt;configFile&gt;, the &lt;database&gt; element whose
 * name attribute is the pool's name; its url, user and password attributes are handed to the
 * MariaDB driver's pool (pool options such as maxPoolSize go in the url).
 */
public class DbPool implements DbPoolInterface {

	private static final Logger logger = Logger.getLogger(DbPool.class);

	private final String configFile;

	private final String name;

	private MariaDbPoolDataSource dataSource;

	public DbPool(String configFile, String name) {
		this.configFile = configFile;
		this.name = name;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Null when init matched no database element or failed before assigning one.
		if (dataSource == null) {
			throw new SQLException("Database pool " + name + " is not initialized");
		}
		return dataSource.getConnection();
	}

	/**
	 * Errors are logged; the pool then hands out no connections.
	 */
	@Override
	public void init(boolean check) {
		try {
			Document rootDoc = XmlTools.getXmlDocFromFile(new File("etc" + GlobalParam.PATH_SEP + configFile));
			// Every matching element is taken, so with duplicates the last one wins. No match
			// leaves dataSource null.
			for (Element element : rootDoc.getRootElement().getChildren("database")) {
				if (name.equals(element.getAttributeValue("name"))) {
					MariaDbPoolDataSource source = new MariaDbPoolDataSource();
					source.setUrl(element.getAttributeValue("url"));
					source.setUser(element.getAttributeValue("user"));
					source.setPassword(element.getAttributeValue("password"));
					// Assigned before the check, so a failed check still leaves the pool set and
					// later calls try again.
					dataSource = source;
				}
			}
			// With no matching element, getConnection throws here and the error is only logged.
			if (check) {
				getConnection().close();
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"Database pool " + name + " connected : " + dataSource.getUrl(), LogTask.INFO));
			}
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"Database pool " + name + " init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * Closing a pooled connection returns it to the pool.
	 */
	@Override
	public void releaseConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"Database pool " + name + " release error : " + ex.getMessage(), LogTask.ERROR));
		}
	}
}
