/*
 * Serves as the body of a common-data call both ways. The caller sets the bill code and data type,
 * while scene, value and intercept value have getters only. Those three can be filled only by
 * reflection-based parsing such as Gson's.
 */
package EntityOrEnum;

import com.google.gson.Gson;

/**
 * 通用数据：请求时带单号、数据类型与场景，响应时另带值与拦截值
 */
public class EntityCommonData {
	private String billCode;
	private String dataType;
	private String scene;
	private String value;
	private String interceptValue;

	public String getBillCode() {
		return billCode;
	}

	public void setBillCode(String billCode) {
		this.billCode = billCode;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getScene() {
		return scene;
	}

	public String getValue() {
		return value;
	}

	public String getInterceptValue() {
		return interceptValue;
	}

	/**
	 * JSON 形式：请求时即为请求体，成功时即为返回给调用方的数据
	 */
	@Override
	public String toString() {
		// Builds a new Gson on each call; by Gson's default, null fields are left out of the
		// output.
		return new Gson().toJson(this);
	}
}
