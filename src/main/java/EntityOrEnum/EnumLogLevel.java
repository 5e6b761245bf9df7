/*
 * Log severities in ascending order, from Debug lowest to Error highest.
 */
package EntityOrEnum;

/**
 * 日志级别
 */
public enum EnumLogLevel {
	Debug,
	Info,
	Warn,
	Error
}
