package com.ibm.cstl.hsg.test.sra;

/**
 * A device as discoverDevices reports it: id, name and the id of its target device on the peer
 * site, null for a target device. The WWN and state it is given are not kept.
 */
public class Device {
	private String id;
	private String name;
	private String targetId;

	public Device(String id, String name, String targetId, String wwn, String state) {
		this.id = id;
		this.name = name;
		this.targetId = targetId;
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
