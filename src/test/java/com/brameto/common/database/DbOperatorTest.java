/*
 * Runs scratch statements through SQLCommandExecutor on a pool built from the MySQL config. The
 * test creates a table, inserts more rows than the pool holds connections, counts rows with bound
 * parameters, expects a query on a missing table to fail, and drops the table in a finally block.
 */
package com.brameto.common.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * Commands run through the SQL executor on the pool of etc/simba-mysql-config.xml, against the
 * real database.
 */
public class DbOperatorTest {

	private interface Body {
		boolean run(DbOperator operator) throws Exception;
	}

	/**
	 * Wraps a lambda as an ICommand: the executor hands its DbOperator to run, and checked
	 * exceptions are rethrown unchecked. The missing-table case expects executeCmd to report that
	 * failure as false.
	 */
	private static Boolean execute(final Body body) {
		return SQLCommandExecutor.getInstance().executeCmd(new ICommand() {
			public String getName() {
				return "Scratch";
			}

			public Boolean run(Object object) {
				try {
					return body.run((DbOperator) object);
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
		});
	}

	@Test
	public void parameterisedStatementsRunAndConnectionsGoBackToThePool() {
		DbPool pool = new DbPool("simba-mysql-config.xml", "mysql");
		pool.init(true);
		SQLCommandExecutor.getInstance().setDbPool(pool);
		assertTrue(execute(operator -> {
			operator.prepareStatement("create or replace table fw_scratch (id int, name varchar(20))");
			operator.executeUpdate();
			return true;
		}));
		try {
			// more commands than the pool holds connections, each clearing parameters first
			for (int i = 0; i < 15; i++) {
				final int id = i;
				assertTrue(execute(operator -> {
					operator.clearParameters();
					operator.prepareStatement("insert into fw_scratch values (?, ?)");
					operator.setInt(1, id);
					// The apostrophe in each name shows that values are bound as parameters and
					// not spliced into the SQL.
					operator.setString(2, "bag'" + id);
					return operator.executeUpdate() == 1;
				}));
			}
			assertTrue(execute(operator -> {
				operator.prepareStatement("select count(*) from fw_scratch where id >= ? and name like ?");
				operator.setInt(1, 10);
				operator.setString(2, "bag'%");
				ResultSet rs = operator.executeQuery();
				// Ids 10 to 14 are the only ones of at least 10, and all their names start with
				// bag', so the count is 5.
				return rs.next() && rs.getInt(1) == 5;
			}));
			assertFalse(execute(operator -> {
				operator.prepareStatement("select * from fw_missing");
				operator.executeQuery();
				return true;
			}));
		} finally {
			// The drop runs even after a failed assertion, so the scratch table does not outlive a
			// failing run.
			execute(operator -> {
				operator.prepareStatement("drop table fw_scratch");
				operator.executeUpdate();
				return true;
			});
		}
	}
}
