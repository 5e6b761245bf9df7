/*
 * Keeps a live map of boxes keyed by device uid, each with a usable flag for the departure scene
 * and one for the arrival scene. The constructor starts two daemon threads that share this map.
 * One thread pulls the box list through GetBoxs, falls back to the locally cached list when the
 * pull fails, and merges the result into the map. The other probes boxes over HTTP through
 * CheckBoxAlive3 and writes the reported flags back. Callers pick a box with GetBoxList, resolve
 * its address with GetBoxHostAddress and can switch it off with SetBoxEnableStatus; close stops
 * both threads.
 */
package DalraTix;

import EntityOrEnum.CallPO.EntityCallBoxHeartResponse;
import EntityOrEnum.EntityBox;
import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityResponse;
import EntityOrEnum.EntityResult;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumGetBoxModel;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.EnumStatus;
import EntityOrEnum.HostAddress;
import EntityOrEnum.Log.EntityLog;
import EntityOrEnum.Log.EntityLogForBox;
import EntityOrEnum.Log.EntityLogForBoxHeart;

import Logger.LogClientService;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import Utility.NetWork.HttpWebUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

class BoxManage {
    /**
     * Written by the list thread and read or changed by the probe thread and by callers. A
     * concurrent map lets the probe thread iterate while the list thread puts entries, without a
     * ConcurrentModificationException. Entries are replaced or flagged off here but never removed.
     */
    private ConcurrentHashMap<String, EntityBox> _dicBoxs;
    private Thread _getBoxThread;
    /**
     * volatile so that a false written by close on another thread is seen at the loop's next
     * check.
     */
    private volatile boolean _getBoxThreadIsRun;
    private Thread _checkBoxAliveThread;
    private volatile boolean _checkBoxAliveThreadIsRun;

