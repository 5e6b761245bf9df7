/*
 * Base of the business log entries: setters return this so calls chain, and the fields that
 * subclasses add land in the same JSON.
 */
package EntityOrEnum.Log;

import EntityOrEnum.EnumStatus;

/**
 * 业务日志内容，以 JSON 写入日志行；setter 可链式调用
 */
public class EntityLog {
	/**
	 * These fields are private and have no getters, so values leave only through serialization.
	 */
	private EnumStatus status;
	private String errorCode;
	private String errorMessage;
	private String remark;

	public EntityLog setStatus(EnumStatus status) {
		this.status = status;
		return this;
	}

	public EntityLog setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public EntityLog setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public EntityLog setRemark(String remark) {
		this.remark = remark;
		return this;
	}
}
