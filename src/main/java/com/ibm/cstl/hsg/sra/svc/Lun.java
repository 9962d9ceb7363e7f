/*
 * Holds one storage volume's attributes, keyed by cluster id and device id, and getLun builds it
 * from a CIM instance. The constructor upper-cases the device id and fixes the combined id from
 * it. equals ignores case on both parts and hashCode upper-cases them to match, while compareTo
 * compares the joined strings as they are. Setters store values as given unless noted, and
 * setCimObjectPath rewrites concise-volume paths into a full storage-volume path. clone copies
 * only the identity and part of the state.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMValue;

public class Lun implements Comparable<Lun> {

    private String        devid;
    private String        clusterId;
    /**
     * Exposed as getVolgrps and setVolgrps. The setter keeps the caller's set itself, so later
     * changes to that set show here.
     */
    private Set<String>   hosts = new HashSet<String>();
    private Set<String>   wwpns = new HashSet<String>();
    private String        name;
    private BigInteger    capacity;
    private CIMObjectPath cimObjectPath;
    private String        iogroup;
    private String        wwn;
    private String        id;                // clusterid-devid
    private int            slot;
    private int            copyCount;
    private String         preferredNodeId;
    private String         mdiskgrpIds;
    /**
     * Set only through their setters; getLun fills mdiskgrpIds from PoolID but leaves these
     * per-copy ids null.
     */
    private String         Copy0MdiskgrpId;
    private String         Copy1MdiskgrpId;
    /**
     * Empty until setVolumeId, which substitutes the device id for a null or empty value.
     */
    private String        volumeId = ""; 
    private int           haType;
    private String        RCGroupId = "";
    private String        volFunction = "";

    // Error code
    private int errorCode = 0;
    
    private boolean changeVolume = false;

    /**
     * getLun leaves the peer fields null; only their setters fill them.
     */
    private String peerLunDevId = null;
    private String peerLunDevWWN = null;
    
    public Lun(String clusterId, String deviceId) {
        this.setDevid(deviceId);
        this.clusterId = clusterId;
        // Built after setDevid, so ("c1", "abc") gives devid "ABC" and id "c1-ABC". Later setDevid
        // calls leave this id unchanged.
        this.id = clusterId + "-" + this.devid;
    }
    
    public String getVolFunction() {
		return volFunction;
	}

	public void setVolFunction(String volFunction) {
		// Null becomes an empty string, so with the "" initial value getVolFunction never returns
		// null; setRCGroupId does the same.
		if (volFunction == null) {
			volFunction = "";
		}
		this.volFunction = volFunction;
	}
 
    public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		if (volumeId == null || volumeId.isEmpty()) {
			volumeId = devid;
		}
		this.volumeId = volumeId;
	}	
	
	public String getRCGroupId() {
		return RCGroupId;
	}

	public void setRCGroupId(String rcGroupId) {
		if (rcGroupId == null) {
			rcGroupId = "";
		}
		this.RCGroupId = rcGroupId;
	}	
	
	public int getHaType() {
		return haType;
	}

	public void setHaType(int haType) {
		this.haType = haType;
	}

	public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        // The device id must be non-null. Upper-casing it lets equals and hashCode match ids that
        // differ only in case.
        this.devid = devid.toUpperCase();
    }

    public String getClusterId() {
        return clusterId;
    }

    public Set<String> getVolgrps() {
        return hosts;
    }

    public void setVolgrps(Set<String> volgrps) {
        this.hosts = volgrps;
    }

    public Set<String> getWwpns() {
        return wwpns;
    }

    public void setWwpns(Set<String> wwpns) {
        this.wwpns = wwpns;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWWN() {
        return wwn;
    }

    public void setWWN(String uuid) {
        wwn = uuid;
    }

    public String getId() {
        return id;
    }

    public BigInteger getCapacity() {
        return capacity;
    }

    public void setCapacity(BigInteger capacity) {
        this.capacity = capacity;
    }

    public CIMObjectPath getCimObjectPath() {
        return cimObjectPath;
    }

    public void setCimObjectPath(CIMObjectPath cimObjectPath) 
    {
        	// The path must be non-null. A path naming IBMTSSVC_ConciseVolume is replaced by an
        	// IBMTSSVC_StorageVolume path in namespace root/ibm, keyed by this volume's device id
        	// and cluster id, so both must already be set. Any other path is stored unchanged.
        	if (cimObjectPath.toString().contains("IBMTSSVC_ConciseVolume"))
            {
    			CIMObjectPath m_cimObjectPath = new CIMObjectPath("IBMTSSVC_StorageVolume");
    			m_cimObjectPath.addKey("CreationClassName", new CIMValue("IBMTSSVC_StorageVolume"));
    			m_cimObjectPath.addKey("DeviceID", new CIMValue(devid.toString()));
    			m_cimObjectPath.addKey("SystemCreationClassName", new CIMValue("IBMTSSVC_IOGroup"));
    			m_cimObjectPath.addKey("SystemName", new CIMValue(clusterId.toString()));
    			m_cimObjectPath.setNameSpace("root/ibm");
    			this.cimObjectPath = m_cimObjectPath;
            }
            else
            {
            	this.cimObjectPath = cimObjectPath;
            }
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public boolean isChangeVolume() {
    	return changeVolume;
    }
    
    public void setChangeVolume(boolean changeVolume) {
    	this.changeVolume = changeVolume;
    }
    
    public String getIogroup() {
        return iogroup;
    }

    public void setIogroup(String iogroup) {
        this.iogroup = iogroup;
    }

    public String getPeerLunDevid() {
    	return this.peerLunDevId;
    }
    
    public void setPeerLunDevId(String peerLun) {
    	this.peerLunDevId = peerLun;
    }
    
    public String getPeerLunWWN() {
    	return this.peerLunDevWWN;
    }
    
    public void setPeerLunDevWWN(String peerLunDevWWN) {
    	this.peerLunDevWWN = peerLunDevWWN;
    }
    
    @Override
    public String toString() {
    	return devid;
    }

    public static Lun getLun(CIMInstance cin)
    {
        // When SystemName is absent, the cluster id is derived from the Cluster property: its
        // first colon-separated part plus ":0", so "c1:c2" gives "c1:0".
        String clusterId = CIMService.getStringValue(cin, "SystemName");
    	if (clusterId == null) {
    		String clusters = CIMService.getStringValue(cin, "Cluster");
    		clusterId = clusters.split(":")[0]+":0";
    	}
        String deviceId = CIMService.getStringValue(cin, "DeviceID");
        Lun lun = new Lun(clusterId, deviceId);
        lun.setCapacity(CIMService.getBigIntValue(cin, "NumberOfBlocks", 0));
        lun.setWWN(CIMService.getStringValue(cin, "UniqueID"));
        lun.setName(CIMService.getStringValue(cin, "ElementName"));
        lun.setIogroup(CIMService.getStringValue(cin, "GroupID"));
        // The constructor has already set the device and cluster ids, so a concise-volume path can
        // be rebuilt from them here.
        lun.setCimObjectPath(cin.getObjectPath());
        lun.setPreferredNodeId(CIMService.getStringValue(cin,"PreferredNode"));
        lun.setCopyCount(CIMService.getIntValue(cin,"CopyCount"));
        lun.setMdiskgrpIds(CIMService.getStringValue(cin,"PoolID"));
        lun.setVolumeId(CIMService.getStringValue(cin, "VolumeId"));
        lun.setHaType(CIMService.getIntValue(cin, "HAType"));
        lun.setRCGroupId(CIMService.getStringValue(cin, "RCGroupId"));
        lun.setVolFunction(CIMService.getStringValue(cin, "Function"));
        return lun;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Lun)) {
            return false;
        } else {
            Lun lun = (Lun)obj;
            return this.getClusterId().equalsIgnoreCase(lun.getClusterId()) &&
                this.getDevid().equalsIgnoreCase(lun.getDevid());
        }
    }

    @Override
    public int compareTo(Lun o) {
        // A null argument returns 1. Otherwise the joined cluster and device ids are compared as
        // plain strings, cluster id first.
        if (o == null || !(o instanceof Lun)) {
            return 1;
        } else {
            return (this.getClusterId() + "-" + this.getDevid()).compareTo(
                o.getClusterId() + "-" + o.getDevid());
        }
    }

    @Override
    public int hashCode() {
        // Upper-cased, as equals ignores case.
        return ("LUN" + this.getClusterId() + "-" + this.getDevid()).toUpperCase().hashCode();
    }

    @Override
    public Lun clone() {
        // Copies only cluster id, device id, WWN, name, capacity, I/O group, change flag and CIM
        // path; the other fields take their defaults. The source's CIM path must be set, since
        // setCimObjectPath reads it.
        Lun lun = new Lun(this.clusterId, this.devid);
        lun.setWWN(this.wwn);
        lun.setName(this.name);
        lun.setCapacity(this.capacity);
        lun.setIogroup(this.iogroup);
        lun.setChangeVolume(this.changeVolume);
        lun.setCimObjectPath(this.cimObjectPath);

        return lun;
    }

	public void setPreferredNodeId(String preferredNodeId) {
		this.preferredNodeId = preferredNodeId;
	}

	public String getPreferredNodeId() {
		return preferredNodeId;
	}
	
	public void setCopyCount(int copyCount) {
		this.copyCount = copyCount;
	}
	
	public int getCopyCount() {
		return copyCount;
	}

	public void setMdiskgrpIds(String mdiskgrpIds) {
		this.mdiskgrpIds = mdiskgrpIds;
	}

	public String getMdiskgrpIds() {
		return mdiskgrpIds;
	}

	public void setCopy0MdiskgrpId(String Copy0MdiskgrpId) {
		this.Copy0MdiskgrpId = Copy0MdiskgrpId;
	}

	public String getCopy0MdiskgrpId() {
		return this.Copy0MdiskgrpId;
	}

	public void setCopy1MdiskgrpId(String Copy1MdiskgrpId) {
		this.Copy1MdiskgrpId = Copy1MdiskgrpId;
	}
	
	public String getCopy1MdiskgrpId() {
		return this.Copy1MdiskgrpId;
	}
	
    public void setErrorCode(int errorCode) {
    	this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
   	    return this.errorCode;
    }

}
