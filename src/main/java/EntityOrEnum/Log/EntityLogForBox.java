/*
 * Log entry for fetching the box list; its setters return the subclass type, so chains keep access
 * to mode and count.
 */
package EntityOrEnum.Log;

import EntityOrEnum.EnumGetBoxModel;

/**
 * 列表获取日志：来源与条数
 */
public class EntityLogForBox extends EntityLog {
	private EnumGetBoxModel mode;
	private int count;

	public EntityLogForBox setMode(EnumGetBoxModel mode) {
		this.mode = mode;
		return this;
	}

	public EntityLogForBox setCount(int count) {
		this.count = count;
		return this;
	}
}
