package com.ibm.cstl.hsg.test.sra;

import java.util.Vector;

/**
 * A consistency group as discoverDevices reports it, with its devices. Target id and state are
 * null for a target group.
 */
public class ConsistGroup {
	private String id;
	private String name;
	private String targetId;
	private String state;
	private Vector<Device> devices = new Vector<Device>();

	public ConsistGroup(String id, String name, String targetId, String state) {
		this.id = id;
		this.name = name;
		this.targetId = targetId;
		this.state = state;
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
