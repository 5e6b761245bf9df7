/*
 * Holds the text fields sent with an uploaded log; GetUploadInfo turns them into a map of form
 * fields.
 */
package EntityOrEnum;

import java.util.HashMap;

/**
 * 日志上传时随文件提交的文本字段
 */
public class EntityUploadInfo {
	public String clientVersion;

	public String deviceId;

	public String protocolVersion;

	public String systemFeatures;

	public String apiKey;

	public String appName;

	public String logType;

	/**
	 * 字段名即表单名
	 */
	public HashMap<String, String> GetUploadInfo() {
		// Builds a fresh map on each call, so callers may change it without touching this object;
		// null fields go in as null values, which HashMap accepts.
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("clientVersion", clientVersion);
		fields.put("deviceId", deviceId);
		fields.put("protocolVersion", protocolVersion);
		fields.put("systemFeatures", systemFeatures);
		fields.put("apiKey", apiKey);
		fields.put("appName", appName);
		fields.put("logType", logType);
		return fields;
	}
}
