package EntityOrEnum;

/**
 * 盒子：设备列表中的一项，另带 SDK 自己维护的可用状态与心跳计数
 */
public class EntityBox {
	/**
	 * The two flags and hitCount start as false and 0 when a box is created.
	 */
	public String deviceUid;

	public String internalIp;

	/**
	 * 发件场景数据是否可用
	 */
	public boolean departureDataIsRight;

	/**
	 * 到件场景数据是否可用
	 */
	public boolean arrivalDataIsRight;

	/**
	 * 自上次检测以来的心跳计数
	 */
	public int hitCount;
}
