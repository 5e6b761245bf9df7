/*
 * Holds a box heartbeat reply as one flag per scene, each read and written through a getter and
 * setter pair.
 */
package EntityOrEnum.CallPO;

/**
 * 盒子心跳（isAlive3）应答：各场景数据是否同步正常
 */
public class EntityCallBoxHeartResponse {
	/**
	 * Defaults to false until set.
	 */
	private boolean departureDataIsRight;
	private boolean arrivalDataIsRight;

	public boolean getDepartureDataIsRight() {
		return departureDataIsRight;
	}

	public void setDepartureDataIsRight(boolean departureDataIsRight) {
		this.departureDataIsRight = departureDataIsRight;
	}

	public boolean getArrivalDataIsRight() {
		return arrivalDataIsRight;
	}

	public void setArrivalDataIsRight(boolean arrivalDataIsRight) {
		this.arrivalDataIsRight = arrivalDataIsRight;
	}
}
