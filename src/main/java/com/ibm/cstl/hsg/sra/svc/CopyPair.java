package com.ibm.cstl.hsg.sra.svc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds information about a replication relationship (pair) between two luns.
 * <p>
 * This will determine basic status of a pair between the two storage boxes.
 * <p>
 */
public class CopyPair implements Comparable<CopyPair>{

    /**
     * Type codes are not in declaration order. compareTo only orders pairs that share the same
     * type.
     */
    public static final int COPY_TYPE_MM = 3;
    public static final int COPY_TYPE_GM = 2;
    public static final int COPY_TYPE_MGM = 0;
    public static final int COPY_TYPE_FC = 1;
    public static final int COPY_TYPE_UNKNOWN = -1;

    protected Lun _sourceLun = null;
    protected Lun _targetLun = null;

    protected String id;
    protected String name;
    /**
     * Stays null until set or read; getStartTime then fills it in with the current time.
     */
    protected String startTime = null;
    protected String finishTime = null;
    protected String consistencyGroupId = null;
    protected String consistencyGroupName = null;

    protected String clusterId;
    protected int _copyType;

    protected int progress = 0;

    /**
     * Creates a CopyPair with the given id and name.
     * <p>
     * @param id - id of the copy pair
     * @param name - name of the copy pair
     */
    public CopyPair(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns the copy pairs id.
     * <p>
     * @return id - specified id of copy pair
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    
    
    public Lun getSourceLun() {
        return _sourceLun;
    }

    public void setSourceLun(Lun _sourceVol) {
        this._sourceLun = _sourceVol;
    }

    public Lun getTargetLun() {
        return _targetLun;
    }

    public void setTargetLun(Lun _targetVol) {
        this._targetLun = _targetVol;
    }

    public int getCopyType() {
        return _copyType;
    }

    public void setCopyType(int _copyType) {
        this._copyType = _copyType;
    }

    public String getStartTime() {
        // A null or blank value is replaced by the current local time and stored, so later calls
        // return that same value.
        if ((startTime == null) || startTime.trim().equals("")) {
            SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
            Date date = new Date();
            startTime = Dateformatter.format(date) + "T" + Timeformatter.format(date);
        }
        return startTime;
    }

    public void setStartTime(String startTime) {
        // A null argument keeps the existing value instead of clearing it.
        if (startTime == null) {
            return;
        }
        // Input is read as yyMMddHHmmss and stored as yyyy-MM-dd, 'T', HH:mm:ss.S. Parsing is
        // lenient by default, so out-of-range fields roll over; unparseable input falls back to
        // the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        SimpleDateFormat vsdfy = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat vsdft = new SimpleDateFormat("HH:mm:ss.S");
        try {
            Date date = sdf.parse(startTime);
            this.startTime = vsdfy.format(date) + "T" + vsdft.format(date);
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
            SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
            Date date = new Date();
            this.startTime = Dateformatter.format(date) + "T" + Timeformatter.format(date);
        }
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getConsistencyGroupId() {
        return consistencyGroupId;
    }

    public void setConsistencyGroupId(String consistencyGroupId) {
        this.consistencyGroupId = consistencyGroupId;
    }

    public String getConsistencyGroupName() {
        return consistencyGroupName;
    }

    public void setConsistencyGroupName(String consistencyGroupName) {
        this.consistencyGroupName = consistencyGroupName;
    }

    public boolean isInConsistencyGroup() {
        // A null or blank group name counts as not grouped, whatever consistencyGroupId holds.
        return (consistencyGroupName != null) && !consistencyGroupName.trim().equals("");
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Override Object.toString(). Will print out the copy type and source and
     * target devices. Prints the devid of the source and targer luns of this
     * mirror pair.
     */
    public String toString() {
        // Both luns must be set before this is called.
        return _copyType + ":" + _sourceLun.getDevid() + ":" + _targetLun.getDevid();
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof CopyPair)) return false;
        
        CopyPair rc = (CopyPair)o;
        
        // Equality depends only on Lun.equals of the source and target luns. Copy type, id and
        // name are ignored, and both luns must be non-null.
        return getSourceLun().equals(rc.getSourceLun()) &&
               getTargetLun().equals(rc.getTargetLun());
    }
    
    public int hashCode() {
        // Built from the luns alone, as equals compares them alone.
        return ("CopyPair" + "-" + getSourceLun().hashCode() + ":" + getTargetLun().hashCode()).hashCode();
    }
    
    public int compareTo(CopyPair o) {
        // A null argument sorts first; pairs of different copy types are ordered by copy type.
        if (o == null) {
            return 1;
        }
        if (_copyType != o.getCopyType()) {
            return Integer.compare(_copyType, o.getCopyType());
        }
        
        // Pairs of the same type are ordered by source lun first, then by target lun.
        int cmp = getSourceLun().compareTo(o.getSourceLun());
        
        if (cmp == 0) {
            cmp = getTargetLun().compareTo(o.getTargetLun());
        }
        
        return cmp;
    }
}
