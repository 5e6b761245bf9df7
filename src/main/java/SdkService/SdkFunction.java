package SdkService;

import EntityOrEnum.EntityApiInfo;
import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityResult;
import EntityOrEnum.EnumApiName;
import EntityOrEnum.EnumLogLevel;
import EntityOrEnum.Log.EntityLog;
import EntityOrEnum.Log.EntityLogMsg;

import Logger.LogClientService;

import Utility.NetWork.HttpWebUtility;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Static helpers for the SDK: API path tables, request signing, a key=value config file under
 * CurrentPath, gzip compression, bill-code checks and the local IP. HttpWebRequestStrom signs each
 * request through GetAuthorization and GenSign using the credentials held in SDKPubVar.
 * GetLocalConfig and SetLocalConfig share one file and one format: each line holds a key, an
 * equals sign and a JSON value written by Gson. ValidateBillCode uses the pattern that SDKPubVar
 * compiles from the global config map.
 */
public class SdkFunction {
	
	public static boolean IsNullOrEmpty(String value){
		if(value == null || value.isEmpty() )
			return true;
		else
			return false;
	}
   
	/**
	 * Returns a new map on every call, so callers may change it without affecting later calls.
	 */
	public static HashMap<EnumApiName ,EntityApiInfo> GetApiPathDic_Box(){
		HashMap<EnumApiName ,EntityApiInfo> dicAPI = new HashMap<EnumApiName ,EntityApiInfo>();
		dicAPI.put(EnumApiName.isAlive,new EntityApiInfo(EnumApiName.isAlive,"/api/box/isAlive"));
		dicAPI.put(EnumApiName.isAlive2,new EntityApiInfo(EnumApiName.isAlive2,"/api/box/isAlive2"));
		dicAPI.put(EnumApiName.isAlive3,new EntityApiInfo(EnumApiName.isAlive3,"/api/box/isAlive3"));
		dicAPI.put(EnumApiName.commonData,new EntityApiInfo(EnumApiName.commonData,"/api/box/commonData"));

		return dicAPI;
	}
	
	public static HashMap<EnumApiName,EntityApiInfo> GetApiPathDic_Storm(){
		HashMap<EnumApiName,EntityApiInfo> dicAPI = new HashMap<EnumApiName,EntityApiInfo>();
		
		dicAPI.put(EnumApiName.commonData,new EntityApiInfo(EnumApiName.commonData,"/api/box/data/commonData"));
		dicAPI.put(EnumApiName.deviceInfo,new EntityApiInfo(EnumApiName.deviceInfo,"/api/box/data/deviceInfo"));
		dicAPI.put(EnumApiName.billWeight,new EntityApiInfo(EnumApiName.billWeight,"/api/wcs/bill-weight"));
		dicAPI.put(EnumApiName.arrivals,new EntityApiInfo(EnumApiName.arrivals,"/api/wcs/sorting/arrivals"));
		dicAPI.put(EnumApiName.departures,new EntityApiInfo(EnumApiName.departures,"/api/wcs/sorting/departures"));
		dicAPI.put(EnumApiName.results,new EntityApiInfo(EnumApiName.results,"/api/wcs/sorting/results"));
		dicAPI.put(EnumApiName.repacking,new EntityApiInfo(EnumApiName.repacking,"/api/wcs/sorting/repacking"));
		dicAPI.put(EnumApiName.syncSpecialData,new EntityApiInfo(EnumApiName.syncSpecialData,"/api/box/data/syncSpecialData"));
 
		dicAPI.put(EnumApiName.uploadApiStatus,new EntityApiInfo(EnumApiName.uploadApiStatus,"/api/data/manager/uploadApiStatus"));
		dicAPI.put(EnumApiName.syncConfigGlobal,new EntityApiInfo(EnumApiName.syncConfigGlobal,"/api/data/manager/getConfigGlobal"));
		dicAPI.put(EnumApiName.checkRemoteState,new EntityApiInfo(EnumApiName.checkRemoteState,"/checkState"));
		
		return dicAPI;
	}
	
	/**
	 * The three parts are sorted as strings before joining, so the order depends on their values;
	 * e.g. appID k9, timestamp 1712, nonce ab3f join as 1712ab3fk9. The server can rebuild the
	 * signed text from the key, timestamp and nonce fields of the header.
	 */
	public static  String GetAuthorization(String appID, String apiSecret){
        String timestamp = Long.toString(System.currentTimeMillis());
        // The hyphens are removed, leaving 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", ""); 
        ArrayList<String> strs = new ArrayList<String>();
        strs.add(appID);
        strs.add(timestamp);
        strs.add(nonce);
        Collections.sort(strs); 
        StringBuilder sb = new StringBuilder();
        for(String item: strs){
            sb.append(item);
        }
        String sign = GenSign(sb.toString(), apiSecret);
        return MessageFormat.format("key={0},timestamp={1},nonce={2},signature={3}",appID,timestamp,nonce, sign); 
    }

