/*
 * Write-only status record: the setters fill it and no getter reads it back, so its values leave
 * only by serializing the private fields.
 */
package EntityOrEnum;

/**
 * ClientApi 工作状态，按字段名以 JSON 上传
 */
public class EntityApiIDStatus {
	/**
	 * The field names become the JSON keys, so renaming a field changes the upload.
	 */
	private String apiID;
	private String sdkID;
	private String innerIp;
	private String clientVersion;
	private long lastSearchTime;

	public void setApiID(String apiID) {
		this.apiID = apiID;
	}

	public void setSdkID(String sdkID) {
		this.sdkID = sdkID;
	}

	public void setInnerIp(String innerIp) {
		this.innerIp = innerIp;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setLastSearchTime(long lastSearchTime) {
		this.lastSearchTime = lastSearchTime;
	}
}
