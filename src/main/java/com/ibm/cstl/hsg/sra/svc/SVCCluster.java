package com.ibm.cstl.hsg.sra.svc;

/**
 * This class is used to keep the objects of installed SVC Clusters. 
 * It is a holder for one SVC Cluster.
 *
 */
public class SVCCluster
{

	/**
	 * One logger is shared by all instances.
	 */
	private static IBMLogger log = new IBMLogger("SVCCluster");
	
	private String name;
	/**
	 * Both constructors assign codeLevel, so this default is always replaced, even by null.
	 */
	private String codeLevel = "unknown";
	private String id; 
	
	// Feature flags of the cluster
	private boolean globalMirror = false;
	private boolean metroMirror = false;
	private boolean flashCopy = false;
	private boolean spaceEfficientVDisk = false;
	private boolean compressedVDisk = false;
	private boolean iSCSISupport = false;
	/**
	 * Stays null unless set by the four-argument constructor or setIP.
	 */
	private String IP;
	
	/**
	 * Leaves IP null. Use the four-argument form when the address is known.
	 */
	public SVCCluster(String id, String name, String codeLevel) {
		this.name = name;
		this.id = id;
		this.codeLevel = codeLevel;
	}
	
	public SVCCluster(String id, String name, String codeLevel, String IP) {
		this.name = name;
		this.id = id;
		this.codeLevel = codeLevel;
		this.IP = IP;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the codeLevel
	 */
	public String getCodeLevel()
	{
		return codeLevel;
	}

	/**
	 * @param codeLevel the codeLevel to set
	 */
	public void setCodeLevel(String codeLevel)
	{
		this.codeLevel = codeLevel;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
	/**
	 * @return the ip
	 */
	public String getIP()
	{
		return IP;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIP(String ip)
	{
		IP = ip;
	}

	/**
	 * @return the global mirror
	 */
	public boolean isGlobalMirrorEnabled()
	{
		return globalMirror;
	}

	/**
	 * @param globalMirror the global mirror flag to set
	 */
	public void setGlobalMirrorEnabled(boolean globalMirror)
	{
		// Each feature setter logs the cluster name, id and new value at info level before storing
		// it.
		log.printDebug("Array "+name+" "+id+" global mirror enabled: "+globalMirror,"info");
		this.globalMirror = globalMirror;
	}

	/**
	 * @return the metro mirror
	 */
	public boolean isMetroMirrorEnabled()
	{
		return metroMirror;
	}

	/**
	 * @param metroMirror the metro mirror flag to set
	 */
	public void setMetroMirrorEnabled(boolean metroMirror)
	{
		log.printDebug("Array "+name+" "+id+" metro mirror enabled: "+metroMirror,"info");
		this.metroMirror = metroMirror;
	}

	/**
	 * @return the flash copy flag
	 */
	public boolean isFlashCopyEnabled()
	{
		return flashCopy;
	}

	/**
	 * @param flashCopy the flash copy flag to set
	 */
	public void setFlashCopyEnabled(boolean flashCopy)
	{
		log.printDebug("Array "+name+" "+id+" flash copy enabled: "+flashCopy,"info");
		this.flashCopy = flashCopy;
	}
	
	/**
	 * @return the space efficient disk copy
	 */
	public boolean isSpaceEfficientVDiskEnabled()
	{
		return spaceEfficientVDisk;
	}

	/**
	 * @param spaceEfficientVDisk the space efficient vdisk flag to set
	 */
	public void setSpaceEfficientVDiskEnabled(boolean spaceEfficientVDisk)
	{
		log.printDebug("Array "+name+" "+id+" space efficient vdisk enabled: "+spaceEfficientVDisk,"info");
		this.spaceEfficientVDisk = spaceEfficientVDisk;
	}
	
	/**
	 * @return the compressed volume disk copy
	 */
	public boolean isCompressedVDiskEnabled()
	{
		return compressedVDisk;
	}

	/**
	 * @param compressedVDisk the compressed vdisk flag to set
	 */
	public void setCompressedVDiskEnabled(boolean compressedVDisk)
	{
		log.printDebug("Array "+name+" "+id+" compressed vdisk enabled: "+compressedVDisk,"info");
		this.compressedVDisk = compressedVDisk;
	}

	
	/**
	 * @return the iSCSI support
	 */
	public boolean isISCSISupportEnabled()
	{
		return iSCSISupport;
	}

	/**
	 * @param iSCSISupport the iSCSI support flag to set
	 */
	public void setISCSISupportEnabled(boolean iSCSISupport)
	{
		log.printDebug("Array "+name+" "+id+" ISCSI enabled: "+iSCSISupport,"info");
		this.iSCSISupport = iSCSISupport;
	}

	/**
	 * Clusters match by id, ignoring case, so "Cluster1" equals "CLUSTER1". The result is false
	 * whenever either id is null.
	 */
	@Override
	public boolean equals(Object o)
	{
		
		// The instanceof check also rejects null.
		if (o instanceof SVCCluster && id != null && ((SVCCluster)o).getId() != null)
			return id.equalsIgnoreCase(((SVCCluster)o).getId());
		return false;
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.toUpperCase().hashCode();
	}
	
}
