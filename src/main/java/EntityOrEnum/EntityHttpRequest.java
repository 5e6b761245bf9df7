/*
 * One HTTP call as a mutable record: the caller fills the target and body fields, and the sender
 * writes back Status, RequestResult and ErrorMessage.
 */
package EntityOrEnum;

import java.util.HashMap;

/**
 * HTTP请求：请求参数，发送后带回状态与响应内容
 */
public class EntityHttpRequest {
	public String HostNameOrIpAddress;

	public int Port;

	public String RequestMethod;

	public String ContentType;

	public String RequestEncoding;

	/**
	 * 超时（毫秒）
	 */
	public int RequestTimeout;

	public String PostData;

	/**
	 * Nothing here creates the map, so it stays null until assigned.
	 */
	public HashMap<String, String> Headers;

	public EnumHttpRequestStatus Status;

	public String RequestResult;

	public String ErrorMessage;
}
