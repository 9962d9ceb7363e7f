package com.ibm.cstl.hsg.sra.svc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.sblim.wbem.cim.CIMArgument;
import org.sblim.wbem.cim.CIMDataType;
import org.sblim.wbem.cim.CIMException;
import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMNameSpace;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMProperty;
import org.sblim.wbem.cim.CIMValue;
import org.sblim.wbem.cim.UnsignedInt16;
import org.sblim.wbem.cim.UnsignedInt32;
import org.sblim.wbem.cim.UnsignedInt64;
import org.sblim.wbem.client.CIMClient;
import org.sblim.wbem.client.PasswordCredential;
import org.sblim.wbem.client.UserPrincipal;

public class CIMService {
	/**
	 * Storage-id key to protocol controller path. getMapSHID2SPC assigns a brand-new map here on
	 * each call, so a caller that kept the earlier map object keeps the earlier contents. For a
	 * hardware ID whose InstanceID is "pfx:stg-7", the key is "stg:7".
	 */
	public static Map<String, CIMObjectPath> mapSHID2SPC = new HashMap<String, CIMObjectPath>();
	/**
	 * Host id (the second dash-separated part of a hardware ID's InstanceID) to that hardware ID's
	 * instance path. queryInitiatorHostMap fills it and getLunSHIDMap reads it.
	 */
	public static Map<String, CIMObjectPath> mapHostSHID = new HashMap<String, CIMObjectPath>();
	/**
	 * Host id to protocol controller path. It is cleared and refilled together with mapSHID2SPC,
	 * and it is the fallback used when an initiator name has no direct storage-id entry.
	 */
	public static Map<String, CIMObjectPath> mapHostSPC = new HashMap<String, CIMObjectPath>();
	/**
	 * Initiator to host id. queryInitiatorHostMap decides whether to enumerate again only by
	 * whether this map is empty, so once it is filled the other initiator maps are not rebuilt by
	 * that method.
	 */
	public static Map<Initiator, String> mapInitiatorHost = new HashMap<Initiator, String>();
	/**
	 * Host id to the StorageID strings of that host's hardware IDs. When a host id appears in more
	 * than one hardware ID instance, the sets are merged.
	 */
	public static Map<String, Set<String>> mapHostInitiator = new HashMap<String, Set<String>>();
	/**
	 * FC port WWN or iSCSI name to host id. detachVolumeFromAllExceptLocal and attachVolumes use
	 * it when a name has no direct controller entry.
	 */
	public static Map<String, String> mapIqnWwpntoHost = new HashMap<String, String>();
	/**
	 * FC port WWN or iSCSI name to StorageID. The pre-6.3 branch of attachVolumes uses it to turn
	 * initiator names into the ids it sends to the manager.
	 */
	public static Map<String, String> mapIqnWwpnSHID = new HashMap<String, String>();
	
	/**
	 * Volume key to the set of host ids that see the volume. Each volume is stored under both its
	 * OID and its unique ID, and both keys point to one shared Set, so a host added through one
	 * key also shows under the other.
	 */
	public static Map<String, Set<String>> mapLunHost = new HashMap<String, Set<String>>();
	/**
	 * Volume key to the protocol controllers of the hosts mapped to it. getLunSHIDMap rebuilds it,
	 * and attach and detach read it to learn the volume's current mappings. Without that earlier
	 * call, lookups return null.
	 */
	public static Map<String, Set<CIMObjectPath>> mapLunSPC = new HashMap<String, Set<CIMObjectPath>>();
	/**
	 * Volume key to the hardware ID paths of the hosts mapped to it. getLunSHIDMap only adds to
	 * these sets. The pre-6.3 detach path reads them when no initiator list is given.
	 */
	public static Map<String, Set<CIMObjectPath>> mapLunSHID = new HashMap<String, Set<CIMObjectPath>>();

	/**
	 * I/O group name, with everything up to the first ':' removed, to its path. cacheIOGroup fills
	 * it and createVolume looks up its ioGroup argument here.
	 */
	public Map<String, CIMObjectPath> mapIOGroup = new HashMap<String, CIMObjectPath>();
	/**
	 * Pool InstanceID, with everything up to the first ':' removed, to the pool path. createVolume
	 * looks up its mdiskGroup argument here, so callers must pass ids in that stripped form.
	 */
	public Map<String, CIMObjectPath> mapMDiskGroup = new HashMap<String, CIMObjectPath>();
	// site info
	public Vector<String> vMdiskgrpsInSite1 = new Vector<String>();
	/**
	 * queryMdiskgrps fills both site lists from each pool's SiteId, "1" or "2", and appends
	 * without clearing them first. A second call therefore lists pools twice, which leaves the
	 * contains checks unchanged.
	 */
	public Vector<String> vMdiskgrpsInSite2 = new Vector<String>();
	
	Map<String, List<String>> hostScsiidsInUse = new HashMap<String, List<String>>();

	private static IBMLogger log = new IBMLogger("CIMService");

	/**
	 * Set once by the constructor. CloseCIMService closes it.
	 */
	private CIMClient cimClient = null;
	/**
	 * Reference taken from the Dependent property of the first hosted storage configuration
	 * service association. It stays null if that enumeration is empty, and every remote-copy,
	 * volume and flash-copy operation invokes methods on it.
	 */
	private CIMObjectPath copStorageConfigService = null;
	/**
	 * Object path of the first controller configuration service instance. exposePaths and
	 * hidePaths are invoked on it.
	 */
	private CIMObjectPath copControllerConfigService = null;
	
	// set by isCompressedVolumeSupported
	private static boolean checkCompressSupport = false;

	/** 
	 * 
	 *  Class Constructor - Get Connection and create required CIM Services 
	 *   Usage:  parm 		:type		:desc
	 *   address    :String  : address / IP of the cim object manager to connect 
	 *   port     :String  : port Number of the cim object manager to connect 
	 *   userName         :String  : username of the cim object manager to connect
	 *   password         :String  : password of the cim object manager to connect
	 */
	public CIMService(String address, String port, String userName, String password) throws SRAException {

		// createCIMClient only builds the client. The enumerations below are the first calls that
		// actually use the connection.
		cimClient = createCIMClient(address, port, userName, password);

		// The enumerated class is an association, so the service path is read from the Dependent
		// reference of its first instance rather than from the instance's own path.
		CIMObjectPath stgCop = new CIMObjectPath("IBMTSSVC_HostedStorageConfigurationService");
		Enumeration stgEn = cimClient.enumerateInstances(stgCop, false);
		if (stgEn.hasMoreElements()) {
			CIMInstance stgCin = (CIMInstance) stgEn.nextElement();
			copStorageConfigService = (CIMObjectPath) stgCin.getProperty("Dependent").getValue().getValue();
		}

		// Here the instance itself is the service, so its own object path is kept.
		Enumeration copConfigServiceEn = cimClient.enumerateInstances(
				new CIMObjectPath("IBMTSSVC_ControllerConfigurationService"), false);
		if (copConfigServiceEn.hasMoreElements()) {
			CIMInstance copConfigServiceCin = (CIMInstance) copConfigServiceEn.nextElement();
			copControllerConfigService = copConfigServiceCin.getObjectPath();
		}

		// Sets the static cimVersion that attachVolumes and getMapSHID2SPC branch on. It throws
		// the checked exception with a code when the manager is unreachable or rejects the login,
		// which aborts construction. The name and version it returns are dropped.
		getCimNameVersion();
		// Stores the result in the static flag that createVolume consults, so the last connected
		// instance decides it for all instances.
		isCompressedVolumeSupported(this.cimClient);
	}

	/**
	 * Only the client is closed. The static lookup maps keep their contents for other instances.
	 */
	public void CloseCIMService() {
		if (cimClient != null)
			cimClient.close();
	}

	private CIMClient createCIMClient(String address, String port, String userName, String password) {
		String addr = address;
		if (!address.startsWith("https://")) {
			addr = "https://" + address;
		}
		CIMNameSpace ns = new CIMNameSpace(addr, "/root/ibm");
		// A port string that is not a decimal integer makes Integer.parseInt throw
		// NumberFormatException here, before any connection is attempted.
		ns.setPort(Integer.parseInt(port));

		return new CIMClient(ns, new UserPrincipal(userName), new PasswordCredential(password));
	}

	/**
	 * Major.minor version of the object manager as a double. It is 5.1 until getCimNameVersion
	 * parses a reply; because it is static, the most recently constructed instance decides it for
	 * every instance.
	 */
	public static double cimVersion = 5.1;

	/** Check whether the Array exist in the system or not
	 * expects the cim class name and array id (cluster id)
	 * returns true if the array exist otherwise false
	 */
	private boolean isArrayExists(String cimClass, String arrayId) {
		// Scans every instance of the given class and compares its ID to arrayId, ignoring case.
		// The loop keeps going after a match. Any exception, including a connection failure, is
		// logged and reported as false, the same as not found.
		log.printDebug(cimClass, "verbose");
		try {
			log.printDebug("Checking if  Array [" + arrayId + "] exist.", "info", "isArrayExists");
			CIMObjectPath remClusCOP = new CIMObjectPath(cimClass);
			Enumeration<CIMInstance> remClusEn = cimClient.enumerateInstances(remClusCOP, false);
			String remoteArray = null;
			boolean foundRemoteArray = false;
			CIMInstance clusCin;
			// The loop records a match in a flag instead of returning, so it visits all instances
			// even after the array is found.
			while (remClusEn.hasMoreElements()) {
				clusCin = remClusEn.nextElement();
				remoteArray = CIMService.getStringValue(clusCin, "ID");
				if (remoteArray.compareToIgnoreCase(arrayId) == 0) {
					foundRemoteArray = true;
				}
			}
			log.printDebug("Found Array [" + foundRemoteArray + "] exist.", "info", "isArrayExists");
			return foundRemoteArray;
		} catch (Exception e) {
			log.printDebug("Failed to connect Array [" + arrayId + "] ", "info", "isArrayExists");
			IBMLogger.printStackTrace(e);
			return false;
		}

	}

	/** 
	 * Get the local Array/Cluster information
	 */

