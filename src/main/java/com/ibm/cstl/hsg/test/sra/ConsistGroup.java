package com.ibm.cstl.hsg.test.sra;

import java.util.Vector;

/**
 * A consistency group as discoverDevices reports it, with its devices. Target id is null for a
 * target group; the name and state it is given are not kept.
 */
public class ConsistGroup {
	private String id;
	private String targetId;
	private Vector<Device> devices = new Vector<Device>();

	public ConsistGroup(String id, String name, String targetId, String state) {
		this.id = id;
		this.targetId = targetId;
	}

	public void addSourceDevice(String id, String name, String targetId, String wwn, String state) {
		devices.add(new Device(id, name, targetId, wwn, state));
	}

	public String getId() {
		return id;
	}

	public String getTargetId() {
		return targetId;
	}

	public Vector<Device> getDevices() {
		return devices;
	}
}
