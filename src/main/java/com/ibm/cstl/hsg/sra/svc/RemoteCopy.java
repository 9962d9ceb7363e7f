/*
 * Models a replication relationship between a master LUN and an auxiliary LUN that live on two
 * clusters. getRemoteCopy builds one from a CIM instance: it reads the properties, creates both
 * LUNs through the LUN constructor, and then fills in the cluster, state and progress fields. The
 * master and aux roles stay fixed. setPrimary derives the inherited source and target LUNs from
 * them, and the source and target cluster getters follow the same primary value. setErrorCode
 * keeps the validity flag in step with the error code, and the peer lookups map a given cluster id
 * to the other side of the pair.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.util.Set;
import java.util.TreeSet;

import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMObjectPath;

/**
 * Represents a remote copy of a LUN.
 *
 */
public class RemoteCopy extends CopyPair implements IRemoteCopy{

	/**
	 * Values for failoverState. Within this class the state only changes through setTestFailovered
	 * and setFailovered.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_TESTFAILOVERED = 1;
	public static final int STATE_FAILOVERED = 2;
	
	private RCConsistentGroup _consistentGroup = null;

	/**
	 * Starts false for the id-only constructor and true for the LUN constructor. setErrorCode and
	 * setValid can change it later.
	 */
	private boolean _valid = false;
	private int failoverState = STATE_NORMAL;
	
	private CIMObjectPath cop = null;

	// 0 = master is primary, 1 = aux is primary
	private int primary = 0;
	private int cyclingMode=0;
	/**
	 * Starts nonzero. Only the LUN constructor and setErrorCode(0) set it to zero.
	 */
	private int errorCode = 77777;

	/**
	 * Fixed roles taken from the constructor's src and tgt. The inherited _sourceLun and
	 * _targetLun are the direction-dependent view that setPrimary rebuilds from these two.
	 */
	private Lun masterLun=null;
	private Lun auxLun=null;

	private FlashCopy flashcopy = null;

	private String[] initiators = null;
	
	private String masterClusterId = null;
	private String auxClusterId = null;
	private String auxClusterName = null;
	private String masterClusterName = null;

	private boolean connected = true;

	/**
	 * Holds -1 until setStatus is called. getNativeState reports this value.
	 */
	private int status = -1;
	
	private String fcDevId=null;
	private String fcUuid=null;
	
	private String   freezeTime = null; 
	private String rcConsistencyId = "";
	
	/**
	 * A TreeSet keeps warning codes sorted with no duplicates. getWarnings hands back this same
	 * set, so changes a caller makes to it affect this copy.
	 */
	private Set<Integer> warnings = new TreeSet<Integer>();
	
	/**
	 * Leaves both LUNs null, so equals returns false against any object and toString prints
	 * null=null.
	 */
	public RemoteCopy(String clusterId, String id, String name) {
		super(id, name);

		setClusterId(clusterId);
	}

	/**
	 * src becomes both master and source, and its cluster id becomes this copy's cluster id, so
	 * src must not be null.
	 */
	public RemoteCopy(String id, String name, Lun src, Lun tgt, int copytype) {
		super(id, name);
		this._sourceLun = src;
		this._targetLun = tgt;
		
		masterLun = src;
		auxLun = tgt;
		
		setClusterId(src.getClusterId());
		setCopyType(copytype);
		errorCode = 0;
		_valid = true;
	}
	
	@Override
	public int getType() {
		return RemoteCopyStatus.TYPE_RELATIONSHIP;
	}

	public RCConsistentGroup getConsistentGroup() {
		return _consistentGroup;
	}

	public void setConsistentGroup(RCConsistentGroup consistentGroup) {
		this._consistentGroup = consistentGroup;
	}

	@Override
	public int getPrimary() {
		return primary;
	}
	
	@Override
	public boolean isMetroMirror() {
		return (getCopyType() == COPY_TYPE_MM);
	}
	
	@Override
	public boolean isGlobalMirror() {
		return (getCopyType() == COPY_TYPE_GM);
	}
	
	/**
	 * Example: primary 1 gives source = aux and target = master, and primary 0 gives the reverse.
	 * Any other value clears both LUNs, which makes equals return false.
	 */
	public void setPrimary(int primary) {
		this.primary = primary;
		if (primary == 1) {
			_sourceLun = auxLun;
			_targetLun = masterLun;
		} else if (primary == 0) {
			_sourceLun = masterLun;
			_targetLun = auxLun;
		} else {
			_sourceLun = null;
			_targetLun = null;
		}
	} 

	public int getCyclingMode() {
		return cyclingMode;
	}
	
	@Override
	public boolean isCyclingMode() {
		return (cyclingMode == 1);
	}
	
	public void setCyclingMode(int cyclingMode) {
		this.cyclingMode = cyclingMode;
	}
	
	@Override
	public CIMObjectPath getCIMObjectPath() {
		return cop;
	}
	
