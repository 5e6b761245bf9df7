/*
 * Sends an EntityHttpRequest as an HTTP POST through OkHttp and writes the outcome back into the
 * same object. HttpWebRequestSender fills in defaults and dispatches on the method. HttpPostResult
 * derives a per-request client from one shared static client, sends the body synchronously, and
 * records status, result text and error message. Callers check Status first, because RequestResult
 * holds the reply body only when Status is Success.
 */
package Utility.NetWork;

import EntityOrEnum.EntityHttpRequest;
import EntityOrEnum.EnumHttpRequestStatus;

import SdkService.SdkFunction;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/// <summary>
/// HttpWebRequestWrapper
/// </summary>
public class HttpWebRequestWrapper {

    /**
     * Instances hold no state of their own; the OkHttp client they use is static.
     */
    protected HttpWebRequestWrapper(){}

    /**
     * Created lazily under the class lock and reused by every request, so all requests share one
     * connection pool.
     */
    private static OkHttpClient okHttpClient;

    /// <summary>
    /// 发送HTTP请求
    /// </summary>
    /// <param name="entityHttpRequest">请求参数</param>
    /// <returns>HTTP响应结果</returns>
    public EntityHttpRequest HttpWebRequestSender(EntityHttpRequest entityHttpRequest){
        // An empty URL fails with ConnectFailed before any network call is made.
        if (SdkFunction.IsNullOrEmpty(entityHttpRequest.HostNameOrIpAddress)) {
            entityHttpRequest.Status = EnumHttpRequestStatus.ConnectFailed;
            entityHttpRequest.ErrorMessage = "GET or POST method must be assigned to RequestMethod";
            return entityHttpRequest;
        }
        // A port that is zero or negative defaults to 80; an empty method, content type or
        // encoding gets a default below.
        if (entityHttpRequest.Port <= 0) {
            entityHttpRequest.Port = 80;
        }
        if (SdkFunction.IsNullOrEmpty(entityHttpRequest.RequestMethod)) {
            entityHttpRequest.RequestMethod = "POST";
        }
        if (SdkFunction.IsNullOrEmpty(entityHttpRequest.ContentType)) {
            entityHttpRequest.ContentType = "application/json";
        }
        if (SdkFunction.IsNullOrEmpty(entityHttpRequest.RequestEncoding)) {
            entityHttpRequest.RequestEncoding = "UTF-8";
        }

        try {
            // Matching is exact and case-sensitive: "POST" is sent, while "post" or "GET" yields
            // MethodNotDefined and no request is made.
            switch (entityHttpRequest.RequestMethod) {
                case "POST":
                    entityHttpRequest = HttpPostResult(entityHttpRequest);
                    break;
                default:
                    entityHttpRequest.Status = EnumHttpRequestStatus.MethodNotDefined;
                    entityHttpRequest.ErrorMessage = "GET or POST method must be assigned to RequestMethod";
                    break;
            }
        } catch (IOException e) {
            // An IOException escaping the post path is recorded as ConnectFailed, with the
            // exception text as the message.
            entityHttpRequest.Status = EnumHttpRequestStatus.ConnectFailed;
            entityHttpRequest.ErrorMessage = e.toString();
        }

        return entityHttpRequest;
    }

    /// <summary>
    /// 封装post请求
    /// </summary>
    /// <param name="entityHttpRequest">请求参数</param>
    /// <returns>HTTP响应结果</returns>
    private EntityHttpRequest HttpPostResult(EntityHttpRequest entityHttpRequest) throws IOException {
        // The body is always sent as UTF-8 JSON, whatever ContentType holds.
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Response response ;
        // The client is shared statically. The first request sets up a pool of 100 idle
        // connections kept for 5 minutes. Every request derives a client of its own with its own
        // timeouts, and that client shares the same pool.
        synchronized (HttpWebRequestWrapper.class) {
            if (okHttpClient==null){
                okHttpClient = new OkHttpClient.Builder()
                        .connectionPool(new ConnectionPool(100,5,TimeUnit.MINUTES))
                        .build();
            }
        }
        // RequestTimeout applies in milliseconds to connect, read and write alike; in OkHttp a
        // value of 0 means no timeout.
        OkHttpClient client = okHttpClient.newBuilder()
                .readTimeout(entityHttpRequest.RequestTimeout,TimeUnit.MILLISECONDS)
                .connectTimeout(entityHttpRequest.RequestTimeout,TimeUnit.MILLISECONDS)
                .writeTimeout(entityHttpRequest.RequestTimeout,TimeUnit.MILLISECONDS)
                .build();

        Request.Builder builder = new Request.Builder()
                .url(entityHttpRequest.HostNameOrIpAddress);

        // Each header is set with header(), which replaces any value already set under that name.
        if (entityHttpRequest.Headers != null && !entityHttpRequest.Headers.isEmpty()){
            for (String key : entityHttpRequest.Headers.keySet()){
                builder.header(key, entityHttpRequest.Headers.get(key));
            }
        }

        Request request = builder.post(RequestBody.create(JSON,entityHttpRequest.PostData))
                .build();
        final Call call = client.newCall(request);
        try {
            // execute blocks the calling thread until a reply arrives or a timeout expires.
            response = call.execute();
            // Only 5xx codes count as failure, with the body kept as the error message. Any lower
            // code, 404 included, is Success, with the body in RequestResult.
            if (response.code()  >= 500) {
                entityHttpRequest.Status = EnumHttpRequestStatus.PostFailed;
                entityHttpRequest.RequestResult = "";
                entityHttpRequest.ErrorMessage = response.body().string();
            } else {
                entityHttpRequest.Status = EnumHttpRequestStatus.Success;
                entityHttpRequest.RequestResult = response.body().string();
                entityHttpRequest.ErrorMessage = "";
            }
        } catch (IOException e) {
            // Timeouts and connection errors end here as PostFailed, so they are not rethrown to
            // HttpWebRequestSender.
            entityHttpRequest.Status = EnumHttpRequestStatus.PostFailed;
            entityHttpRequest.RequestResult = "";
            entityHttpRequest.ErrorMessage = e.toString();
        }

        return entityHttpRequest;
    }

}
