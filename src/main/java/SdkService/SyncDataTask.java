/*
 * Keeps the SDK's global configuration dictionary filled from the Storm server, using a background
 * thread that the constructor starts and close stops. Each pass posts to the syncConfigGlobal path
 * through GetConfigGlobals. On success the fetched list is saved to local config; on failure the
 * list saved earlier is read back instead. Either list is then merged into SDKPubVar's shared
 * dictionary, and the thread sleeps GetBoxInterval before the next pass. When neither source
 * yields a list, the pass sleeps GetBoxFailedInterval and retries without touching the dictionary.
 */
package SdkService;

import EntityOrEnum.EntityApiInfo;
import EntityOrEnum.EntityConfigGlobal;
import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityResponse;
import EntityOrEnum.EntityResult;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumGetBoxModel;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.EnumStatus;
import EntityOrEnum.Log.EntityLogForBox;
import EntityOrEnum.Log.EntityLogMsg;

import Logger.LogClientService;

import Utility.NetWork.HttpWebUtility;

import java.util.ArrayList;

/// <summary>
/// 同步数据
/// </summary>
public class SyncDataTask {
    /**
     * Worker thread, created and started once per instance; close interrupts it and then clears
     * this reference.
     */
    private Thread _syncConfigGlobalThread;
    /**
     * Loop condition for the worker: set true by the constructor and false by close.
     */
    private boolean _syncConfigGlobalThreadIsRun;

    /**
     * Construction starts network polling at once, so each new instance runs its own thread until
     * close is called on it.
     */
    protected SyncDataTask(){
        if (_syncConfigGlobalThread == null){
            _syncConfigGlobalThread = new Thread() {
                @Override
                public void run(){
                    EntityLogForBox entityLog = null;
                    // Tested once per pass, so after close the loop ends only when the current
                    // pass finishes or the interrupt breaks its sleep.
                    while (_syncConfigGlobalThreadIsRun){
                        try{
                            EntityResult result = GetConfigGlobals();
                            ArrayList<EntityConfigGlobal> listConfigGlobal = result.ListData;
                            // A successful reply with no listData counts as an empty list, so the
                            // logged count is 0 and the merge below changes nothing.
                            if (listConfigGlobal == null) {
                                listConfigGlobal = new ArrayList<EntityConfigGlobal>();
                            }

                            if (result.Success){
                                entityLog = new EntityLogForBox();
                                entityLog.setMode(EnumGetBoxModel.remote);
                                entityLog.setStatus(EnumStatus.Success);
                                entityLog.setRemark("获取全局配置");
                                entityLog.setCount(listConfigGlobal.size());
                                LogClientService.RecodeLog(EnumLogLevel.Info, EntityLogMsg.CreateLogMsg("PUB_FUNC",entityLog,"SyncDataTask","SyncConfigGlobalTimerMethod"));

                                // Saving the fresh list here is what lets a later failed pass fall
                                // back to it.
                                SdkFunction.SetLocalConfig("ConfigGlobalList", listConfigGlobal);
                            }else {
                                entityLog = new EntityLogForBox();
                                entityLog.setMode(EnumGetBoxModel.remote);
                                entityLog.setRemark("获取全局配置失败");
                                entityLog.setStatus(EnumStatus.Failed);
                                entityLog.setErrorCode(result.ErrorCode);
                                entityLog.setErrorMessage(result.ErrorMessage);
                                LogClientService.RecodeLog(EnumLogLevel.Error, EntityLogMsg.CreateLogMsg("PUB_FUNC",entityLog,"SyncDataTask","SyncConfigGlobalTimerMethod"));

                                // Fallback: the list last saved under ConfigGlobalList is read
                                // back as EntityConfigGlobal items.
                                EntityResult entityResult = SdkFunction.GetLocalConfig("ConfigGlobalList",null,
                                        EntityConfigGlobal.class);
                                if (entityResult!=null && entityResult.Success){
                                    listConfigGlobal = entityResult.ListData;

                                    entityLog = new EntityLogForBox();
                                    entityLog.setMode(EnumGetBoxModel.remote);
                                    entityLog.setRemark("从本地配置中读取全局配置");
                                    entityLog.setStatus(EnumStatus.Success);
                                    LogClientService.RecodeLog(EnumLogLevel.Info, EntityLogMsg.CreateLogMsg("PUB_FUNC",entityLog,"SyncDataTask","SyncConfigGlobalTimerMethod"));
                                }else {
                                    // With no remote or saved list, the dictionary is left as it
                                    // is; continue skips both the merge and the normal
                                    // GetBoxInterval sleep.
                                    Thread.sleep(SDKPubVar.GetBoxFailedInterval);
                                    continue;
                                }
                            }

                            // Merges by config name: an existing entry has its remark and value
                            // updated in place, a new name is added, and names absent from the
                            // list stay. Example: dictionary {A=1, B=2} and list [A=5, C=3] give
                            // {A=5, B=2, C=3}.
                            for (EntityConfigGlobal item : listConfigGlobal){
                                if (SDKPubVar.getDicConfigGlobal().containsKey(item.getConfigName())){
                                    SDKPubVar.getDicConfigGlobal().get(item.getConfigName()).setConfigRemark(item.getConfigRemark());
                                    SDKPubVar.getDicConfigGlobal().get(item.getConfigName()).setConfigValue(item.getConfigValue());
                                }else{
                                    SDKPubVar.getDicConfigGlobal().put(item.getConfigName(), item);
                                }
                            }
                            // Normal pacing between passes; an interrupt from close raises
                            // InterruptedException here, and the catch below handles it.
                            Thread.sleep(SDKPubVar.GetBoxInterval);
                        }catch (Exception ex) {
                            // Any exception, the interrupt included, is logged as an error, and
                            // the loop goes straight back to its condition without sleeping.
                            entityLog = new EntityLogForBox();
                            entityLog.setStatus(EnumStatus.Failed);
                            entityLog.setErrorMessage("获取本地全局配置列表异常");
                            LogClientService.RecodeLog(EnumLogLevel.Error, EntityLogMsg.CreateLogMsg("PUB_FUNC",entityLog,"SyncDataTask","SyncConfigGlobalTimerMethod",ex));
                        }
                    }
                }
            };
        }

        // The flag must be set before start: run tests it first and would exit at once if it were
        // still false.
        _syncConfigGlobalThreadIsRun = true;
        _syncConfigGlobalThread.start();
    }

