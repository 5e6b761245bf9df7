/*
 * Receives frames from network channels and passes each one to a decoder chosen by its command
 * byte. handleRequest wraps the work in a Runnable that checks the frame is a byte array starting
 * with 0x01 0x02, reads the command from the third byte and dispatches it. A sorter parameter
 * decides whether each Runnable runs on a fresh thread or on a fixed pool. init must run before
 * pooled requests arrive: it builds the pool, registers the decoders by name and loads the PLC
 * addresses used for lock-slot commands. A single shared instance is created lazily.
 */
package com.brameto.server.framedecoder;

import com.brameto.common.RequestHandler;
import com.brameto.common.decoder.Decoder;
import com.brameto.common.decoder.DecoderContainer;
import com.brameto.common.decoder.DefaultDecoderContainer;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.thread.CommonExecutorFactory;
import com.brameto.common.thread.CounterThreadFactory;
import com.brameto.server.ServerParam;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.framedecoder.decoders.EchoTimeDecoder;
import com.brameto.server.framedecoder.decoders.MachineStatusDecoder;
import com.brameto.server.framedecoder.decoders.PacketOffDecoder;
import com.brameto.server.framedecoder.decoders.PacketOnDecoder;
import com.brameto.server.framedecoder.decoders.PacketStatusDecoder;
import com.brameto.server.framedecoder.decoders.QueryTrashSlotDecoder;
import com.brameto.server.framedecoder.decoders.SlotPackDecoder;
import com.brameto.server.framedecoder.decoders.SlotUnlockDecoder;
import com.brameto.server.framedecoder.decoders.SorterParamDecoder;
import com.brameto.server.framedecoder.decoders.TimeSyncronizedDecoder;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * 
 * @name: FrameDecoderManager.java
 * @return: 接收帧数据，解析出命令类型，然后分发给不同的业务处理逻辑解析.
 */

public class FrameDecoderManager implements RequestHandler {
	
	/**
	 * Holder idiom: the instance is created the first time getInstance touches this class, and
	 * class initialization makes that creation happen once across threads.
	 */
	private static class FrameDecoderManagerHolder {
		private static final FrameDecoderManager INSTANCE = new FrameDecoderManager();
	}

	protected static final Logger logger = Logger.getLogger(FrameDecoderManager.class);
	
	/**
	 * Default pool size, replaced in initAsyncTaskExcutor when the configured size is positive;
	 * postInitProcess logs the value in use.
	 */
	private static int ASYNC_EXECUTOR_POOL_SIZE = 8;
	private static final String ASYNC_OPERATION_EXECUTOR_NAME = "Frame-Decode-Task";
	public static final byte CONNECT_MESSGAE_HEAD = (byte)0xFF;
	public static final byte CONNECT_MESSGAE_END = (byte)0xEE;
	
	
	private static final byte COMMAND_0XBF_BEST_WEIGHT = (byte)0xBF;	
	private static final byte COMMAND_0XBE_BEST_SORT_RESULT =(byte)0xBE;
	
	private Executor asyncDecodeExecutor;
	/**
	 * Work queue for the pool, created without a capacity limit, so tasks wait here while every
	 * pool thread is busy.
	 */
	private BlockingQueue<Runnable> asyncDecodeOperationQueue;
	
	
	public static FrameDecoderManager getInstance() {
		return FrameDecoderManagerHolder.INSTANCE;
	}
	
	
	/**
	 * Maps decoder names to instances; it is filled in initDecoderContainer and read in
	 * getDecoderByCommandNum, so the names must match exactly in both places.
	 */
	private final DecoderContainer decoderContainer = new DefaultDecoderContainer();
	
	/**
	 * Filled once by initPlcAddress from the pipe-separated setting; duplicate entries are kept.
	 */
	private final ArrayList<String> plcAddres = new ArrayList<String>();
	
	private FrameDecoderManager() {
	}
	
