/*
 * Each constant names one API; isAlive3 is the heartbeat whose reply EntityCallBoxHeartResponse
 * holds.
 */
package EntityOrEnum;

/**
 * 接口名称：盒子接口与 Storm 接口共用
 */
public enum EnumApiName {
	isAlive,
	isAlive2,
	isAlive3,
	commonData,
	deviceInfo,
	billWeight,
	arrivals,
	departures,
	results,
	repacking,
	syncSpecialData,
	uploadApiStatus,
	syncConfigGlobal,
	checkRemoteState
}
