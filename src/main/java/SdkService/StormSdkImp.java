/*
 * Implements the SDK interface by parsing the JSON request, checking its bill code against the
 * configured rule and handing it to the kuaima service. Requests whose bill code fails the rule
 * are logged and rejected here, with the reason added to outMessage.
 */
package SdkService;

import EntityOrEnum.EntityCommonData;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.EnumStatus;
import EntityOrEnum.Log.EntityLog;

import DalraTix.KuaiMaService;

import Logger.LogClientService;

import com.google.gson.Gson;

//对外暴露的接口实现
public class StormSdkImp implements IStormSDK{
	private KuaiMaService _kuaiMaService ;
		

	/**
	 * Protected, so only code in this package or a subclass can create one.
	 */
	protected StormSdkImp(KuaiMaService kuaiMaService){
		_kuaiMaService = kuaiMaService;		 
	}
	 
	public boolean GetCommonData(String jsonStr, boolean canBeNull, StringBuilder outMessage ){
		
		Gson gson = new Gson();
		// Gson returns null for empty input; such a request, or one without a bill code, is
		// rejected by the request check in the kuaima service.
		EntityCommonData entityCommonData = gson.fromJson(jsonStr, EntityCommonData.class);
		
		// Data type 002 forces canBeNull to true, whatever the caller passed.
		if(entityCommonData != null && "002".equals(entityCommonData.getDataType()))
		{
			canBeNull = true;
		}
		// Recorded before validation, so rejected requests also update the time.
		SDKPubVar.LastSearchTime = System.currentTimeMillis();
		
		 // A request without a bill code skips this check and goes straight to the service.
		 if(entityCommonData != null && entityCommonData.getBillCode() != null && !SdkFunction.ValidateBillCode(entityCommonData.getBillCode()))
         {
			 EntityLog  entityLog = new EntityLog(); 
			 entityLog.setStatus(EnumStatus.Failed);
			 entityLog.setErrorCode("InvalidBillCode");
			 entityLog.setErrorMessage("无效的单号");
			 LogClientService.RecodeLog(EnumLogLevel.Info,"COMMON_DATA",entityLog, "StormSdkImp","GetCommonData");	
			 
             outMessage.append("无效的单号");
             return false;
         }		
		
		// The service's result and its outMessage text are returned to the caller unchanged.
		return _kuaiMaService.RequestCommenData(entityCommonData, outMessage, canBeNull);
	}
}
