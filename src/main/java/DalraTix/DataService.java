/*
 * Fetches one common-data record for a caller, trying a box picked by BoxManage first and falling
 * back to the remote host given by RemoteManage. RequestCommenData checks the request, logs its
 * start and end, and writes either the data or an error text into outMessage. GetRequestData walks
 * the hosts and switches off each host whose request fails, which changes the state held in the
 * two managers and so affects later lookups through them. Requset and HttpWebRequest build and
 * send the HTTP post for a single host.
 */
package DalraTix;

import EntityOrEnum.EntityApiInfo;
import EntityOrEnum.EntityCommonData;
import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityRequestData;
import EntityOrEnum.EntityResponse;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumConnectWay;
import EntityOrEnum.EnumHttpRequestStatus;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.HostAddress;
import EntityOrEnum.Log.EntityLogForCommonData;

import Logger.LogClientService;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import Utility.NetWork.HttpWebUtility;

import java.util.HashMap;

class DataService {
    /**
     * Both managers are used on every request, so passing null fails at the first lookup.
     */
    public DataService(BoxManage boxManage, RemoteManage remoteManage) {
        _boxManage = boxManage;
        _remoteManage = remoteManage;
    }

    private BoxManage _boxManage;

    private RemoteManage _remoteManage;

    public boolean RequestCommenData(EntityCommonData entityCommonData, boolean canBeNull,StringBuilder outMessage)
    {
        long startTimeMillis = System.currentTimeMillis();
        LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForStart().setData(String.valueOf(entityCommonData)), "DataService", "GetDataByApiName");
        // Cleared first so that outMessage holds only this call's text, whatever the caller passed
        // in.
        outMessage.delete(0, outMessage.length());