	//判断绑定格口的plc地址
	public Boolean containsPlcdownAddress(String address){
		// Exact, case-sensitive string match against the configured entries.
		return plcAddres.contains(address);
	}
	public ArrayList<String> GetSlotPackageAddress(){
		// Returns the live list, not a copy, so changes made by callers also affect
		// containsPlcdownAddress.
		return plcAddres;
	}
	// get Ip address without port
	public String getIpAddressFromChannel(Channel channel){
		String addressOrg = channel.getRemoteAddress().toString();
		String sunAddress = addressOrg.substring(1,addressOrg.length());
		String[] splitAddress = sunAddress.split(":");
		return splitAddress[0];
	}
	
	
	@Override
	public void handleRequest(final Channel channel, final Object message) {
		// All checks and decoding run inside this Runnable, so handleRequest returns at once on
		// the caller's thread.
		Runnable executeRunnable = new Runnable() {
				
				@Override
				public void run() {
					try {
						// Messages that are not byte arrays are answered with the error message
						// and are not decoded.
						if (!(message instanceof byte[])) {
							LoggerExecutor.getInstance().execute(
								new LogTask(new Log4jLogger(logger),
									"FrameDecoder only can decode byte frame,but message is not instance of byte[].", 
									LogTask.DEBUG));
							FrameChannelManager.getInstance().commitResponse(channel, CommonDefines.ERROR_MESSAGE, true);
							return;
						}
						byte[] content = (byte[]) message;

						// Frames must begin with 0x01 0x02, and anything else closes the channel.
						// A frame shorter than three bytes throws ArrayIndexOutOfBoundsException
						// here or on the command read, and the catch below only logs it.
						if ( content[0] != 0x01 || content[1] != 0x02) {
							channel.disconnect();
							channel.close();
							LoggerExecutor.getInstance().execute(
								new LogTask(new Log4jLogger(logger),
									"Disconnect channel becauseof incorrect message:  wait for reconnect", 
									LogTask.ERROR));
							return;
						}
						
						byte command = content[2]; //get the command control field(the third byte in the request buf).
						
						Decoder frameDecoder = getDecoderByCommandNum(command);
						// Commands with no decoder come back null and are dropped with no log
						// entry and no reply.
						if (frameDecoder != null) {
							frameDecoder.doDecode(channel, message);
						} 
					} catch (Exception ex) {
						LoggerExecutor.getInstance().execute(
							new LogTask(new Log4jLogger(logger),
								"FrameDecoderManager catch exception : " + ex.getMessage(), 
								LogTask.ERROR));
						// Restores the interrupt flag that catching the exception cleared, so code
						// running later on this thread can still see it.
						if (ex instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}							
					}
				}
				
			};
			
			// The mode is read again for every request rather than fixed at init.
			if (SorterParameter.getInstance().isNewThreadEachRequest()) {
				executeInNewThread(executeRunnable);
			} else {
				executeInThreadPool(executeRunnable);
			}
	}

	public void init() {
		// The pool must exist before any request runs in pool mode, otherwise runAsyncDecodeTask
		// would call execute on a null executor.
		initAsyncTaskExcutor();
		initDecoderContainer();
		initPlcAddress();
	}
	
	public void postInitProcess() {
		String requestMode = "Request In New Thread";
		if ( !SorterParameter.getInstance().isNewThreadEachRequest() ) {
			requestMode = "Request In Thread Pool";
		}
		
		LoggerExecutor.getInstance().execute(
			new LogTask(new Log4jLogger(logger),
				"FrameDecoderManager initialize successfully, Pool size:["
				+ASYNC_EXECUTOR_POOL_SIZE+"] reqeust mode:["+requestMode+"]", 
				LogTask.DEBUG));
	}
	
	private void executeInNewThread(Runnable executeRunnable) {
		// Each request gets its own unpooled thread, with no limit on how many run at the same
		// time.
		Thread requestProcessThread = new Thread(executeRunnable);
		requestProcessThread.start();
	}
	
	private void executeInThreadPool(Runnable executeRunnable) {
		runAsyncDecodeTask(executeRunnable);
	}

