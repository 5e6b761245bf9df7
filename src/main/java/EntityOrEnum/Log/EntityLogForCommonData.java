/*
 * Log entry for one common-data request, built through one of three factories that fix its step as
 * start, processing or end. The constructor is private, so these factories are the only way to
 * create an entry. Setters return this type, so the outcome and the request details chain in one
 * expression.
 */
package EntityOrEnum.Log;

import EntityOrEnum.EnumConnectWay;
import EntityOrEnum.EnumStatus;

/**
 * 通用数据请求日志，分开始、过程、结束三步；setter 可链式调用
 */
public class EntityLogForCommonData extends EntityLog {
	private String step;
	private EnumConnectWay mode;
	private int times;
	private String path;
	/**
	 * A Boolean object rather than a boolean, so it stays null, and out of the JSON, until
	 * setLegal is called.
	 */
	private Boolean legal;
	private long elapsed;
	private String data;

	private EntityLogForCommonData(String step) {
		this.step = step;
	}

	public static EntityLogForCommonData GetInstanceForStart() {
		return new EntityLogForCommonData("start");
	}

	public static EntityLogForCommonData GetInstanceForProcessing() {
		return new EntityLogForCommonData("processing");
	}

	public static EntityLogForCommonData GetInstanceForEnd() {
		return new EntityLogForCommonData("end");
	}

	public EntityLogForCommonData setSuccess() {
		setStatus(EnumStatus.Success);
		return this;
	}

	public EntityLogForCommonData setFailed(String errorCode, String errorMessage) {
		// The base setters return EntityLog, so the chain's result is discarded and this is
		// returned to keep the subclass type.
		setStatus(EnumStatus.Failed).setErrorCode(errorCode).setErrorMessage(errorMessage);
		return this;
	}

	public EntityLogForCommonData setMode(EnumConnectWay mode) {
		this.mode = mode;
		return this;
	}

	/**
	 * 第几次请求，从 0 开始
	 */
	public EntityLogForCommonData setTimes(int times) {
		this.times = times;
		return this;
	}

	public EntityLogForCommonData setPath(String path) {
		this.path = path;
		return this;
	}

	public EntityLogForCommonData setLegal(boolean legal) {
		this.legal = legal;
		return this;
	}

	/**
	 * 耗时（毫秒）
	 */
	public EntityLogForCommonData setElapsed(long elapsed) {
		this.elapsed = elapsed;
		return this;
	}

	public EntityLogForCommonData setData(String data) {
		this.data = data;
		return this;
	}
}
