/*
 * Pairs an API name with its request path; both fields are public and can be changed after
 * construction.
 */
package EntityOrEnum;

/**
 * 接口信息：接口名与请求路径
 */
public class EntityApiInfo {
	public EnumApiName apiName;

	public String path;

	public EntityApiInfo(EnumApiName apiName, String path) {
		this.apiName = apiName;
		this.path = path;
	}
}
