/*
 * Two-way outcome stored by EntityLog.setStatus, with no pending state.
 */
package EntityOrEnum;

/**
 * 执行状态
 */
public enum EnumStatus {
	Success,
	Failed
}
