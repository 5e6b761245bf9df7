/*
 * Result of one data request; toString serializes it whole to JSON, nested data object included.
 */
package EntityOrEnum;

import com.google.gson.Gson;

/**
 * 一次数据请求的结果
 */
public class EntityRequestData {
	public boolean success;

	public EnumConnectWay mode;

	public String errorCode;

	public String errorInfo;

	public EntityCommonData data;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
