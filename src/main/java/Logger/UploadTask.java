/*
 * Runs one background thread that uploads zipped log files to a log server. Start creates the
 * thread only when none exists. The thread first checks ServerUrl and UploadInfo, public fields
 * that callers must fill before Start. It then loops, reporting status and uploading each file
 * under SDK_LOG/Zip, and deletes the files the server accepts. Stop clears the run flag,
 * interrupts the thread and forgets it, so that a later Start can create a new one.
 */
package Logger;

import EntityOrEnum.EntityUploadInfo;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.Log.EntityLog;
import EntityOrEnum.Log.EntityLogMsg;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import java.io.File;
import java.util.HashMap;

/** 上传到日志服务器 */
class UploadTask {

  private static volatile boolean _isRun = true;
  private static volatile Thread _thread;
  public static String ServerUrl = "";
  public static EntityUploadInfo UploadInfo;

  /** 启动上传日志线程 */
  public static void Start() {
    if (_thread == null) {
      _thread =
          new Thread() {
            @Override
            public void run() {
              // This record is logged only after TaskMethod returns, that is, once the loop has
              // ended or a missing setting has aborted it.
              TaskMethod();
              EntityLog entityLog = new EntityLog();
              entityLog.setRemark("new LogService Thread-Upload Start....");
              LogClientService.RecodeLog(
                  EnumLogLevel.Debug,
                  EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "Start"));
            }
          };

      _isRun = true;
      _thread.start();
    }
  }

  /** 停止上传日志线程 */
  public static void Stop() {
    _isRun = false;
    if (_thread != null) {
      try {

        // Interrupting wakes the worker from its ten-minute sleep; otherwise it could wait that
        // long before it checks the cleared flag.
        if (!_thread.isInterrupted()) {
          _thread.interrupt();
        }
      } catch (Exception ex) {
        EntityLog entityLog = new EntityLog();
        entityLog.setRemark("UploadTask Stop error");
        LogClientService.RecodeLog(
            EnumLogLevel.Error,
            EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "Stop", ex));
      } finally {
        // Clearing the reference ends a running worker's loop at its next check and lets Start
        // create a fresh thread.
        _thread = null;
      }
    }
  }

  /** 任务方法 */
  private static void TaskMethod() {
    EntityLog entityLog = new EntityLog();
    entityLog.setRemark("UploadTask Start");
    LogClientService.RecodeLog(
        EnumLogLevel.Debug,
        EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "UploadTask"));

    // ServerUrl must not be null, because trim is called on it directly.
    if (SdkFunction.IsNullOrEmpty(ServerUrl.trim())) {
      entityLog.setRemark("未设置ServerUrl,UploadTask未能正常启动!");
      LogClientService.RecodeLog(
          EnumLogLevel.Error,
          EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "TaskMethod"));
      return;
    }

    if (UploadInfo == null) {
      entityLog.setRemark("未设置UploadInfo,UploadTask未能正常启动!");
      LogClientService.RecodeLog(
          EnumLogLevel.Error,
          EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "TaskMethod"));
      return;
    }

    // Each round sends a status report, then uploads every zipped log, then sleeps 10 minutes, also
    // after an exception. The loop ends on Stop, and when a later Start has put a new worker in its
    // place.
    while (_isRun && _thread == Thread.currentThread()) {
      // SDK_LOG is appended to CurrentPath directly, with no separator added between them.
      String lodDirPath = SDKPubVar.CurrentPath + "SDK_LOG";
      SdkFunction.CheckOrCreatePath(lodDirPath);
      try {
        // 上传状态数据
        LogClientService.UploadStatus();
        // 上传压缩日志
        UploadLogFiles(lodDirPath + "/Zip");
      } catch (Exception ex) {
        entityLog.setRemark("UploadTask error");
        LogClientService.RecodeLog(EnumLogLevel.Error,
            EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "UploadTask", ex));
      }
      try {
        // The interrupt from Stop is swallowed here; the loop condition then ends the thread.
        Thread.sleep(600000);
      } catch (InterruptedException ex) {
      }
    }

    entityLog.setRemark("UploadTask Stoped");
    LogClientService.RecodeLog(
        EnumLogLevel.Debug,
        EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "UploadTask"));
  }

  /**
   * 上传日志文件
   *
   * @param logPath 日志目录
   */
  private static void UploadLogFiles(String logPath) {
    SdkFunction.CheckOrCreatePath(logPath);
    File logDirInfo = new File(logPath);
    File[] files = logDirInfo.listFiles();
    HashMap<String, File> fileList = new HashMap<>();
    EntityLog entityLog = new EntityLog();

    // Each file goes in its own request: the map holds only the single entry data for that file
    // and is cleared afterwards, while the UploadInfo values are sent beside it as text fields.
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        try {
          fileList.put("data", files[i]);
          UploadInfo.logType = "SysLog";
          // 上传文件
          UploadFileHelper uploadFile = new UploadFileHelper(UploadInfo.GetUploadInfo(), fileList, "application/octet-stream");
          StringBuilder sbError = new StringBuilder();
          boolean result = uploadFile.UploadData(ServerUrl, sbError);
          // 删除已上传成功的日志
          if (result) {
            files[i].delete();
          } else {
            entityLog.setRemark("upload is " + sbError);
            LogClientService.RecodeLog(
                EnumLogLevel.Debug,
                EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "UploadLogFiles"));
          }
          uploadFile.close();
        } catch (Exception ex) {
          entityLog.setRemark("upload Conflict");
          LogClientService.RecodeLog(
              EnumLogLevel.Error,
              EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog, "UploadTask", "UploadLogFiles", ex));
          // An exception on one file stops the rest of this round; the remaining files wait for
          // the next round.
          break;
        }
        // 清理文件列表
        fileList.clear();
      }
    }
  }
}