	private Decoder getDecoderByCommandNum(byte command) {
		Decoder frameDecoder = null;
		// Commands with no case here fall to default and leave the decoder null.
		switch(command) {
			case CommonDefines.COMMAND_0X03_PACKET_ON:
				frameDecoder = decoderContainer.getDecoder("PacketOn");
				break;
			case CommonDefines.COMMAND_0X08_PACKET_OFF_DOWN:
				frameDecoder = decoderContainer.getDecoder("PacketOff");
				break;
			case CommonDefines.COMMAND_0X0F_SLOT_PACK_REQUEST:
				frameDecoder = decoderContainer.getDecoder("SlotPack");
				break;
			case CommonDefines.COMMAND_0X25_SLOT_UNLOCK_REQUEST:
				frameDecoder = decoderContainer.getDecoder("SlotUnlock");
				break;
			case 0x12:
				frameDecoder = decoderContainer.getDecoder("QueryTrashSlot");
				break;
			case CommonDefines.COMMAND_0X0B_SORTER_PARAMS_REQUEST:
				//SET PARAMETER
				frameDecoder = decoderContainer.getDecoder("SorterParam");
				break;
			case CommonDefines.COMMAND_0X65_PACKET_STATUS:
				frameDecoder = decoderContainer.getDecoder("PacketStatus");
				break;
			case CommonDefines.COMMAND_0X01_MACHINE_STATUS_NOTIFY:
				//机器状态刷新命令
				frameDecoder = decoderContainer.getDecoder("MachineStatus");
				break;
			case 0x11: //EchoTime command message
				frameDecoder = decoderContainer.getDecoder("EchoTime");
				break;
			default:
				break;
		}
		return frameDecoder;
	}

	private void initAsyncTaskExcutor() {
		// A zero or negative configured size keeps the default of 8.
		if(ServerParam.DECODER_THREAD_POOL_SIZE > 0) {
			ASYNC_EXECUTOR_POOL_SIZE = ServerParam.DECODER_THREAD_POOL_SIZE;
		}
		asyncDecodeOperationQueue = new LinkedBlockingQueue<Runnable>();
		asyncDecodeExecutor = CommonExecutorFactory.newFixedThreadPool(ASYNC_EXECUTOR_POOL_SIZE, new CounterThreadFactory(ASYNC_OPERATION_EXECUTOR_NAME), asyncDecodeOperationQueue);
	}
	
	private void initDecoderContainer() {
		decoderContainer.addDecoder("PacketOff", PacketOffDecoder.getDecoderInstance());
		decoderContainer.addDecoder("PacketOn", PacketOnDecoder.getDecoderInstance());
		decoderContainer.addDecoder("MachineStatus", MachineStatusDecoder.getMachineStatusDecoder());
		decoderContainer.addDecoder("SorterParam", SorterParamDecoder.getSorterParamDecoder());
		decoderContainer.addDecoder("SlotPack", SlotPackDecoder.getDecoderInstance());
		decoderContainer.addDecoder("SlotUnlock", SlotUnlockDecoder.getDecoderInstance());
		decoderContainer.addDecoder("EchoTime", EchoTimeDecoder.getInstance());
		decoderContainer.addDecoder("QueryTrashSlot", QueryTrashSlotDecoder.getInstance());
		decoderContainer.addDecoder("TImeSync", new TimeSyncronizedDecoder());
		decoderContainer.addDecoder("PacketStatus", new PacketStatusDecoder());
	}
	
	//存储plc地址， lock-slot命令需要根据plc地址来发送
	private void initPlcAddress(){
		String Address = SorterParameter.getInstance().getPlcSlotPackageAddress();
		// Splits on a literal pipe, so "a|b" gives two entries, each added and logged at INFO. An
		// empty setting yields one empty entry, and a null setting throws NullPointerException
		// here.
		String[] plcAddress = Address.split("\\|");
		for(String string : plcAddress){
			plcAddres.add(string);
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "lock-slot plcAddress : " + string, LogTask.INFO));
		}
	}
	
	private void runAsyncDecodeTask(Runnable task) {
		try {
			// A null task is ignored; an exception thrown by execute is logged and that frame is
			// not decoded.
			if(task != null) {
				asyncDecodeExecutor.execute(task);
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger),
					"Run async task to decode failed : " + e.getMessage(), 
					LogTask.ERROR));
		}
	}


	/**
	 * No per-connection setup is done; frames are processed only through handleRequest.
	 */
	@Override
	public void onChannelConnected(Channel channel) {
		
	}


	/**
	 * No cleanup is done on disconnect; the PLC address list and the decoders are left unchanged.
	 */
	@Override
	public void onChannelDisconnected(Channel channel) {
		
	}
}