	public SVCCluster getSVCCluster() {

		// Only the first cluster instance is read. The result is null when there is none or when
		// anything inside the try fails.
		try {
			CIMObjectPath remClusCOP = new CIMObjectPath("IBMTSSVC_Cluster");
			Enumeration<CIMInstance> remClusEn = cimClient.enumerateInstances(remClusCOP, false);
			String id, name, codeLevel;
			CIMInstance clusCin;
			if (remClusEn.hasMoreElements()) {
				clusCin = remClusEn.nextElement();
				id = CIMService.getStringValue(clusCin, "ID");
				name = CIMService.getStringValue(clusCin, "ElementName");
				// A CodeLevel without '(' makes indexOf return -1, so the substring below throws.
				// The catch then turns that into a null result.
				codeLevel = CIMService.getStringValue(clusCin, "CodeLevel");
				// keep only the part before " (", e.g. "7.0.0.0 (build ...)" => "7.0.0.0"
				codeLevel = codeLevel.substring(0, codeLevel.indexOf('(') - 1);
				return new SVCCluster(id, name, codeLevel);
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		return null;
	}

	/** 
	 * Get the info of all peered clusters or arrays 
	 *  , id, name and IP
	 */
	public Vector<SVCCluster> getPeerClusters(String arrayId) {
		// Returns every remote-cluster entry except the one whose ID equals arrayId, ignoring
		// case. Code level is left empty for peers. On an exception the clusters gathered so far
		// are returned.
		log.printDebug("Querying peer arrays of array [" + arrayId + "]...", "info");
		Vector<SVCCluster> clusters = new Vector<SVCCluster>();

		try {
			CIMObjectPath remClusCOP = new CIMObjectPath("IBMTSSVC_RemoteCluster");
			Enumeration<CIMInstance> remClusEn = cimClient.enumerateInstances(remClusCOP, false);
			String id, name, ip;
			CIMInstance clusCin;
			while (remClusEn.hasMoreElements()) {
				clusCin = remClusEn.nextElement();
				id = CIMService.getStringValue(clusCin, "ID");
				// Skipping by id means the caller's own array is never reported as its own peer.
				if (arrayId.equalsIgnoreCase(id))
					continue;
				name = CIMService.getStringValue(clusCin, "ElementName");
				ip = CIMService.getStringValue(clusCin, "IP");
				clusters.add(new SVCCluster(id, name, "", ip));
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		log.printDebug("Query peer arrays of array [" + arrayId + "] complete.", "info");
		return clusters;
	}

	/** 
	 * Get Array/Cluster features
	 */
	public SVCCluster getClusterFeatures(SVCCluster cluster) {
		// Copies six feature flags onto the given cluster object and returns that same object.
		// With several feature instances the last one wins, and a missing property reads as false.
		log.printDebug("Querying cluster [" + cluster.getId() + "] features ...", "verbose");
		try {
			CIMObjectPath remClusCOP = new CIMObjectPath("IBMTSSVC_Features");
			Enumeration<CIMInstance> remClusEn = cimClient.enumerateInstances(remClusCOP, false);
			CIMInstance cin;
			while (remClusEn.hasMoreElements()) {
				cin = remClusEn.nextElement();
				cluster.setMetroMirrorEnabled(CIMService.getBooleanValue(cin, "RemoteCopy"));
				cluster.setGlobalMirrorEnabled(CIMService.getBooleanValue(cin, "GlobalMirror"));
				cluster.setFlashCopyEnabled(CIMService.getBooleanValue(cin, "FlashCopy"));
				cluster.setISCSISupportEnabled(CIMService.getBooleanValue(cin, "ISCSISupport"));
				cluster.setSpaceEfficientVDiskEnabled(CIMService.getBooleanValue(cin, "SpaceEfficientVDisks"));
				cluster.setCompressedVDiskEnabled(CIMService.getBooleanValue(cin, "CompressedVDisk"));
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		log.printDebug("Query cluster [" + cluster.getId() + "] features complete.", "verbose");
		return cluster;
	}

	/** check for is Remote Array or Peer Array exists
	 */
	public boolean isRemoteArrayExists(String arrayId, String peerArrayId) {
		// Only peerArrayId is searched in the remote-cluster class; arrayId plays no part in the
		// result.
		return isArrayExists("IBMTSSVC_RemoteCluster", peerArrayId);
	}

	/**
	 * Element 0 is true when a remote-cluster entry with peerArrayId exists, other than arrayId.
	 * Element 1 is true only when that entry's PartnershipStatus equals "fully_configured",
	 * ignoring case. For example, a status of "partially_configured" gives {true, false}, and no
	 * entry gives {false, false}.
	 */
	public boolean[] getRemoteConnectionStatus(String arrayId, String peerArrayId) {
		String cimClass = "IBMTSSVC_RemoteCluster";
		log.printDebug(cimClass, "verbose");
		boolean[] rcStatus = new boolean[2];
		rcStatus[0] = false;
		rcStatus[1] = false;
		try {
			CIMObjectPath remClusCOP = new CIMObjectPath(cimClass);
			Enumeration<CIMInstance> remClusEn = cimClient.enumerateInstances(remClusCOP, false);
			String remoteArray = null, status;
			CIMInstance clusCin;
			while (remClusEn.hasMoreElements()) {
				clusCin = remClusEn.nextElement();
				remoteArray = CIMService.getStringValue(clusCin, "ID");

				// Skips the local array's own entry before its status is read.
				if (arrayId.equalsIgnoreCase(remoteArray)) {
					continue;
				}

				status = CIMService.getStringValue(clusCin, "PartnershipStatus");
				if (remoteArray.compareToIgnoreCase(peerArrayId) == 0) {
					log.printDebug("Cluster [" + arrayId + "]=[" + peerArrayId + "] connection status " + status,
							"verbose");
					if (status.equalsIgnoreCase("fully_configured"))
						rcStatus[1] = true;
					else
						rcStatus[1] = false;
					rcStatus[0] = true;
				}
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		return rcStatus;
	}

	/** check whether the cluster exists or not
	 */
	public boolean isArrayExists(String arrayId) {
		return isArrayExists("IBMTSSVC_Cluster", arrayId);
	}

	/** Get the name and version of the CIM object manager
	 */
	public String[] getCimNameVersion() throws SRAException {
		// Requests only Version, ElementName and Description. A version "6.4.1" splits on dots
		// into "6","4","1" and becomes 6.4 in cimVersion. With a single part such as "7",
		// cimVersion keeps its previous value.
		int retVal = 0;
		try {
			log.printDebug("Enumerating CIM_ObjectManager", 6);
			// Verify that we can get a connection before doing any work
			CIMObjectPath conCOP = new CIMObjectPath("CIM_ObjectManager");
			Enumeration<CIMInstance> conEN = cimClient.enumerateInstances(conCOP, false, false, false, false,
					new String[] { "Version", "ElementName", "Description" });
			// Should only be one instance of this class
			if (conEN.hasMoreElements()) {
				CIMInstance ci = conEN.nextElement();
				String name = ci.getProperty("ElementName").getValue().getValue().toString();
				String cimVer = ci.getProperty("Version").getValue().getValue().toString();
				String[] cimVerNumbers = cimVer.split("[.]");
				// Needs at least two parts, because the double is built from exactly the first
				// two.
				if(cimVerNumbers.length >= 2)
					cimVersion = Double.parseDouble(cimVerNumbers[0] + "." + cimVerNumbers[1]);
				log.printDebug(name + " Version " + cimVer + "  " + cimVersion, "Info");
				return new String[] { name, cimVer };
			}
		} catch (CIMException ce) {
			IBMLogger.printStackTrace(ce);
			// The error id is checked in three independent ifs, so a later match overrides an
			// earlier one: a connection failure gives 2, an authentication failure 3, failed or
			// not-found 204.
			if (ce.getID().indexOf("CIM_ERR_FAILED") != -1 || ce.getID().indexOf("CIM_ERR_NOT_FOUND") != -1) {
				retVal = 204;
				log.printDebug("Error enumerating CIM_ObjectManager " + Integer.toString(retVal), "Error");
			}
			if (ce.getID().indexOf("EXT_ERR_UNABLE_TO_CONNECT") != -1) {
				retVal = 2;
				log.printDebug("Bad/Missing CIMOM address and/or port", "Error");
			}
			if (ce.getID().indexOf("EXT_ERR_AUTHENTICATION") != -1) {
				retVal = 3;
				log.printDebug("Invalid username and/or password", "Error");
			}
		} catch (Exception e) {
			// Any other exception becomes code 203.
			IBMLogger.printStackTrace(e);
			retVal = 203;
			log.printDebug("Error enumerating CIM_ObjectManager " + Integer.toString(retVal), "Error");
		}

		// A nonzero code becomes the checked exception. With no error and no instance, the method
		// returns two empty strings.
		if (retVal != 0)
			throw new SRAException(retVal, "");
		return new String[] { "", "" };
	}

	/** To get the Remote Copy Consistency group information
	 *  based on array id and role
	 */
	public Vector<RCConsistentGroup> getRCConsistentGroups(String arrayId, int role, Collection<String> groupIds) {
		// Looks up the requested groups in the synchronous class (type 0) and then in the
		// asynchronous class (type 1). Results follow the order of groupIds, and a group found in
		// both takes the synchronous entry.
		Vector<RCConsistentGroup> rccgs = new Vector<RCConsistentGroup>();
		Map<String, RCConsistentGroup> mapRccgs = getRCConsistentGroups(groupIds, 0, arrayId, role);
		Map<String, RCConsistentGroup> mapARccgs = getRCConsistentGroups(groupIds, 1, arrayId, role);
		// An id found in neither map is still returned, as a placeholder group that uses the id as
		// its name and has null clusters, so the caller receives one entry per requested id.
		for (Iterator<String> gidi = groupIds.iterator(); gidi.hasNext();) {
			String gid = gidi.next();
			if (mapRccgs.containsKey(gid))
				rccgs.add(mapRccgs.get(gid));
			else if (mapARccgs.containsKey(gid))
				rccgs.add(mapARccgs.get(gid));
			else
				rccgs.add(new RCConsistentGroup(gid, gid, null, null));
		}
		return rccgs;
	}

	public int stopRemoteCopy(CIMObjectPath copConsistGroup, boolean force, boolean allowAccess) {
		return stopRemoteCopy(cimClient, copStorageConfigService, copConsistGroup, force, allowAccess);
	}

	public int switchRemoteCopy(CIMObjectPath copConsistGroup) {
		return switchRemoteCopy(cimClient, copStorageConfigService, copConsistGroup);
	}
	
	/** Switch the copy direction through ModifySynchronization or ModifySynchronizedSet
	 */
	private static int switchRemoteCopy(CIMClient cimClient, CIMObjectPath copStorageConfigService, CIMObjectPath cop) {
		// Builds one ModifySynchronization, or ModifySynchronizedSet call, with Operation 32768
		// and Force always true. The reply value is parsed with Integer.parseInt, so a non-numeric
		// reply throws NumberFormatException.
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		log.printDebug("CIMService::switch RemoteCopy [" + cop + "] begin.", "verbose");

		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";

		// A path whose class name contains "StorageSynchronizedSet" is a consistency group, and it
		// needs the set method and the "SynchronizedSet" argument name. Any other path is treated
		// as a single relationship.
		if (clsName.contains("StorageSynchronizedSet")) {
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
		}

		CIMArgument ca_force = new CIMArgument("Force", new CIMValue(new Boolean(true), new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_op = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(32768),
				new CIMDataType(CIMDataType.UINT16)));
		CIMArgument ca_sync = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
		inParam.add(ca_op);
		inParam.add(ca_force);
		inParam.add(ca_sync);

		CIMValue cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		log.printDebug("CIMService::switch RemoteCopy return : [" + cop + "] " + cimVal.getValue().toString() , "verbose");
		return Integer.parseInt(cimVal.getValue().toString());
	}

	/**
	 * Sends Operation 3 with the caller's Force and AllowAccess. restartRemoteCopy and
	 * changeCyclingMode use the same code for their stop step.
	 */
	private static int stopRemoteCopy(CIMClient cimClient, CIMObjectPath copStorageConfigService, CIMObjectPath cop,
			boolean force, boolean allowAccess) {
		log.printDebug("Stopping remote copy [" + cop + "] force [" + force + "] allow acccess [" + allowAccess + "]",
				"verbose");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";

		if (clsName.contains("StorageSynchronizedSet")) {
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
		}

		CIMArgument ca_bool = new CIMArgument("Force", new CIMValue(new Boolean(force), new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_access = new CIMArgument("AllowAccess", new CIMValue(new Boolean(allowAccess),
				new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_op = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(3),
				new CIMDataType(CIMDataType.UINT16)));
		CIMArgument ca_sync = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));

		inParam.add(ca_op);
		inParam.add(ca_bool);
		inParam.add(ca_access);
		inParam.add(ca_sync);

		CIMValue cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		log.printDebug("CIMService::stopRemoteCopy return : [" + cop + "] " + cimVal.getValue().toString(), "verbose");
		return Integer.parseInt(cimVal.getValue().toString());
	}

	/** Stop and then start the remote copy relationship or consistency group
	 */
	public void restartRemoteCopy(CIMObjectPath cop) {
		restartRemoteCopy(cimClient, copStorageConfigService, cop);
	}

	/**
	 * Makes two invocations that share one argument vector. The first sends Operation 3 with
	 * AllowAccess false. The second removes those two arguments, adds Operation 4, and keeps the
	 * reference and Force true. Return codes are only logged, and the second call runs even if the
	 * first one failed.
	 */
	private static void restartRemoteCopy(CIMClient cimClient, CIMObjectPath copStorageConfigService, CIMObjectPath cop) {
		log.printDebug("restart remote copy [" + cop + "] begin", "verbose");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";

		if (clsName.contains("StorageSynchronizedSet")) {
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
		}

		CIMArgument ca_bool = new CIMArgument("Force", new CIMValue(new Boolean(true),
				new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_sync = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
		// The reference and Force are added first because they stay in inParam for both
		// invocations, while the Operation and AllowAccess arguments are swapped between the
		// calls.
		inParam.add(ca_sync);
		inParam.add(ca_bool);

		CIMArgument ca_access = new CIMArgument("AllowAccess", new CIMValue(new Boolean(false),
				new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_op = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(3),
				new CIMDataType(CIMDataType.UINT16)));
		inParam.add(ca_op);
		inParam.add(ca_access);

		log.printDebug("Stop RemoteCopy begin ...", "verbose");
		CIMValue cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		log.printDebug("Stop RemoteCopy return : [" + cop + "] " + cimVal.getValue().toString(), "verbose");
		// Removing AllowAccess keeps it out of the start call, which is sent with only the
		// reference, Force and the new Operation.
		inParam.remove(ca_access);
		inParam.remove(ca_op);

		log.printDebug("Start RemoteCopy begin ...", "verbose");
		ca_op = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(4),
				new CIMDataType(CIMDataType.UINT16)));
		inParam.add(ca_op);

		cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		log.printDebug("Start RemoteCopy return : [" + cop + "] " + cimVal.getValue().toString(), "verbose");
		log.printDebug("Restart RemoteCopy complete", "verbose");
	}

	
	public int enableCyclingMode(CIMObjectPath cop, boolean enable, boolean start) {
		return changeCyclingMode(cimClient, copStorageConfigService, cop, enable, start);
	}

	public int changeCyclingModeOnly(CIMObjectPath cop, boolean enable) {
		return changeCyclingModeOnly(cimClient, copStorageConfigService, cop, enable);
	}
	
	/** Stop the relationship, change its cycling mode and optionally start it again
	 */
	private static int changeCyclingMode(CIMClient cimClient, CIMObjectPath copStorageConfigService, CIMObjectPath cop,
			boolean enable, boolean start) {
		// Runs three steps in order: stop without force or access, set the cycling mode, then
		// optionally start with no direction and force true. A failed step is logged but does not
		// prevent the later steps. The result is the start code when start is true, otherwise the
		// code of the mode change.
		log.printDebug("CIMService::changeCyclingMode set cycling mode enabled: " + enable, "verbose");
		// The relationship is stopped first, and its result is only logged, so a relationship that
		// was already stopped still has its mode changed.
		int ret = stopRemoteCopy(cimClient, copStorageConfigService, cop, false, false);
		if (ret != 0)
			log.printDebug("Stop relationship Failed: " + ret, "Warn");
		else
			log.printDebug("Stop relationship succeeded: " + ret, "info");

		ret = changeCyclingModeOnly(cimClient, copStorageConfigService, cop, enable);
		if (ret != 0)
			log.printDebug("Remove relationship cyclingMode Failed: " + ret, "Warn");
		else
			log.printDebug("Remove relationship cyclingMode succeeded: " + ret, "info");

		if (start) {
			ret = startRemoteCopy(cimClient, copStorageConfigService, cop, null, true);
			if (ret != 0)
				log.printDebug("Start RemoteCopy Failed " + ret, "Error");
			else
				log.printDebug("Start RemoteCopy succeeded " + ret, "info");
		}

		return ret;
	}

	private static int changeCyclingModeOnly(CIMClient cimClient, CIMObjectPath copStorageConfigService,
			CIMObjectPath cop, boolean enable) {
		// enable maps to CyclingMode 1 and false maps to 0, sent as an unsigned 32-bit value.
		int cyclingmode = 0;
		if (enable)
			cyclingmode = 1;
		log.printDebug("Changing relationship [" + cop + "] cyclingMode enable: " + enable, "info");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";

		if (clsName.contains("StorageSynchronizedSet")) {
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
		}

		CIMArgument ca_cm = new CIMArgument("CyclingMode", new CIMValue(new UnsignedInt32(cyclingmode),
				new CIMDataType(CIMDataType.UINT32)));
		CIMArgument ca_sync = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
		inParam.add(ca_cm);
		inParam.add(ca_sync);

		CIMValue cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		int ret = Integer.parseInt(cimVal.toString());
		log.printDebug("Changing relationship [" + cop.toString() + " ] cyclingMode returned : " + ret, "info");
		return ret;
	}

	public int startRemoteCopy(CIMObjectPath copRemoteCopy, Boolean direction, boolean force) {
		return startRemoteCopy(cimClient, copStorageConfigService, copRemoteCopy, direction, force);
	}

	/**
	 * The optional Direction is sent only when the argument is not null. A reply of 4096 means a
	 * job was started, and the method polls it until it completes; the result is then reported as
	 * 0. Afterwards, if a direction was requested and the relationship's Primary does not match
	 * it, the method waits for synchronization and switches the direction.
	 */
	private static int startRemoteCopy(CIMClient cimClient, CIMObjectPath copStorageConfigService, CIMObjectPath cop,
			Boolean direction, boolean force) {
		log.printDebug("Starting remote copy [" + cop + "] force [" + force + "] direction [" + direction + "]",
				"verbose");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";
		if (clsName.contains("StorageSynchronizedSet")) {
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
		}
		CIMArgument ca_op = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(4),
				new CIMDataType(CIMDataType.UINT16)));
		CIMArgument ca_sync = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
		CIMArgument ca_force = new CIMArgument("Force", new CIMValue(new Boolean(force),
				new CIMDataType(CIMDataType.BOOLEAN)));
		if (direction != null) {
			CIMArgument ca_dir = new CIMArgument("Direction", new CIMValue(direction,
					new CIMDataType(CIMDataType.BOOLEAN)));
			inParam.add(ca_dir);
		}
		inParam.add(ca_op);
		inParam.add(ca_force);
		inParam.add(ca_sync);

		// The reply code is parsed from the CIMValue's own text, and a non-numeric reply throws
		// NumberFormatException.
		CIMValue cimVal = cimClient.invokeMethod(copStorageConfigService, method, inParam, outParam);
		int ret = Integer.parseInt(cimVal.toString());

		if (ret == 4096) {
			log.printDebug("RC Relationship started... waiting for job status...  ", "Info");
			// The job reference is read positionally from the first output argument.
			CIMObjectPath jCOP = (CIMObjectPath) outParam.get(0).getValue().getValue();
			CIMInstance jCIN;
			int percent = 0;
			// Polls PercentComplete back to back with no pause. A vanished job instance, or a
			// CIMException whose message is "CIM_ERR_NOT_FOUND", counts as finished. Any other
			// CIMException is swallowed and the loop polls again.
			do {
				try {
					jCIN = cimClient.getInstance(jCOP);
					if (jCIN == null) {
						percent = 100;
						break;
					}

					percent = Integer.parseInt(jCIN.getProperty("PercentComplete").getValue().getValue().toString()
							.toString());

				} catch (CIMException ce) {
					if (ce.getMessage().compareToIgnoreCase("CIM_ERR_NOT_FOUND") == 0) {
						log.printDebug("Job not present, assuming it started successfully.", "Info");
						percent = 100;
						break;
					}
				}
			} while (percent < 100);
			if (percent == 100)
				log.printDebug("Job started successfully...", "Info");

			ret = 0;
		} else {
			log.printDebug("Start remote copy returned: " + ret, "verbose");
		}

		// Primary is re-read after the start. For example, direction true with Primary 1, or
		// direction false with Primary 0, fails the match test, so the code waits for the copy to
		// synchronize and then switches it. Direction true with Primary 0 leaves it as is.
		CIMInstance cin = cimClient.getInstance(cop);
		int primary = CIMService.getIntValue(cin, "Primary");
		if (direction != null && !((direction && primary == 0) || (!direction && primary == 1))) {
			waitRCSynced(cimClient, cop);
			switchRemoteCopy(cimClient, copStorageConfigService, cop);
		}

		log.printDebug("CIMService::startRemoteCopy [" + cop + "] return: " + ret, "verbose");

		return ret;
	}

	/** To get the Remote Copy Consistency group information
	 *  based on consistsgroup id , array id and role
	 */
	public Map<String, RCConsistentGroup> getRCConsistentGroups(Collection<String> groupIds, int type, String arrayId,
			int role) {
		// Keeps only the consistency groups whose id is in groupIds. With a null arrayId every
		// matching group is kept. The role then decides whether a mismatch only adds a warning to
		// the group or drops the group.
		Map<String, RCConsistentGroup> mapRccgs = new HashMap<String, RCConsistentGroup>();
		String className = "IBMTSSVC_AsyncCopyStorageSynchronizedSet";
		// Type 0 selects the synchronous copy class, and any other type selects the asynchronous
		// one.
		if (type == 0) {
			className = "IBMTSSVC_SyncCopyStorageSynchronizedSet";
			log.printDebug("CIMService::getRCConsistentGroups() query asynchronize consistency groups", "verbose");
		} else
			log.printDebug("CIMService::getRCConsistentGroups() query synchronize consistency groups", "verbose");

		log.printDebug("CIMService::getRCConsistentGroups() " + className, "verbose");
		CIMObjectPath setCOP = new CIMObjectPath(className);
		CIMInstance cin;
		RCConsistentGroup rccg;
		Enumeration setEn = cimClient.enumerateInstances(setCOP, false);
		while (setEn.hasMoreElements()) {
			cin = (CIMInstance) setEn.nextElement();
			rccg = RCConsistentGroup.getRCConsistentGroup(cin);
			if (!groupIds.contains(rccg.getId()))
				continue;
			log.printDebug("Found consistency group [" + rccg.getId() + "]", "verbose");

			if (arrayId != null) {
				// For a source or target role, a group whose side does not match arrayId, or whose
				// direction is unknown (Primary below 0), is kept but flagged with warning 7669.
				if (role == Constant.ARRAY_ROLE_SOURCE || role == Constant.ARRAY_ROLE_TARGET) {
					if (rccg.getPrimary() >= 0) {
						boolean isSource = arrayId.equalsIgnoreCase(rccg.getSourceClusterId());
						boolean isTarget = arrayId.equalsIgnoreCase(rccg.getTargetClusterId());
						if (!((role == Constant.ARRAY_ROLE_SOURCE && isSource) || (role == Constant.ARRAY_ROLE_TARGET && isTarget))) {
							log.printDebug(
									"The array [" + arrayId + "] role ([" + (isSource ? "source" : " target")
											+ "]) of consistency group [" + rccg.getId() + "]  invalid, expect ["
											+ Constant.RoleNames[role] + "] ", "error");
							rccg.addWarning(7669);
						}
					} else {
						log.printDebug("The array [" + arrayId + "] role ([unknown]) of Consistency group ["
								+ rccg.getId() + "]  invalid, expect [" + Constant.RoleNames[role] + "] ", "error");
						rccg.addWarning(7669);
					}
				} else if (!(arrayId.equalsIgnoreCase(rccg.getMasterClusterId()) || arrayId.equalsIgnoreCase(rccg
						.getAuxClusterId()))) {
					// For any other role, a group is dropped unless arrayId is its master or aux
					// cluster.
					log.printDebug("The array [" + arrayId + "] is not for Consistency group [" + rccg.getId() + "]: ["
							+ rccg.getMasterClusterId() + "]=[" + rccg.getAuxClusterId() + "], ignore.", "error");
					rccg = null;
				}
			}
			if (rccg != null)
				mapRccgs.put(rccg.getId(), rccg);
		}
		return mapRccgs;
	}
	
	/** Detach Volume from all WWPNS except the local host wwpns.
	 *   
	 */
	public int detachVolumeFromAllExceptLocal(Lun lun, String[] localWwpns) {
		// Hides the volume from every host controller except those of the given initiators. This
		// relies on mapLunSPC having been filled by queryLunSHIDMap beforehand; without it,
		// nothing is detached and 0 is returned.
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		return detachVolumeFromAllExceptLocal(cimClient, copControllerConfigService, lun, localWwpns, outParam);
	}

	private static int detachVolumeFromAllExceptLocal(CIMClient cimClient, CIMObjectPath copCtrlr, Lun lun,
			String[] wwpns, Vector<CIMArgument> outParam) {
		log.printDebug("Detach Volumes begin", "trace");

		int retVal = 0;

		// The volume is identified by its WWN. The same string is the key into mapLunSPC, so that
		// map must have been keyed with the same form.
		String volumes[] = { lun.getWWN() };
		CIMArgument ca_devAcc = new CIMArgument("DeviceAccesses", new CIMValue(
				new UnsignedInt16[] { new UnsignedInt16(2) }, new CIMDataType(
						CIMDataType.UINT16_ARRAY)));
		CIMArgument ca_luNames = new CIMArgument("LuNames", new CIMValue(volumes, new CIMDataType(
				CIMDataType.STRING_ARRAY)));
		log.printDebug("ca_luNames: [" + ca_luNames.toString() + "]", "verbose");

		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		if (outParam == null)
			outParam = new Vector<CIMArgument>();
		else
			outParam.clear();

		Set<CIMObjectPath> pcwwpns = new HashSet<CIMObjectPath>();
		CIMObjectPath copPc;
		// This rebuilds mapSHID2SPC and mapHostSPC on every call. queryInitiatorHostMap then makes
		// sure the name-to-host fallback map has been loaded.
		Map<String, CIMObjectPath> mapSHID2SPC = getMapSHID2SPC(cimClient);
		// spcs is a copy of the set held in mapLunSPC, so removing the local controllers below
		// leaves them in that cache.
		Set<CIMObjectPath> spcs = mapLunSPC.get(volumes[0]) == null ? null
				: new HashSet<CIMObjectPath>(mapLunSPC.get(volumes[0]));
		queryInitiatorHostMap(cimClient);
		if (spcs != null) {
			log.printDebug("volume: [" + volumes[0] + "] SPC count: " + spcs.size(), "trivia");
			log.printDebug("SPCS: " + spcs.toString(), "trivia");
		}
		if(wwpns != null){
			for (int k = 0; k < wwpns.length; k++) {
				// Each local initiator is first looked up as a storage-id key. If that fails, the
				// lookup goes through its host id to that host's controller. An initiator found
				// neither way leaves the set unchanged.
				copPc = mapSHID2SPC.get(wwpns[k]);
				log.printDebug("["+wwpns[k]+"]SPC: " + copPc, "trivia");
				if (copPc == null) {
					// try on host id
					String hostId = mapIqnWwpntoHost.get(wwpns[k]);
					if (hostId != null) {
						copPc = mapHostSPC.get(hostId);
					}
				}
				// Removing the local host's controllers from the copied set is what keeps the
				// local mappings in place.
				if (copPc != null)
				if (spcs != null && spcs.contains(copPc))
					spcs.remove(copPc);
			}
		}
		pcwwpns = spcs;
		if (pcwwpns != null && !pcwwpns.isEmpty()) {
			CIMArgument ca_initPrts = null;
			Iterator<CIMObjectPath> ipcw = pcwwpns.iterator();
			while (ipcw.hasNext()) {
				inParam.clear();
				outParam.clear();
				ca_initPrts = null;
				ca_initPrts = new CIMArgument("ProtocolControllers", new CIMValue(new CIMObjectPath[] { ipcw.next() },
						new CIMDataType(CIMDataType.REFERENCE_ARRAY)));

				log.printDebug("ca_initPrts: [" + ca_initPrts.toString() + "]", "verbose");
				inParam.add(ca_initPrts);
				inParam.add(ca_devAcc);
				inParam.add(ca_luNames);
				// Calls hidePaths once per remaining controller. Only the last call's code is
				// returned, so an earlier failure is hidden when the final call succeeds.
				retVal = assignVolumeInternal(cimClient, copCtrlr, inParam, outParam, false);
			}
		} else {
			// An empty or missing controller set is not an error; the result stays 0.
			log.printDebug("Volume [" + volumes[0] + "] is not attached to any host, no detach action taken.", "info");
		}
		return retVal;
	}
	
	/** Attach Volume to all Host WWPNS 
	 *   
	 */
	public int attachVolume(String volume, String[] wwpns, boolean attach, Vector<CIMArgument> outParam) {
		// Exposes the volume to, or hides it from, the given initiators depending on attach.
		// outParam is cleared and reused for every call.
		return attachVolumes(cimClient, copControllerConfigService, volume, wwpns, attach, outParam);
	}

	/**
	 * Branches on cimVersion. From 6.3 on it works with protocol controllers, and below that with
	 * initiator port ids. The result is 0 when at least one expose or hide call returned 0;
	 * otherwise it is the last code seen, such as 38406 when there was nothing to attach.
	 */
	private static int attachVolumes(CIMClient cimClient, CIMObjectPath copCtrlr, String volume, String[] wwpns,
			boolean attach, Vector<CIMArgument> outParam) {
		log.printDebug("attachVolumes begin", "trace");

		int retVal = 0;
		int errVal = 1;
		boolean hostattach = false;

		CIMArgument ca_devAcc = new CIMArgument("DeviceAccesses", new CIMValue(new UnsignedInt16[] { new UnsignedInt16(
				2) }, new CIMDataType(CIMDataType.UINT16_ARRAY)));
		CIMArgument ca_luNames = new CIMArgument("LuNames", new CIMValue(new String[] { volume }, new CIMDataType(
				CIMDataType.STRING_ARRAY)));
		// Force is added only to expose calls.
		CIMArgument ca_force = new CIMArgument("Force", new CIMValue(new Boolean(true), new CIMDataType(
				CIMDataType.BOOLEAN)));
		log.printDebug("ca_luNames: [" + ca_luNames.toString() + "]", "verbose");

		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		if (outParam == null)
			outParam = new Vector<CIMArgument>();
		else
			outParam.clear();

		if (cimVersion >= 6.3) {
			Set<CIMObjectPath> pcwwpns = new HashSet<CIMObjectPath>();
			CIMObjectPath copPc;
			// Note that spcs here is the live set held in mapLunSPC, not a copy. This branch only
			// reads it.
			Map<String, CIMObjectPath> mapSHID2SPC = getMapSHID2SPC(cimClient);
			Set<CIMObjectPath> spcs = mapLunSPC.get(volume);
			if (spcs != null) {
				log.printDebug("volume: [" + volume + "] SPC count: " + spcs.size(), "trivia");
				log.printDebug("SPCS: " + spcs.toString(), "trivia");
			}
			// When attaching, each initiator's controller is looked up the same way the detach
			// path does it: as a storage id first, then through its host id. A controller that
			// already has the volume sets hostattach, and the others are queued for exposure.
			if (attach) {
				if(wwpns != null){
					queryInitiatorHostMap(cimClient);
					for (int k = 0; k < wwpns.length; k++) {
						copPc = mapSHID2SPC.get(wwpns[k]);
						log.printDebug("["+wwpns[k]+"]SPC: " + copPc, "trivia");
						if (copPc == null) {
							// try on host id
							String hostId = mapIqnWwpntoHost.get(wwpns[k]);
							if (hostId != null) {
								copPc = mapHostSPC.get(hostId);
							}
						}
						if (copPc != null) {
							if (spcs != null && spcs.contains(copPc))
								hostattach = true;
							else
								pcwwpns.add(copPc);
						}
					}
				}else{
					// Attaching with a null initiator list gives 38406. Since nothing is queued
					// and hostattach stays false, the same code is set again below.
					retVal = 38406;
					log.printDebug("Volume [" + volume + "] is not attached to any host, pcwwpns is empty.", "info");
				}
			} else
				pcwwpns = spcs;
			// When detaching, pcwwpns is the volume's full controller set from mapLunSPC, so the
			// volume is hidden from every host that sees it.
			if (pcwwpns != null && !pcwwpns.isEmpty()) {
				CIMArgument ca_initPrts = null;
				Iterator<CIMObjectPath> ipcw = pcwwpns.iterator();
				while (ipcw.hasNext()) {
					inParam.clear();
					outParam.clear();
					ca_initPrts = null;
					ca_initPrts = new CIMArgument("ProtocolControllers", new CIMValue(
							new CIMObjectPath[] { ipcw.next() }, new CIMDataType(CIMDataType.REFERENCE_ARRAY)));

					log.printDebug("ca_initPrts: [" + ca_initPrts.toString() + "]", "verbose");
					inParam.add(ca_initPrts);
					inParam.add(ca_devAcc);
					inParam.add(ca_luNames);
					if (attach)
						inParam.add(ca_force);

					retVal = assignVolumeInternal(cimClient, copCtrlr, inParam, outParam, attach);
					// errVal records that at least one call succeeded, so partial success returns
					// 0.
					if (retVal == 0)
						errVal = 0;
				}
			} else if (attach && !hostattach){
				// When every initiator already had the volume, hostattach is true and the result
				// stays 0. For example, two initiators whose controllers are both in spcs leave
				// pcwwpns empty and return 0.
				retVal = 38406;
				log.printDebug("Volume [" + volume + "] is not attached to any host, pcwwpns is empty.", "info");
			}
		} else {
			inParam.clear();
			outParam.clear();
			CIMArgument ca_initPrts = null;
			Set<String> stgIds = new HashSet<String>();
			// Pre-6.3 detach with no initiator list takes ids from the volume's hardware IDs.
			// InstanceID "pfx:stg-7" becomes "stg-7" after the prefix is cut, and then "stg:7".
			if (!attach && wwpns == null) {
				Set<CIMObjectPath> cops = mapLunSHID.get(volume);
				if (cops != null) {
					for (Iterator<CIMObjectPath> icop = cops.iterator(); icop.hasNext();) {
						String instanceId = CIMService.getStringValue(icop.next(), "InstanceID");
						instanceId = instanceId.substring(instanceId.indexOf(":") + 1);
						instanceId = instanceId.replace("-", ":");
						stgIds.add(instanceId);
					}
				}
				wwpns = stgIds.toArray(new String[0]);
			} else {
				// map initiator names (iqn/wwpn) to storage ids
				queryInitiatorHostMap(cimClient);
				for (int i = 0; i < wwpns.length; i++) {
					// A name that already appears as a StorageID value is kept as is. Other names
					// are translated through mapIqnWwpnSHID, and unknown names are dropped.
					if (!mapIqnWwpnSHID.containsValue(wwpns[i])) {
						String stgId = mapIqnWwpnSHID.get(wwpns[i]);
						if (stgId != null)
							stgIds.add(stgId);
					} else {
						stgIds.add(wwpns[i]);
					}
				}
				wwpns = stgIds.toArray(new String[0]);
			}
			// One expose or hide call per storage id.
			for (int i = 0; i < wwpns.length; i++) {
				inParam.clear();
				outParam.clear();
				ca_initPrts = new CIMArgument("InitiatorPortIDs", new CIMValue(new String[] { wwpns[i] },
						new CIMDataType(CIMDataType.STRING_ARRAY)));

				log.printDebug("ca_initPrts: [" + ca_initPrts.toString() + "]", "info", "attachVolumes");
				inParam.add(ca_initPrts);
				inParam.add(ca_devAcc);
				inParam.add(ca_luNames);
				if (attach)
					inParam.add(ca_force);

				retVal = assignVolumeInternal(cimClient, copCtrlr, inParam, outParam, attach);
				if (retVal == 0)
					errVal = 0;
			}
		}

		// errVal is 0 only if some call succeeded; otherwise the last code is returned.
		if (errVal == 0)
			return errVal;
		return retVal;
	}

	private static int assignVolumeInternal(CIMClient cimClient, CIMObjectPath copCtrlSvc, Vector<CIMArgument> inParam,
			Vector<CIMArgument> outParam, boolean assign) {
		int retVal = 0;
		if (outParam == null)
			outParam = new Vector<CIMArgument>();
		else
			outParam.clear();
		CIMValue cRetVal;
		String action = "exposePaths";
		// assign picks exposePaths, and false picks hidePaths. Both take the same argument vector.
		if (!assign)
			action = "hidePaths";
		log.printDebug("Util::assignVolumeInternal " + action + "()", "info");

		outParam.clear();
		// outParam is cleared before the call so that it holds only this call's outputs.
		cRetVal = cimClient.invokeMethod(copCtrlSvc, action, inParam, outParam);
		retVal = Integer.parseInt(cRetVal.toString());
		log.printDebug(action + "Volumes returned: " + retVal, "Info");

		return retVal;
	}

	private static Map<String, CIMObjectPath> getMapSHID2SPC(CIMClient cimClient) {
		// A new map is assigned on each call, so the isEmpty test below always passes and every
		// call re-enumerates the associations. Below version 6.3, both maps are returned empty.
		mapSHID2SPC = new HashMap<String, CIMObjectPath>();
		mapHostSPC.clear();
		if (cimVersion >= 6.3) {
			if (mapSHID2SPC.isEmpty()) {
				Enumeration enSHID2SPC;
				CIMInstance cinSHID2SPC;
				CIMObjectPath copSHID;
				CIMObjectPath copSPC;

				String ClassName = "IBMTSSVC_StorageHardwareIDToSPC";

				CIMObjectPath copSHID2SPC = new CIMObjectPath(ClassName);
				enSHID2SPC = cimClient.enumerateInstances(copSHID2SPC, false);
				while (enSHID2SPC.hasMoreElements()) {
					cinSHID2SPC = (CIMInstance) enSHID2SPC.nextElement();
					copSHID = (CIMObjectPath) cinSHID2SPC.getProperty("Antecedent").getValue().getValue();
					// Rows whose Antecedent has no InstanceID key are skipped.
					String instanceId = CIMService.getStringValue(copSHID.getKey("InstanceID"), null);
					if (instanceId != null) {
						String[] ids = instanceId.split("-");
						// For InstanceID "pfx:stg-7", ids is {"pfx:stg","7"}, which gives the key
						// "stg:7". The host id "7" is the key in mapHostSPC. A hardware ID with
						// the same host id overwrites the earlier controller.
						String stgid = ids[0].split(":")[1] + ":" + ids[1];
						copSPC = (CIMObjectPath) cinSHID2SPC.getProperty("Dependent").getValue().getValue();
						mapSHID2SPC.put(stgid, copSPC);
						mapHostSPC.put(ids[1], copSPC);
					}
				}
			}
		}
		return mapSHID2SPC;
	}

	public Map<String, Lun> queryVolumes(int keyType) {
		return queryVolumes(cimClient, keyType);
	}

	/**
	 * Builds a volume map keyed by DeviceID or UniqueID depending on keyType. Any other keyType
	 * gives an empty map. When two volumes share a key, the later one wins.
	 */
	private static Map<String, Lun> queryVolumes(CIMClient cimClient, int keyType) {
		CIMObjectPath vdCOP;
		Enumeration<CIMInstance> vdEn = null;
		try {
			log.printDebug("CIMUtil::IBMTSSVC_ConciseVolume", "Info");
			vdCOP = new CIMObjectPath("IBMTSSVC_ConciseVolume");
			// The concise class is tried first. The fallback on an invalid-class error uses the
			// full storage volume class.
			vdEn = cimClient.enumerateInstances(vdCOP, false);
		}catch (CIMException ce) {
			// Only an error ID beginning with CIM_ERR_INVALID_CLASS switches to
			// IBMTSSVC_StorageVolume; any other error is thrown on.
			if (ce.getID().indexOf("CIM_ERR_INVALID_CLASS") == 0){
				log.printDebug("IBMTSSVC_ConciseVolume not supported, try IBMTSSVC_StorageVolume", "Info");
				vdCOP = new CIMObjectPath("IBMTSSVC_StorageVolume");
				vdEn = cimClient.enumerateInstances(vdCOP, false);
			} else
				throw ce;
		}		
		CIMInstance vdCin;
		String devid, uuid;
		Map<String, Lun> mapLun = new HashMap<String, Lun>();
		Lun lun;
		while (vdEn.hasMoreElements()) {
			vdCin = vdEn.nextElement();
			devid = CIMService.getStringValue(vdCin, "DeviceID");
			uuid = CIMService.getStringValue(vdCin, "UniqueID");
			lun = Lun.getLun(vdCin);
			if (keyType == Constant.LUNMAP_KEY_DEVID)
				mapLun.put(devid, lun);
			else if (keyType == Constant.LUNMAP_KEY_UUID)
				mapLun.put(uuid, lun);
		}
		return mapLun;
	}

	/**
	 * Candidates are volumes with CopyCount 2 whose pool id reads "many". queryVolCopiesByVol then
	 * fills in each copy's pool, and filterStretchedLuns keeps only the volumes whose copies sit
	 * in different sites. A null or empty input still runs both queries and returns an empty map.
	 */
	public Map<String, Lun> queryStretchedLuns(Map<String, Lun> mapDevLuns) {

		Map<String, Lun> mapStretchedLuns = new HashMap<String, Lun>();
		if (mapDevLuns != null && mapDevLuns.size() > 0) {
			Iterator<Map.Entry<String, Lun>> i_devLun = mapDevLuns.entrySet().iterator();
			while (i_devLun.hasNext()) {
				Map.Entry<String, Lun> m_lun = i_devLun.next();
				String vdiskId = m_lun.getValue().getDevid();
				int copyCount = m_lun.getValue().getCopyCount();
				String mdiskgrpIds = m_lun.getValue().getMdiskgrpIds();
				if (copyCount == 2 && mdiskgrpIds.equalsIgnoreCase("many")) {
					mapStretchedLuns.put(vdiskId, m_lun.getValue());
				}
			}
		}
		// This step changes the Lun objects taken from mapDevLuns, setting their copy pool ids.
		Map<String, Lun> mapMirroredLuns = queryVolCopiesByVol(cimClient, mapStretchedLuns);
		return filterStretchedLuns(mapMirroredLuns);
	}

	/**
	 * Uses the same mirrored-volume test as queryStretchedLuns, but on a fresh enumeration through
	 * the given client. It returns the mirrored volumes with their copy pools filled in, with no
	 * site check.
	 */
	public Map<String, Lun> queryMirroredLuns(CIMClient cimClient) {
		CIMObjectPath vdCOP;
		Enumeration<CIMInstance> vdEn = null;
		try {
			log.printDebug("CIMUtil::IBMTSSVC_ConciseVolume", "Info");
			vdCOP = new CIMObjectPath("IBMTSSVC_ConciseVolume");
			vdEn = cimClient.enumerateInstances(vdCOP, false);
		}catch (CIMException ce) {
			if (ce.getID().indexOf("CIM_ERR_INVALID_CLASS") == 0){
				log.printDebug("IBMTSSVC_ConciseVolume not supported, try IBMTSSVC_StorageVolume", "Info");
				vdCOP = new CIMObjectPath("IBMTSSVC_StorageVolume");
				vdEn = cimClient.enumerateInstances(vdCOP, false);
			} else
				throw ce;
		}		
	
		CIMInstance vdCin;
		String devid;
		Lun lun;
		
		int copyCount;
		String mdiskgrpIds;

		Map<String, Lun> mapLun = new HashMap<String, Lun>();
		while (vdEn.hasMoreElements()) {
			vdCin = vdEn.nextElement();
			devid = CIMService.getStringValue(vdCin, "DeviceID");
			copyCount = CIMService.getIntValue(vdCin, "CopyCount");
			mdiskgrpIds = CIMService.getStringValue(vdCin, "PoolID");//the volume resides in multiple mdiskgrps
			// "many" in PoolID is how a volume with copies in more than one pool is recognised.
			if (copyCount == 2 && mdiskgrpIds.equalsIgnoreCase("many")) {
				lun = Lun.getLun(vdCin);
				mapLun.put(devid, lun);
			}
		}

		return queryVolCopiesByVol(cimClient, mapLun);
	}

	/**
	 * Reads every mirror extent, but with only four properties requested. Extents of volumes not
	 * in lunIds are ignored. A volume with no extents is left out of the result.
	 */
	private Map<String, Lun> queryVolCopiesByVol(CIMClient cimClient, Map<String, Lun> lunIds) {

		log.printDebug("CIMUtil::IBMTSSVC_MirrorExtent", "Info");
		CIMInstance vdCin;
		String devId, copyId, mdiskgrpId;
		String[] propertyList = { "ElementName", "StorageVolumeID", "CopyID", "PoolID" };
		CIMObjectPath vdCOP = new CIMObjectPath("IBMTSSVC_MirrorExtent");

		Enumeration<CIMInstance> vdEn = cimClient.enumerateInstances(vdCOP, false, false, false, false, propertyList);

		Map<String, Lun> mapMirroredLuns = new HashMap<String, Lun>();

		Lun m_lun;
		while (vdEn.hasMoreElements()) {
			vdCin = vdEn.nextElement();
			devId = CIMService.getStringValue(vdCin, "StorageVolumeID");
			copyId = CIMService.getStringValue(vdCin, "CopyID");
			mdiskgrpId = CIMService.getStringValue(vdCin, "PoolID");
			m_lun = null;
			if (lunIds.containsKey(devId)) {
				m_lun = lunIds.get(devId);

				// CopyID "0" fills copy 0's pool. Every other copy id fills copy 1, so a third
				// copy would overwrite copy 1.
				if (copyId.equalsIgnoreCase("0"))
					m_lun.setCopy0MdiskgrpId(mdiskgrpId);
				else
					m_lun.setCopy1MdiskgrpId(mdiskgrpId);
				mapMirroredLuns.put(devId, m_lun);
			}
		}
		return mapMirroredLuns;
	}

	private Map<String, Lun> filterStretchedLuns(Map<String, Lun> lunIds) {
		Map<String, Lun> mapStretchedLuns = new HashMap<String, Lun>();
		// Reloads the site lists on every call, appending to them.
		queryMdiskgrps(cimClient);
		String Copy0MdiskgrpId, Copy1MdiskgrpId;
		for (Map.Entry<String, Lun> entry : lunIds.entrySet()) {
			Copy0MdiskgrpId = entry.getValue().getCopy0MdiskgrpId();
			Copy1MdiskgrpId = entry.getValue().getCopy1MdiskgrpId();
			// A volume is stretched when its two copies are in opposite sites. For example, copy 0
			// in a site-1 pool and copy 1 in a site-2 pool is kept, while both copies in site-1
			// pools is only logged.
			if (vMdiskgrpsInSite1.contains(Copy0MdiskgrpId) && vMdiskgrpsInSite2.contains(Copy1MdiskgrpId)
					|| vMdiskgrpsInSite2.contains(Copy0MdiskgrpId) && vMdiskgrpsInSite1.contains(Copy1MdiskgrpId)) {
				mapStretchedLuns.put(entry.getKey(), entry.getValue());
				log.printDebug("Cache stretched volume [" + entry.getKey() + "].", "info");
			} else {
				log.printDebug("Found mirrored volume [" + entry.getKey() + "], but it is not stretched. Ignore.",
						"info");
			}
		}	
		return mapStretchedLuns;
	}

	private void queryMdiskgrps(CIMClient cimClient) {
		log.printDebug("CIMUtil::IBMTSSVC_ConcreteStoragePool", "Info");
		CIMInstance vdCin;
		String mdiskgrpId, siteId;
		CIMObjectPath vdCOP = new CIMObjectPath("IBMTSSVC_ConcreteStoragePool");
		Enumeration<CIMInstance> vdEn = cimClient.enumerateInstances(vdCOP, false);

		while (vdEn.hasMoreElements()) {
			vdCin = vdEn.nextElement();
			mdiskgrpId = CIMService.getStringValue(vdCin, "PoolID");
			siteId = CIMService.getStringValue(vdCin, "SiteId");
			// A pool with no SiteId is treated as "", and so it joins neither list.
			if(siteId == null)
				siteId="";
			if (siteId.equalsIgnoreCase("1")){
				vMdiskgrpsInSite1.add(mdiskgrpId);
			}
			else if(siteId.equalsIgnoreCase("2")){
				vMdiskgrpsInSite2.add(mdiskgrpId);
			}
		}
		log.printDebug("Found mdisk groups in site 1: " + vMdiskgrpsInSite1, "info");
		log.printDebug("Found mdisk groups in site 2: " + vMdiskgrpsInSite2, "info");
	}

	public boolean isLunAtSameSiteAsMdiskgrp(Lun lun, String mdiskGrpId) {
		boolean result = false;
		// The sites are loaded only when both lists are empty, so later pool changes are not seen.
		if (vMdiskgrpsInSite1.size() <= 0 && vMdiskgrpsInSite2.size() <= 0) {
			queryMdiskgrps(cimClient);
		}
		// True only when both the pool and the volume's pool id are listed in the same site. A
		// volume whose pool id is "many" matches neither list and gives false.
		if (vMdiskgrpsInSite1.contains(mdiskGrpId) && vMdiskgrpsInSite1.contains(lun.getMdiskgrpIds())
				|| vMdiskgrpsInSite2.contains(mdiskGrpId) && vMdiskgrpsInSite2.contains(lun.getMdiskgrpIds())) {
			result = true;
		}
		return result;
	}

	public String getClusterTopology() {
		String topology = "";
		log.printDebug("CIMUtil::IBMTSSVC_Cluster", "Info");

		CIMInstance vdCin;
		CIMObjectPath vdCOP = new CIMObjectPath("IBMTSSVC_Cluster");
		Enumeration<CIMInstance> vdEn = cimClient.enumerateInstances(vdCOP, false);

		// With several cluster instances, the last Topology read wins. The result is "" with no
		// instance and null when the property is missing.
		while (vdEn.hasMoreElements()) {
			vdCin = vdEn.nextElement();
			topology = CIMService.getStringValue(vdCin, "Topology");
		}
		return topology;
	}

	/**
	 * Selects relationships that touch the requested volumes or consistency groups on arrayId,
	 * keyed by the local volume id. It returns one entry per requested volume, in the order of
	 * lunIds, followed by any relationships found only through groupIds. arrayId must not be null,
	 * since it is compared with equalsIgnoreCase.
	 */
	public Vector<RemoteCopy> getRemoteCopies(String arrayId, int role, Collection<String> lunIds,
			Collection<String> groupIds) {
		log.printDebug("CIMService::getRemoteCopies() Query remote copy relationships", "Info");
		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		Map<String, RemoteCopy> mapRcs = new HashMap<String, RemoteCopy>();
		CIMObjectPath rcCOP = new CIMObjectPath("IBMTSSVC_RemoteStorageSynchronized");
		Enumeration<CIMInstance> rcEN = cimClient.enumerateInstances(rcCOP, false);
		CIMInstance rcCIN;
		RemoteCopy rc;
		String lunId;
		while (rcEN.hasMoreElements()) {
			rcCIN = rcEN.nextElement();
			String sysCluster = CIMService.getStringValue(rcCIN, "SystemElementClusterID");
			String syncCluster = CIMService.getStringValue(rcCIN, "SyncedElementClusterID");
			String systemElementId = CIMService.getStringValue(rcCIN, "SystemElementID");
			String syncElementId = CIMService.getStringValue(rcCIN, "SyncedElementID");
		 
			lunId = null;
			String groupName = CIMService.getStringValue(rcCIN, "SynchronizedSetName");
			// Volume match: the synced side is checked before the system side, and each side must
			// be both requested and on arrayId.
			if (lunIds != null){ //for mirror
				if(lunIds.contains(syncElementId) && arrayId.equalsIgnoreCase(syncCluster))
					lunId = syncElementId;
				else if(lunIds.contains(systemElementId) && arrayId.equalsIgnoreCase(sysCluster))
					lunId = systemElementId;
			}
			// relationships of the requested consistency groups
			if (groupIds != null && groupName != null && groupIds.contains(groupName))
			{
				// A group match overrides a volume match, and it picks whichever side lies on
				// arrayId. If neither side is on arrayId, lunId keeps the value from the volume
				// match.
				if(arrayId.equalsIgnoreCase(syncCluster))
					lunId = syncElementId;
				else if(arrayId.equalsIgnoreCase(sysCluster))
					lunId = systemElementId;				
			}
			
			if (lunId != null) {
				rc = RemoteCopy.getRemoteCopy(rcCIN);				
				// The failover flags only appear in log text; they do not change the result.
				boolean masterFailovered = rcStatus.isFailovered(arrayId, systemElementId, RemoteCopyStatus.TYPE_RELATIONSHIP ) || rcStatus.isPrepareFailovered(arrayId, systemElementId, RemoteCopyStatus.TYPE_RELATIONSHIP ) //
						 //check the volume status
						 || (rc.isInConsistencyGroup() && rcStatus.isPrepareFailovered(arrayId, groupName, RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));//check the consistgroup status
												
				boolean auxFailovered = rcStatus.isFailovered(arrayId, syncElementId , RemoteCopyStatus.TYPE_RELATIONSHIP) || rcStatus.isPrepareFailovered(arrayId, syncElementId , RemoteCopyStatus.TYPE_RELATIONSHIP ) //
						|| (rc.isInConsistencyGroup() && rcStatus.isPrepareFailovered(arrayId, groupName, RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));				
				// Primary 0 or above means the direction is known. A source or target role that
				// does not match the relationship's side gets warning 7669, but the relationship
				// is still returned.
				if (rc.getPrimary() >= 0) {
					log.printDebug("Found remote copy [" + rc.getSourceLun() + "] => [" + rc.getTargetLun()
							+ "] direction: [" + rc.getSourceClusterName() + "-" + rc.getSourceClusterId() + "]=>["
							+ rc.getTargetClusterName() + "-" + rc.getTargetClusterId() + "] failovered: "
							+ (	masterFailovered || auxFailovered ), "Info");
					boolean isTarget = arrayId.equalsIgnoreCase(rc.getTargetClusterId());
					boolean isSource = arrayId.equalsIgnoreCase(rc.getSourceClusterId());
					if ((role == Constant.ARRAY_ROLE_TARGET && !isTarget) ||
							(role == Constant.ARRAY_ROLE_SOURCE && !isSource)) {
						rc.addWarning(7669);
						log.printDebug(
								"The array [" + arrayId + "] role ([" + (isSource ? "source" : " target")
										+ "]) of remote copy [" + rc.getId() + "]  invalid, expect ["
										+ Constant.RoleNames[role] + "] ", "warn");
					}				
				} else {
					log.printDebug("Found remote copy [" + rc.getMasterLun() + "] => [" + rc.getAuxLun()
							+ "] no direction, falovered: " + (	masterFailovered || auxFailovered ), "Info");
					// With no direction, any role other than none is flagged with warning 7669.
					if (role != Constant.ARRAY_ROLE_NONE) {
						log.printDebug("The array [" + arrayId + "] role ([unknown]) of remote copy [" + rc.getId()
								+ "]  invalid, expect [" + Constant.RoleNames[role] + "] ", "warn");
						rc.addWarning(7669);
					}
				}			
				// When two relationships map to the same local volume, the later one replaces the
				// earlier.
				mapRcs.put(lunId, rc);
				log.printDebug("Cache relationship found for device [" + lunId + "]", "verbose");
			}
		}
		log.printDebug("Cached " + mapRcs.size() + " relationships", "verbose");

		Vector<RemoteCopy> rcs = new Vector<RemoteCopy>();
		if (lunIds != null) {
			for (Iterator<String> lii = lunIds.iterator(); lii.hasNext();) {
				lunId = lii.next();
				// Found entries are removed from the map so that the final addAll appends only the
				// relationships that were selected through a group.
				if (mapRcs.containsKey(lunId)) {
					rcs.add(mapRcs.get(lunId));
					mapRcs.remove(lunId);
					log.printDebug("Relationship found for device [" + lunId + "] on storage [" + arrayId + "]", "Info");
				} else {
					// A requested volume with no relationship gets a placeholder RemoteCopy built
					// from arrayId and the volume id.
					rcs.add(new RemoteCopy(arrayId, lunId, lunId));
					log.printDebug("Relationship of device [" + lunId + "] not found on storage [" + arrayId + "]",
							"Error");
				}
			}
		}

		if (!mapRcs.isEmpty()) {
			rcs.addAll(mapRcs.values());
		}
		return rcs;
	}

	/**
	 * For each relationship it works out the real source and target, decides whether myArrayId is
	 * the source or the target side, and adds the relationship to that side's group map. Groups
	 * are keyed by group name, and "" holds the relationships with no group. Local volumes are
	 * replaced with the cached Lun from mapLun, and a relationship whose volume is not cached is
	 * skipped.
	 */
	public void queryRemoteSynchronization(String myArrayId, String peerArrayId, Map<String, Lun> mapLun,
			Map<String, RCConsistentGroup> mapSrcRC, Map<String, RCConsistentGroup> mapTgtRC) {

		log.printDebug("CIMUtil::IBMTSSVC_RemoteStorageSynchronized", "Info");
		Map<String, RCConsistentGroup> mapConsistGrp = new TreeMap<String, RCConsistentGroup>();
		CIMObjectPath rcCOP = new CIMObjectPath("IBMTSSVC_RemoteStorageSynchronized");
		Enumeration<CIMInstance> rcEN = cimClient.enumerateInstances(rcCOP, false);
		CIMInstance rcCIN;
		String sysCluster, syncCluster;
		String id, name, cgName;
		int primary, state;
		Lun srcLun, tgtLun, tmpLun;

		RemoteCopy rc;
		RCConsistentGroup cg;
		String cgId;
		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		
		while (rcEN.hasMoreElements()) {
			rcCIN = rcEN.nextElement();
			sysCluster = CIMService.getStringValue(rcCIN, "SystemElementClusterID");
			syncCluster = CIMService.getStringValue(rcCIN, "SyncedElementClusterID");

			id = CIMService.getStringValue(rcCIN, "Name");
			name = CIMService.getStringValue(rcCIN, "ElementName");
			primary = CIMService.getIntValue(rcCIN, "Primary");

			srcLun = null;
			tgtLun = null;

			// The system element starts out as the source and the synced element as the target.
			srcLun = new Lun(sysCluster, CIMService.getStringValue(rcCIN, "SystemElementID"));
			srcLun.setName(CIMService.getStringValue(rcCIN, "SystemElementName"));
			srcLun.setCimObjectPath(CIMService.getCOPValue(rcCIN, "SystemElement"));

			tgtLun = new Lun(syncCluster, CIMService.getStringValue(rcCIN, "SyncedElementID"));
			tgtLun.setName(CIMService.getStringValue(rcCIN, "SyncedElementName"));
			tgtLun.setCimObjectPath(CIMService.getCOPValue(rcCIN, "SyncedElement"));

			cgName = CIMService.getStringValue(rcCIN, "SynchronizedSetName");

			state = CIMService.getIntValue(rcCIN, "NativeState");

			// Primary 1 swaps the pair so that srcLun is the current primary.
			if (primary == 1) {
				tmpLun = srcLun;
				srcLun = tgtLun;
				tgtLun = tmpLun;
			}

			// A stopped relationship is treated as failed over and swapped back, unless its target
			// is recorded as failed over. A recorded failed-over source also forces the swap. For
			// example, Primary 1 with an idling state swaps twice, which returns the system
			// element to source.
			boolean isStopped = (state == Constant.RC_STATE_IDLING) || (state == Constant.RC_STATE_CONSISTENT_STOPPED)
					|| (state == Constant.RC_STATE_IDLING_DISCONNECTED) || state == Constant.RC_STATE_INCONSISTENT_STOPPED;
			boolean failovered = false;
			
			boolean isFailoveredTarget = rcStatus.isFailovered(tgtLun.getClusterId(), tgtLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);
			boolean isFailoveredSource = rcStatus.isFailovered(srcLun.getClusterId(), srcLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);
			if ((isStopped && !isFailoveredTarget) || isFailoveredSource) {
				tmpLun = srcLun;
				srcLun = tgtLun;
				tgtLun = tmpLun;
				failovered = true;
				log.printDebug("Remote Copy [" + srcLun.getClusterId() + " " + srcLun.getDevid() + "]=> ["
						+ tgtLun.getClusterId() + " " + tgtLun.getDevid() + "] is failovered", "verbose");
			}

			// A null peerArrayId accepts any peer. A relationship with neither side on myArrayId
			// is skipped.
			if (myArrayId.equalsIgnoreCase(srcLun.getClusterId())
					&& (peerArrayId == null || peerArrayId.equalsIgnoreCase(tgtLun.getClusterId()))) {
				if (mapLun != null)
					srcLun = mapLun.get(srcLun.getDevid());
				mapConsistGrp = mapSrcRC;
			} else if (myArrayId.equalsIgnoreCase(tgtLun.getClusterId())
					&& (peerArrayId == null || peerArrayId.equalsIgnoreCase(srcLun.getClusterId()))) {
				if (mapLun != null)
					tgtLun = mapLun.get(tgtLun.getDevid());
				mapConsistGrp = mapTgtRC;

			} else {
				log.printDebug("[" + srcLun + "][" + tgtLun
						+ "] not on the specified clusters, lun might not show up on SRM", "Warn");
				continue;
			}
			// A local volume missing from mapLun ends up null here and the relationship is
			// skipped.
			if (srcLun == null || tgtLun == null) {
				log.printDebug(
						"Lun might be filtered by Volume Name Filter [" + srcLun + "]=>[" + tgtLun + "]", "warn");
				continue;
			}

			// Disconnected relationships are skipped unless they were treated as failed over
			// above.
			if ((state == Constant.RC_STATE_IDLING_DISCONNECTED || state == Constant.RC_STATE_CONSISTENT_DISCONNECTED || state == Constant.RC_STATE_INCONSISTENT_DISCONNECTED) && !failovered) {
				log.printDebug(srcLun + " not syncrhonized with secondary, lun might not show up on SRM", "Warning");
				
				continue;
			}
  
			rc = new RemoteCopy(id, name, srcLun, tgtLun, CIMService.getIntValue(rcCIN, "CopyType"));

			// The SynchronizedSetID property must be present, because its value is read here
			// without a null check.
			if (rcCIN.getProperty("SynchronizedSetID").getValue() != null) {
				cgId = CIMService.getStringValue(rcCIN, "SynchronizedSetID");
				// Groups are keyed by name while the group object carries the id. The first
				// relationship seen creates the group with that row's system and synced clusters.
				cg = mapConsistGrp.get(cgName);
				if (cg == null) {
					cg = new RCConsistentGroup(cgId, cgName, sysCluster, syncCluster);
					mapConsistGrp.put(cgName, cg);
				}
				rc.setConsistentGroup(cg);
				cg.addRemoteCopy(rc);
				log.printDebug("Found remote copy [" + srcLun.getClusterId() + " " + srcLun.getName() + " " + srcLun
						+ "]=>[" + tgtLun.getClusterId() + " " + tgtLun.getName() + " " + tgtLun
						+ "] in consistency group [" + cgName + "]", "verbose");
			} else if (mapConsistGrp != null) {
				// Relationships without a group share one entry under the empty key, with empty id
				// and name.
				cg = mapConsistGrp.get("");
				if (cg == null) {
					cg = new RCConsistentGroup("", "", sysCluster, syncCluster);
					mapConsistGrp.put("", cg);
				}
				cg.addRemoteCopy(rc);
				log.printDebug("Found remote copy [" + srcLun.getClusterId() + " " + srcLun.getName() + " " + srcLun
						+ "]=>[" + tgtLun.getClusterId() + " " + tgtLun.getName() + " " + tgtLun + "]", "verbose");
			}
		}
	}
	
	public void waitRCSynchronized(CIMObjectPath cop) {
		waitRCSynced(cimClient, cop);
	}

	/**
	 * Polls every 500 ms with no time limit. It returns as soon as NativeState reaches
	 * consistent-synchronized. Inconsistent-copying keeps it waiting, and any other state is
	 * logged and ends the wait.
	 */
	private static void waitRCSynced(CIMClient cimClient, CIMObjectPath cop) {
		CIMInstance cin;
		boolean synced = false;
		int state;

		while (true) {
			cin = cimClient.getInstance(cop);
			state = CIMService.getIntValue(cin, "NativeState");
			if (state == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED || state == Constant.RC_STATE_INCONSISTENT_COPYING)
				;
			else {
				// The bounds check keeps an unknown or missing state (getIntValue gives -1) from
				// indexing outside the name table.
				if (state >= 0 && state < Constant.RC_STATE_NAME.length)
					log.printDebug("Unexpected remote copy state: " + state + " [" + Constant.RC_STATE_NAME[state]
							+ "]", "Info");
				else
					log.printDebug("Unexpected remote copy state: " + state, "Error");
				break;
			}

			synced = (CIMService.getIntValue(cin, "NativeState") == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED);
			if (!synced) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					IBMLogger.printStackTrace(e);
				}
			} else {
				break;
			}
		}
	}

	public List<FlashCopy> queryFlashCopies(Map<String, Lun> mapDevidLun) {
		List<FlashCopy> flashcopies = new ArrayList<FlashCopy>();

		// Reads every local synchronization, skipping those controlled by remote copy.
		Enumeration<CIMInstance> enSync = cimClient.enumerateInstances(new CIMObjectPath(
				"IBMTSSVC_LocalStorageSynchronized"), false, false, false, false, new String[] { "SyncedElement",
				"SystemElement", "SystemName", "SyncState", "ElementName", "Name", "CopyRate", "CleanRate",
				"Incremental", "SynchronizedSetID", "SynchronizedSetName", "StartTime", "WhenSynced", "AutoDelete",
				"RCControlled", "SynchronizedSet" });
		CIMInstance cin;

		CIMObjectPath tgtVolCop;
		CIMObjectPath srcVolCop;

		String tgtLunId, srcLunId;
		String fcConsistencyGroup;
		Lun srcLun;
		Lun tgtLun;
		while (enSync.hasMoreElements()) {
			cin = enSync.nextElement();

			boolean rcControlled = CIMService.getBooleanValue(cin, "RCControlled");

			if (rcControlled)
				continue;

			tgtVolCop = CIMService.getCOPValue(cin, "SyncedElement");
			srcVolCop = CIMService.getCOPValue(cin, "SystemElement");

			tgtLunId = CIMService.getStringValue(tgtVolCop, "DeviceID");
			srcLunId = CIMService.getStringValue(srcVolCop, "DeviceID");

			srcLun = new Lun(CIMService.getStringValue(srcVolCop, "SystemName"), srcLunId);
			tgtLun = new Lun(CIMService.getStringValue(tgtVolCop, "SystemName"), tgtLunId);

			// With a map given, both volumes must be in it or the pair is skipped. Without a map,
			// each Lun is built from its reference's SystemName and DeviceID.
			if (mapDevidLun != null) {
				srcLun = mapDevidLun.get(srcLunId);
				tgtLun = mapDevidLun.get(tgtLunId);
			}

			if (srcLun == null || tgtLun == null) {
				log.printDebug("SourceLun or Target Lun is null", "info");
				continue;
			}

			fcConsistencyGroup = CIMService.getStringValue(cin, "SynchronizedSetID");
			if (fcConsistencyGroup == null)
				fcConsistencyGroup = "";
			FlashCopy fc = FlashCopy.getFlashCopy(cin);
			fc.setSourceLun(srcLun);
			fc.setTargetLun(tgtLun);
			flashcopies.add(fc);
		}
		return flashcopies;
	}

	public Vector<FlashCopy> getFlashCopies(Vector<String> targetDevIds, Map<String, Lun> mapLuns, boolean source) {
		return getFlashCopies(cimClient, targetDevIds, mapLuns, source);
	}

	/**
	 * Get all flash copies and match their target lun or source lun to given list
	 * 
	 * @param devIds
	 *            volume ids to match
	 * @param source
	 *            true -> as source, false -> as target
	 */
	private Vector<FlashCopy> getFlashCopies(CIMClient cimClient, Vector<String> devIds, Map<String, Lun> mapLuns,
			boolean source) {
		// FlashCopy.getFlashCopy builds both volumes from the instance. The source flag decides
		// whether devIds is matched against the source side or the target side. A pair whose
		// volumes are missing from mapLuns is skipped before matching.
		log.printDebug("Search flash copies for lun: " + devIds + " as source " + source, "info");
		Vector<FlashCopy> flashcopies = new Vector<FlashCopy>();

		Enumeration<CIMInstance> enSync = cimClient.enumerateInstances(new CIMObjectPath(
				"IBMTSSVC_LocalStorageSynchronized"), false, false, false, false, new String[] { "SyncedElement",
				"SystemElement", "SyncedElementID", "SystemElementID", "SyncedElementName", "SystemElementName",
				"SystemName", "SyncState", "ElementName", "Name", "CopyRate", "CleanRate", "Incremental",
				"SynchronizedSetID", "SynchronizedSetName", "StartTime", "WhenSynced", "AutoDelete", "RCControlled",
				"SynchronizedSet", "StartTime" });
		CIMInstance cin;
		while (enSync.hasMoreElements()) {
			cin = enSync.nextElement();

			boolean rcControlled = CIMService.getBooleanValue(cin, "RCControlled");

			if (rcControlled)
				continue;
			FlashCopy fc = FlashCopy.getFlashCopy(cin);
			// With mapLuns given, an uncached side becomes null, and a null target or source is
			// skipped below.
			if (mapLuns != null) {
				Lun srcLun = mapLuns.get(fc.getSourceLun().getDevid());
				Lun tgtLun = mapLuns.get(fc.getTargetLun().getDevid());
				fc.setSourceLun(srcLun);
				fc.setTargetLun(tgtLun);
			}

			if (fc.getTargetLun() == null || fc.getSourceLun() == null) {
				log.printDebug("Target LUN not Found in volume cache for FCMAP [" + fc.getName() + " " + fc.getId()
						+ "] [" + fc.getSourceLun() + "], ignore this fcmap", "warn");
				continue;
			}

			// source false matches the target's device id, and true matches the source's.
			if (source == false) {
				if (devIds.contains(fc.getTargetLun().getDevid())) {
					log.printDebug("Found flash copy [" + fc.getName() + " " + fc.getId() + "] ["
							+ fc.getSourceLun().getName() + " " + fc.getSourceLun().getDevid() + "] =>  ["
							+ fc.getTargetLun().getName() + " " + fc.getTargetLun().getDevid() + "] as volume "
							+ fc.getTargetLun().getDevid() + " as target.", "verbose");
					flashcopies.add(fc);
				} else {
					log.printDebug("Flash copy [" + fc.getName() + " " + fc.getId() + "] [" + fc.getSourceLun().getName()
							+ " " + fc.getSourceLun().getDevid() + "] =>  [" + fc.getTargetLun().getName() + " "
							+ fc.getTargetLun().getDevid() + "]not in search list, ignore.", "verbose");
				}
			} else // source
			{
				if (devIds.contains(fc.getSourceLun().getDevid())) {
					log.printDebug("Found flash copy [" + fc.getName() + " " + fc.getId() + "] ["
							+ fc.getSourceLun().getName() + " " + fc.getSourceLun().getDevid() + "] =>  ["
							+ fc.getTargetLun().getName() + " " + fc.getTargetLun().getDevid() + "] as volume "
							+ fc.getSourceLun().getDevid() + " as source.", "verbose");
					flashcopies.add(fc);
				} else {
					log.printDebug("Flash copy [" + fc.getName() + " " + fc.getId() + "] [" + fc.getSourceLun().getName()
							+ " " + fc.getSourceLun().getDevid() + "] =>  [" + fc.getTargetLun().getName() + " "
							+ fc.getTargetLun().getDevid() + "]not in search list, ignore.", "verbose");
				}
			}
		}
		return flashcopies;
	}

	/**
	 * Returns the shared host-to-StorageID map after making sure it is loaded.
	 */
	public Map<String, Set<String>> queryInitiatorHostMap() {
		queryInitiatorHostMap(cimClient);
		return mapHostInitiator;
	}

	/**
	 * Enumerates the hardware IDs only while mapInitiatorHost is empty, and fills all five
	 * initiator and host maps in one pass. Any exception is ignored, and whatever was filled so
	 * far is returned.
	 */
	private static Map<Initiator, String> queryInitiatorHostMap(CIMClient cimClient) {
		try {
			if (mapInitiatorHost == null || mapInitiatorHost.isEmpty()) {
				Enumeration<CIMInstance> enshid = cimClient.enumerateInstances(new CIMObjectPath(
						"IBMTSSVC_StorageHardwareID"), false, false, false, false, new String[] { "PortWWN",
						"NumberOfPorts", "StorageID", "iSCSIName", "HostID" });
				CIMInstance ci;
				String hostid;
				List<?> fcInitiators;
				List<?> iscsiInitiators;

				while (enshid.hasMoreElements()) {
					ci = enshid.nextElement();
					fcInitiators = CIMService.getListValue(ci, "PortWWN");
					iscsiInitiators = CIMService.getListValue(ci, "iSCSIName");
					// The host id is the second dash-separated part of InstanceID, so an id
					// without '-' throws. That exception is caught and ignored, ending the load.
					hostid = CIMService.getStringValue(ci, "InstanceID").split("-")[1];
					List<Initiator> initiators = new ArrayList<Initiator>();
					Set<String> initiators_id = new HashSet<String>();
					// FC port WWNs and iSCSI names are handled the same way, apart from the
					// initiator type. Each name maps to this instance's StorageID and host id.
					for (int i = 0; fcInitiators != null && i < fcInitiators.size(); i++) {
						Initiator initiator = new Initiator(Initiator.TYPE_FC, (String)fcInitiators.get(i));
						initiators.add(initiator);
						initiators_id.add(CIMService.getStringValue(ci, "StorageID"));
						mapInitiatorHost.put(initiator, hostid);

						mapIqnWwpnSHID.put((String)fcInitiators.get(i), CIMService.getStringValue(ci, "StorageID"));
						mapIqnWwpntoHost.put((String)fcInitiators.get(i), hostid);
					}
					for (int i = 0; iscsiInitiators != null && i < iscsiInitiators.size(); i++) {
						Initiator initiator = new Initiator(Initiator.TYPE_ISCSI, (String)iscsiInitiators.get(i));
						initiators.add(initiator);
						initiators_id.add(CIMService.getStringValue(ci, "StorageID"));
						mapInitiatorHost.put(initiator, hostid);

						mapIqnWwpnSHID.put((String)iscsiInitiators.get(i), CIMService.getStringValue(ci, "StorageID"));
						mapIqnWwpntoHost.put((String)iscsiInitiators.get(i), hostid);
					}
					// With several hardware IDs for one host, the last one's path is kept.
					mapHostSHID.put(hostid, ci.getObjectPath());
					// Merges the StorageIDs already recorded for this host into the new set, so
					// the host ends up with every id seen.
					if (mapHostInitiator.containsKey(hostid)){
						Set<String> Initiatorlist=mapHostInitiator.get(hostid);
						initiators_id.addAll(Initiatorlist);
					}	
					mapHostInitiator.put(hostid, initiators_id);
				}
			}
		} catch (Exception e) {
		}

		return mapInitiatorHost;
	}

	/*
	 * This cache could cause stale values, only use when necessary
	 */
	private static Map<String, Set<String>> queryLunHostMap(CIMClient cimClient, boolean refresh) {
		// Rebuilds only when refresh is true or the map is empty. It records which host OIDs see
		// each volume, under both the volume's OID and its unique ID.
		try {
			if (refresh || mapLunHost.isEmpty()) {
				mapLunHost.clear();

				Enumeration<CIMInstance> ensvc = cimClient.enumerateInstances(new CIMObjectPath(
						"IBMTSSVC_HardwareIdStorageVolumeView"), false, false, false, false, new String[] {
						"VolumeUniqueID", "VolumeWWPN", "VolumeName", "VolumeOID", "SystemName", "HostOID" });

				CIMInstance ci;
				String uuid, hostid, volDevId;

				while (ensvc.hasMoreElements()) {
					ci = ensvc.nextElement();
					uuid = CIMService.getStringValue(ci, "VolumeUniqueID");
					hostid = CIMService.getStringValue(ci, "HostOID");
					volDevId = CIMService.getStringValue(ci, "VolumeOID");

					// The set is found through the OID key. A row whose OID is new creates one set
					// and stores it under both keys.
					Set<String> hosts = mapLunHost.get(volDevId);
					if (hosts == null) {
						hosts = new HashSet<String>();
						mapLunHost.put(volDevId, hosts);
						mapLunHost.put(uuid, hosts);
					}
					hosts.add(hostid);
				}
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		return mapLunHost;
	}

	public void queryLunSHIDMap(boolean refresh) {
		getLunSHIDMap(cimClient, refresh);
	}

	private static void getLunSHIDMap(CIMClient cimClient, boolean refresh) {
		// Rebuilds only when refresh is true or mapLunSPC is empty. The order matters: the
		// controller map and initiator map must be loaded before the join, and queryLunHostMap is
		// passed the same refresh flag, so a non-refresh call reuses a cached host map.
		if (refresh || mapLunSPC.isEmpty()) {
			mapLunSPC.clear();

			getMapSHID2SPC(cimClient);
			queryInitiatorHostMap(cimClient);
			Map<String, Set<String>> mapLunHost = queryLunHostMap(cimClient, refresh);

			String hostid;
			Iterator<String> ihostid;
			Set<CIMObjectPath> shids, spcs;
			CIMObjectPath copSHID, copSPC;
			// For each volume key, each host's hardware ID and controller are added to that key's
			// sets. For example, a volume seen by host "7" gains mapHostSHID["7"] and
			// mapHostSPC["7"]. A host missing from either map adds nothing to that set.
			for (Iterator<Map.Entry<String, Set<String>>> imapLunHost = mapLunHost.entrySet().iterator(); imapLunHost
					.hasNext();) {
				Map.Entry<String, Set<String>> meLunHost = imapLunHost.next();

				ihostid = meLunHost.getValue().iterator();
				shids = mapLunSHID.get(meLunHost.getKey());
				if (shids == null) {
					shids = new HashSet<CIMObjectPath>();
					mapLunSHID.put(meLunHost.getKey(), shids);
				}
				spcs = mapLunSPC.get(meLunHost.getKey());
				if (spcs == null) {
					spcs = new HashSet<CIMObjectPath>();
					mapLunSPC.put(meLunHost.getKey(), spcs);
				}
				while (ihostid.hasNext()) {
					hostid = ihostid.next();

					copSHID = mapHostSHID.get(hostid);
					if (copSHID != null)
						shids.add(copSHID);

					copSPC = mapHostSPC.get(hostid);
					if (copSPC != null)
						spcs.add(copSPC);
				}
			}
			log.printDebug("mapLunHost count: " + mapLunHost.size(), "trivia");
			log.printDebug("mapHostSPC count: " + mapHostSPC.size(), "trivia");
			log.printDebug("mapHostSHID count: " + mapHostSHID.size(), "trivia");
		}
	}

	private Map<String, CIMObjectPath> cacheMDiskGroup(CIMClient cimClient, boolean refresh) {
		// Loads once, or again on refresh. The key is the pool InstanceID after its first ':'.
		if (mapMDiskGroup.isEmpty() || refresh) {
			mapMDiskGroup.clear();
			CIMInstance mdCIN;
			CIMObjectPath mdCOP;
			String mdStr;
			String INST_ClassName = "IBMTSSVC_ConcreteStoragePool";
			log.printDebug(INST_ClassName, "verbose");
			mdCOP = new CIMObjectPath(INST_ClassName);
			Enumeration mdEN = cimClient.enumerateInstances(mdCOP, false, false, false, false);
			while (mdEN.hasMoreElements()) {
				mdCIN = (CIMInstance) mdEN.nextElement();
				mdStr = mdCIN.getProperty("InstanceID").getValue().getValue().toString();
				mdStr = mdStr.substring(mdStr.indexOf(':') + 1);
				// <prefix>:mdiskgrp[id]
				mapMDiskGroup.put(mdStr, mdCIN.getObjectPath());
			}
		}
		return mapMDiskGroup;
	}

	private Map<String, CIMObjectPath> cacheIOGroup(CIMClient cimClient, boolean refresh) {
		// Loads once, or again on refresh, reading only the Name property. The key is the name
		// after its first ':'.
		if (mapIOGroup.isEmpty() || refresh) {
			mapIOGroup.clear();
			CIMInstance ioGrpCin;
			CIMObjectPath ioGrpCop;
			String ioStr;
			String INST_ClassName = "IBMTSSVC_IOGroup";
			log.printDebug(INST_ClassName, "verbose");
			ioGrpCop = new CIMObjectPath(INST_ClassName);
			Enumeration ioGrpEn = cimClient.enumerateInstances(ioGrpCop, false, false, false, false,
					new String[] { "Name" });
			while (ioGrpEn.hasMoreElements()) {
				ioGrpCin = (CIMInstance) ioGrpEn.nextElement();
				ioStr = ioGrpCin.getProperty("Name").getValue().getValue().toString();
				ioStr = ioStr.substring(ioStr.indexOf(':') + 1);
				// <prefix>:iogrp[name]
				mapIOGroup.put(ioStr, ioGrpCin.getObjectPath());
			}
		}
		return mapIOGroup;
	}

	/**
	 * Sorts volume setting instances into three keys by a substring of InstanceID. The first check
	 * that matches wins, and a later instance in the same category replaces the earlier one.
	 */
	private Map<String, CIMObjectPath> getStorageSettingGoal(CIMClient cimClient) {
		log.printDebug("CIMUtil::IBMTSSVC_StorageVolumeSetting", "Info");

		CIMInstance vdCin;
		String instanceID;
		CIMObjectPath vdCOP;
		 
		vdCOP = new CIMObjectPath("IBMTSSVC_StorageVolumeSetting"); 
		Enumeration<CIMInstance> vdEn = cimClient.enumerateInstances(vdCOP, false);

		Map<String, CIMObjectPath> mapVolGoal = new HashMap<String, CIMObjectPath>();
		while(vdEn.hasMoreElements()){
			vdCin = vdEn.nextElement();
			instanceID = CIMService.getStringValue(vdCin, "InstanceID");
			if(instanceID.contains("Standard")){		
				mapVolGoal.put("Standard", vdCin.getObjectPath());				
			}else if(instanceID.contains("ThinlyProvisioned")){
				mapVolGoal.put("ThinlyProvisioned", vdCin.getObjectPath());
			}else if(instanceID.contains("TPCompressed")){
				mapVolGoal.put("TPCompressed", vdCin.getObjectPath());
			}
		}
		return mapVolGoal;
	}

	public Lun createVolume(String size, int volType, String mdiskGroup, String ioGroup) {
		return createVolume(cimClient, copStorageConfigService, size, volType, mdiskGroup, ioGroup);
	}
	
	// falls back to a supported volume type when compression or deduplication is not available
	private Lun createVolume(CIMClient cimClient, CIMObjectPath copStgCfgSvc, String size, int volType,
			String mdiskGroup, String ioGroup) {
		// Chooses the ElementType and the space-efficient and deduplication flags from volType and
		// the pool's features, then calls CreateOrModifyElementFromStoragePool. It returns the new
		// volume's Lun, or null on a nonzero code or a missing output reference.
		log.printDebug("CIMService::createVolume() Volume Type: 0->Standard Volume Type, 1->Thin Provisioned, 2->Compressed Volume, 3->Thin-Provisioned with Deduplicated Volume, 4->Compressed with Deduplicated Volume", "verbose");
		log.printDebug("CIMService::createVolume() SIZE: [" + size + "] Volume Type: [" + volType
				+ "] MdiskGroup: [" + mdiskGroup + "] begin", "verbose");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		inParam.clear();
		outParam.clear();

		cacheIOGroup(cimClient, false);
		cacheMDiskGroup(cimClient, false);
		// An id missing from the caches gives a null reference, and that null is still sent as
		// InPool or IOGroup.
		CIMObjectPath copIOGroup = mapIOGroup.get(ioGroup);
		CIMObjectPath copMdiskGroup = mapMDiskGroup.get(mdiskGroup);
		
		CIMObjectPath copGoal = null;
		int elementType = 2;
		boolean isSEV = false; // SpaceEfficientVolume 
		boolean isDeduplicated=false;
		// This enumerates the pools on every call, whatever the volume type.
		boolean checkDeduplicatedSupport=isDeduplicatedSupported(cimClient, mdiskGroup);
		
		// Standard uses ElementType 2 with a Goal setting. Compression uses 8 when
		// checkCompressSupport is set. Every other known type is created space-efficient, falling
		// back to thin provisioning when a feature is missing. For example, type
		// Compressed_deduplicated on a pool without DataReduction but with compression support
		// gives ElementType 8, space-efficient, without deduplication.
		switch(volType){
		case Constant.Standard_Volume:
			elementType = 2;
			copGoal = getStorageSettingGoal(cimClient).get("Standard");
			break;
		case Constant.ThinProvisioned_Volume:
			elementType = 2;
			isSEV=true;
			break;
		case Constant.Compressed_Volume:

			if(checkCompressSupport){
				log.printDebug("CIMService::createVolume() Compressed Support value:"+checkCompressSupport,"info");
				elementType = 8;
				isSEV=true;
			}else{
				log.printDebug("CIMService::createVolume() Volume Type use to create volume is Thin Provisioned,since Compressed Volume is not supported","warn");
				elementType = 2;
				isSEV=true;
			}

			break;
		case Constant.ThinProvisioned_deduplicated_Volume:
			if(checkDeduplicatedSupport){
				log.printDebug("CIMService::createVolume() Deduplicated Support value:"+checkDeduplicatedSupport,"info");
				elementType = 2;
				isSEV=true;
				isDeduplicated = true;
			}else{
				log.printDebug("CIMService::createVolume() Volume Type use to create volume is ThinProvisioned without Deduplicated,since Deduplicated Volume is not supported","warn");
				elementType = 2;
				isSEV=true;
			}
			break;
		case Constant.Compressed_deduplicated_Volume:
			if(checkDeduplicatedSupport){
				log.printDebug("CIMService::createVolume() Deduplicated Support value:"+checkDeduplicatedSupport,"info");
				if(checkCompressSupport){
					log.printDebug("CIMService::createVolume() Compressed Support value:"+checkCompressSupport,"info");
					elementType = 8;
					isSEV=true;
					isDeduplicated = true;
				}else{
					log.printDebug("CIMService::createVolume() Volume Type use to create volume is Thin Provisioned and Deduplicated,since Compressed Volume is not supported","warn");
					elementType = 2;
					isSEV=true;
					isDeduplicated = true;
				}
			}else{
				log.printDebug("CIMService::createVolume() Deduplicated Volume is not supported","warn");
				if(checkCompressSupport){
					log.printDebug("CIMService::createVolume() Compressed Support value:"+checkCompressSupport,"info");
					log.printDebug("CIMService::createVolume() Volume Type use to create volume is Compressed without Deduplicated,since Deduplicated is not supported in this pool","warn");
					elementType = 8;
					isSEV=true;
				}else{
					log.printDebug("CIMService::createVolume() Volume Type use to create volume is Thin Provisioned without Deduplicated,since Deduplicated and Compressed Volume is not supported","warn");
					elementType = 2;
					isSEV=true;
				}
			}
			break;
		// An unknown volType keeps ElementType 2 and is not space-efficient, so it is sent with a
		// Goal argument whose reference is null.
		default:
			break;
		}
		 
		CIMArgument volTypeET = new CIMArgument("ElementType", new CIMValue(new UnsignedInt16(
				elementType), new CIMDataType(CIMDataType.UINT16)));
		// size is parsed as a decimal string into an unsigned 64-bit value. Text that does not
		// parse throws.
		CIMArgument volSize = new CIMArgument("Size", new CIMValue(new UnsignedInt64(size), new CIMDataType(
				CIMDataType.UINT64)));
		
		CIMArgument volPool = new CIMArgument("InPool", new CIMValue(copMdiskGroup, new CIMDataType(
				CIMDataType.REFERENCE)));
 
		CIMArgument volIOGrp = new CIMArgument("IOGroup", new CIMValue(copIOGroup, new CIMDataType(
				CIMDataType.REFERENCE)));

		inParam.add(volTypeET);
		inParam.add(volSize);
		inParam.add(volPool);
		inParam.add(volIOGrp);
		
		// Space-efficient volumes get isSpaceEfficient and Autoexpand instead of a Goal.
		if(isSEV){
			CIMArgument isSE = new CIMArgument("isSpaceEfficient", new CIMValue(new Boolean(true), new CIMDataType(
					CIMDataType.BOOLEAN)));
			CIMArgument autoExpand = new CIMArgument("Autoexpand", new CIMValue(new Boolean(true), new CIMDataType(
					CIMDataType.BOOLEAN)));
			inParam.add(isSE);
			inParam.add(autoExpand);
		}else{
			CIMArgument volGoal = new CIMArgument("Goal", new CIMValue(copGoal, new CIMDataType(
					CIMDataType.REFERENCE))); 
			log.printDebug("CIMService::createVolume() Goal value:"+volGoal.toString(),"info");
			inParam.add(volGoal);
		}
		
		if(isDeduplicated){
			CIMArgument volDeduplicated = new CIMArgument("Deduplicated", new CIMValue(new Boolean(true),
					new CIMDataType(CIMDataType.BOOLEAN)));
			inParam.add(volDeduplicated);
		}
		
	    CIMValue cRetVal = cimClient.invokeMethod(copStgCfgSvc, "CreateOrModifyElementFromStoragePool", inParam,
				outParam);
	    log.printDebug("Create Vdisk returned: " + Integer.parseInt(cRetVal.toString()), "info");
		CIMObjectPath outCop = null;
		Lun lun = null;
	    // The reply code is parsed three times from the same value, and any nonzero code leaves
	    // lun null.
	    if (Integer.parseInt(cRetVal.toString()) != 0){
	    	log.printDebug("Create Vdisk failed, CIMOM return code : " + Integer.parseInt(cRetVal.toString()) + " please refer to SVC documents for details" , "warn");
	    }
		else {
			// The new volume's reference is read positionally from the second output argument, and
			// the Lun is built from a fresh getInstance.
			outCop = (CIMObjectPath) outParam.get(1).getValue().getValue();
			if (outCop != null) {
				log.printDebug("Create Volume ["+getStringValue(outCop, "DeviceID")+ "] successfully."
						, "info");
				lun  = Lun.getLun(cimClient.getInstance(outCop));
			}
			else
				log.printDebug("No create volume handle from CIMOM", "Error");
		}
	    log.printDebug("CIMService::createVolume() complete", "verbose");
		return lun;
	}

	public int deleteVolume(CIMObjectPath copVolume) {
		return deleteVolume(cimClient, copStorageConfigService, copVolume);
	}

	/**
	 * Returns the volume to its pool with Force true. The code is returned as received, and
	 * nonzero codes are only logged.
	 */
	private int deleteVolume(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath copVolume) {
		log.printDebug("CIMService::deleteVolume() begin", "verbose");
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		inParam.clear();
		outParam.clear();
		cacheIOGroup(cimClient, false);
		cacheMDiskGroup(cimClient, false);
		CIMArgument ca_vol = new CIMArgument("TheElement", new CIMValue(copVolume, new CIMDataType(
				CIMDataType.REFERENCE)));
		
		CIMArgument ca_frce = new CIMArgument("Force", new CIMValue(new Boolean(true), new CIMDataType(
				CIMDataType.BOOLEAN)));
		inParam.add(ca_vol);
		inParam.add(ca_frce);
		CIMValue cRetVal = cimClient.invokeMethod(copStgCfgSvc, "ReturnToStoragePool", inParam, outParam);
		int ret = Integer.parseInt(cRetVal.toString()) ;
		log.printDebug("Delete volume returned " +ret, "verbose");
        if (ret!= 0){
        	log.printDebug("Delete Vdisk failed, CIMOM return code : " + ret + " please refer to SVC documents for details" , "warn");
        }
		else
			log.printDebug("Delete Vdisk succeeded", "verbose");
		log.printDebug("CIMService::deleteVolume() complete", "verbose");
	
		return ret;
	}

	public CIMObjectPath createFCConsistGroup(){
		return createFCConsistGroup(cimClient, copStorageConfigService);
	}
	
	/**
	 * Creates an empty set with CopyType 4, the same CopyType that createFCMap sends. It returns
	 * null on a nonzero code; otherwise it reads the group path from the first output argument.
	 */
	private static CIMObjectPath createFCConsistGroup(CIMClient cimClient, CIMObjectPath copStgCfgSvc){

		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		inParam.clear();
		outParam.clear();
		
		CIMArgument ca_cnstGrp_CopyType = new CIMArgument("CopyType", new CIMValue(new UnsignedInt16(4), new CIMDataType(
				CIMDataType.UINT16)));
		inParam.add(ca_cnstGrp_CopyType);
		CIMValue grpRetValue = cimClient.invokeMethod(copStgCfgSvc, "CreateSynchronizedSet", inParam, outParam);
		
		log.printDebug("Create FC ConsitencyGroup returned: " + Integer.parseInt(grpRetValue.toString()), "info");
		if (Integer.parseInt(grpRetValue.toString()) != 0){
			log.printDebug("Create FC ConsitencyGroup failed, CIMOM return code : " + Integer.parseInt(grpRetValue.toString()) + " please refer to SVC documents for details" , "warn");
			return null;
		}
	
		CIMObjectPath cnstGrpCop = (CIMObjectPath)outParam.get(0).getValue().getValue();
		log.printDebug("Create FC ConsitencyGroup " + getStringValue(cnstGrpCop, "InstanceID") + " successfully" , "Info");
		return cnstGrpCop;	
	}
	
	public int createFCMap(CIMObjectPath copSource, CIMObjectPath copTarget, CIMObjectPath copFcGroup, int copyRate){
		return createFCMap(cimClient, copStorageConfigService, copSource, copTarget, copFcGroup, copyRate);
	}
	
	/**
	 * Creates one source-to-target mapping through AttachReplicas, optionally placing it into a
	 * set. The returned code is passed on to the caller.
	 */
	private static int createFCMap(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath copSource, 
			CIMObjectPath copTarget, CIMObjectPath copFcGroup, int copyRate){
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		
		CIMObjectPath[] copSrcs = { copSource };
		CIMObjectPath[] coptgts = { copTarget };
		
		 
		String srcDevid = getStringValue(copSource, "DeviceID");
		String tgtDevid = getStringValue(copTarget, "DeviceID");
		

		CIMArgument ca_SourceElements = new CIMArgument("SourceElements", new CIMValue(copSrcs, new CIMDataType(CIMDataType.REFERENCE_ARRAY)));
		CIMArgument ca_TargetElements = new CIMArgument("TargetElements", new CIMValue(coptgts, new CIMDataType(CIMDataType.REFERENCE_ARRAY)));
		CIMArgument ca_CopyType = new CIMArgument("CopyType", new CIMValue(new UnsignedInt16(4), new CIMDataType(CIMDataType.UINT16)));
		// BackgroundCopyRate defaults to 50 and is replaced when copyRate is 0 or more. For
		// example, -1 sends 50 and 0 sends 0.
		CIMArgument ca_bcr = new CIMArgument("BackgroundCopyRate", new CIMValue(new UnsignedInt16(50), new CIMDataType(CIMDataType.UINT16)));
		
		if (copFcGroup != null){
			CIMArgument ca_cnstGrp = new CIMArgument("Set", new CIMValue(copFcGroup, new CIMDataType(CIMDataType.REFERENCE)));
			inParam.add(ca_cnstGrp);
		}
			
		if (copyRate >=0)
			ca_bcr = new CIMArgument("BackgroundCopyRate", new CIMValue(new UnsignedInt16(copyRate), new CIMDataType(CIMDataType.UINT16)));
		
		inParam.add(ca_SourceElements);
		inParam.add(ca_TargetElements);
		inParam.add(ca_CopyType);
		inParam.add(ca_bcr);
		
		log.printDebug("Invoke AttachReplicas on storage for [" + srcDevid + "]=>[" + tgtDevid + "]", "info");
		CIMValue returnValue = cimClient.invokeMethod(copStgCfgSvc, "AttachReplicas", inParam, outParam);
		int ret = Integer.parseInt(returnValue.toString());
		log.printDebug("Create FC returned: " + ret, "info");
		if (ret != 0){
        	log.printDebug("Create FC failed, CIMOM return code : " + ret + " please refer to SVC documents for details" , "warn");
		}
			
		return ret;
	}
	
	public int prepareFlashCopy(CIMObjectPath cop){
		return prepareFlashCopy(cimClient, copStorageConfigService, cop);
	}
	
	/**
	 * Sends the prepare operation to a mapping or a set, then waits until the state leaves 3, even
	 * when the call failed, before returning the code.
	 */
	private static int prepareFlashCopy(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath cop){
		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";
		String prompt = "Flash Copy";
		if(clsName.contains("StorageSynchronizedSet")){
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
			prompt = "FC Consistency Group";
		}
	 
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		CIMArgument ca_Operation = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(6),
			new CIMDataType(CIMDataType.UINT16)));//6 is prepare
		CIMArgument ca_grp = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));

		inParam.add(ca_grp);
		inParam.add(ca_Operation); 
		CIMValue grpRetValue = cimClient.invokeMethod(copStgCfgSvc, method, inParam, outParam); 
		int retVal = Integer.parseInt(grpRetValue.toString());
		//Make sure it has been prepared already
		waitFCStableState(cimClient, cop);
		// The code returned is the one from the invocation; the state the wait reached is not
		// used.
		if (retVal == 0)
			log.printDebug("Prepare " + prompt + " successful: " + retVal, "verbose");
		else
			log.printDebug("Prepare " + prompt + " failed: " + retVal, "warn");

		return retVal;
	}

	public void waitRCToCopy(CIMObjectPath cop){
		CIMInstance cin;
		int syncState;
		
		int retry = 0;
		// Up to 100 polls 300 ms apart, roughly 30 s. It ends early on consistent-copying,
		// consistent-synchronized or inconsistent-copying, and reports nothing either way.
		while (retry++ < 100) {
			cin = cimClient.getInstance(cop);
			syncState = CIMService.getIntValue(cin, "NativeState");

			if (syncState == Constant.RC_STATE_CONSISTENT_COPYING || syncState == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED || syncState == Constant.RC_STATE_INCONSISTENT_COPYING) {
				break;
			} else {
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		}
	}
 
	public void waitFCToCopy(CIMObjectPath cop){
		CIMInstance cin;
		int syncState = 2;
		int retry = 0;
		while (retry++ < 100) {
			cin = cimClient.getInstance(cop);
			syncState = CIMService.getIntValue(cin, "SyncState");
			// SyncState reads -1 when missing, and Status is used instead.
			if(syncState == -1)
				syncState = CIMService.getIntValue(cin, "Status");
			// States 3 and 4 keep waiting. 5, 6 and 11 end the wait. Any other state is logged as
			// a warning and also ends it. There are at most 100 polls.
			if (syncState == 3 || syncState == 4 || syncState == 5 || syncState == 6 || syncState == 11) {
				if (syncState == 5 || syncState == 6 || syncState == 11)// sync finished
				{
					log.printDebug("fcmap [" + cop + "] is in state: [" + syncState + "]", "Info");
					break;
				}
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			} else {
				log.printDebug("Unexpect SyncState while waiting for fcmap to be prepared:" + syncState, "warn");
				break;
			}
		}
	}
	 
	/**
	 * Polls until the state differs from currentState, with no limit, and returns that state. The
	 * first read comes back at once if it already differs; later reads sleep 300 ms each. For
	 * example, with 3 and 4, reads of 3 then 4 return 4, while a first read of 6 logs a warning
	 * and returns 6.
	 */
	private static int  waitFCStableState(CIMClient cimClient, CIMObjectPath cop, int currentState, int endState) {
		CIMInstance cin;
		int syncState = currentState;
		boolean firsttime = true;
		while (true) {
			cin = cimClient.getInstance(cop);
			syncState = CIMService.getIntValue(cin, "SyncState");
			if(syncState == -1)
				syncState = CIMService.getIntValue(cin, "Status");
			if (syncState == currentState || syncState == endState) // in transition
			{ 
			}
			else {
				log.printDebug("Unexpect SyncState while waiting for fcmap to be prepared:" + syncState, "warn");
			}
			if(firsttime==false)
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			firsttime=false;
			if (syncState != currentState) { 
				break;
			}
		}
		return syncState;
	}
	
	/**
	 * Waits out state 3, with 4 as the expected next state.
	 */
	public static int waitFCStableState(CIMClient cimClient, CIMObjectPath cop) {
		
		return waitFCStableState(cimClient, cop, 3, 4);
	}
 
	public int stopFlashCopy(CIMObjectPath cop){
		return stopFlashCopy(cimClient, copStorageConfigService, cop);
	}
	
	/**
	 * Waits for a stable state, then picks an Operation from it: 8 for states 5 or 6, 7 for state
	 * 4, and no call for other states, which returns 0. It then polls every 2 s, up to 90 times,
	 * until a state counted as stopped appears.
	 */
	private int stopFlashCopy(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath cop){
		log.printDebug("Stop Flash copies start ...", "verbose");
		
		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";
		String prompt = "Flash Copy";

		CIMInstance fccin = cimClient.getInstance(cop);
		
		String fcid = getStringValue(fccin, "ElementName") + "-" + getStringValue(fccin, "Name");
		if(clsName.contains("StorageSynchronizedSet")){
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
			prompt = "FC Consistency Group";
			// For a set, the log id comes from the path's InstanceID key, though the instance is
			// still fetched above.
			fcid = getStringValue(cop, "InstanceID");
		}
		    
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		int syncState = waitFCStableState(cimClient, cop);
		int opCode = -1;
		if(syncState == 5 || syncState == 6)
			opCode = 8;
		else if(syncState == 4)
			opCode = 7;

		int retVal = 0;
		if (opCode > 0) {
			CIMArgument ca_Operation = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(opCode),
					new CIMDataType(CIMDataType.UINT16)));
			CIMArgument ca_bool = new CIMArgument("Force", new CIMValue(new Boolean(true),
					new CIMDataType(CIMDataType.BOOLEAN)));
			CIMArgument ca_grp = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
			inParam.add(ca_grp);
			inParam.add(ca_Operation);
			inParam.add(ca_bool);
			CIMValue grpRetValue = cimClient.invokeMethod(copStgCfgSvc, method, inParam, outParam);
			retVal = Integer.parseInt(grpRetValue.toString());
			if (retVal == 0)
				log.printDebug("Stop " + prompt + " [" + fcid + "] successful: " + retVal, "verbose");
			else
				log.printDebug("Stop " + prompt + " [" + fcid + "] failed: " + retVal, "warn");
		} 
		/* wait up to 3 minutes for the flash copy to stop */
		for(int i=90; i>0; i--)
		{
			CIMInstance ins = cimClient.getInstance(cop);
			syncState = CIMService.getIntValue(ins, "SyncState");
			if(syncState == -1)
			 syncState = CIMService.getIntValue(ins, "Status");
			// Any of these five states ends the wait early. Otherwise the loop runs all 90 rounds
			// and the method still returns the code of the stop call.
			if (syncState == 2 || syncState == 9
					|| syncState == 11 || syncState == 6
					|| syncState == 32769)
			{
				break;
			}
			try {
	            log.printDebug(fcid + " syncState: " + syncState + " wait: " + i, "trivia");				
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
		 
		return retVal;
	}
	 
	public int deleteFlashCopy(CIMObjectPath cop){
		return deleteFlashCopy(cimClient, copStorageConfigService, cop);
	}
		
	/**
	 * A single mapping uses ModifySynchronization with Operation 2 and the "Synchronization"
	 * argument. A set uses DeleteSynchronizedSet with the "Set" argument and no Operation. Both
	 * send Force true after waiting for a stable state.
	 */
	private static int deleteFlashCopy(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath cop){
		log.printDebug("Delete flash copies start ...", "verbose");
		
		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";
		String prompt = "Flash Copy";

		CIMInstance fccin = cimClient.getInstance(cop);
		
		String fcid = getStringValue(fccin, "ElementName") + "-" + getStringValue(fccin, "Name");
		int opCode = 2;
		if(clsName.contains("StorageSynchronizedSet")){
			objName = "Set";
			method = "DeleteSynchronizedSet";
			prompt = "FC Consistency Group";
			fcid = getStringValue(cop, "InstanceID");
			// -1 keeps the Operation argument out of the set call.
			opCode = -1;
		}
		    
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();

		waitFCStableState(cimClient, cop);
		
		int retVal = 0;
		if (opCode > 0){
			CIMArgument ca_Operation = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(opCode),
					new CIMDataType(CIMDataType.UINT16)));
			inParam.add(ca_Operation);
		}	
		CIMArgument ca_bool = new CIMArgument("Force", new CIMValue(new Boolean(true),
				new CIMDataType(CIMDataType.BOOLEAN)));
		CIMArgument ca_grp = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));
		inParam.add(ca_grp);
		inParam.add(ca_bool);
		CIMValue grpRetValue = cimClient.invokeMethod(copStgCfgSvc, method, inParam, outParam);
		retVal = Integer.parseInt(grpRetValue.toString());
		if (retVal == 0)
			log.printDebug("Delete " + prompt + " [" + fcid + "] successful: " + retVal, "verbose");
		else
			log.printDebug("Delete " + prompt + " [" + fcid + "] failed: " + retVal, "warn");
		
