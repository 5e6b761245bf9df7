package Logger;

import EntityOrEnum.EntityApiIDStatus;
import EntityOrEnum.EntityUploadInfo;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.Log.EntityLog;
import EntityOrEnum.Log.EntityLogMsg;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 日志服务
 *
 */
public class LogClientService {

  public static String ServerUrl = "";

  public static EntityUploadInfo UploadInfo = null;

  /**
   * 初始化log4j配置
   */
  static {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("log4j.logger.sdk_log.test = DEBUG,SDK_LOG\n");
    stringBuilder.append("log4j.appender.SDK_LOG = org.apache.log4j.RollingFileAppender\n");
    stringBuilder.append("log4j.appender.SDK_LOG.Encoding=Unicode\n");
    stringBuilder.append("log4j.appender.SDK_LOG.File = ./SDK_LOG/sdkLog.log\n");
    stringBuilder.append("log4j.appender.SDK_LOG.MaxFileSize=512KB\n");
    stringBuilder.append("log4j.appender.SDK_LOG.MaxBackupIndex=100\n");
    stringBuilder.append("log4j.appender.SDK_LOG.Append = true\n");
    stringBuilder.append("log4j.appender.SDK_LOG.Threshold = DEBUG\n");
    stringBuilder.append("log4j.appender.SDK_LOG.layout = org.apache.log4j.PatternLayout\n");
    stringBuilder.append("log4j.appender.SDK_LOG.layout.ConversionPattern = %-d{yyyy-MM-dd HH:mm:ss}%m%n");

    String strProperty = stringBuilder.toString();
    InputStream stream = new ByteArrayInputStream(strProperty.getBytes(StandardCharsets.UTF_8));
    Properties props = new Properties();
    try {
      props.load(stream);
      new PropertyConfigurator().doConfigure(props, LogManager.getLoggerRepository());
    } catch (IOException e) {
      e.printStackTrace();
    }
    System.setProperty("stormSdkLog.basePath", SDKPubVar.CurrentPath);
  }

  /**
   * 记录业务日志
   *
   * @param enumLogLevel 日志级别
   * @param logCode      日志Code
   * @param entityLog    日志内容
   * @param module       模块名
   * @param function     函数名
   * @param e            异常信息
   */
  public static void RecodeLog(EnumLogLevel enumLogLevel, String logCode, EntityLog entityLog, String module, String function, Exception e) {
    String threadId = "th-" + (int) Thread.currentThread().getId();

    EntityLogMsg entityLogMsg = EntityLogMsg.CreateLogMsg(logCode, entityLog, module, function, e, new String[]{threadId});
    RecodeLog(enumLogLevel, entityLogMsg);
  }

  /**
   * 记录业务日志
   *
   * @param enumLogLevel 日志级别
   * @param logCode      日志Code
   * @param entityLog    日志内容
   * @param module       模块名
   * @param function     函数名
   */
  public static void RecodeLog(EnumLogLevel enumLogLevel, String logCode, EntityLog entityLog, String module, String function) {
    String threadId = "th-" + (int) Thread.currentThread().getId();
    EntityLogMsg entityLogMsg = EntityLogMsg.CreateLogMsg(logCode, entityLog, module, function, null, new String[]{threadId});
    RecodeLog(enumLogLevel, entityLogMsg);
  }

  /**
   * 记录业务日志
   *
   * @param enumLogLevel 日志级别
   * @param entityLogMsg 日志信息
   */
  public static void RecodeLog(EnumLogLevel enumLogLevel, EntityLogMsg entityLogMsg) {
    if (SdkFunction.IsNullOrEmpty(entityLogMsg.udf1)) {
      entityLogMsg.udf1 = "th-" + (int) Thread.currentThread().getId();
      entityLogMsg.udf2 = SDKPubVar.Version;
    }

    if (SDKPubVar.Logger == null)
      SDKPubVar.Logger = Logger.getLogger("sdk_log.test");

    Logger log = SDKPubVar.Logger;

    switch (enumLogLevel) {
      case Error:
        log.error("\u0001ERROR" + entityLogMsg);
        break;
      case Warn:
        log.warn("\u0001WARN" + entityLogMsg);
        break;
      case Debug:
        log.debug("\u0001DEBUG" + entityLogMsg);
        break;
      default:
        log.info("\u0001INFO" + entityLogMsg);
        break;
    }
  }

  /**
   * 上传ClientApi工作状态
   *
   */
  public static void UploadStatus() {
    EntityApiIDStatus entityApiIDStatus = new EntityApiIDStatus();
    entityApiIDStatus.setApiID(SDKPubVar.ApiId);
    entityApiIDStatus.setSdkID(SDKPubVar.getSdkID());
    entityApiIDStatus.setInnerIp(SdkFunction.GetIpAddress());
    entityApiIDStatus.setClientVersion(SDKPubVar.Version);
    entityApiIDStatus.setLastSearchTime(SDKPubVar.LastSearchTime);

    String hostPath = "http://" + SDKPubVar.StormIPWithPort + SDKPubVar.GetDicApiStorm().get(EnumApiName.uploadApiStatus).path;
    Gson gson = new Gson();
    String postData = gson.toJson(entityApiIDStatus);
    SdkFunction.HttpWebRequestStrom(hostPath, postData, 3000);
  }

  /**
   * 启动服务
   */
  public static void Start() {
    ZipTask.Start();
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
    UploadTask.ServerUrl = ServerUrl;
    UploadTask.UploadInfo = UploadInfo;
    UploadTask.Start();
  }

  /**
   * 停止服务
   */
  public static void Stop() {
    ZipTask.Stop();
    UploadTask.Stop();
  }
}