	public void setCIMObjectPath(CIMObjectPath cop) {
		this.cop = cop;
	}
	
	public boolean isValid() {
		return _valid;
	}
	
	public void setValid(boolean valid) {
		_valid = valid;
	}
	
	@Override
	public int getErrorCode() {
		return errorCode;
	}
	
	@Override
	public void setErrorCode(int errorCode) {
		// Any nonzero code marks the copy invalid. For example, setErrorCode(5) makes isValid
		// false and setErrorCode(0) makes it true. setValid can still change the flag on its own
		// afterward.
		if (errorCode != 0) {
			_valid = false;
		} else {
			_valid = true;
		}
		this.errorCode = errorCode;
	}

	/**
	 * Two copies are equal when their current source and target LUNs match. Because setPrimary
	 * swaps these, the same pair can compare differently after the primary changes. A copy
	 * without them (no primary, or built without LUNs) equals no copy.
	 */
	@Override
	public boolean equals(Object o) {
		// Only the source LUN is checked for null before comparing, and the target LUNs are
		// compared directly.
		if (o != null && o instanceof RemoteCopy && getSourceLun() != null) {
			RemoteCopy rc = (RemoteCopy)o;
			
			return (getSourceLun().equals(rc.getSourceLun()) && getTargetLun().equals(rc.getTargetLun()));
		} else {
			return false;
		}
	}
	
	public void setTestFailovered() {
		failoverState = STATE_TESTFAILOVERED;
	}
	
	public void setFailovered() {
		failoverState = STATE_FAILOVERED;
	}
	
	public boolean isTestFailovered() {
		return (failoverState == STATE_TESTFAILOVERED);
	}
	
	public boolean isFailovered() {
		return (failoverState == STATE_FAILOVERED);
	}
	
	public Lun getMasterLun() {
		return masterLun;
	}
	
	public Lun getAuxLun() {
		return auxLun;
	}

	@Override
	public int getNativeState() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public String getFreezeTime() {
		return freezeTime;
	}
	