		return retVal;
	}
	 
	public int startFlashCopy(CIMObjectPath cop){
		return startFlashCopy(cimClient, copStorageConfigService, cop);
	}
	
	/**
	 * Sends Operation 4 to a mapping or a set. A reply of 4096 starts a job, and the method polls
	 * it until SyncState is 5 or 6; the result is then 0.
	 */
	private int startFlashCopy(CIMClient cimClient, CIMObjectPath copStgCfgSvc, CIMObjectPath cop){
		String clsName = cop.getObjectName();
		String objName = "Synchronization";
		String method = "ModifySynchronization";
		String prompt = "Flash Copy";

		CIMInstance fccin = cimClient.getInstance(cop);
		String fcid = getStringValue(fccin, "ElementName") + "-" + getStringValue(fccin, "Name");
		if(clsName.contains("StorageSynchronizedSet")){
			objName = "SynchronizedSet";
			method = "ModifySynchronizedSet";
			prompt = "FC Consistency Group";
			
			fcid = getStringValue(cop, "InstanceID"); 
		}
		Vector<CIMArgument> inParam = new Vector<CIMArgument>();
		Vector<CIMArgument> outParam = new Vector<CIMArgument>();
		CIMArgument ca_Operation = new CIMArgument("Operation", new CIMValue(new UnsignedInt16(4),
			new CIMDataType(CIMDataType.UINT16)));
		CIMArgument ca_grp = new CIMArgument(objName, new CIMValue(cop, new CIMDataType(CIMDataType.REFERENCE)));

		inParam.add(ca_grp);
		inParam.add(ca_Operation); 
		CIMValue grpRetValue = cimClient.invokeMethod(copStgCfgSvc, method, inParam, outParam); 
		int retVal = Integer.parseInt(grpRetValue.toString());
		if (retVal == 0)
			log.printDebug("Start " + prompt + "[" + fcid + "] returned: " + retVal, "verbose");
		if (retVal == 4096) {
			log.printDebug(prompt + " started... waiting for job status...  ", "verbose");
			// The job reference is read positionally from the first output argument.
			CIMObjectPath jCOP = (CIMObjectPath) outParam.get(0).getValue().getValue();
			CIMInstance jCIN;
			String syncState = "99";
			int msgCount = 0;
			// Polls with no pause and no limit. A vanished job or a not-found error counts as
			// state 6. Any other state, or any other error, loops again.
			while (true) {
				if (msgCount == 0)
					log.printDebug("Job starting ...", "Info");
				msgCount++;

				try {
					jCIN = cimClient.getInstance(jCOP);
					if (jCIN == null) {
						syncState = "6"; // data_sync_active
					} else {
						syncState = jCIN.getProperty("SyncState").getValue().getValue().toString();
						if(syncState.compareToIgnoreCase("5")!=0&&syncState.compareToIgnoreCase("6")!=0)
							continue;
					}

				} catch (CIMException ce) {
					if (ce.getMessage().compareToIgnoreCase("CIM_ERR_NOT_FOUND") == 0) {
						log.printDebug("Job not present, assuming it started successfully.", "Info");
						syncState = "6";
					} else if (syncState.compareToIgnoreCase("5") != 0 && syncState.compareToIgnoreCase("6") != 0) {
						continue;
					}
				}
				if (syncState.compareToIgnoreCase("5") == 0 || syncState.compareToIgnoreCase("6") == 0) {
					log.printDebug("Job started successfully...", "Info");
					retVal = 0;
					break;
				} else {
					log.printDebug("Job status not OK...", "warn");
					retVal = -1;
					break;
				}
			}
		}
		// After a job, retVal is 0 or -1 and 4096 is never returned. Other nonzero codes from the
		// start call are logged here.
		if (retVal != 0 && retVal != 4096)
			log.printDebug("Start " + prompt + "[" + fcid + "] returned: " + retVal, "Info");
		
		return retVal;
	}
		
	public Map<String, Set<String>> queryLunHostMap(boolean refresh) {
		return queryLunHostMap(cimClient, refresh);
	}

	/**
	 * To check whether the CompressedVolume supported or not
	 */
	public static boolean isCompressedVolumeSupported(CIMClient cimClient) {
		// add for Compressed Volume
		Enumeration<CIMInstance> enFeatures = cimClient.enumerateInstances(new CIMObjectPath("IBMTSSVC_IOGroup"),
				false, false, false, false, new String[] { "CompressionSupported" });
		
		// Only the first I/O group's CompressionSupported is read. With no I/O group the static
		// flag keeps its old value and false is returned.
		if (enFeatures.hasMoreElements()) {
			CIMInstance ci = enFeatures.nextElement();
			checkCompressSupport = CIMService.getBooleanValue(ci, "CompressionSupported");
			log.printDebug("checkCompressionSupported: " + checkCompressSupport, "Info");
			return checkCompressSupport ;
		}
		
		return false;
	}
	/**
	 * To check whether the Deduplicated Support exist for a mdiskgroup or not
	 */
	public static boolean isDeduplicatedSupported(CIMClient cimClient, String mdiskGroup) {
		
		// Returns the DataReduction flag of the pool whose PoolID equals mdiskGroup, ignoring
		// case, and false when no pool matches.
		Enumeration<CIMInstance> enFeatures = cimClient.enumerateInstances(new CIMObjectPath("IBMTSSVC_ConcreteStoragePool"),
				false, false, false, false, new String[] {"PoolID","DataReduction"});
	
		boolean DeduplicatedSupport = false;
		while (enFeatures.hasMoreElements()) {
			CIMInstance ci = enFeatures.nextElement();
			String poolID=CIMService.getStringValue(ci, "PoolID");
			DeduplicatedSupport = CIMService.getBooleanValue(ci, "DataReduction");
			if (mdiskGroup.equalsIgnoreCase(poolID)){
				log.printDebug("Found matched poolID["+poolID+"]", "Info");
				DeduplicatedSupport = CIMService.getBooleanValue(ci, "DataReduction");
				return DeduplicatedSupport;
			}
		}
		
		return false;
	}
	
	/**
	 * Lists instance names and returns true on the first whose class name, lower-cased, ends with
	 * clsName, lower-cased. An empty enumeration gives false.
	 */
	public static boolean isClassExists(CIMClient cimClient, String clsName) {
		String ln = clsName.toLowerCase();
		Enumeration<CIMInstance> ensvc = cimClient.enumerateInstanceNames(new CIMObjectPath(clsName));
		String name;
		while (ensvc.hasMoreElements()) {
			name = ensvc.nextElement().getClassName();
			log.printDebug("Name:[" + name + "]", "Info", "isClassExists");
			if (name.toLowerCase().endsWith(ln))
					return true;
		}
		return false;
	}

	/**
	 * A missing property or a null value gives null.
	 */
	public static String getStringValue(CIMInstance cin, String property) {
		return getStringValue(cin, property, null);
	}

	/**
	 * Reads a key of an object path rather than an instance property, with null as the default.
	 */
	public static String getStringValue(CIMObjectPath cop, String property) {
		return getStringValue(cop, property, null);
	}

	public static String getStringValue(CIMInstance cin, String property, String defaultValue) {
		return getStringValue(cin.getProperty(property), defaultValue);
	}

	public static String getStringValue(CIMObjectPath cop, String property, String defaultValue) {
		return getStringValue(cop.getKey(property), defaultValue);
	}

	/**
	 * Falls back to defaultValue when the property, its CIMValue or the wrapped object is null;
	 * otherwise the object's toString is returned. For example, an UnsignedInt16 of 5 gives "5".
	 */
	public static String getStringValue(CIMProperty cp, String defaultValue) {
		String value = defaultValue;
		if (cp != null) {
			CIMValue cv = cp.getValue();
			if (cv != null) {
				Object o = cv.getValue();
				if (o != null)
					value = o.toString();
			}
		}
		return value;
	}

	/**
	 * The default is -1 here, unlike the one-argument property form below, which defaults to 0.
	 */
	public static int getIntValue(CIMInstance cin, String property) {
		return getIntValue(cin, property, -1);
	}

	/**
	 * An UnsignedInt32 is read through intValue. Any other type, UnsignedInt16 included, goes
	 * through Integer.parseInt of its text. Text that does not parse is logged, and the default is
	 * returned.
	 */
	public static int getIntValue(CIMInstance cin, String property, int defaultValue) {
		int val = defaultValue;
		try {
			CIMProperty cpise = cin.getProperty(property);
			if (cpise == null)
				return val;
			CIMValue cimVal = cpise.getValue();
			if (cimVal != null) {
				Object obj = cimVal.getValue();
				if (obj != null) {
					if (obj instanceof UnsignedInt16)
						val = ((UnsignedInt16) obj).intValue();
					if (obj instanceof UnsignedInt32)
						val = ((UnsignedInt32) obj).intValue();
					else
						val = Integer.parseInt(obj.toString());
				}
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		return val;
	}

	public static int getIntValue(CIMProperty cp) {
		return getIntValue(cp, 0);
	}

	/**
	 * Only UnsignedInt16 and UnsignedInt32 are converted. Any other type, or any missing part,
	 * leaves defaultValue.
	 */
	public static int getIntValue(CIMProperty cp, int defaultValue) {
		int value = defaultValue;
		try {
			if (cp != null) {
				CIMValue cv = cp.getValue();
				if (cv != null) {
					Object obj = cv.getValue();
					if (obj != null) {
						if (obj instanceof UnsignedInt16)
							value = ((UnsignedInt16) obj).intValue();
						else if (obj instanceof UnsignedInt32)
							value = ((UnsignedInt32) obj).intValue();
					}
				}
			}
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		return value;
	}

	/**
	 * Handles the three unsigned sizes, with UnsignedInt64 kept at its full width. Other types,
	 * and a missing property, give defaultValue as a BigInteger.
	 */
	public static java.math.BigInteger getBigIntValue(CIMInstance cin, String property, int defaultValue) {
		CIMProperty cpise = cin.getProperty(property);
		BigInteger bi = java.math.BigInteger.valueOf(defaultValue);
		if (cpise != null) {
			Object obj = cpise.getValue().getValue();
			if (obj != null) {
				if (obj instanceof UnsignedInt16)
					bi = java.math.BigInteger.valueOf(((UnsignedInt16) obj).intValue());
				else if (obj instanceof UnsignedInt32)
					bi = java.math.BigInteger.valueOf(((UnsignedInt32) obj).intValue());
				else if (obj instanceof UnsignedInt64)
					bi = ((UnsignedInt64) obj).bigIntValue();
			}
		}
		return bi;
	}

	public static boolean getBooleanValue(CIMInstance cin, String property) {
		return getBooleanValue(cin, property, false);
	}

	public static boolean getBooleanValue(CIMInstance cin, String property, boolean defaultValue) {
		return getBooleanValue(cin.getProperty(property), defaultValue);
	}

	public static boolean getBooleanValue(CIMProperty cp) {
		return getBooleanValue(cp, false);
	}

	/**
	 * A missing property or a null value gives defaultValue.
	 */
	public static boolean getBooleanValue(CIMProperty cp, boolean defaultValue) {
		boolean value = defaultValue;
		if (cp != null) {
			CIMValue cv = cp.getValue();
			if (cv != null) {
				Object obj = cp.getValue();
				if (obj != null) {
					if (obj instanceof Boolean)
						value = ((Boolean) obj).booleanValue();
					else
						value = Boolean.parseBoolean(obj.toString());
				}
			}
		}
		return value;
	}


	public static List<?> getListValue(CIMInstance cin, String prop) {
		return getListValue(cin.getProperty(prop));
	}

	public static List<?> getListValue(CIMProperty cp) {
		// Never returns null. A missing property, or an empty or null value, gives a new empty
		// list. An array value is returned as the value's own list, and a scalar becomes a
		// one-element list.
		List list = new ArrayList();
		if (cp == null)
			return list;
		CIMValue cimVal = cp.getValue();
		if (cimVal == null)
			return list;
		if (cimVal.isArrayValue())
			list = (List) cimVal.getValue();
		else if (cimVal.isEmpty() || cimVal.isNull() || cimVal.isNullValue())
			return list;
		else
			list.add(cimVal.getValue());
		return list;
	}

	/**
	 * Null unless the property holds an object path.
	 */
	public static CIMObjectPath getCOPValue(CIMInstance cin, String property) {
		CIMProperty cpise = cin.getProperty(property);
		CIMObjectPath cop = null;
		if (cpise != null) {
			CIMValue cimVal = cpise.getValue();
			if (cimVal != null) {
				Object obj = cimVal.getValue();
				if (obj != null && obj instanceof CIMObjectPath)
					cop = (CIMObjectPath) obj;
			}
		}
		return cop;
	}

	// insert ':' between every two hex digits unless already formatted
	public static String formatUUID(String uuid) {
		// For example, "0A1B2C" becomes "0A:1B:2C". The input must have an even length, because an
		// odd length makes the last substring run past the end and throw.
		if (uuid.indexOf(':') >= 0)
			return uuid;
		String fuuid = uuid.substring(0, 2);
		for (int i = 2; i < uuid.length(); i += 2)
			fuuid += ":" + uuid.substring(i, i + 2);
		return fuuid;
	}

	/**
	 * Wraps a Java string as a named CIM string argument for invokeMethod.
	 */
	public CIMArgument argString(String name, String arg) {
		return new CIMArgument(name, new CIMValue(arg, new CIMDataType(CIMDataType.STRING)));
	}
}
