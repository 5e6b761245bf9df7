/*
 * Sets up the box, remote and data managers once in static fields, logs a start record, and
 * forwards each common data request to the shared data service.
 */
package DalraTix;

import EntityOrEnum.EntityCommonData;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.EnumStatus;
import EntityOrEnum.Log.EntityLog;

import Logger.LogClientService;

public class KuaiMaService {
	private static BoxManage _boxManage;
	private static RemoteManage _remoteManage;
	private static DataService _dataService;

	public KuaiMaService() {
		// Each manager is built only while null, so later instances reuse the first ones and start
		// no second remote checker.
		_boxManage = _boxManage != null ? _boxManage : new BoxManage();
		_remoteManage = _remoteManage != null ? _remoteManage : new RemoteManage();
		_dataService = _dataService != null ? _dataService : new DataService(_boxManage, _remoteManage);

		EntityLog entityLog = new EntityLog();
		entityLog.setStatus(EnumStatus.Success);
		entityLog.setRemark("KuaiMaService start...");
		LogClientService.RecodeLog(EnumLogLevel.Info, "KuaiMaService", entityLog, "KuaiMaService", "KuaiMaService");
	}

	public boolean RequestCommenData(EntityCommonData entityCommonData, StringBuilder resultMessage, boolean canBeNull) {
		return _dataService.RequestCommenData(entityCommonData, canBeNull, resultMessage);
	}
}
