/*
 * Tracks whether the remote service is reachable. The constructor starts a daemon thread that
 * wakes every configured interval and probes the remote check API, but only while the remote is
 * marked disabled; the remote is enabled again once a probe succeeds. Callers disable it through
 * SetRemoteEnable. getRemoteHostAddress gives the configured host while enabled and null
 * otherwise. The flag is volatile because the checker and its callers read and write it from
 * different threads.
 */
package DalraTix;

import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityResponse;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.EnumStatus;
import EntityOrEnum.HostAddress;
import EntityOrEnum.Log.EntityLog;

import Logger.LogClientService;

import SdkService.SDKPubVar;
import SdkService.SdkFunction;

import Utility.NetWork.HttpWebUtility;

public class RemoteManage {
	private Thread _checkRemoteStateThread;
	private volatile boolean _checkRemoteStateThreadIsRun;
	private volatile Boolean _remoteEnable = true;

	public RemoteManage() {
		// The field is always null at this point in a new instance, so every construction creates
		// and starts its own checker thread.
		if (_checkRemoteStateThread == null) {
			_checkRemoteStateThread = new Thread() {
				@Override
				public void run() {
					EntityLog entityLog = null;
					while (_checkRemoteStateThreadIsRun) {
						try {
							StringBuilder sbError = new StringBuilder();
							// Nothing is probed while the remote is enabled; a failed probe leaves
							// it disabled, so probing repeats each interval until one succeeds.
							if (!_remoteEnable) {
								if (checkRemoteState(sbError)) {
									_remoteEnable = true;
									entityLog = new EntityLog().setStatus(EnumStatus.Success);
								} else {
									_remoteEnable = false;
									entityLog = new EntityLog().setStatus(EnumStatus.Failed)
											.setErrorMessage(sbError.toString());
								}
								LogClientService.RecodeLog(EnumLogLevel.Info, "REMOTE_HEART", entityLog,
										"RemoteManage", "RemoteStateTimerMethod");
							}
						} catch (Exception ex) {
							LogClientService.RecodeLog(EnumLogLevel.Info, "REMOTE_HEART",
									new EntityLog().setStatus(EnumStatus.Failed).setErrorMessage("远程服务激活异常"),
									"RemoteManage", "RemoteStateTimerMethod", ex);
						}

						try {
							Thread.sleep(SDKPubVar.CheckRemoteStateInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}

		_checkRemoteStateThreadIsRun = true;
		// A daemon, as nothing stops it: it does not keep the process alive.
		_checkRemoteStateThread.setDaemon(true);
		_checkRemoteStateThread.start();
	}

	private Boolean checkRemoteState(StringBuilder strError) {
		String hostIpAddress;
		String postData;
		EntityHttpRequest requestObject;
		EntityResponse<Boolean, String> response;

		// Without a configured checkRemoteState API there is nothing to probe, so the remote stays
		// disabled.
		if (!SDKPubVar.GetDicApiStorm().containsKey(EnumApiName.checkRemoteState))
			return false;

		hostIpAddress = "http://" + SDKPubVar.StormIPWithPort
				+ SDKPubVar.GetDicApiStorm().get(EnumApiName.checkRemoteState).path;
		postData = "TestAlive";
		requestObject = SdkFunction.HttpWebRequestStrom(hostIpAddress, postData, 5000);
		response = HttpWebUtility.GetResponse(requestObject, Boolean.class, String.class);
		// The caller reads this text only when the probe fails.
		strError.append(response.errorCode + ";" + response.errorInfo);
		return response.success;
	}

	public HostAddress getRemoteHostAddress() {
		return _remoteEnable ? SDKPubVar.StormIPWithPort : null;
	}

	public void SetRemoteEnable(boolean enable) {
		_remoteEnable = enable;
	}
}
