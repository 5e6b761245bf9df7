package com.brameto.common.command;

import com.brameto.common.database.DbOperator;
import com.brameto.common.database.DbPoolInterface;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;

/**
 * Runs each command against a database operator taken from the configured pool.
 */
public class SQLCommandExecutor implements ICommandExecutor{

	//holder class for the lazily created singleton
	private static class CmdExecutorHolder {
		private static SQLCommandExecutor INSTANCE = new SQLCommandExecutor();
	}

	private static final Logger logger = Logger.getLogger(SQLCommandExecutor.class);
	
	//database pool
	private  DbPoolInterface pool;
	
	/**
	 * get singleton object
	 */
	public static SQLCommandExecutor getInstance() {
		return CmdExecutorHolder.INSTANCE;
	}
	
	@Override
	public Boolean executeCmd(ICommand command){
		Boolean ret = false;
		
		//1. create dbOperator
		DbOperator dbOperator = new DbOperator(pool);
		
		if(command == null)
		{
			return ret;
		}
		
		try{
			//2. execute command
			ret = command.run(dbOperator);
			
			if(!ret){
				String name = command.getName();
				// A false result is logged as debug and a thrown exception as an error, through
				// the asynchronous logger executor.
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Command Executed Failed : " + name,LogTask.DEBUG));
			}
		}catch(Exception ex){
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "SQLCommandExecutor executeCmd Error: "+ ex,LogTask.ERROR));
			
			ret = false;
		}finally{
			//3. release dbOperator since command has been executed
			dbOperator.close();
		}
		return ret;
	}
	
	public DbPoolInterface getDbPool() {
		return pool;
	}
	

	public void init() {
	}

	/**
	 * setDbPool must be called before executeCmd, because operators are built from this pool.
	 */
	public void setDbPool(DbPoolInterface dbPool) {
		this.pool = dbPool;
	}
}
