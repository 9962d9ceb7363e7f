/*
 * Models one point-in-time copy relationship between a source and a target Lun, with its state,
 * times, persistence and consistency group. getFlashCopy builds one from a CIM synchronization
 * instance, and equality looks only at the two Luns.
 */
package com.ibm.cstl.hsg.sra.svc;

import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMObjectPath;

public class FlashCopy extends CopyPair {
	private boolean _changeRecordingEnabled = false;
	private boolean persistent=false;

	/**
	 * Stays -1 until setSequenceNumber is called; getFlashCopy does not set it.
	 */
	private long sequenceNumber = -1;
	private int state;

	private CIMObjectPath cimObjectPath;
	private CIMObjectPath copGroup = null;

	/**
	 * Fixes the copy type to COPY_TYPE_FC for every instance.
	 */
	public FlashCopy(String id, String name, Lun src, Lun tgt) {
		super(id, name);
		_sourceLun = src;
		_targetLun = tgt;
		this.setCopyType(COPY_TYPE_FC);
	}

	public boolean isChangeRecordingEnabled() {
		return _changeRecordingEnabled;
	}

	public void setChangeRecordingEnabled(boolean changeRecordingEnabled) {
		this._changeRecordingEnabled = changeRecordingEnabled;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isPersistent() { return persistent; }

	public void setPersistent(boolean persistent) { this.persistent = persistent; }

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public CIMObjectPath getCimObjectPath() {
		return cimObjectPath;
	}

	public void setCimObjectPath(CIMObjectPath cimObjectPath) {
		this.cimObjectPath = cimObjectPath;
	}

	public CIMObjectPath getCopGroup() {
		return copGroup;
	}

	public void setCopGroup(CIMObjectPath copGroup) {
		this.copGroup = copGroup;
	}

	/**
	 *
	 * @param cin
	 * @return
	 */
	public static FlashCopy getFlashCopy(CIMInstance cin) {

		String id = CIMService.getStringValue(cin, "Name");
		String name = CIMService.getStringValue(cin, "ElementName");

		// SyncedElement is the target volume and SystemElement the source. Each Lun is keyed by
		// the SystemName and DeviceID keys of its path, and it keeps that path.
		CIMObjectPath tgtVolCop = CIMService.getCOPValue(cin, "SyncedElement");
		CIMObjectPath srcVolCop = CIMService.getCOPValue(cin, "SystemElement");
		String tgtLunId = CIMService.getStringValue(tgtVolCop, "DeviceID");
		String srcLunId = CIMService.getStringValue(srcVolCop, "DeviceID");

		Lun srcLun = new Lun(CIMService.getStringValue(srcVolCop, "SystemName"), srcLunId);
		Lun tgtLun = new Lun(CIMService.getStringValue(tgtVolCop, "SystemName"), tgtLunId);

		// The volume names are properties of the instance, not keys of the paths.
		srcLun.setName(CIMService.getStringValue(cin, "SystemElementName"));
		tgtLun.setName(CIMService.getStringValue(cin, "SyncedElementName"));

		srcLun.setCimObjectPath(srcVolCop);
		tgtLun.setCimObjectPath(tgtVolCop);

		String fcConsistencyGroup = CIMService.getStringValue(cin, "SynchronizedSetID");

		/*
		 * If operation failed or instance destroyed, perhaps NULL.
		 * Regard it as default value
		 */
		if (fcConsistencyGroup == null) {
			// After this the consistency group id is never null, only empty, for instances built
			// here.
			fcConsistencyGroup="";
		}

		FlashCopy fc = new FlashCopy(id, name, srcLun, tgtLun);
		// Persistence is the inverse of the AutoDelete property: a mapping that deletes itself
		// when done is not persistent.
		fc.setPersistent(!(CIMService.getBooleanValue(cin, "AutoDelete")));
		fc.setStartTime(CIMService.getStringValue(cin, "StartTime"));
		fc.setFinishTime(CIMService.getStringValue(cin, "WhenSynced"));
		fc.setState(CIMService.getIntValue(cin, "SyncState"));

		fc.setConsistencyGroupId(fcConsistencyGroup);
		fc.setConsistencyGroupName(CIMService.getStringValue(cin,"SynchronizedSetName"));
		fc.setCimObjectPath(cin.getObjectPath());
		fc.setCopGroup(CIMService.getCOPValue(cin, "SynchronizedSet"));

		return fc;
	}

	@Override
	public String toString() {
		String info = "FlashCopy " + _sourceLun.getName() + ", " + _sourceLun.getDevid() + "<=>" + _targetLun.getName() + ", " + _targetLun.getDevid();
		// The group is shown only when its id has non-blank text, and the change-volume marker
		// only when the target Lun is a change volume.
		if (consistencyGroupId != null && !(consistencyGroupId.trim().equals("")))
			info += " consistency group: " + consistencyGroupId;
		if (_targetLun.isChangeVolume())
			info += " changevolume";

		return info;
	}

	@Override
	public boolean equals(Object o) {


		// Two flash copies with the same source and target Luns are equal even if their ids, names
		// or states differ.
		if (o == null || !(o instanceof FlashCopy) )
			return false;

		FlashCopy rc = (FlashCopy) o;
		return getSourceLun().equals(rc.getSourceLun()) &&
		getTargetLun().equals(rc.getTargetLun());
	}

}
