package SdkService;

import EntityOrEnum.EntityUploadInfo;
import EntityOrEnum.HostAddress;

import DalraTix.KuaiMaService;

import Logger.LogClientService;

/// <summary>
/// SDK主服务
/// </summary>
public class StormSdkService {


    /// <summary>
    /// SDK服务接口实例
    /// </summary>
    private static IStormSDK _stormSdk;

    /// <summary>
    /// 快码服务操作类
    /// </summary>
    private static KuaiMaService _kuaiMaService;

    /// <summary>
    /// 同步数据任务实例
    /// </summary>
    private static SyncDataTask _syncDataTask;

    /// <summary>
    /// SDK主服务构造函数
    /// </summary>
    /// <param name="appid">Appid</param>
    /// <param name="apiSecret">ApiSecret</param>
    /// <param name="stromIP">Storm服务器IP</param>
    /// <param name="stormPort">Storm服务器Port</param>
    public StormSdkService(String appid, String apiSecret, String stromIP, int stormPort) {
        //1、初始化配置信息
        InitConfig(appid,apiSecret);
        //2、初始化stormIPWithPort (before the log service, whose first status upload goes there)
        SDKPubVar.StormIPWithPort = SDKPubVar.StormIPWithPort != null ? SDKPubVar.StormIPWithPort : new HostAddress(stromIP, stormPort);
        //3、初始化日志服务
        LogClientService.Start();
        //4、初始化快码服务
        _kuaiMaService = _kuaiMaService != null ? _kuaiMaService : new KuaiMaService();
        //5、初始化SDK服务
        _stormSdk = _stormSdk != null ? _stormSdk : new StormSdkImp(_kuaiMaService);
        //6、初始化同步数据任务
        _syncDataTask = _syncDataTask != null ? _syncDataTask : new SyncDataTask();
    }

    /// <summary>
    /// 初始化配置信息
    /// </summary>
    /// <param name="appid">Appid</param>
    /// <param name="apiSecret">ApiSecret</param>
    private void InitConfig(String appid, String apiSecret) {
        // The config is written before the log service starts, so the first upload already carries
        // the appid as device id and the SDK version.
        SDKPubVar.ApiId = appid;
        SDKPubVar.ApiSecret = apiSecret;
        // LastSearchTime starts at construction time, in milliseconds since the epoch.
        SDKPubVar.LastSearchTime = System.currentTimeMillis();

        // A fresh upload info object replaces any that an earlier instance left behind, and the
        // lines below fill it in.
        LogClientService.UploadInfo = new EntityUploadInfo();
        LogClientService.UploadInfo.clientVersion = SDKPubVar.Version;
        LogClientService.UploadInfo.deviceId = appid;
        LogClientService.UploadInfo.protocolVersion = "1";
        LogClientService.UploadInfo.systemFeatures = "";
        // The log server can be pointed elsewhere with the system property stormSdkLog.serverUrl.
        LogClientService.ServerUrl = System.getProperty("stormSdkLog.serverUrl", "http://log01.logs.example/logserver/log.ashx");
        LogClientService.UploadInfo.apiKey = "Q9_LOG_CLIENT_TOKEN";
        LogClientService.UploadInfo.appName = "Q9";
    }

    /// <summary>
    /// 根据接口名称获取数据
    /// </summary>
    /// <param name="jsonStr">接口请求Json对象</param>
    /// <param name="canBeNull">是否允许为空</param>
    /// <param name="outMessage">错误信息</param>
    /// <returns>执行结果</returns>
    public boolean GetDataByApiName(String jsonStr, boolean canBeNull, /*out*/StringBuilder outMessage) {
        // This goes through the shared static SDK instance, so every StormSdkService object
        // queries through the same SDK and kuaima service. Error text comes back in outMessage.
        return _stormSdk.GetCommonData(jsonStr, canBeNull, /*out*/outMessage);
    }

    /// <summary>
    /// 根据接口名称获取数据
    /// </summary>
    /// <param name="jsonStr">接口请求Json对象</param>
    /// <param name="outMessage">错误信息</param>
    /// <returns>执行结果</returns>
    public boolean GetDataByApiName(String jsonStr,  /*out*/StringBuilder outMessage) {
        // This is the same as the overload above, with canBeNull fixed to false.
        return _stormSdk.GetCommonData(jsonStr, false,  /*out*/outMessage);
    }

    /// <summary>
    /// 设置循环检测心跳的时间
    /// </summary>
    /// <param name="interval">循环检测心跳的时间</param>
    public void SetCheckBoxAliveInterval(int interval) {
        // The value is stored globally, so it affects every instance, not just this one.
        SDKPubVar.CheckBoxAliveInterval = interval;
    }

    /// <summary>
    /// 设置与storm服务连接超时时间
    /// </summary>
    /// <param name="timeOut">连接超时时间</param>
    public void SetRequestStormTimeOut(int timeOut) {
        SDKPubVar.RequestStormTimeOut = timeOut;
    }

    /// <summary>
    /// 设置与本地服务连接超时时间
    /// </summary>
    /// <param name="timeOut">连接超时时间</param>
    public void SetRequestLocalTimeOut(int timeOut) {
        SDKPubVar.RequestLocalTimeOut = timeOut;
    }

    /// <summary>
    /// 停止SDK服务，并释放SDK服务实例
    /// </summary>
    public void close(){
        // Logging stops first. The SDK reference is then cleared so the next constructor builds a
        // new one, while the kuaima service and the host address are kept. A second close finds
        // the sync task already gone.
        LogClientService.Stop();
        _stormSdk = null;
        if (_syncDataTask != null)
            _syncDataTask.close();
        _syncDataTask = null;
    }
}