	@Override
	public void setFreezeTime(String freezeTime) {
		this.freezeTime = freezeTime;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	@Override
	public String getMasterClusterId() {
		return masterClusterId;
	}
	
	public void setMasterClusterId(String masterCluster) {
		this.masterClusterId = masterCluster;
	}
	
	@Override
	public String getAuxClusterId() {
		return auxClusterId;
	}
	
	/**
	 * Compares arrayId case-insensitively against the master id first. If both ids match, the
	 * master branch wins and the aux id is returned. A null arrayId throws NullPointerException,
	 * and an id matching neither side gives null.
	 */
	@Override
	public String getPeerClusterId(String arrayId) {
		if (arrayId.equalsIgnoreCase(masterClusterId)) {
			return auxClusterId;
		} else if (arrayId.equalsIgnoreCase(auxClusterId)) {
			return masterClusterId;
		} else {
			return null;
		}
	}

	@Override
	public String getPeerClusterName(String arrayId) {
		if (arrayId.equalsIgnoreCase(masterClusterId)) {
			return auxClusterName;
		} else if (arrayId.equalsIgnoreCase(auxClusterId)) {
			return masterClusterName;
		} else {
			return null;
		}
	}
	
	/**
	 * Follows the same matching order as getPeerClusterId but returns the LUN on the opposite
	 * cluster.
	 */
	public Lun getPeerLun(String arrayId) {
		if (arrayId.equalsIgnoreCase(masterClusterId)) {
			return auxLun;
		} else if (arrayId.equalsIgnoreCase(auxClusterId)) {
			return masterLun;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the LUN on the cluster that arrayId names, not its peer.
	 */
	public Lun getLun(String arrayId) {
		if (arrayId.equalsIgnoreCase(masterClusterId)) {
			return masterLun;
		} else if (arrayId.equalsIgnoreCase(auxClusterId)) {
			return auxLun;
		} else {
			return null;
		}
	}
	
	public void setAuxClusterId(String auxCluster) {
		this.auxClusterId = auxCluster;
	}
	
	@Override
	public String getAuxClusterName() {
		return auxClusterName;
	}
	
	public void setAuxClusterName(String auxClusterName) {
		this.auxClusterName = auxClusterName;
	}

	@Override
	public String getMasterClusterName() {
		return masterClusterName;
	}
	
	public void setMasterClusterName(String masterClusterName) {
		this.masterClusterName = masterClusterName;
	}
	
	@Override
	public String getSourceClusterName() {
		// Mirrors setPrimary: primary 1 makes the aux cluster the source, 0 makes the master the
		// source, and any other value yields null.
		if (primary == 1) {
			return auxClusterName;
		} else if (primary == 0) {
			return masterClusterName;
		} else {
			return null;
		}
	}

	@Override
	public String getTargetClusterName() {
		// The inverse of getSourceClusterName. For example, primary 0 gives the aux cluster name
		// as the target.
		if (primary == 0) {
			return auxClusterName;
		} else if (primary == 1) {
			return masterClusterName;
		} else {
			return null;
		}
	}

	@Override
	public String getSourceClusterId() {
		if (primary == 1) {
			return auxClusterId;
		} else if (primary == 0) {
			return masterClusterId;
		} else {
			return null;
		}
	}
	
	@Override
	public String getTargetClusterId() {
		if (primary == 0) {
			return auxClusterId;
		} else if (primary == 1) {
			return masterClusterId;
		} else {
			return null;
		}
	}

	@Override
	public Set<Integer> getWarnings() {
		return warnings;
	}
	
	@Override
	public void addWarning(int warning) {
		warnings.add(warning);
	}
	
	@Override
	public void clearWarning() {
		warnings.clear();
	}
	

	public String getFcDevId() {
		return fcDevId;
	}

	public void setFcDevId(String fcDevId) {
		this.fcDevId = fcDevId;
	}

	public String getFcUuid() {
		return fcUuid;
	}

	public void setFcUuid(String fcUuid) {
		this.fcUuid = fcUuid;
	}
	
	public FlashCopy getFlashcopy() {
		return flashcopy;
	}
	
	public void setFlashcopy(FlashCopy flashcopy) {
		this.flashcopy = flashcopy;
	}
	
	public String[] getInitiators() {
		return initiators;
	}
	
	public void setInitiators(String[] initiators) {
		this.initiators = initiators;
	}

	public String getRCConsistencyId() {
		return rcConsistencyId;
	}

	public void setRCConsistencyId(String rcConsistencyId) {
		this.rcConsistencyId = rcConsistencyId;
	}
	
	public static RemoteCopy getRemoteCopy(CIMInstance cin) {
		// The SystemElement properties describe the master side and the SyncedElement properties
		// describe the aux side.
		String sysCluster = CIMService.getStringValue(cin, "SystemElementClusterID");
		String syncCluster = CIMService.getStringValue(cin, "SyncedElementClusterID");
		String sysClusterName = CIMService.getStringValue(cin, "SystemElementClusterName");
		String syncClusterName = CIMService.getStringValue(cin, "SyncedElementClusterName");
		String systemElementId = CIMService.getStringValue(cin, "SystemElementID");
		String syncElementId = CIMService.getStringValue(cin, "SyncedElementID");

		String id = CIMService.getStringValue(cin, "Name");
		String name = CIMService.getStringValue(cin, "ElementName");
		int copyType = CIMService.getIntValue(cin, "CopyType");
		int primary = CIMService.getIntValue(cin, "Primary");
		String consistentGroupName = CIMService.getStringValue(cin, "SynchronizedSetName");
		int status = CIMService.getIntValue(cin, "NativeState");
		
	    // The constructor sets master = source = the system-element LUN, takes the cluster id from
	    // sysCluster, and marks the copy valid with error code 0.
	    RemoteCopy rc = new RemoteCopy(id, 
	    		name, 
	    		new Lun(sysCluster, systemElementId),
	    		new Lun(syncCluster, syncElementId),
	    		copyType);
	    rc.setRCConsistencyId(CIMService.getStringValue(cin, "SynchronizedSetID"));
	    // The SynchronizedSetName property supplies both the consistency group id and its name.
	    rc.setConsistencyGroupId(consistentGroupName);
	    rc.setConsistencyGroupName(consistentGroupName);
	    // This must run after construction because it reads masterLun and auxLun. With Primary 1
	    // it swaps source and target so the synced-element LUN becomes the source.
	    rc.setPrimary(primary);
	    rc.setCIMObjectPath(cin.getObjectPath());
	    rc.setCyclingMode(CIMService.getIntValue(cin, "CyclingMode"));
	    rc.setStatus(status);		    
	    // The cluster ids and names are set only after setPrimary. setPrimary does not read them,
	    // but the source and target cluster getters and the peer lookups do.
	    rc.setMasterClusterId(sysCluster);
	    rc.setAuxClusterId(syncCluster);
	    rc.setMasterClusterName(sysClusterName);
	    rc.setAuxClusterName(syncClusterName);
	    rc.setConnected(CIMService.getBooleanValue(cin, "Connected"));
	    rc.setFreezeTime(CIMService.getStringValue(cin, "FreezeTime"));
	    rc.setProgress(CIMService.getIntValue(cin, "Progress"));
	    
	    return rc;
	}

	@Override
	public String toString() {
		// Prints the current source and target LUNs, so the output changes after setPrimary swaps
		// them. The group id is added only when a consistent group has been attached.
		String info  = "RemoteCopy:" + _sourceLun + "=" + _targetLun;
		if (_consistentGroup != null) {
			info += " consistency group: " + _consistentGroup.getId();
		}
		return info;
	}
}
