/*
 * Builds a client by reflection from a configured name, prefixing "Client" within this package, so
 * the name "Foo" loads com.brameto.server.netclient.ClientFoo. The class needs a public
 * no-argument constructor. Any failure, such as an unknown name or a class that is not an IClient,
 * is logged and yields null. It is a singleton created through a holder class.
 */
package com.brameto.server.netclient;

import com.brameto.common.frameclient.IClient;
import com.brameto.common.frameclient.IClientCreator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;

public class DefaultClientCreator implements IClientCreator {

	private static class ClientCreatorHolder {
		private static final IClientCreator INSTANCE = new DefaultClientCreator();
	}
	
	protected static final Logger logger = Logger.getLogger(DefaultClientCreator.class);
	
	public static IClientCreator getInstance() {
		return ClientCreatorHolder.INSTANCE;
	}
	
	private DefaultClientCreator() {}
	
	@Override
	public IClient createClient(String clientName) {
		IClient client = null;
		String packageName = "com.brameto.server.netclient.Client";
		String className = packageName + clientName;
		try {
			Class<?> clazz = Class.forName(className);
			client = (IClient)clazz.newInstance();
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), 
					"[DefaultClientCreator.createClient] Create Client Error:" + e.getMessage(), LogTask.ERROR));
			client = null;
		}
		
		return client;
	}

}
