/*
 * Sends JSON POST requests and turns their replies into typed EntityResponse objects. The
 * CreatePostRequestObject overloads fill an EntityHttpRequest, send it at once through
 * HttpWebRequestWrapper, and return it holding its status and body, so the network call has
 * already happened when they return. GetResponse then reads that object. A transport failure, a
 * reply whose status is not "1" and an unreadable body each set errorCode and errorInfo. A "1"
 * reply has its data and listData fields converted with Gson into the requested classes.
 */
package Utility.NetWork;

import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EntityResponse;
import EntityOrEnum.EntityResponseResult;
import EntityOrEnum.EnumHttpRequestStatus;

import SdkService.SdkFunction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/// <summary>
/// Http请求工具类
/// </summary>
public class HttpWebUtility {
    /// <summary>
    /// 获取响应内容
    /// </summary>
    /// <typeparam name="T1">result字段</typeparam>
    /// <typeparam name="T2">listdata字段</typeparam>
    /// <param name="requestObject">HTTP请求内容</param>
    /// <returns>响应内容</returns>
    public static <T1,T2> EntityResponse<T1,T2> GetResponse(EntityHttpRequest requestObject, Class<T1> t1Class, Class<T2> t2Class) {


        // errorCode is 999 when the transport failed and 998 when the body is empty or not JSON;
        // otherwise it is the server's own code.
        EntityResponse<T1,T2> result  = new EntityResponse<T1,T2>();
        // Only a Success status from the wrapper is parsed; MethodNotDefined, ConnectFailed and
        // PostFailed all take the else branch.
        if (requestObject.Status == EnumHttpRequestStatus.Success) {
            result.connectSuccess = true;

            Gson gson = new Gson();
            EntityResponseResult response;
            try {
                // Gson returns null for an empty or null body, and that case lands in the final
                // else.
                response = gson.fromJson(requestObject.RequestResult, EntityResponseResult.class);
            } catch (JsonParseException e) {
                // A body that is not JSON, such as an error page, counts as no result.
                response = null;
            }

            // The server marks success with the string "1" in status; any other value, or none, is
            // a failure that carries the server's own code.
            if (response != null && "1".equals(response.status)) {
                result.success = true;
                if (response.data != null) {
                    // Comparing against String's type tests whether T1 is String. If it is, data
                    // is returned as its JSON text, so {"a":1} comes back as the text {"a":1};
                    // otherwise the text is parsed again into t1Class.
                    if (new TypeToken<String>(){}.getType() != t1Class){
                        result.result = gson.fromJson(gson.toJson(response.data), t1Class);
                    }else {
                        result.result =(T1) gson.toJson(response.data);
                    }

                }

                if (response.listData != null) {
                    // listData is serialized and read back as JSON objects, and each one is
                    // converted to t2Class separately, so every element must be a JSON object.
                    Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();
                    ArrayList<JsonObject> jsonObjs = new Gson().fromJson(gson.toJson(response.listData), type);

                    result.listData = new ArrayList<T2>();
                    for(JsonObject jsonObj : jsonObjs) {
                        result.listData.add(new Gson().fromJson(jsonObj,t2Class));
                    }
                }
            } else if (response != null) {
                result.errorCode = response.errorCode;
                // When the server gives no errorInfo, the whole raw body is used as the message.
                result.errorInfo = SdkFunction.IsNullOrEmpty(response.errorInfo) ? requestObject.RequestResult : response.errorInfo;
            } else {
                result.errorCode = "998";
                result.errorInfo = "响应结果为null";
            }

        } else {
            // The wrapper's error text is passed on unchanged as errorInfo.
            result.connectSuccess =false;
            result.errorCode = "999";
            result.errorInfo = requestObject.ErrorMessage;
        }

        return result;
    }


    /// <summary>
    /// 实例化HTTP请求对象
    /// </summary>
    /// <param name="url">请求地址</param>
    /// <param name="postData">请求内容</param>
    /// <returns>请求对象</returns>
    public static EntityHttpRequest CreatePostRequestObject(String url, String postData) {
        // The default timeout is 1000 ms.
        return CreatePostRequestObject(url, postData, 1000);
    }

    /// <summary>
    /// 实例化HTTP请求对象
    /// </summary>
    /// <param name="url">请求地址</param>
    /// <param name="postData">请求内容</param>
    /// <param name="headers">请求头消息</param>
    /// <returns>请求对象</returns>
    public static EntityHttpRequest CreatePostRequestObject(String url, String postData, HashMap<String, String> headers) {
        return CreatePostRequestObject(url, postData, headers, 1000);
    }

    /// <summary>
    /// 实例化HTTP请求对象
    /// </summary>
    /// <param name="url">请求地址</param>
    /// <param name="postData">请求内容</param>
    /// <param name="timeOut">超时时间</param>
    /// <returns>请求对象</returns>
    public static EntityHttpRequest CreatePostRequestObject(String url, String postData, int timeOut) {
        EntityHttpRequest requestObject = new EntityHttpRequest();
        requestObject.HostNameOrIpAddress = url;
        requestObject.RequestMethod = "POST";
        requestObject.RequestEncoding = "utf-8";
        requestObject.RequestTimeout = timeOut;
        requestObject.ContentType = "application/json";
        requestObject.PostData = postData;
        // A new wrapper per call costs little, because the OkHttp client it uses is shared
        // statically.
        HttpWebRequestWrapper httpWebRequestWrapper = new HttpWebRequestWrapper();
        // The returned object is the one filled in above, now also holding status, result and
        // error message.
        requestObject = httpWebRequestWrapper.HttpWebRequestSender(requestObject);
        return requestObject;
    }

    /// <summary>
    /// 实例化HTTP请求对象
    /// </summary>
    /// <param name="url">请求地址</param>
    /// <param name="postData">请求内容</param>
    /// <param name="headers">请求头消息</param>
    /// <param name="timeOut">超时时间</param>
    /// <returns>请求对象</returns>
    public static EntityHttpRequest CreatePostRequestObject(String url, String postData, HashMap<String, String> headers, int timeOut) {
        // Same as the three-argument form, plus the headers passed through as given; a null or
        // empty map sends none.
        EntityHttpRequest requestObject = new EntityHttpRequest();
        requestObject.HostNameOrIpAddress = url;
        requestObject.RequestMethod = "POST";
        requestObject.RequestEncoding = "utf-8";
        requestObject.RequestTimeout = timeOut;
        requestObject.ContentType = "application/json";
        requestObject.PostData = postData;
        requestObject.Headers = headers;
        HttpWebRequestWrapper httpWebRequestWrapper = new HttpWebRequestWrapper();
        requestObject = httpWebRequestWrapper.HttpWebRequestSender(requestObject);
        return requestObject;
    }
}
