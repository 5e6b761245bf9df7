/*
 * Source of the box list, which EntityLogForBox logs as mode.
 */
package EntityOrEnum;

/**
 * 列表来源：远程获取或本地配置
 */
public enum EnumGetBoxModel {
	remote,
	local
}
