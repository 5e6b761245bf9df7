/*
 * Outcome of an HTTP call, written to EntityHttpRequest.Status.
 */
package EntityOrEnum;

/**
 * HTTP请求状态
 */
public enum EnumHttpRequestStatus {
	Success,
	ConnectFailed,
	PostFailed,
	MethodNotDefined
}
