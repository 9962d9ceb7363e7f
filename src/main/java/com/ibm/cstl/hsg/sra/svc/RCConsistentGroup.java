/*
 * Holds one remote-copy consistency group: its ids, the master and auxiliary cluster ids and
 * names, its replication state, and the status fields (error code, warnings, progress) that a
 * sync-status query fills in and reports. getRCConsistentGroup builds a group from the properties
 * of a CIM instance. The primary value decides which of master and auxiliary is the source and
 * which is the target. setErrorCode keeps the valid flag in step with the error code. Implementing
 * IRemoteCopy lets state checks treat groups and single remote copies alike.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMObjectPath;

public class RCConsistentGroup implements IRemoteCopy
{
    /**
     * addRemoteCopy refuses entries the list already contains, but setRemoteCopies replaces the
     * list with no such check.
     */
    private List<RemoteCopy> remoteCopies;
    private String id;
    private String peerId;
    private String name;
    private String masterClusterId;
    private String auxClusterId;
    private String masterClusterName;
    private String auxClusterName;
    /**
     * The default here is 99; a group built from a CIM instance that lacks NativeState gets -1
     * instead.
     */
    private int nativeState;
    /**
     * 0 means the master cluster is the source, 1 means the auxiliary is; any other value, such as
     * the default -1, makes the source and target getters return null.
     */
    private int primary;
    private int cyclingMode;
    private boolean connected;
    private int copyType;
    private CIMObjectPath cimObjectPath;
    private boolean valid;
    private String freezeTime;
    /**
     * A TreeSet keeps the warning codes sorted and without duplicates, so adding 55555 twice
     * leaves one entry.
     */
    private Set<Integer> warnings;
    private int errorCode;
    private int progress;

    /**
     * A group starts invalid with error 77777 and becomes valid with error 0 only when an
     * auxiliary cluster id is given. For example, ids ("cg1", "cg1", "A", null) give an invalid
     * group with 77777, while ("cg1", "cg1", "A", "B") give a valid one with 0.
     */
    public RCConsistentGroup(final String id, final String name, final String masterClusterId, final String auxClusterId) {
        this.remoteCopies = new ArrayList<RemoteCopy>();
        this.nativeState = 99;
        this.primary = -1;
        this.cyclingMode = 0;
        this.connected = true;
        this.copyType = CopyPair.COPY_TYPE_MM;
        this.cimObjectPath = null;
        this.valid = false;
        this.freezeTime = null;
        this.warnings = new TreeSet<Integer>();
        this.errorCode = 77777;
        this.progress = 0;
        this.setId(id);
        this.setName(name);
        this.setMasterClusterId(masterClusterId);
        this.setAuxClusterId(auxClusterId);
        if (auxClusterId != null) {
            this.errorCode = 0;
            this.valid = true;
        }
    }

    @Override
    public int getType() {
        return RemoteCopyStatus.TYPE_CONSISTENCY_GROUP;
    }

    public void addRemoteCopy(final RemoteCopy remoteCopy) {
        if (!this.remoteCopies.contains(remoteCopy)) {
            this.remoteCopies.add(remoteCopy);
        }
    }

    public void removeRemoteCopy(final RemoteCopy remoteCopy) {
        if (this.remoteCopies.contains(remoteCopy)) {
            this.remoteCopies.remove(remoteCopy);
        }
    }

    public List<RemoteCopy> getRemoteCopies() {
        return this.remoteCopies;
    }

    public void setRemoteCopies(final List<RemoteCopy> remoteCopies) {
        this.remoteCopies = remoteCopies;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getMasterClusterId() {
        return this.masterClusterId;
    }

    public void setMasterClusterId(final String masterClusterId) {
        this.masterClusterId = masterClusterId;
    }

    @Override
    public String getAuxClusterId() {
        return this.auxClusterId;
    }

    public void setAuxClusterId(final String auxClusterId) {
        this.auxClusterId = auxClusterId;
    }

    @Override
    public int getNativeState() {
        return this.nativeState;
    }

    public void setNativeState(final int nativeState) {
        this.nativeState = nativeState;
    }

    /**
     * With primary 1, the source is the auxiliary id; with primary 0, it is the master id.
     */
    @Override
    public String getSourceClusterId() {
        if (this.primary == 0) {
            return this.masterClusterId;
        }
        if (this.primary == 1) {
            return this.auxClusterId;
        }
        return null;
    }

    @Override
    public String getTargetClusterId() {
        if (this.primary == 1) {
            return this.masterClusterId;
        }
        if (this.primary == 0) {
            return this.auxClusterId;
        }
        return null;
    }

    @Override
    public String getSourceClusterName() {
        if (this.primary == 0) {
            return this.masterClusterName;
        }
        if (this.primary == 1) {
            return this.auxClusterName;
        }
        return null;
    }

    @Override
    public String getTargetClusterName() {
        if (this.primary == 1) {
            return this.masterClusterName;
        }
        if (this.primary == 0) {
            return this.auxClusterName;
        }
        return null;
    }

    @Override
    public String getMasterClusterName() {
        return this.masterClusterName;
    }

    public void setMasterClusterName(final String masterClusterName) {
        this.masterClusterName = masterClusterName;
    }

    @Override
    public String getAuxClusterName() {
        return this.auxClusterName;
    }

    /**
     * The comparison ignores case and checks the master first, so an id equal to both returns the
     * auxiliary; an id matching neither returns null.
     */
    @Override
    public String getPeerClusterId(final String arrayId) {
        if (arrayId.equalsIgnoreCase(this.masterClusterId)) {
            return this.auxClusterId;
        }
        if (arrayId.equalsIgnoreCase(this.auxClusterId)) {
            return this.masterClusterId;
        }
        return null;
    }

    @Override
    public String getPeerClusterName(final String arrayId) {
        if (arrayId.equalsIgnoreCase(this.masterClusterId)) {
            return this.auxClusterName;
        }
        if (arrayId.equalsIgnoreCase(this.auxClusterId)) {
            return this.masterClusterName;
        }
        return null;
    }

    public void setAuxClusterName(final String auxClusterName) {
        this.auxClusterName = auxClusterName;
    }

    @Override
    public String getFreezeTime() {
        return this.freezeTime;
    }

    @Override
    public void setFreezeTime(final String freezeTime) {
        this.freezeTime = freezeTime;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public void setProgress(final int progress) {
        this.progress = progress;
    }

    @Override
    public int getPrimary() {
        return this.primary;
    }

    public void setPrimary(final int primary) {
        this.primary = primary;
    }

    public String getPeerId() {
        return this.peerId;
    }

    public void setPeerId(final String peerId) {
        this.peerId = peerId;
    }

    public int getCopyType() {
        return this.copyType;
    }

    @Override
    public boolean isMetroMirror() {
        return this.copyType == CopyPair.COPY_TYPE_MM;
    }

    @Override
    public boolean isGlobalMirror() {
        return this.copyType == CopyPair.COPY_TYPE_GM;
    }

    /**
     * This is the same test as isGlobalMirror; both read only copyType.
     */
    public boolean isAsync() {
        return this.copyType == CopyPair.COPY_TYPE_GM;
    }

    public int getCyclingMode() {
        return this.cyclingMode;
    }

    @Override
    public boolean isCyclingMode() {
        // Only a cycling mode of exactly 1 counts; the default 0 and any other value do not.
        return this.cyclingMode == 1;
    }

    public void setCyclingMode(final int cyclingMode) {
        this.cyclingMode = cyclingMode;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * An error code of 0 makes the group valid and any other code makes it invalid, which is why a
     * nonzero code set during a state check turns the group into an Error element. The constructor
     * sets its fields directly instead of calling this.
     */
    @Override
    public void setErrorCode(final int errorCode) {
        if (errorCode != 0) {
            this.valid = false;
        }
        else {
            this.valid = true;
        }
        this.errorCode = errorCode;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    public void setCopyType(final int copyType) {
        this.copyType = copyType;
    }

    @Override
    public CIMObjectPath getCIMObjectPath() {
        return this.cimObjectPath;
    }

    public void setCimObjectPath(final CIMObjectPath cimObjectPath) {
        this.cimObjectPath = cimObjectPath;
    }

    @Override
    public Set<Integer> getWarnings() {
        return this.warnings;
    }

    @Override
    public void addWarning(final int warning) {
        this.warnings.add(warning);
    }

    @Override
    public void clearWarning() {
        this.warnings.clear();
    }

    /**
     * ElementName is used as both the id and the name. Validity follows from whether the
     * AuxiliaryID value passed to the constructor is non-null. Absent numeric properties fall back
     * to CyclingMode 0, Primary -1, NativeState -1 and the unknown copy type.
     */
    public static RCConsistentGroup getRCConsistentGroup(final CIMInstance cin) {
        final String id = CIMService.getStringValue(cin, "ElementName");
        final String masterId = CIMService.getStringValue(cin, "MasterID");
        final String auxId = CIMService.getStringValue(cin, "AuxiliaryID");
        final String masterName = CIMService.getStringValue(cin, "MasterName");
        final String auxName = CIMService.getStringValue(cin, "AuxiliaryName");
        final RCConsistentGroup rccg = new RCConsistentGroup(id, id, masterId, auxId);
        rccg.setCyclingMode(CIMService.getIntValue(cin, "CyclingMode", 0));
        rccg.setPrimary(CIMService.getIntValue(cin, "Primary", -1));
        rccg.setNativeState(CIMService.getIntValue(cin, "NativeState", -1));
        rccg.setConnected(CIMService.getBooleanValue(cin, "Connected"));
        rccg.setCopyType(CIMService.getIntValue(cin, "CopyType", CopyPair.COPY_TYPE_UNKNOWN));
        rccg.setFreezeTime(CIMService.getStringValue(cin, "FreezeTime"));
        rccg.setCimObjectPath(cin.getObjectPath());
        rccg.setMasterClusterName(masterName);
        rccg.setAuxClusterName(auxName);
        return rccg;
    }

    @Override
    public int hashCode() {
        // The hash combines the master id, the auxiliary id and the name, so two groups with the
        // same three values get the same hash; a null field appears as "null" in the string.
        return ("Consistent Group-" + this.masterClusterId + "-" + this.auxClusterId + "-" + this.name).hashCode();
    }
}