    /// <summary>
    /// 接口签名生成规则：HmacSHA256 后 Base64 编码
    /// </summary>
    public static  String GenSign(String message, String secret)
    { 
        try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The key bytes come from the platform default charset.
			SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
			mac.init(secret_key);
			// A 32-byte HmacSHA256 digest becomes a 44-character Base64 string.
			String hash = Base64.encodeBase64String(mac.doFinal(message.getBytes()));
			return hash;
		} catch (Exception e) {
			// On failure, the exception message takes the place of the signature.
			return e.getMessage();
		}  
        
    }
 	
	/**
	 * Returns the value of the first line whose key matches. It is parsed into Data when t1Class
	 * is given, and into ListData when t2Class is given, with the value read as a JSON array and
	 * each element converted to t2Class. A missing file, a missing key or an IOException yields
	 * Success false with ErrorMessage set.
	 */
	public static <T1,T2> EntityResult GetLocalConfig(String key,Class<T1> t1Class,Class<T2> t2Class){
 		
		EntityLog  entityLog = new EntityLog(); 
		
		// Read from the same place SetLocalConfig writes to.
		File fileConfig = new File(SDKPubVar.CurrentPath + "StormSDK.config");	
		BufferedReader reader = null;
        EntityResult entityResult = new EntityResult();
		try { 
			if(!fileConfig.exists()){
				entityLog.setRemark("未获取获取到本地配置项:无本地配置文件");
				LogClientService.RecodeLog(EnumLogLevel.Error,"PUB_FUNC",entityLog, "SDKFunction","GetLocalConfig<T>");				
				entityResult.Success = false;
				entityResult.ErrorMessage = "未获取获取到本地配置项:无本地配置文件";
				return entityResult ;
			}
			
			reader = new BufferedReader(new FileReader(fileConfig));
			String content = null; 
			
			while((content = reader.readLine()) != null){
				content = content.trim();
				//key=value
				if(content.startsWith("#") || !content.contains("="))
					continue; 
				// Splits at the first equals sign, so values may contain more, e.g. "a = x=1"
				// gives key a and value x=1.
				String keyContent = content.substring(0, content.indexOf("=")).trim();
				if(key.equals(keyContent)){					
					
					String valueContent = content.substring(content.indexOf("=") + 1).trim(); // + 1 跳过=号
					Gson gson = new Gson();
					 
					// Success is set before parsing; JSON errors from Gson are not IOExceptions
					// and are not caught here.
					entityResult.Success = true; 
            		if(t1Class != null){
            			 
            			entityResult.Data = gson.fromJson(valueContent, t1Class);
            		}
            		if(t2Class != null){         
            			Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();  
                  	    ArrayList<JsonObject> jsonObjs = new Gson().fromJson(valueContent, type);                       	    
                  		entityResult.ListData = new ArrayList<T2>();                  		 
                  		for(JsonObject jsonObj: jsonObjs){
                  			entityResult.ListData.add( new Gson().fromJson(jsonObj, t2Class)); 
                  		} 
            		}
            		
					return entityResult ;
				}
			}			
			entityLog.setRemark("未获取获取到本地配置项:"+key);
			LogClientService.RecodeLog(EnumLogLevel.Error,"PUB_FUNC",entityLog, "SDKFunction","GetLocalConfig<T>");				
		
			entityResult.Success = false;
			entityResult.ErrorMessage =  "未获取获取到本地配置项:"+key;
			return entityResult ;
			
		} catch (IOException e) {
			entityLog.setRemark("获取本地配置异常:"+e.toString());
			LogClientService.RecodeLog(EnumLogLevel.Error,"PUB_FUNC",entityLog, "SDKFunction","GetLocalConfig<T>",e);				
			entityResult.Success = false;
			entityResult.ErrorMessage =  "获取本地配置异常:"+e.toString();
			return entityResult ;
		}finally{
			if(reader!= null)
				try {
					reader.close();
				} catch (IOException e) { } 
		} 
	}
	
    /**
     * Synchronized so that two calls in this process cannot interleave their read and rewrite of
     * the file. Returns false on any exception, after logging it.
     */
    public static synchronized boolean SetLocalConfig(String key,Object value){
		EntityLog  entityLog = new EntityLog(); 		
		Gson gson = new Gson();
		
		// The value is stored as JSON, e.g. 8080 as 8080 and the string a as "a", which is the
		// form GetLocalConfig parses.
		String jsonValue = gson.toJson(value);		
	    File  fileConfig = new File(SDKPubVar.CurrentPath + "StormSDK.config");
	     
	    BufferedReader reader = null;
	    StringBuilder sb = new StringBuilder(); 
	    BufferedWriter writer = null; 
	    try {
			if(!fileConfig.exists()){
				fileConfig.createNewFile();
			} 
			reader = new BufferedReader(new FileReader(fileConfig));
			String content = null; 
			
			boolean hasKey  = false;
			while((content = reader.readLine()) != null){
				// Lines are kept untrimmed, and every line whose trimmed key matches is replaced,
				// not only the first.
				if(content.contains("=")){
					String keyContent = content.substring(0, content.indexOf("=")).trim();
					if(key.equals(keyContent)){	
						hasKey = true;
						content = key + "=" + jsonValue;
					}
				}
				// Other lines, comments included, are copied unchanged but end with a newline.
				sb.append(content+"\n");
			}
			
			// A new key goes at the end of the file.
			if(!hasKey){
				sb.append(key + "=" + jsonValue+"\n");				
			}
			reader.close();
			 
			// FileWriter without append truncates the file, so the whole rewritten content
			// replaces it.
			writer = new BufferedWriter(new FileWriter(fileConfig));
			writer.write(sb.toString());		    
			writer.close();			
			
		} catch (Exception e) {
			entityLog.setRemark("设置本地配置异常");					
			LogClientService.RecodeLog(EnumLogLevel.Error,"PUB_FUNC",entityLog, "SDKFunction","SetLocalConfig",e);
			return false;
		}finally{
			try {
				if(reader != null)
					reader.close();				
				if(writer!=null)
					writer.close();
			} catch (IOException e) { }
			
		}
	    
	    return true;
			
	}
    
    /**
    * 检查目录是否存在，不存在，创建目录
    * @param path 
    */
    public static void  CheckOrCreatePath(String path){
        File dir = new File(path);
        if(!dir.exists()){
        	// mkdirs also creates missing parent directories; its result is not checked.
        	dir.mkdirs(); 
        }  
    } 
     
    
    /**
     * 对文件进行 gzip 压缩
     * 
     * @param srcFile 原始文件
     * @param dstFile 压缩后的文件的路径
     * @return 压缩成功，返回true
     */
    public static boolean Zip(String srcFile, String dstFile) {

    	EntityLog  entityLog = new EntityLog(); 
    	boolean result = true;
		FileInputStream in = null;
		GZIPOutputStream out = null;
		FileOutputStream outFile = null;
		try {
			in = new FileInputStream(srcFile); 
			outFile = new FileOutputStream(dstFile); 
			out = new GZIPOutputStream(outFile);
			// The buffer is sized by available() and filled with a single read call.
			byte[] data = new byte[in.available()];
			in.read(data);
			out.write(data);
			// finish writes the gzip trailer, which is needed for the output to be a complete
			// archive.
			out.finish();
			out.flush();
			out.close();
			in.close();
			outFile.flush();
			outFile.close();
		} catch (Exception e) {    
			entityLog.setRemark("Zip file Conflict");		 
			result = false;
			LogClientService.RecodeLog(EnumLogLevel.Error,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"SDKFunction", "Zip",e) );
		} finally {
			try {
				if (in != null)
					in.close();
				if (outFile != null)
					outFile.close();
			} catch (Exception e) {
			}
		}
		return result;
    }
    

	/**
	 * A new Authorization header is built for each request, so SDKPubVar.ApiId and ApiSecret must
	 * be set beforehand.
	 */
	public static EntityHttpRequest HttpWebRequestStrom(String hostPath, String postData,int timeOut )
	{
	    HashMap<String,String> header = new HashMap<String,String>();
		header.put("Authorization", GetAuthorization(SDKPubVar.ApiId,SDKPubVar.ApiSecret));
		
		return   HttpWebUtility.CreatePostRequestObject(hostPath, postData, header,timeOut);
	}
	
	/**
	 * With no billCodeRule configured, every code is accepted.
	 */
	public static boolean  ValidateBillCode(String billCode){
		
		 if(SDKPubVar.getPATTERN_BillCodeRule() == null)
		    	return true; //没查询到验证规则，直接返回true

        Matcher matcher = SDKPubVar.getPATTERN_BillCodeRule().matcher(billCode);
        // find accepts a match anywhere in the code, e.g. the pattern \d{3} accepts AB1234.
        return matcher.find();  
	}
	
    /**
     * Returns an empty string when the local host cannot be resolved.
     */
    public static String GetIpAddress(){
    	String localip="";
		try 
		{		
			InetAddress ia = null;			
			try {
				ia = InetAddress.getLocalHost();
				localip = ia.getHostAddress();			
			} catch (Exception e) {				
				EntityLog  entityLog = new EntityLog(); 
        		entityLog.setErrorMessage("获取ip异常");			
				LogClientService.RecodeLog(EnumLogLevel.Error,EntityLogMsg.CreateLogMsg("PUB_FUNC", entityLog,"SDKFunction", "GetIpAddress",e) );
			}										
		}
		catch (Throwable  e) {
		   
		}										
		
	   
		return localip;
    }
}
