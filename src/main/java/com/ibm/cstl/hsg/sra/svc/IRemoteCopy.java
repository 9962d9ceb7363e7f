/*
 * Declares how callers read and update one remote-copy relationship: its id, name and type, and
 * the ids and names of its source, target, master and auxiliary clusters. It also gives peer
 * lookups by a cluster id, the primary side, copy-mode flags and the native state. It carries
 * mutable result state as well: an error code, a set of warning codes that clearWarning empties, a
 * progress value and a freeze time. It also exposes the relationship's CIM object path.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.util.Set;

import org.sblim.wbem.cim.CIMObjectPath;

public interface IRemoteCopy {
    public String getId();
    public String getName();
    public int getType();
    public String getSourceClusterId();
    public String getTargetClusterId();
    public String getMasterClusterId();
    public String getAuxClusterId();
    public String getSourceClusterName();
    public String getTargetClusterName();
    public String getMasterClusterName();
    public String getAuxClusterName();
    public String getPeerClusterId(String clusterId);
    public String getPeerClusterName(String clusterId); 
    public int    getPrimary();
    public boolean isCyclingMode();
    public boolean isGlobalMirror();
    public boolean isMetroMirror();
    public int  getNativeState();
    public void setErrorCode(int errorCode);
    public int getErrorCode();
    public void addWarning(int warning);
    public Set<Integer> getWarnings();
    public void setProgress(int progress);
    public void clearWarning();
    public int getProgress();
    public void setFreezeTime(String freezeTime);
    public String getFreezeTime();
    public CIMObjectPath getCIMObjectPath();
}
