package com.brameto.server.components.data;

import org.jboss.netty.channel.Channel;

/**
 * A sorter PLC as the frame server sees it: its channel, the time of its last frame and the state
 * it last reported.
 */
public class MachineInfo {

	/**
	 * The channel cannot change, so a new connection needs a new MachineInfo.
	 */
	private final Channel connection;

	private long keepAliveTime;

	private String machineAddress;

	private String machineName;

	private String machineStatus;

	/**
	 * 1 after a start, 2 after a close was reported; 0 before either.
	 */
	private int lastRingStatus;

	/**
	 * This is a boxed Boolean that starts false.
	 */
	private Boolean overTime = false;

	public MachineInfo(Channel connection, long keepAliveTime) {
		this.connection = connection;
		this.keepAliveTime = keepAliveTime;
	}

	public Channel getConnection() {
		return connection;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public String getMachineAddress() {
		return machineAddress;
	}

	public void setMachineAddress(String machineAddress) {
		this.machineAddress = machineAddress;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineStatus() {
		return machineStatus;
	}

	public void setMachineStatus(String machineStatus) {
		this.machineStatus = machineStatus;
	}

	public int getLastRingStatus() {
		return lastRingStatus;
	}

	public void setLastRingStatus(int lastRingStatus) {
		this.lastRingStatus = lastRingStatus;
	}

	public Boolean getOverTime() {
		return overTime;
	}

	public void setOverTime(Boolean overTime) {
		this.overTime = overTime;
	}

}
