package com.ibm.cstl.hsg.test.sra;

/**
 * A device as discoverDevices reports it: id, name, the id of its target device on the peer
 * site, WWN and state. The last three are null for a target device.
 */
public class Device {
	private String id;
	private String name;
	private String targetId;
	private String wwn;
	private String state;

	public Device(String id, String name, String targetId, String wwn, String state) {
		this.id = id;
		this.name = name;
		this.targetId = targetId;
		this.wwn = wwn;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTargetId() {
		return targetId;
	}
}