        // The bill code and the data type are required. The scene may be null, which GetBoxList
        // treats as no scene.
        if (entityCommonData == null || SdkFunction.IsNullOrEmpty(entityCommonData.getBillCode()) || SdkFunction.IsNullOrEmpty(entityCommonData.getDataType()))
        {
            LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForEnd()
                    .setFailed("InvalidRequestData", "无效的请求体").setElapsed(System.currentTimeMillis() - startTimeMillis)
                    .setData(String.valueOf(entityCommonData)), "DataService", "RequestCommenData");
            outMessage.append("无效的请求体");
            return false;
        }

        EntityRequestData entityRequestData = GetRequestData(entityCommonData, canBeNull);
        // Null comes back only when neither a box nor the remote host had an address.
        if (entityRequestData == null)
        {
            LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForEnd()
                    .setFailed("NotResponseObject", "响应体不存在").setElapsed(System.currentTimeMillis() - startTimeMillis), "DataService", "RequestCommenData");
            outMessage.append("响应体不存在");
            return false;
        }
        if (entityRequestData.success == false)
        {
            LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForEnd()
                    .setFailed(entityRequestData.errorCode, entityRequestData.errorInfo).setMode(entityRequestData.mode)
                    .setData(entityRequestData.toString()).setElapsed(System.currentTimeMillis() - startTimeMillis), "DataService", "RequestCommenData");
            outMessage.append(entityRequestData.errorInfo);
            return false;
        }

        LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForEnd().setSuccess()
                .setMode(entityRequestData.mode).setData(entityRequestData.data.toString())
                .setElapsed(System.currentTimeMillis() - startTimeMillis), "DataService", "RequestCommenData");

        // On success outMessage gets the data object's string form, the same text that was logged.
        outMessage.append(entityRequestData.data);
        return true;
    }

    /**
     * Tries each candidate box and then the remote host last; loop index equal to boxUids.length
     * means remote. Returns the last attempt's result, a failure when that reply was empty and
     * canBeNull is not set, or null when no host address was available at all.
     */
    private EntityRequestData GetRequestData(EntityCommonData entityCommonData, boolean canBeNull) {
        // GetBoxList returns at most one uid, so the loop makes at most two attempts: i = 0 for
        // the box and i = 1 for the remote. With no usable box the array is empty and only the
        // remote is tried.
        String[] boxUids = _boxManage.GetBoxList(entityCommonData.getScene());
        EntityRequestData entityRequestData = null;
        boolean isLegal = false;
        for (int i = 0; i <= boxUids.length;i++)
        {
            EnumConnectWay connectWay;
            HostAddress hostAddress;
            if (i < boxUids.length)
            {
                connectWay = EnumConnectWay.Box;
                hostAddress = _boxManage.GetBoxHostAddress(boxUids[i]);
            }
            else
            {
                connectWay = EnumConnectWay.Remote;
                hostAddress = _remoteManage.getRemoteHostAddress();
            }
            if (hostAddress != null)
            {
                //一次请求
                long startTimeMillisOneRequest = System.currentTimeMillis();
                entityRequestData = Requset(connectWay, hostAddress, entityCommonData);

                // Reset on each attempt, so after the loop isLegal describes only the last
                // attempt.
                isLegal = false;
                long elapsed = System.currentTimeMillis() - startTimeMillisOneRequest;
                // data is null only on Requset's no-response path; every other path sets it.
                String requestDataStr = entityRequestData.data == null ? "" : entityRequestData.data.toString();
                if (entityRequestData.success == false)
                {
                    LogClientService.RecodeLog(EnumLogLevel.Error, "COMMON_DATA", EntityLogForCommonData.GetInstanceForProcessing()
                            .setFailed(entityRequestData.errorCode, entityRequestData.errorInfo)
                            .setTimes(i).setElapsed(elapsed).setMode(connectWay)
                            .setPath(hostAddress.toString()).setData(requestDataStr), "DataService", "GetRequestData");

                    switch (connectWay)
                    {
                        case Box:
                        {
                            // Switching the box off for this scene makes GetBoxList skip it for
                            // that scene, and the probe thread rechecks it on its next tick.
                            _boxManage.SetBoxEnableStatus(boxUids[i], entityCommonData.getScene(), false);
                            break;
                        }
                        case Remote:
                        {
                            _remoteManage.SetRemoteEnable(false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                else
                {
                    // A successful reply is usable when data exists and either empty data is
                    // allowed or the value or the intercept value is non-empty. Example: with
                    // canBeNull false and both strings empty the result is false, so the remote is
                    // tried next.
                    isLegal = entityRequestData.data != null && (canBeNull || SdkFunction.IsNullOrEmpty(entityRequestData.data.getValue()) == false || SdkFunction.IsNullOrEmpty(entityRequestData.data.getInterceptValue()) == false);
                    LogClientService.RecodeLog(EnumLogLevel.Info, "COMMON_DATA", EntityLogForCommonData.GetInstanceForProcessing().setSuccess()
                            .setTimes(i).setElapsed(elapsed).setLegal(isLegal).setMode(entityRequestData.mode)
                            .setPath(hostAddress.toString()).setData(requestDataStr), "DataService", "GetRequestData");
                }

                // Stops at the first usable reply. A successful but empty reply from a box does
                // not switch the box off.
                if (entityRequestData.success && isLegal)
                    break;
            }
        }

        // A last attempt that succeeded with empty data is reported as the failure "EmptyData"
        // instead of a success.
        if (entityRequestData != null && entityRequestData.success && isLegal == false)
        {
            entityRequestData.success = false;
            entityRequestData.errorCode = "EmptyData";
            entityRequestData.errorInfo = "数据为空";
        }
        return entityRequestData;
    }

    /**
     * 请求
     * @param connectWay
     * @param hostAddress
     * @param entityCommonData
     * @return
     */
    private EntityRequestData Requset(EnumConnectWay connectWay, HostAddress hostAddress, EntityCommonData entityCommonData) {
        EntityRequestData requestData = new EntityRequestData();

        //根据访问方式获取Host
        HashMap<EnumApiName, EntityApiInfo> apiMap = connectWay == EnumConnectWay.Box ? SDKPubVar.GetDicApiBox() : SDKPubVar.GetDicApiStorm();

        // The commonData path is read from the box table or the storm table, matching the kind of
        // host.
        String hostPath = "http://" + hostAddress.toString() + apiMap.get(EnumApiName.commonData).path;
        EntityHttpRequest requestObject = HttpWebRequest(connectWay, hostPath, entityCommonData.toString());

        //获得响应内容
        EntityResponse<EntityCommonData, String> response = HttpWebUtility.GetResponse(requestObject, EntityCommonData.class, String.class);
        // A null response becomes the "NotResponse" failure and is the only path that leaves data
        // null.
        if (response == null)
        {
            requestData.success = false;
            requestData.mode = connectWay;
            requestData.errorCode = "NotResponse";
            requestData.errorInfo = "无响应体";

            return requestData;
        }

        // Without a parsed body, a placeholder with the request's bill code and data type is used.
        // It has no value, so GetRequestData treats it as empty unless canBeNull is set.
        if (response.result == null)
        {
            requestData.data = new EntityCommonData();
            requestData.data.setBillCode(entityCommonData.getBillCode());
            requestData.data.setDataType(entityCommonData.getDataType());
        }
        else
            requestData.data = response.result;

        // Success needs both a completed connection and a successful response.
        requestData.success = response.connectSuccess && response.success;
        requestData.mode = connectWay;
        requestData.errorCode = response.errorCode;
        requestData.errorInfo = response.errorInfo;
        return requestData;
    }

    /**
     * 请求
     * @param connectWay
     * @param hostPath
     * @param postData
     * @return
     */
    private EntityHttpRequest HttpWebRequest(EnumConnectWay connectWay, String hostPath, String postData) {
        // Boxes get a plain post with RequestLocalTimeOut, while the remote goes through
        // SdkFunction.HttpWebRequestStrom with RequestStormTimeOut. Any other connection way
        // yields a request object marked PostFailed with an error message.
        EntityHttpRequest requestObject;
        switch (connectWay)
        {
            case Box:
            {
                requestObject = HttpWebUtility.CreatePostRequestObject(hostPath, postData, SDKPubVar.RequestLocalTimeOut);
                break;
            }
            case Remote:
            {
                requestObject = SdkFunction.HttpWebRequestStrom(hostPath, postData, SDKPubVar.RequestStormTimeOut);
                break;
            }
            default:
            {
                requestObject = new EntityHttpRequest();
                requestObject.Status = EnumHttpRequestStatus.PostFailed;
                requestObject.ErrorMessage = "未匹配到连接方式";
                break;
            }
        }
        return requestObject;
    }
}
