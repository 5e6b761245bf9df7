/*
 * Receives raw JSON request bytes from client channels, parses them into a JSONObject and
 * dispatches on its "ServiceName" value to a service registered in a container. Names that are not
 * registered go to the service stored under "Error". A sorter setting, read on every request,
 * decides whether each request runs in a freshly started thread or in a fixed pool of six threads;
 * either way the work leaves the caller's thread. init must run before requests arrive: it fills
 * the container and creates the pool executor, which handleRequest needs in pool mode. The manager
 * can also push an echo message to every connected JSON client.
 */
package com.brameto.server.jsonservice;

import com.brameto.common.RequestHandler;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.DefaultJsonServiceContainer;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.jsonservice.JsonServiceContainer;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.thread.CommonExecutorFactory;
import com.brameto.common.thread.CounterThreadFactory;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.jsonservice.serivces.CheckTimeJsonService;
import com.brameto.server.jsonservice.serivces.EchoJsonService;
import com.brameto.server.jsonservice.serivces.ErrorJsonService;
import com.brameto.server.jsonservice.serivces.QueryExpireStatusService;
import com.brameto.server.jsonservice.serivces.RenewCodeJsonService;
import com.brameto.server.jsonservice.serivces.RenewTrashSlotJsonService;
import com.brameto.server.jsonservice.serivces.StartSortProcessJsonService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonServiceManager implements RequestHandler {
    /**
     * JSON key whose string value selects the service; services also read this key and write it
     * into their replies.
     */
    public static final String JSON_SERVICE_NAME = "ServiceName";

    private static class JsonServiceManagerHolder {
        private final static JsonServiceManager INSTANCE = new JsonServiceManager();
    }

    protected final static Logger logger = Logger.getLogger(JsonServiceManager.class);

    public static JsonServiceManager getInstance() {
        return JsonServiceManagerHolder.INSTANCE;
    }

    // ////////////// static configure parameters ////////////////
    private static int ASYNC_HTTP_EXECUTOR_POOL_SIZE = 6;
    private static final String ASYNC_OPERATION_EXECUTOR_NAME = "Json-Service-Task";


    // ///////////// runtime fields //////////////
    private Executor asyncJsonServiceExecutor;
    /**
     * Work queue handed to the pool factory; it is created with no capacity bound.
     */
    private BlockingQueue<Runnable> asyncJsonServiceOperationQueue;


    /**
     * Map from service name to service. It is filled once in init and then only read by request
     * tasks.
     */
    private final JsonServiceContainer container = new DefaultJsonServiceContainer();

    private JsonServiceManager() {

    }

    @Override
    public void handleRequest(final Channel channel, Object requestObj) {
        // The cast runs on the calling thread, before any task is queued, so a message that is not
        // a byte array throws to the caller instead of being logged.
        final byte[] request = (byte[]) requestObj;
        Runnable serviceTask = new Runnable() {
            @Override
            public void run() {
                JsonService accessor = null;
                try {
                	JSONObject requestJSONObject = parseServiceJsonData(request);
                    // Unparseable bytes have already been logged by parseServiceJsonData; the
                    // request is dropped and no reply is sent.
                    if (requestJSONObject == null) {
				       return;
                    }
                        
        			// If ServiceName is missing, getString throws and control goes to the catch
        			// below instead of reaching the null check.
        			String serviceName = requestJSONObject.getString(JsonServiceManager.JSON_SERVICE_NAME);
        			if (serviceName == null) {
        				return;
        			}
        			// An unregistered name, such as "Foo", is handled by the service registered
        			// under "Error".
        			accessor = container.getJsonService(serviceName);
        			if (accessor == null)
        				accessor = container.getJsonService("Error");

        			if (accessor != null) {
        				accessor.handleRequest(channel, requestJSONObject);
        			}
                } catch (Exception ex) {

                    LoggerExecutor.getInstance().execute(
        					new LogTask(new Log4jLogger(logger),
        							"When Json server handlerRequest exception  ["
        									+ channel.getRemoteAddress() + "] -- "
        									+ ex.getMessage(), LogTask.ERROR));
        			if (ex instanceof InterruptedException) {
        				// preserve interrupted status
        				Thread.currentThread().interrupt();
        			}
                }
            }
        };

        // run each request in a new thread if configured, otherwise in the thread pool
        if (SorterParameter.getInstance().isNewThreadEachRequest()) {
            executeInNewThread(serviceTask);
        } else {
            executeInThreadPool(serviceTask);
        }
    }

    @Override
    public void onChannelConnected(Channel channel) {


    }

    @Override
    public void onChannelDisconnected(Channel channel) {
    }

    /**
     * The container is filled before the pool is created, and both must exist before the first
     * request: handleRequest reads the container and, in pool mode, submits to the executor.
     */
    public void init() {
        initJsonServiceContainer();
        initAsyncJsonTaskExcutor();
    }

    public void postInitProcess() {
        LoggerExecutor.getInstance().execute(
                new LogTask(new Log4jLogger(logger), "JsonServiceManager initialize successfully",
                        LogTask.DEBUG));
    } 

    /**
     * Sends each connected JSON client its own echo message carrying that channel's id, for
     * example {"ServiceName":"Echo","Channel-Id":"42"}. EchoJsonService calls this method.
     */
    public void sendEchoDataToRemoteLogger() {
        Channel[] clientChannels = JsonChannelManager.getInstance().getChannelList();
        for (Channel channel : clientChannels) {
            String echoContent = "{\"ServiceName\":\"Echo\",\"Channel-Id\":\"" + channel.getId() + "\"}";
            JsonChannelManager.getInstance().commitResponse(channel, echoContent.getBytes(), false);
        }
    }

    /**
     * Starts a plain thread for each request, with no limit on how many run at the same time.
     */
    private void executeInNewThread(Runnable executeRunnable) {
        Thread thread = new Thread(executeRunnable);
        thread.start();
    }

    private void executeInThreadPool(Runnable executeRunnable) {
        runAsyncJsonTask(executeRunnable);
    }

    private void initAsyncJsonTaskExcutor() {
        asyncJsonServiceOperationQueue = new LinkedBlockingQueue<Runnable>();
        // Pool threads are named through the counter thread factory from
        // ASYNC_OPERATION_EXECUTOR_NAME.
        asyncJsonServiceExecutor = CommonExecutorFactory.newFixedThreadPool(ASYNC_HTTP_EXECUTOR_POOL_SIZE,
                new CounterThreadFactory(ASYNC_OPERATION_EXECUTOR_NAME), asyncJsonServiceOperationQueue);
    }

    private void initJsonServiceContainer() {
		// These keys must match the ServiceName values clients send. "Error" is the fallback key
		// used in handleRequest, and "QueryExpireStatus" is registered by a literal instead of a
		// NAME constant.
		container.addJsonService(EchoJsonService.NAME, new EchoJsonService());
		container.addJsonService("Error", new ErrorJsonService());
		container.addJsonService(CheckTimeJsonService.NAME, new CheckTimeJsonService());
		container.addJsonService(RenewTrashSlotJsonService.NAME, new RenewTrashSlotJsonService());
		container.addJsonService(StartSortProcessJsonService.NAME, new StartSortProcessJsonService());
		container.addJsonService(RenewCodeJsonService.NAME, new RenewCodeJsonService());
		container.addJsonService("QueryExpireStatus", new QueryExpireStatusService());
}

    private JSONObject parseServiceJsonData(byte[] request) {

		JSONObject requestJSONObject = null;
		try {
			// The bytes are decoded as UTF-8 whatever the platform default charset is.
			String jsonString = new String(request, "UTF-8");
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			// nextValue returns whatever top-level value the text holds. A JSON array or a bare
			// string makes this cast fail, and that failure is caught and turned into null just
			// like a syntax error.
			requestJSONObject = (JSONObject) jsonTokener.nextValue();
		} catch (Exception ex) {

			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger),
							"Parse Json service name exception -- "
									+ ex.getMessage(), LogTask.ERROR));
			requestJSONObject = null;
		}

		return requestJSONObject;
		
	}

    private void runAsyncJsonTask(Runnable task) {
        try {
            // A null task is skipped without logging. If execute throws, the failure is logged and
            // that request is lost.
            if (task != null) {
                asyncJsonServiceExecutor.execute(task);
            }
        } catch (Exception e) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "run async task to access json service request failed : "
                            + e.getMessage(), LogTask.ERROR));
        }
    }

}
