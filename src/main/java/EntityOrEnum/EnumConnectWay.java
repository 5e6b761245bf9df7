/*
 * Tells which path a data request took; EntityRequestData records it as mode.
 */
package EntityOrEnum;

/**
 * 数据请求的连接方式：盒子或远程
 */
public enum EnumConnectWay {
	Box,
	Remote
}