    /// <summary>
    /// 获取配置列表
    /// </summary>
    /// <returns>配置列表</returns>
    private EntityResult GetConfigGlobals() {
        // Without a syncConfigGlobal path the result is a failure, so the cached list is read.
        if (!SDKPubVar.GetDicApiStorm().containsKey(EnumApiName.syncConfigGlobal)) {
            return new EntityResult();
        }
        String hostIpAddress = "http://" + SDKPubVar.StormIPWithPort + SDKPubVar.GetDicApiStorm().get(EnumApiName.syncConfigGlobal).path;
        // The request gets five times the normal Storm timeout; for example, 1000 ms becomes 5000
        // ms.
        EntityHttpRequest requestObject = SdkFunction.HttpWebRequestStrom(hostIpAddress, "{}", 5 * SDKPubVar.RequestStormTimeOut);
        // The reply's listData items are parsed as EntityConfigGlobal, and its data field is kept
        // as raw JSON text.
        EntityResponse<String, EntityConfigGlobal> response = HttpWebUtility.GetResponse(requestObject, String.class, EntityConfigGlobal.class);

        EntityResult entityResult = new EntityResult();
        entityResult.Success = response.success;
        entityResult.ErrorCode = response.errorCode;
        entityResult.ErrorMessage = response.errorInfo;
        // ListData is copied only on success, so a failed result carries no list and the caller
        // turns to the saved copy.
        if (response.success) {
            entityResult.ListData = response.listData;
        }
        return entityResult;
    }

    /**
     * Clears the loop flag first, so the thread still stops when the interrupt arrives outside a
     * sleep.
     */
    protected void close(){
        _syncConfigGlobalThreadIsRun = false;
        if (_syncConfigGlobalThread != null) {
            try {
                if ( ! _syncConfigGlobalThread.isInterrupted()) {
                    _syncConfigGlobalThread.interrupt();
                }
            }catch (Exception ex){
                return;
            }finally {
                // The finally clause clears the reference even when the catch returns, so a second
                // close only resets the flag.
                _syncConfigGlobalThread = null;
            }
        }
    }
}