    public BoxManage() {
        _dicBoxs = new ConcurrentHashMap<>();

        //记录系统启动
        EntityLog entityLog = new EntityLogForBox();
        entityLog.setStatus(EnumStatus.Success);
        entityLog.setRemark("初始化BoxManage");
        LogClientService.RecodeLog(EnumLogLevel.Info, "BOX_GETLIST", entityLog, "BoxManage", "BoxManage");


        // Both fields are always null at this point in the constructor, so both threads are
        // created and started on every construction.
        if (_getBoxThread == null) {
            _getBoxThread = new Thread() {
                public void run() {
                    EntityLogForBox entityLog = null;
                    while (_getBoxThreadIsRun) {
                        try {
                            ArrayList<EntityBox> listBoxs = new ArrayList<>();
                            // On success GetBoxs clears this list and refills it; on failure,
                            // such as no deviceInfo entry in the storm API, the cached list is read.
                            EntityResult result = BoxManage.GetBoxs(SDKPubVar.ApiId, SDKPubVar.ApiSecret, listBoxs);
                            if (listBoxs == null)
                                listBoxs = new ArrayList<>();

                            //缓存本地相关配置
                            if (result.Success) {
                                entityLog = new EntityLogForBox();
                                entityLog.setMode(EnumGetBoxModel.remote);
                                entityLog.setStatus(EnumStatus.Success);
                                entityLog.setCount(listBoxs.size());
                                LogClientService.RecodeLog(EnumLogLevel.Info, "BOX_GETLIST", entityLog, "BoxManage", "GetBoxTimerMethod");

                                // Stores the fresh list in local config under "BoxList"; this is
                                // the copy read back below when a later pull fails.
                                SdkFunction.SetLocalConfig("BoxList", listBoxs);
                            } else {
                                entityLog = new EntityLogForBox();
                                entityLog.setMode(EnumGetBoxModel.remote);
                                entityLog.setStatus(EnumStatus.Failed);
                                entityLog.setErrorCode(result.ErrorCode);
                                entityLog.setErrorMessage(result.ErrorMessage);
                                LogClientService.RecodeLog(EnumLogLevel.Error, "BOX_GETLIST", entityLog, "BoxManage", "GetBoxTimerMethod");
                                //读取本地配置
                                EntityResult entityResult = SdkFunction.GetLocalConfig("BoxList", null, EntityBox.class);

                                //错误信息
                                if (entityResult == null || entityResult.Success == false) {
                                        // When neither the remote list nor a cached list is
                                        // available, the loop retries after GetBoxFailedInterval
                                        // instead of GetBoxInterval and leaves the map as it was.
                                        Thread.sleep(SDKPubVar.GetBoxFailedInterval);
                                        continue;
                                }

                                // From here on the cached list is merged exactly as a remote one
                                // would be.
                                listBoxs = entityResult.ListData;
                                entityLog = new EntityLogForBox();
                                entityLog.setMode(EnumGetBoxModel.local);
                                entityLog.setStatus(EnumStatus.Success);
                                entityLog.setCount(listBoxs.size());
                                LogClientService.RecodeLog(EnumLogLevel.Info, "BOX_GETLIST", entityLog, "BoxManage", "GetBoxTimerMethod");
                            }

                            // Holds only this round's uids, used below to find boxes that have
                            // dropped out of the list.
                            HashMap<String, EntityBox> dicBoxs = new HashMap<>();
                            for (EntityBox box : listBoxs) {
                                // A new box starts out usable for both scenes until the probe
                                // thread reports otherwise; a known box keeps what it last found.
                                EntityBox known = _dicBoxs.get(box.deviceUid);
                                box.departureDataIsRight = known == null || known.departureDataIsRight;
                                box.arrivalDataIsRight = known == null || known.arrivalDataIsRight;

                                dicBoxs.put(box.deviceUid, box);
                                // The fresh object replaces the old map entry, so every field
                                // except the two flags comes from the new list entry.
                                _dicBoxs.put(box.deviceUid, box);
                            }

                            //比对数据源是否存在
                            for (String uid : _dicBoxs.keySet()) {
                                // A box missing from this round stays in the map with both flags
                                // off, so scene lookups in GetBoxList skip it. A call without a
                                // scene can still return it. The probe thread checks it on every
                                // tick and may switch it back on.
                                if (dicBoxs.containsKey(uid) == false) {
                                    _dicBoxs.get(uid).departureDataIsRight = false;
                                    _dicBoxs.get(uid).arrivalDataIsRight = false;
                                }
                            }

                        } catch (Exception ex) {
                            // A failed round is only logged; the loop carries on after the normal
                            // sleep.
                            entityLog = new EntityLogForBox();
                            entityLog.setErrorMessage("获取盒子列表异常");
                            LogClientService.RecodeLog(EnumLogLevel.Error, "BOX_GETLIST", entityLog, "BoxManage", "GetBoxTimerMethod", ex);
                        }

                        try {
                            Thread.sleep(SDKPubVar.GetBoxInterval);
                        } catch (InterruptedException e) {
                            // An interrupt from close() lands here; the loop then exits because
                            // close() has cleared the run flag.
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        // The flag must be true before start, otherwise run sees false and exits at once.
        _getBoxThreadIsRun = true;
        // Daemon threads do not keep the JVM running once the rest of the program has ended.
        _getBoxThread.setDaemon(true);
        _getBoxThread.start();

        if (_checkBoxAliveThread == null) {
            _checkBoxAliveThread = new Thread() {
                public void run() {
                    EntityLogForBoxHeart entityLogForBoxHeart = null;
                    while (_checkBoxAliveThreadIsRun) {
                        try {
                            // The try wraps the whole pass, so an exception on one box skips the
                            // remaining boxes until the next tick.
                            for (EntityBox box : _dicBoxs.values()) {
                                // hitCount counts ticks since this box was last probed.
                                box.hitCount++;
                                StringBuilder sbError = new StringBuilder();
                                boolean needCheck = false;
                                if (box.departureDataIsRight && box.arrivalDataIsRight) {
                                    // A box good for both scenes is probed every 18th tick: after
                                    // a probe hitCount is 0, the next ticks raise it to 1 through
                                    // 18, and the probe runs at 18. A box that is off for either
                                    // scene is probed on every tick, so it can come back on
                                    // quickly.
                                    needCheck = box.hitCount >= 18;
                                } else {
                                    needCheck = box.hitCount >= 1;
                                }

                                //到指定时间才会执行
                                if (needCheck) {
                                    // Reset before the call, so even if the probe throws, a good
                                    // box still waits a full 18 ticks before it is probed again.
                                    box.hitCount = 0;
                                    EntityCallBoxHeartResponse boxHeartResponse = CheckBoxAlive3(box, sbError);
                                    // The probe's answer overwrites both flags, including any flag
                                    // that SetBoxEnableStatus turned off after a failed request.
                                    box.departureDataIsRight = boxHeartResponse.getDepartureDataIsRight();
                                    box.arrivalDataIsRight = boxHeartResponse.getArrivalDataIsRight();
                                    entityLogForBoxHeart = new EntityLogForBoxHeart();
                                    entityLogForBoxHeart.setStatus(EnumStatus.Success);
                                    entityLogForBoxHeart.setData(box);
                                    LogClientService.RecodeLog(EnumLogLevel.Info, "BOX_HEART", entityLogForBoxHeart, "BoxManage", "CheckBoxAliveTimerMethod");
                                }
                            }
                        } catch (Exception ex) {
                            entityLogForBoxHeart = new EntityLogForBoxHeart();
                            entityLogForBoxHeart.setErrorMessage("监测计时器异常");
                            LogClientService.RecodeLog(EnumLogLevel.Info, "BOX_HEART", entityLogForBoxHeart, "BoxManage", "CheckBoxAliveTimerMethod", ex);
                        }

                        try {
                            Thread.sleep(SDKPubVar.CheckBoxAliveInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        _checkBoxAliveThreadIsRun = true;
        _checkBoxAliveThread.setDaemon(true);
        _checkBoxAliveThread.start();
    }

    /**
     * Returns at most one uid, picked by rotating from a start index taken from the current
     * millisecond. A request without a scene counts as an unknown scene.
     */
    public String[] GetBoxList(String scene)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // seedId is 0 to 999 and only sets where the rotation starts. Example: three uids and
        // millisecond 500 give start index 500 % 3 = 2, then 0, then 1.
        int seedId = calendar.get(Calendar.MILLISECOND);
        String[] uids = new String[_dicBoxs.size()];
        // A snapshot of the keys, so later map changes do not affect this pass.
        uids = _dicBoxs.keySet().toArray(uids);
        if (uids.length < 1)
            return new String[0];

        ArrayList<String> listUid = new ArrayList<>();
        for (int i = 0; i < uids.length; i++)
        {
            // Stops as soon as one uid has been accepted.
            if (listUid.size() >= 1)
                break;

            String uid = uids[(seedId + i) % uids.length];
            // Scene names match case-sensitively. A box whose flag for the scene is off is skipped
            // and the next index in the rotation is tried; if none passes, the result is empty.
            switch (scene == null ? "" : scene) {
                case "departure":
                {
                    if (_dicBoxs.get(uid).departureDataIsRight)
                    {
                        listUid.add(uid);
                    }
                    break;
                }
                case "arrival":
                {
                    if (_dicBoxs.get(uid).arrivalDataIsRight)
                    {
                        listUid.add(uid);
                    }
                    break;
                }
                default:
                {
                    listUid.add(uid);
                    break;
                }
            }
        }

        return listUid.toArray(new String[0]);
    }

    /**
     * Returns null for an unknown uid. A known box is addressed by its internalIp on the fixed
     * port 8088, the same port the probes use.
     */
    public HostAddress GetBoxHostAddress(String uid)
    {
        if (_dicBoxs.containsKey(uid) == false)
            return null;

        EntityBox box = _dicBoxs.get(uid);
        return box == null ? null : new HostAddress(box.internalIp, 8088);
    }

    /**
     * Only changes a box already in the map. "departure" or "arrival" sets that one flag; any
     * other scene, null included, sets both. A flag turned off here causes a probe on the next
     * tick, and that probe's answer replaces it.
     */
    public void SetBoxEnableStatus(String uid,String scene,boolean enable)
    {
        if (_dicBoxs.containsKey(uid))
        {
            switch (scene == null ? "" : scene)
            {
                case "departure":
                {
                    _dicBoxs.get(uid).departureDataIsRight = enable;
                    break;
                }
                case "arrival":
                {
                    _dicBoxs.get(uid).arrivalDataIsRight = enable;
                    break;
                }
                default:
                {
                    _dicBoxs.get(uid).departureDataIsRight = enable;
                    _dicBoxs.get(uid).arrivalDataIsRight = enable;
                    break;
                }
            }
        }
    }

    /**
     * 盒子监测
     * @param entityBox 盒子
     * @param strError 盒子访问异常信息
     * @return
     */
    public static boolean CheckBoxAlive(EntityBox entityBox,StringBuilder strError)
    {
       if(SDKPubVar.GetDicApiBox().containsKey(EnumApiName.isAlive) == false)
           return false;

       String hostIpAddress = "http://" + entityBox.internalIp + ":8088" + SDKPubVar.GetDicApiBox().get(EnumApiName.isAlive).path;
       String postData = "TestAlive";

       EntityHttpRequest requestObject = HttpWebUtility.CreatePostRequestObject(hostIpAddress, postData, 5000);
       EntityResponse<String, String> response = HttpWebUtility.GetResponse(requestObject, String.class, String.class);
       strError.append(response.errorCode);
       return response.success;
    }

    /**
     * 检测盒子是否可用
     * @param entityBox
     * @param strError
     * @return
     */
    private boolean CheckBoxAlive2(EntityBox entityBox,StringBuilder strError)
    {
        if(SDKPubVar.GetDicApiBox().containsKey(EnumApiName.isAlive2) == false)
            return false;

        String hostIpAddress = "http://" + entityBox.internalIp + ":8088" + SDKPubVar.GetDicApiBox().get(EnumApiName.isAlive2).path;
        String postData = "TestAlive";

        EntityHttpRequest requestObject = HttpWebUtility.CreatePostRequestObject(hostIpAddress, postData, 5000);
        EntityResponse<String, String> response = HttpWebUtility.GetResponse(requestObject, String.class, String.class);
        if (response.success == false) {
            strError.append(response.errorCode+";"+response.errorInfo);
            return false;
        }
        if (response.result.indexOf("right")>-1)
            return true;

        strError.append("连接成功,数据同步状态:"+response.result);
        return false;
    }

    /**
     * A missing isAlive3 path, a failed post and an empty reply each give false for both scenes.
     * Only a parsed reply sets the flags, copied field by field into a fresh response object,
     * while strError collects the failure reason or the reply text.
     */
    private EntityCallBoxHeartResponse CheckBoxAlive3(EntityBox entityBox, StringBuilder strError) {
        EntityCallBoxHeartResponse entityCallBoxHeartResponse = new EntityCallBoxHeartResponse();
        if(SDKPubVar.GetDicApiBox().containsKey(EnumApiName.isAlive3) == false) {
            entityCallBoxHeartResponse.setDepartureDataIsRight(false);
            entityCallBoxHeartResponse.setArrivalDataIsRight(false);
            return entityCallBoxHeartResponse;
        }

        String hostIpAddress = "http://" + entityBox.internalIp + ":8088" + SDKPubVar.GetDicApiBox().get(EnumApiName.isAlive3).path;
        String postData = "TestAlive";

        EntityHttpRequest requestObject = HttpWebUtility.CreatePostRequestObject(hostIpAddress, postData, 5000);
        EntityResponse<EntityCallBoxHeartResponse, String> response = HttpWebUtility.GetResponse(requestObject, EntityCallBoxHeartResponse.class, String.class);
        if (response.success == false) {
            strError.append(response.errorCode+";"+response.errorInfo);
            entityCallBoxHeartResponse.setDepartureDataIsRight(false);
            entityCallBoxHeartResponse.setArrivalDataIsRight(false);
            return entityCallBoxHeartResponse;
        }
        if(response.result == null) {
            strError.append("连接成功,数据同步状态object is null");
            entityCallBoxHeartResponse.setDepartureDataIsRight(false);
            entityCallBoxHeartResponse.setArrivalDataIsRight(false);
            return entityCallBoxHeartResponse;
        }

        strError.append("连接成功,数据同步状态:"+response.result);
        entityCallBoxHeartResponse.setDepartureDataIsRight(response.result.getDepartureDataIsRight());
        entityCallBoxHeartResponse.setArrivalDataIsRight(response.result.getArrivalDataIsRight());
        return entityCallBoxHeartResponse;
    }

    /**
     * 获取盒子列表
     * @param appid
     * @param apiSecret
     * @param boxList 盒子列表
     * @return
     */
    public static EntityResult GetBoxs(String appid, String apiSecret, ArrayList<EntityBox> boxList)
    {
        // Without a deviceInfo path the result is a failure, so the caller reads the cached list.
        if (SDKPubVar.GetDicApiStorm().containsKey(EnumApiName.deviceInfo) == false)
            return new EntityResult();

        // The address is built from StormIPWithPort and the configured deviceInfo path.
        String hostIpAddress = "http://" + SDKPubVar.StormIPWithPort + SDKPubVar.GetDicApiStorm().get(EnumApiName.deviceInfo).path;
        String postData = "{\"appId\":\"YOUR_APP_ID\"}";

        HashMap<String, String> header = new HashMap<>();
        // The Authorization header is derived from appid and apiSecret through GetAuthorization.
        header.put("Authorization",SdkFunction.GetAuthorization(appid, apiSecret));
        // The timeout is five times RequestStormTimeOut, the timeout DataService uses for one
        // remote data request.
        EntityHttpRequest requestObject = HttpWebUtility.CreatePostRequestObject(hostIpAddress, postData, header, 5 * SDKPubVar.RequestStormTimeOut);
        EntityResponse<String, EntityBox> response = HttpWebUtility.GetResponse(requestObject, String.class, EntityBox.class);

        EntityResult entityResult = new EntityResult();
        entityResult.Success = response.success;
        entityResult.ErrorCode = response.errorCode;
        entityResult.ErrorMessage = response.errorInfo;

        if (response.success) {
            // boxList is cleared only on success, so after a failure the caller's list keeps its
            // contents. A success with null listData leaves the list empty.
            boxList.clear();
            if (response.listData != null) {
                for (EntityBox box : response.listData) {
                    boxList.add(box);
                }
            }
        }

        return entityResult;
    }

    /**
     * Clears the run flags and interrupts the threads, so both loops end.
     */
    protected void close()
    {
        // The flags are cleared before interrupting. A thread woken from its sleep then finds its
        // loop condition false, and a thread busy in a pass finishes that pass and exits at the
        // next check.
        _checkBoxAliveThreadIsRun = false;
        _getBoxThreadIsRun = false;

        if (_checkBoxAliveThread != null)
        {
            try
            {
                if (_checkBoxAliveThread.isInterrupted() == false)
                {
                    _checkBoxAliveThread.interrupt();
                }
            }
            catch (Exception ex)
            { }
            finally {
                // The field is nulled in finally, whether or not interrupt threw.
                _checkBoxAliveThread = null;
            }
        }

        if (_getBoxThread != null)
        {
            try
            {
                if (_getBoxThread.isInterrupted() == false)
                {
                    _getBoxThread.interrupt();
                }
            }
            catch (Exception ex)
            { return;}
            finally {
                _getBoxThread = null;
            }
        }
    }
}
