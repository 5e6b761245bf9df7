/*
 * Runs one background worker that, every two minutes, gzips the regular files in the SDK_LOG
 * directory into its Zip subdirectory and deletes each original once it has been compressed. Start
 * creates and launches the worker only when none is recorded, and Stop clears the run flag,
 * interrupts the sleep and forgets the thread. The two static volatile fields are the only state
 * that callers and the worker share. Each pass sorts files by name in descending order and leaves
 * out the last entry if it changed within two minutes.
 */
package Logger;

import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.Log.EntityLog;
import EntityOrEnum.Log.EntityLogMsg;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 定时压缩 SDK_LOG 目录下的日志文件
 */
class ZipTask {
	/**
	 * Cleared by Stop and read by the worker on every loop turn; volatile so the worker sees the
	 * change without locking.
	 */
	private static volatile boolean _isRun = true;
	/**
	 * The current worker; the loop compares against it, so replacing or nulling it ends an older
	 * worker after its current sleep.
	 */
	private static volatile Thread _thread = null;

	/**
	 * 创建定时任务线程，每两分钟将日志文件压缩到 Zip 目录
	 */
	public static void Start() {
		// A second Start while a worker is recorded does nothing, so at most one worker is
		// launched per Start/Stop pair.
		if (_thread == null) {
			_thread = new Thread() {
				@Override
				public void run() {
					// Blocks until the loop ends, so the log entry below is written only after the
					// worker stops.
					TaskMethod();
					
					EntityLog entityLog = new EntityLog();
            		entityLog.setRemark("new ZipTask Start....");
            		
            		LogClientService.RecodeLog(EnumLogLevel.Debug,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"ZipTask", "Start") );
				}
			};
			// Set before start() so a Start following a Stop does not see the old false value and
			// exit at once.
			_isRun = true;
			_thread.start();
		}
	}

	/**
	 * 停止定时任务
	 */
	public static void Stop() {
		_isRun = false;
		EntityLog entityLog = new EntityLog();
		try {
			if (_thread != null) {
				if (!_thread.isInterrupted()) {
					_thread.interrupt();
				}
			}
		} catch (Exception e) {
			entityLog.setRemark("UploadTask Stop error");
			LogClientService.RecodeLog(EnumLogLevel.Error,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"UploadTask", "Stop", e) );
		} finally {
			// Nulling the field also ends the loop through its thread-identity check, even if the
			// interrupt lands outside the sleep.
			_thread = null;
		}
	}

	private static void TaskMethod() {
		EntityLog entityLog = new EntityLog();
		entityLog.setRemark("ZipTask Start");
		LogClientService.RecodeLog(EnumLogLevel.Debug,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"ZipTask", "TaskMethod") );
		
		// The loop ends on Stop, and also when a later Start has put a new worker in its place.
		while (_isRun && _thread == Thread.currentThread()) {
			String lodDirPath = SDKPubVar.CurrentPath + "SDK_LOG";
			// 首先检查目录是否存在（Log日志目录）
			SdkFunction.CheckOrCreatePath(lodDirPath);
			try {
				ZipLogFiles(lodDirPath);
			} catch (Exception ex) {
				entityLog.setRemark("ZipTask error");
				LogClientService.RecodeLog(EnumLogLevel.Error,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"ZipTask", "TaskMethod", ex) );
			}
			try {
				// The wait follows a failed pass too; an interrupt from Stop ends it and the loop
				// then rechecks _isRun.
				Thread.sleep(120000);
			} catch (InterruptedException ex) {
			}
		}
		entityLog.setRemark("ZipTask Stoped");
		LogClientService.RecodeLog(EnumLogLevel.Debug,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"ZipTask", "TaskMethod") );
	}

	private static void ZipLogFiles(String logPath) {
		EntityLog entityLog = new EntityLog();

		String logZipPath = logPath + "/Zip";
		SdkFunction.CheckOrCreatePath(logPath);
		SdkFunction.CheckOrCreatePath(logZipPath);

		// The filter accepts only regular files, so the Zip subdirectory itself is never listed or
		// compressed.
		File logDirInfo = new File(logPath);
		File[] files = logDirInfo.listFiles(new MyFileFilter());
		Arrays.sort(files, new MyComprator());

		// 最后一个文件若两分钟内被修改过则跳过，因为日志程序可能正在写入
		if (files.length > 0) {
			// After the descending sort this is the file with the smallest name; with log_01 and
			// log_02 the check applies to log_01.
			if (System.currentTimeMillis() - files[files.length - 1].lastModified() < 120000)
				files = Arrays.copyOf(files, files.length - 1);
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].exists()) {
				try {
					// A millisecond prefix keeps repeated names apart, e.g.
					// Zip/1712_log_02.txt.gz.
					File zipFI = new File(logZipPath + "/" + System.currentTimeMillis() + "_" + files[i].getName()+ ".gz");
					if (zipFI.exists())
						zipFI.delete();
					// The source is removed only when Zip reports success, so a failed compression
					// leaves it for the next pass.
					if (SdkFunction.Zip(files[i].getPath(), zipFI.getPath())) {
						files[i].delete();
					}
				} catch (Exception e) {
					entityLog.setRemark("zip Conflict");
					LogClientService.RecodeLog(EnumLogLevel.Error,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"ZipTask", "ZipLogFiles", e) );
					// Zip handles its own errors, so this catch covers the other steps; any
					// exception here abandons the rest of this pass.
					break;
				}
			}
		}
	}

	static class MyComprator implements Comparator {
		// 按文件名降序排序
		public int compare(Object first, Object second) {
			File t1 = (File) first;
			File t2 = (File) second;
			// Comparing t2 to t1 reverses natural String order, giving descending names.
			return t2.getName().compareTo(t1.getName());

		}
	}

	static class MyFileFilter implements FileFilter {
		public boolean accept(File file) {
			if (file.isFile()) {
				return true;
			}
			return false;
		}
	}
}
