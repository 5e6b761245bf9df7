/*
 * Holds process-wide SDK settings and caches in static fields, read and written directly by the
 * other SDK classes.
 */
package SdkService;

import EntityOrEnum.EntityApiInfo;
import EntityOrEnum.EntityConfigGlobal;
import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.HostAddress;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SDKPubVar {
	
	//开发者应用ID
	public static String ApiId = null;

	//开发者Storm应用密钥
	public static String ApiSecret = null;
	 
	public static String Version = "java.1.19.1225.1";  
	
	/**
	 * Prefix for the config file and the SDK_LOG directory, so changing it moves both.
	 */
	public static String CurrentPath = "./" ;
	
	/**
	 * Set to the current time by each GetCommonData call, including rejected ones.
	 */
	public static long   LastSearchTime = 0 ;
	
	private static String _sdkID = null;
	
	/**
	 * Creates a random UUID on first use and returns the same value afterwards, unless _sdkID is
	 * cleared.
	 */
	public static String  getSdkID(){
		if(SdkFunction.IsNullOrEmpty(_sdkID)){
			_sdkID = UUID.randomUUID().toString(); //GUID
		}
		return _sdkID;
	}
	
	// 规则名 EntityConfigGlobal
	private static HashMap<String,EntityConfigGlobal>  _dicConfigGlobal = new HashMap<String,EntityConfigGlobal>();
	public static HashMap<String,EntityConfigGlobal> getDicConfigGlobal() {
		return _dicConfigGlobal;
	}
	/**
	 * Replaces the whole map; the bill-code pattern is recompiled from it on its next read.
	 */
	public static void setDicConfigGlobal (HashMap<String,EntityConfigGlobal> dicConfigGlobal) {
		_dicConfigGlobal = dicConfigGlobal;
	}
	 //网点单号规则
    private static Pattern _patternBillCodeRule = null; 
    /**
     * Recompiles only when the trimmed billCodeRule value differs from the cached pattern's source
     * text. When the key is absent, the previously compiled pattern, possibly null, is returned
     * unchanged.
     */
    public static Pattern getPATTERN_BillCodeRule(){
    	if(_dicConfigGlobal.containsKey("billCodeRule")){
    		boolean neefRefreshRule = false;
    		if(_patternBillCodeRule == null){
    			neefRefreshRule  = true;
    		}else{
    			if(_patternBillCodeRule.toString().equals(_dicConfigGlobal.get("billCodeRule").getConfigValue().trim())){
    				neefRefreshRule  = false;
    			}else{
    				neefRefreshRule  = true;
    			}
    		}
    		
    		if(neefRefreshRule){
    			_patternBillCodeRule = Pattern.compile(_dicConfigGlobal.get("billCodeRule").getConfigValue().trim());
    		}
    	}
		return _patternBillCodeRule;
	}
  
    public static  Logger Logger ;
    
    public static  Logger LoggerForUpload ;
    
    public static  int CheckRemoteStateInterval  = 1000; // 毫秒 
    
    public static  int CheckBoxAliveInterval  = 10000; // 毫秒
     
    public static  int GetBoxInterval   = 600000; //600s
    
    public static  int GetBoxFailedInterval = 3000; //3S
    
    public static  int RequestStormTimeOut  = 1000;
    
    public static  int RequestLocalTimeOut  = 100;
    
    
	public static HostAddress StormIPWithPort = null;
	
	protected static HashMap<String,FileWriter>  MapStreamWriter = new HashMap<String,FileWriter>(); 
	
    protected static HashMap<String, EntityHttpRequest> DicHttpWebRequest = new HashMap<String, EntityHttpRequest>() ; 
 
	private static HashMap<EnumApiName,EntityApiInfo> _dicApiBox ;
	/**
	 * Built on first use and rebuilt whenever the cached map is empty.
	 */
	public static HashMap<EnumApiName,EntityApiInfo> GetDicApiBox(){
		if(_dicApiBox == null || _dicApiBox.isEmpty() )
			_dicApiBox = SdkFunction.GetApiPathDic_Box();
	    return _dicApiBox;
	}
	
	private static HashMap<EnumApiName,EntityApiInfo> _dicApiStorm ;
	public static HashMap<EnumApiName,EntityApiInfo> GetDicApiStorm(){
		if(_dicApiStorm == null || _dicApiStorm.isEmpty() )
			_dicApiStorm = SdkFunction.GetApiPathDic_Storm();
	    return _dicApiStorm;
	}
 

}
