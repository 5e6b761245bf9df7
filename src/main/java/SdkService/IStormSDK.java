/*
 * Public contract of the SDK, taking requests as JSON strings.
 */
package SdkService;

public interface IStormSDK {
	// 主要是Json字符的传参转化
	boolean GetCommonData(String jsonStr, boolean canBeNull, StringBuilder outMessage);
}
