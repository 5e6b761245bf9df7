/*
 * Raw server reply; data and listData are untyped, so callers must cast or convert them.
 */
package EntityOrEnum;

/**
 * 服务端的应答：status 为 "1" 表示成功
 */
public class EntityResponseResult {
	public String status;

	public Object data;

	public Object listData;

	public String errorCode;

	public String errorInfo;
}
