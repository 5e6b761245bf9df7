/*
 * Heartbeat log entry that holds the checked box itself, serialized along with the base fields.
 */
package EntityOrEnum.Log;

import EntityOrEnum.EntityBox;

/**
 * 盒子心跳日志：检测后的盒子
 */
public class EntityLogForBoxHeart extends EntityLog {
	private EntityBox data;

	public EntityLogForBoxHeart setData(EntityBox data) {
		this.data = data;
		return this;
	}
}
