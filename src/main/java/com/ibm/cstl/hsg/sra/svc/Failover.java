/*
 * Runs a failover command: it reads target groups, target devices and access groups from the input
 * XML, then drives the local CIM service (and the peer one when it can be reached) to make target
 * volumes writable and map them to hosts, and finally writes a FailoverResults element into the
 * output document. initialize must run before execute, since it fills the instance fields from the
 * input and opens the local CIM connection whose topology selects the path. Active-active
 * topologies take executeESC, which isolates and attaches volumes. Other configurations take
 * executeRegularRC, which stops consistency groups and relationships, attaches targets, and
 * optionally builds or resyncs FlashCopy protect volumes. Progress markers kept in the
 * RemoteCopyStatus singleton let a repeated command skip steps that already succeeded.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.sblim.wbem.cim.CIMArgument;
import org.sblim.wbem.cim.CIMObjectPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relies on SRACommand for shared state (arrayId, localCIMService, remoteCIMService, topology,
 * outDom and the protect and preconfigured flags) and for helper checks. The fields below are
 * filled by parseParameters and read by both execute paths. Only groupIds and deviceIds are
 * replaced in initialize; the maps keep whatever was added to them.
 */
public class Failover extends SRACommand{
	
	/**
	 * Passed to super.initialize as this command's module name.
	 */
	public static String modName = "Failover";
	/**
	 * Holds the key attribute of each input TargetGroup, in document order.
	 */
	private Vector<String> groupIds = new Vector<String>();
	/**
	 * Holds the key of every input TargetDevice, both nested in a group and at top level, in parse
	 * order. A key listed in two places appears twice here.
	 */
	private Vector<String> deviceIds = new Vector<String>();
	// map from access group id to initiators
	private Map<String, Vector<Initiator>> mapAccessGroups = new HashMap<String, Vector<Initiator>>();
	
	// map from device id to group id
	private Map<String, String> mapDeviceGroup = new LinkedHashMap<String, String>();
	
	// map from device id to initiator array
	private Map<String, String[]> mapDevInitiators = new LinkedHashMap<String, String[]>();
	
	// map from consistent group name to RCConsistentGroup object
	private Map<String, RCConsistentGroup> mapNameRCGroup = new LinkedHashMap<String, RCConsistentGroup>();
	
	/**
	 * Filled in parallel with remoteDevIds, one pair per relationship that reached the failovered
	 * state. resyncProtectSourceTarget reads both lists to locate the FlashCopy mappings to
	 * restart.
	 */
	private Vector<String> localDevIds = new Vector<String>();
	/**
	 * An entry is the peer volume id only when the primary is up and protectSource is set.
	 * Otherwise it is an empty string, which keeps the list the same length as localDevIds.
	 */
	private Vector<String> remoteDevIds = new Vector<String>();
	/**
	 * Starts true. It is cleared when checkArrayStatus reports the second array as down, or when
	 * no remote CIM connection can be made. While false, failoverReplication stops with access
	 * allowed and skips the switch, and the remote-side protect and resync steps are skipped.
	 */
	private boolean isPrimaUp = true;
	/**
	 * Maps each device to its raw isolationRequired attribute. An XPath STRING evaluation of a
	 * missing attribute gives an empty string, so only the value "true", in any letter case, turns
	 * isolation on.
	 */
	private Map<String, String> mapDevIsolationRequired = new LinkedHashMap<String, String>();
	
	@Override
	public void initialize(Document inputDom, Document outputDom) 
	throws XPathExpressionException, FileNotFoundException,
	ParserConfigurationException, SAXException, IOException,
	SRAException {	
		// Called first, with this module's name, before the inherited log and configuration are
		// used below.
		super.initialize(inputDom, outputDom, modName);
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		// Appends to the freshly created vectors and fills the maps. It must run before execute,
		// which reads only these fields and never the input DOM.
		parseParameters(inputDom);

    // The local connection uses the configured local storage address. The topology string it
    // returns is read once here and reused by execute and executeESC.
    localCIMService = getCIMService(localStorageIP);
    topology = localCIMService.getClusterTopology();

    log.printDebug("Failover initialized", "info");
	}

	@Override
	public void execute() throws SRAException {
		// The inherited configuration check picks the path. Active-active goes to the
		// stretched/hyperswap handling, and everything else goes to remote-copy failover.
		if (isActiveActiveConfig())
			executeESC();
		else
			executeRegularRC();
	}
	
	/**
	 * Handles stretched and hyperswap volumes, which need no replication stop. Each requested
	 * device may be isolated from non-local hosts, is then attached to its initiators, and has any
	 * failure stored on its Lun via setErrorCode. A failing device does not abort the loop; its
	 * code is reported in the XML written at the end. Only the topology, array and
	 * group-completeness checks throw, and all of them run before any volume is changed.
	 */
	private void executeESC() throws SRAException {
		// check if input array supports the stretched or hyperswap
		if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			checkStretchedArraySupported(localCIMService);
		} else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			checkHyperswapArraySupported(localCIMService);
		} else {
			log.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.","Error");
			// Any topology other than stretched or hyperswap fails with code 11 before the array
			// is queried.
			throw new SRAException(11, "Topology Not Supported for Active-Active Relationship: ["+topology+"]");
		}

		boolean rtn = localCIMService.isArrayExists(arrayId);
		if (!rtn) {
			log.printDebug("Array not found: ["+arrayId+"]", "Error", "execute");
			// Code 4 is thrown before any volume state is read or changed.
			throw new SRAException(4, "Array not found: ["+arrayId+"]");
		}
		
		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		localCIMService.queryLunSHIDMap(true);
		Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
		
			// The map is keyed by device id (LUNMAP_KEY_DEVID) and holds only volumes that the
			// topology-specific query accepts. A requested id missing from it is logged in the
			// loop and reported with error 77777.
			if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
				mapActiveActiveLuns = localCIMService.queryStretchedLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
			} else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
				mapActiveActiveLuns = GetHyperswapLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
			}
		
		// check the group ids is missing from device list
		if (!groupIds.isEmpty()) {
			// When groups are requested, every volume of those groups must also be in the
			// requested device list. Otherwise the command fails with code 12 and nothing is
			// isolated or attached.
			rtn = isAllDevInGroupReported(mapActiveActiveLuns, deviceIds, groupIds);
			if (!rtn) {
				log.printDebug("Found at least one volume that in the reported group list, but not in the reported device list", "Error", "execute");
				throw new SRAException(12, "Missing device from Protection Plan.");
			}
		}
		
		// get device ids included in the groups 
		Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
		if (!groupIds.isEmpty()) {
			// Maps each group id to its device ids. It is used only to build the per-group part of
			// the response.
			mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
		}

		int ret = -1;
		
		Map<String, Set<String>> initiators_id = null;
		Map<String, Set<String>> volumes_id = null;
		// The host-to-initiator and volume-to-host maps are fetched once here and reused for every
		// device, rather than queried inside the loop.
		if (saveExportHost) {
			initiators_id = localCIMService.queryInitiatorHostMap();
			volumes_id = localCIMService.queryLunHostMap(true);
		}
		
		for (String lunId: deviceIds) {
			if (mapActiveActiveLuns.containsKey(lunId)) {
				Lun m_lun = mapActiveActiveLuns.get(lunId);

				String[] initiators = null;
				boolean found_initiators = false;
				Set<String> attached_initiators = null;
				
				if (saveExportHost) {
					// Merges hosts currently attached to the volume with any list saved by an
					// earlier run, then saves the union back as a comma-joined string. A rerun
					// after isolation therefore still knows the original hosts. For example,
					// attached {A} plus saved {B} gives {A, B}, saved as "A,B" or "B,A" depending
					// on set order.
					initiators=rcStatus.getExportVolume(arrayId, m_lun.getWWN());
					attached_initiators = get_Initiators(lunId, m_lun.getWWN(), initiators_id, volumes_id);
					if (initiators != null && initiators.length > 0)
						attached_initiators.addAll(Arrays.asList(initiators));
					if (attached_initiators != null && attached_initiators.size() > 0) {
						found_initiators = true;
						initiators = attached_initiators.toArray(new String[0]);
						RemoteCopyStatus.getInstance().setExportVolume(arrayId, m_lun.getWWN(), String.join(",",attached_initiators));
					}
				}
				
				// When host saving is off or finds nothing, the initiators come from the device's
				// access groups in the input.
				if (!found_initiators)
					initiators = mapDevInitiators.get(lunId);
				
				// check the isolationRequired input parameter
				if (mapDevIsolationRequired.get(lunId).equalsIgnoreCase("true")) {
					// if isolationRequired is true, isolate it
					log.printDebug("Start to isolate device ["+lunId+"-"+m_lun.getWWN()+"].", "info");
					if (found_initiators) {
						// Isolation keeps only the discovered hosts that the input also names. For
						// example, attached {A, B, C} with input {B, C, D} leaves {B, C}.
						// retainAll changes attached_initiators in place, but the full union was
						// already saved above.
						Set<String> srm_devinitiator = new HashSet<String>(Arrays.asList(mapDevInitiators.get(lunId)));
						attached_initiators.retainAll(srm_devinitiator);	
						initiators = attached_initiators.toArray(new String[0]);
					}
					// The stretched-failovered marker makes the detach happen at most once per
					// device across runs. It is set only after detach returns 0. A nonzero detach
					// records the error and skips the attach below.
					if (!rcStatus.isStretchedFailovered(arrayId, lunId)) {
						ret = localCIMService.detachVolumeFromAllExceptLocal(m_lun, initiators);
						if (ret != 0) {
							m_lun.setErrorCode(ret);
							continue;
						}
						rcStatus.setStretchedFailovered(arrayId, lunId, m_lun.getWWN());
						log.printDebug("Isolate device ["+lunId+"-"+m_lun.getWWN()+"] completed.", "info");
					}
					else {
						log.printDebug("Found active-active device ["+lunId+"-"+m_lun.getWWN()+"] was already isolated.", "info");
					}
				} else {
					log.printDebug("No isolation required for device ["+lunId+"-"+m_lun.getWWN()+"].", "info");
				}
				
				// attach the device
				log.printDebug("Start to attach device ["+lunId+"-"+m_lun.getWWN()+"] if not yet.", "info");
				// Runs for every device found, whether isolated or not. Return codes 0 and 38564
				// are both accepted. For a device without isolation, acceptance clears its
				// stretched-failovered marker and any saved host list, while isolated devices keep
				// theirs.
				ret = localCIMService.attachVolume(m_lun.getWWN(), initiators, true, null);
				if (ret == 0 || ret == 38564) {
					if (!mapDevIsolationRequired.get(lunId).equalsIgnoreCase("true")) {
						rcStatus.removeStretchedFailovered(arrayId, lunId);
						if (saveExportHost)
							rcStatus.removeExportVolume(arrayId, m_lun.getWWN());
					}
				}
				else {
					m_lun.setErrorCode(ret);
					continue;
				}
				log.printDebug("Attach device ["+lunId+"-"+m_lun.getWWN()+"] completed.", "info");
				
			}
			else
				log.printDebug("Device ["+lunId+"] not found or it is not an active-active device.", "error");
		}
		
		// The results element is appended under the output document's first child. Requested
		// groups are listed first with their devices, and then the requested devices that belong
		// to no group.
		Element eResults = outDom.createElement("FailoverResults");
		outDom.getFirstChild().appendChild(eResults);
		if (groupIds!=null && !groupIds.isEmpty()) {
			Element eGroups = outDom.createElement("TargetGroups");
			for (int i=0; groupIds!=null&&i<groupIds.size(); i++) {
				String m_groupid = groupIds.get(i);
				Element eGroup = outDom.createElement("TargetGroup");
				eGroup.setAttribute("id", m_groupid);
				eGroup.setAttribute("key", m_groupid);
				eGroup.setAttribute("state", "read-write");
				eGroups.appendChild(eGroup);
				
				// The time is the date, a literal "T", and then the time with milliseconds.
				// Milliseconds use a single S, so the value is not zero-padded.
				SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
				Date date = new Date();
				String time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
				Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
				// The recovery point id is "snap-" plus the group key, and its name is the fixed
				// text written below.
				eRecoveryPoint.setAttribute("id", "snap-"+m_groupid);
				eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", "Nightly"));
				eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time));
				eGroup.appendChild(eRecoveryPoint);
				
				Element eDevices = outDom.createElement("TargetDevices");
				eGroup.appendChild(eDevices);
				
				Vector<String> lunIdsInGroup = mapGroupLunIds.get(m_groupid);
				
				// if group id cannot be found
				if (lunIdsInGroup == null) {
					// For a group that GetLunIdsByGroup did not return, the recovery point and
					// device list are replaced by a single Error with code 77777.
					eGroup.removeChild(eDevices);
					eGroup.removeChild(eRecoveryPoint);
					Element eError = outDom.createElement("Error");
					//lets have a distinct error code for this special case
					eError.setAttribute("code", "77777");
					eGroup.appendChild(eError);
				}
				else {
					for (int j=0; lunIdsInGroup!=null && j<lunIdsInGroup.size(); j++) {
						String lunId = lunIdsInGroup.get(j);
						Lun m_lun = mapActiveActiveLuns.get(lunId);
						
						Element eDevice = outDom.createElement("TargetDevice");
						eDevice.setAttribute("id", lunId);
						eDevice.setAttribute("key", lunId);
						eDevice.setAttribute("state", "read-write");
						// A device listed under its group but absent from the active-active map
						// gets 77777. A device with a stored error gets that code, and a
						// successful one gets its WWN passed through formatUUID.
						if (m_lun != null) {
							if (m_lun.getErrorCode()==0) {
								Element eIdentity = outDom.createElement("Identity");
								eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(m_lun.getWWN())));
								eDevice.appendChild(eIdentity);
								eDevices.appendChild(eDevice);
							}
							else {
								Element eError = outDom.createElement("Error");
								eError.setAttribute("code", Integer.toString(m_lun.getErrorCode()));
								eDevice.appendChild(eError);
								eDevices.appendChild(eDevice);			
							}
						}
						else {
							Element eError = outDom.createElement("Error");
							eError.setAttribute("code", "77777");
							eDevice.appendChild(eError);
							eDevices.appendChild(eDevice);
						}
					}
				}

			}
			if(eGroups.hasChildNodes()) {
				eResults.appendChild(eGroups);
			}
		}
		// Every requested id is appended first. Ids of volumes that carry a replication group id
		// are removed again, so grouped devices appear only under their TargetGroup.
		Element eDevices = outDom.createElement("TargetDevices");
		for (String lunId:deviceIds) {
			Element eDevice = outDom.createElement("TargetDevice");
			eDevice.setAttribute("id", lunId);
			eDevice.setAttribute("key", lunId);
			eDevice.setAttribute("state", "read-write");
			eDevices.appendChild(eDevice);
			if (mapActiveActiveLuns.containsKey(lunId)) {
				Lun m_lun = mapActiveActiveLuns.get(lunId);
				// A Lun with a non-empty RC group id is treated as grouped, whether or not that
				// group was requested.
				if (m_lun.getRCGroupId() != null && !m_lun.getRCGroupId().isEmpty())
					eDevices.removeChild(eDevice); // devices that belong to a group are reported with the group only
				else {
					if (m_lun.getErrorCode()==0) {
						Element eIdentity = outDom.createElement("Identity");
						eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(m_lun.getWWN())));
						eDevice.appendChild(eIdentity);
							
						SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
						Date date = new Date();
						String time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
						Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
						eRecoveryPoint.setAttribute("id", "snap-"+lunId);
						eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", "Nightly"));
						eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time));
						eDevice.appendChild(eRecoveryPoint);
					}
					else {
						Element eError = outDom.createElement("Error");
						eError.setAttribute("code", Integer.toString(m_lun.getErrorCode()));
						eDevice.appendChild(eError);
					}
				}
			}
			else {
				// A requested id that is not an active-active volume is still reported, with error
				// 77777.
				Element eError = outDom.createElement("Error");
				eError.setAttribute("code", "77777");
				eDevice.appendChild(eError);
			}
		}
		// only TargetDevices without ConsistencyGroup are included 
		if(eDevices.hasChildNodes()) {
			eResults.appendChild(eDevices);
		}
		
		log.printDebug("SRA Failover Completed.", "info");
	}
	
	/**
	 * Handles ordinary remote-copy relationships. It fetches the requested groups and
	 * relationships in the target role, finds the peer array, and connects to its CIM service when
	 * possible. It then stops the groups before the relationships and attaches the target volumes.
	 * Finally it builds protect copies, or resyncs preconfigured ones, and writes the response.
	 */
	private void executeRegularRC() throws SRAException {
		// check if input array supports the remote copy functionality
		checkArraySupported(localCIMService);
		
		boolean rtn = localCIMService.isArrayExists(arrayId);
		if (!rtn) {
			log.printDebug("Array not found: ["+arrayId+"]", "Error", "execute");
			throw new SRAException(4, "Array not found: ["+arrayId+"]");
		}
		
		Vector<RCConsistentGroup> rccgs = null;
		
		// get the remote copy consistent group information from array local cluster
		if (!groupIds.isEmpty())
			rccgs = localCIMService.getRCConsistentGroups(arrayId, Constant.ARRAY_ROLE_TARGET, groupIds);
		
		// get the remote copy objects from array local cluster
		Vector<RemoteCopy> remoteCopies = localCIMService.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_TARGET, deviceIds, groupIds);

		// check if all the devices in group are reported on this device
		// step 1: get peer array id
		for (int i=0; remoteCopies!=null&&i<remoteCopies.size()&&peerArrayId==null; i++) {
			// Takes the peer id from the first relationship that reports one, and the loop
			// condition stops at that point. If no relationship yields a peer id, the command
			// fails with code 12 below.
			peerArrayId = remoteCopies.get(i).getPeerClusterId(arrayId);
		}
		
		// connect to the peer array once the reported devices are complete
		if (peerArrayId != null && (preconfigured || groupIds.isEmpty() || isAllRemoteCopyInGroupReported(remoteCopies, deviceIds, groupIds))) {
			
			// check the status of arrays
			boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
			
			// A false second flag from checkArrayStatus marks the primary as down. That choice
			// changes how failoverReplication stops each relationship.
			if (!connectionStatus[1])
				isPrimaUp = false;

			// Tries each peer cluster whose id matches peerArrayId at its address on port 5989.
			// Connection failures are only logged, so execution falls through to the configured
			// peer address.
			Vector<SVCCluster> remoteArrays = localCIMService.getPeerClusters(arrayId);
			boolean remoteCIMServiceUp = false;
			for (SVCCluster ra:remoteArrays) {
				if (ra.getId().equalsIgnoreCase(peerArrayId)) {
					try {
						remoteCIMService = getCIMService(ra.getIP()+":5989");
						remoteCIMServiceUp = true;
						log.printDebug("Successfully connect to the remote CIM: ["+ra.getIP()+":5989].", "info");
					}
					catch (Exception e) {
						log.printDebug("Cannot connect to the remote CIM: ["+ra.getIP()+":5989].", "Warn");
					}
				}
			}
			
			if (!remoteCIMServiceUp) {
				try {
					remoteCIMService = getCIMService(peerStorageIP);
					SVCCluster cluster = remoteCIMService.getSVCCluster();
					// The fallback connection is accepted only when the cluster it reaches reports
					// the expected peer id.
					if (cluster!=null && cluster.getId().equalsIgnoreCase(peerArrayId)) {
						remoteCIMServiceUp = true;
						log.printDebug("Successfully connect to the remote CIM: ["+peerStorageIP+"].", "info");
					}
				}
				catch (Exception e) {
					log.printDebug("Cannot connect to the remote CIM: ["+peerArrayId+"].", "Warn");
				}
				
				// With no usable remote connection, the run continues as if the primary were down,
				// and no remote-side step relies on remoteCIMService.
				if (!remoteCIMServiceUp)
					isPrimaUp = false;
			}
			
			RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
			localCIMService.queryLunSHIDMap(true);
			// Local volumes are keyed by device id. New protect volumes are added to this map
			// later so that their FlashCopy mappings can be resolved.
			Map<String, Lun> mapLunId = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
			Map<String, Lun> mapRemoteLunId = null;
			
			// The remote volume map is loaded only under the same conditions that guard its later
			// use. In every other case it stays null.
			if ((isPrimaUp && protectSource) || (isPrimaUp && preconfigured)) {
				remoteCIMService.queryLunSHIDMap(true);
				mapRemoteLunId = remoteCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
			}
			
			// failover the consistent group
			if (rccgs!=null && rccgs.size() > 0)
				failoverConsistGroups(rccgs, remoteCopies, rcStatus);

			if (remoteCopies!=null && remoteCopies.size() > 0)
				failoverRemoteCopies(rccgs, remoteCopies, rcStatus, mapLunId, mapRemoteLunId);
			
			// In preconfigured mode no volumes are created. Existing FlashCopy mappings on the
			// failovered targets, and on the matching sources when reachable, are restarted
			// instead.
			if(preconfigured) {
				log.printDebug("Processing protect source and target volume by resync flashcopies...", "info");
				
				resyncProtectSourceTarget(rcStatus, mapLunId,  mapRemoteLunId);

				log.printDebug("Resync flashcopies completed.", "info");
			}

			writeResponseXML("FailoverResults", rccgs, remoteCopies, rcStatus, mapLunId);
			
			log.printDebug("SRA Failover Complete.", "info");
		}
		else {
			// Reached when no peer id was found or a group is incomplete. At this point only
			// queries have run, so failing with code 12 leaves the arrays unchanged.
			log.printDebug("Found at least one volume that in the remote copy list, but not in the remote copy list", "Error", "execute");
			throw new SRAException(12, "Missing device from Protection Plan.");
		}
	}
	
	/**
	 * Registers every returned group by name, including invalid and already failovered ones, so
	 * that failoverRemoteCopies can attach relationships to them. A group with a failovered marker
	 * from an earlier run is skipped, which makes a repeated command safe for that group. A stop
	 * failure is stored on the group and reported, and the other groups are still processed.
	 */
	private void failoverConsistGroups(Vector<RCConsistentGroup> rccgs, Vector<RemoteCopy> remoteCopies, RemoteCopyStatus rcStatus) {
		int ret = -1;
		for (int i=0; rccgs!=null&&i<rccgs.size(); i++) {
			RCConsistentGroup rccg = rccgs.get(i);
			String grpName = rccg.getName();
			mapNameRCGroup.put(grpName, rccg);
			
			log.printDebug("Processing consistency group ["+rccg.getName()+"] ...", "info");
			if (!rccg.isValid()) {
				log.printDebug("Consistency group ["+rccg.getName()+"] invalid, ignore", "warn");
				continue;
			}

			// check if group is in failovered status
			if (rcStatus.isFailovered(arrayId, grpName, RemoteCopyStatus.TYPE_CONSISTENCY_GROUP)) {
				log.printDebug("Consistency group ["+grpName+"] was already failovered.", "info");
				continue;
			}
			else {
				// stop the group
				log.printDebug("Stop Consistency group ["+grpName+"] ...", "Info");

				ret = failoverReplication(rccg, rcStatus.isCyclingMode(arrayId, grpName, RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));
				if (ret != 0) {
					log.printDebug("Stop Consistency group ["+grpName+"] failed. Return error code: "+ret, "Error");
					rccg.setErrorCode(ret);
				}
				else {
					// The marker is written only after a successful stop, with an empty UUID
					// because it applies to a group.
					rcStatus.setFailovered(arrayId, grpName, "", RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
					log.printDebug("Stop Consistency group ["+grpName+"] complete", "info");
				}
			}
		}
	}
	
	/**
	 * For each valid relationship, this reaches the failovered state (through its group or by
	 * stopping it), attaches the local target volume, and optionally creates protect volumes with
	 * FlashCopy mappings. Standalone mappings and per-group FlashCopy consistency groups are
	 * collected during the loop and started only after it ends. Each start waits for its copy
	 * before the next one begins.
	 */
	private void failoverRemoteCopies(Vector<RCConsistentGroup> rccgs, Vector<RemoteCopy> remoteCopies, RemoteCopyStatus rcStatus, Map<String, Lun> mapLunId, Map<String, Lun> mapRemoteLunId) {
		int ret = -1;
		
		Map<String, CIMObjectPath> mapRcFcGroup = new HashMap<String, CIMObjectPath>();
		Map<String, CIMObjectPath> mapRcTgtFcGroup = new HashMap<String, CIMObjectPath>();
		Vector<String> protectSrcFcTgtLunIds = new Vector<String>();
		Vector<String> protectTgtFcTgtLunIds = new Vector<String>();
		
		Map<String, Set<String>> initiators_id = null;
		Map<String, Set<String>> volumes_id = null;
		if (saveExportHost) {
			initiators_id = localCIMService.queryInitiatorHostMap();
			volumes_id = localCIMService.queryLunHostMap(true);
		}
		
		for (int i=0; remoteCopies!=null&&i<remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);

			log.printDebug("Processing relationship ["+remotecopy.getName()+"-"+remotecopy.getId()+"] ...", "info");
			if (!remotecopy.isValid()) {
				log.printDebug("relationship ["+remotecopy.getName()+"-"+remotecopy.getId()+"] invalid, ignore", "warn");
				continue;
			}

			// When the primary side is unknown (-1), it is derived from where this array sits:
			// master gives 1 and aux gives 0. If neither matches, the value stays -1.
			if (remotecopy.getPrimary()==-1) {
				if (remotecopy.getMasterClusterId().equalsIgnoreCase(arrayId))
					remotecopy.setPrimary(1);
				else if (remotecopy.getAuxClusterId().equalsIgnoreCase(arrayId))
					remotecopy.setPrimary(0);
			}
			
			//check if the relationship is in consistency group 
			String grpName = remotecopy.getConsistencyGroupName();
			String localVdiskId = remotecopy.getLun(arrayId).getDevid();
			// The local target volume must be present in mapLunId, since its WWN is read directly.
			String localVdiskUuid = mapLunId.get(localVdiskId).getWWN();
			String remoteVdiskId = "";
			
			if(isPrimaUp && protectSource)	{ 
				remoteVdiskId = remotecopy.getLun(peerArrayId).getDevid();
			}
			
			// Relationships whose group was not returned for this command are skipped completely,
			// with no attach and no protect volume. A relationship whose group exists but did not
			// fail over is still added to that group for reporting, and then skipped.
			if (remotecopy.isInConsistencyGroup()) { //relationship is in consistency group
				RCConsistentGroup rccg = mapNameRCGroup.get(grpName);
				
				//if the relationship is in the consistency group, but that group 
				//is not specified in the failover command then skip this
				if (rccg == null) continue;
				
				//set the remote copy into its corresponding consistency group.
				rccg.addRemoteCopy(remotecopy);

				//skip the relationship unless its consistency group was failovered
				if (!rcStatus.isFailovered(this.arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP)) continue;

				// add replicated pair
				localDevIds.add(localVdiskId);
				remoteDevIds.add(remoteVdiskId);
				remotecopy.setFailovered();
				log.printDebug("remote copy ["+remotecopy.getId() +"] was already stopped with consistency group ["+remotecopy.getConsistencyGroupName()+"], setting it to failovered directly...", "info");
				// Because the group stop already covered this relationship, it is only marked as
				// failovered, both on the object and in the persistent status with its formatted
				// UUID.
				rcStatus.setFailovered(this.arrayId, remotecopy.getId(), formatUUID(localVdiskUuid), RemoteCopyStatus.TYPE_RELATIONSHIP);
			}
			else {  //remotecopy is not in rccg	
				log.printDebug("Stop remote copy ["+remotecopy.getName()+"-"+remotecopy.getId()+"] ...", "info");
				//remotecopy is already failovered external, restore the target volume's access
				if (rcStatus.isFailovered(this.arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP)) {
					//add the failovered lun to local volume list first
					localDevIds.add(localVdiskId);
					//add the peer cluster lun to list
					remoteDevIds.add(remoteVdiskId);			
					remotecopy.setFailovered();
					log.printDebug("Remote copy ["+remotecopy.getName()+"-"+remotecopy.getId()+"] was already failovered.", "info");
				}
				else {
					//remotecopy is currently in sync status, stop it
					ret = failoverReplication(remotecopy, rcStatus.isCyclingMode(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP));
					if (ret != 0) {
						log.printDebug("Stop remote copy ["+remotecopy.getId()+"] failed. Return error code: "+ret, "Error");
						remotecopy.setErrorCode(ret);
					}
					else {
						//add the failovered lun to local volume list first
						localDevIds.add(localVdiskId);
						//add the peer cluster lun to list
						remoteDevIds.add(remoteVdiskId);			
						remotecopy.setFailovered();
						rcStatus.setFailovered(this.arrayId, remotecopy.getId(), formatUUID(localVdiskUuid), RemoteCopyStatus.TYPE_RELATIONSHIP);
						log.printDebug("Stop remote copy ["+remotecopy.getName()+"-"+remotecopy.getId()+"] complete.", "info");
					}
				}
			}

			//no need to attach the target volume if we select to use preconfigured volume 
			//as target volume.
			if(!preconfigured) {
				String[] initiators = null;
				boolean found_initiators = false;
				Set<String> attached_initiators = null;
				
				// This uses the same host-merge logic as executeESC. The union of currently
				// attached hosts and any saved list is saved back before the attach is attempted.
				if (saveExportHost) {
					initiators=rcStatus.getExportVolume(arrayId, localVdiskUuid);
					attached_initiators = get_Initiators(localVdiskId, localVdiskUuid, initiators_id, volumes_id);
					if (initiators != null && initiators.length > 0)
						attached_initiators.addAll(Arrays.asList(initiators));
					if (attached_initiators != null && attached_initiators.size() > 0) {
						found_initiators = true;
						initiators = attached_initiators.toArray(new String[0]);
						RemoteCopyStatus.getInstance().setExportVolume(arrayId, localVdiskUuid, String.join(",",attached_initiators));
					}
				}
				
				if (!found_initiators)
					initiators = mapDevInitiators.get(localVdiskId);
				// With no initiators from either source, code 38406 is set on the relationship and
				// on its group if it has one. The attach and both protect steps are skipped for
				// this relationship.
				if (initiators == null) {
					if (remotecopy.isInConsistencyGroup()) {
						RCConsistentGroup m_rccg = mapNameRCGroup.get(grpName);
						m_rccg.setErrorCode(38406);
					}
					remotecopy.setErrorCode(38406);
					continue;
				}
					
				remotecopy.setInitiators(initiators);
				
				Vector<CIMArgument> outParam = new Vector<CIMArgument>();
								
				// attach target device to the access group
				log.printDebug("Attach device ["+localVdiskId+"-"+localVdiskUuid+"] ...", "info");
				ret = localCIMService.attachVolume(localVdiskUuid, remotecopy.getInitiators(), true, outParam);
				// Return codes 0 and 38564 are treated as success. A failure is recorded on the
				// relationship and on its group, so the whole group is reported with an error.
				if (ret != 0 && ret != 38564) {
					log.printDebug("Attach device ["+localVdiskUuid+"] failed. Return error code: "+ret, "Error");
					// if volume cannot attach, set the error code at remote copy level and 
					// consistency group level for recording
					remotecopy.setErrorCode(ret);
					if (remotecopy.isInConsistencyGroup()) {
						RCConsistentGroup rccg = mapNameRCGroup.get(grpName);
						rccg.setErrorCode(ret);
					}
				}
				else {
					// The saved host list is cleared only when it was used for this attach and the
					// attach succeeded.
					if (found_initiators)
						rcStatus.removeExportVolume(arrayId, localVdiskUuid);
					log.printDebug("Attach device ["+localVdiskUuid+"] complete.", "info");
				}
			}
			
			//create a protect source volume and flash copy the source volume to it
			if(isPrimaUp && protectSource && !preconfigured) {
				log.printDebug("Processing protect source volume...", "info");
				String srcLunId = remotecopy.getLun(peerArrayId).getDevid();
				Lun srcLun = mapRemoteLunId.get(srcLunId);
				
				Lun m_Lun=remoteCIMService.createVolume(srcLun.getCapacity().toString(), volType, protectSourceMdiskGroup, srcLun.getIogroup());
				
				if (m_Lun == null) {
					log.printDebug("Failed to create protect source volume for volume ["+srcLun+"]", "Warn");
				}
				else {
					// The new volume is added to the remote map so that getFlashCopies can find it
					// when the standalone mappings are started after the loop.
					mapRemoteLunId.put(m_Lun.getDevid(), m_Lun);
					
					CIMObjectPath copFcGrp = null;
					// Relationships in the same group share one FlashCopy consistency group per
					// group name, created on first use. Standalone relationships pass a null
					// group, and their target ids are queued to be started individually.
					if (remotecopy.isInConsistencyGroup()) {
						copFcGrp = mapRcFcGroup.get(grpName);
						if (copFcGrp == null) {
							copFcGrp = remoteCIMService.createFCConsistGroup();
							mapRcFcGroup.put(grpName, copFcGrp);
						}
					}
					else
						protectSrcFcTgtLunIds.add(m_Lun.getDevid());
					remoteCIMService.createFCMap(srcLun.getCimObjectPath(), m_Lun.getCimObjectPath(), copFcGrp, 0);
				}	
				log.printDebug("Protect source volume completed.", "info");
			}
			
			// This mirrors the protect source step on the local cluster. It does not depend on the
			// primary being up.
			if (protectTarget && !preconfigured) {
				log.printDebug("Processing protect target volume...", "info");
				Lun srcLun = mapLunId.get(remotecopy.getLun(arrayId).getDevid());
				
				Lun m_Lun=localCIMService.createVolume(srcLun.getCapacity().toString(), volType, protectTargetMdiskGroup, srcLun.getIogroup());
				
				if (m_Lun == null) {
					log.printDebug("Failed to create protect target volume for volume ["+srcLun+"]", "Warn");
				}
				else {
					mapLunId.put(m_Lun.getDevid(), m_Lun);
					
					CIMObjectPath copFcGrp = null;
					if (remotecopy.isInConsistencyGroup()) {
						copFcGrp = mapRcTgtFcGroup.get(grpName);
						if (copFcGrp == null) {
							copFcGrp = localCIMService.createFCConsistGroup();
							mapRcTgtFcGroup.put(grpName, copFcGrp);
						}
					}
					else
						protectTgtFcTgtLunIds.add(m_Lun.getDevid());
					localCIMService.createFCMap(srcLun.getCimObjectPath(), m_Lun.getCimObjectPath(), copFcGrp, 0);
				}	
				log.printDebug("Protect target volume completed.", "info");
			}	
		}

		// Each standalone protect source mapping is prepared, started and waited on before the
		// next one. The total time is therefore the sum of the copy times.
		if (protectSrcFcTgtLunIds!=null && protectSrcFcTgtLunIds.size()>0) {
			Vector<FlashCopy> flashcopies = remoteCIMService.getFlashCopies(protectSrcFcTgtLunIds, mapRemoteLunId, false);
			for (int j=0; flashcopies!=null&&j<flashcopies.size();j++) {
				CIMObjectPath cop = flashcopies.get(j).getCimObjectPath();
				remoteCIMService.prepareFlashCopy(cop);
				remoteCIMService.startFlashCopy(cop);	
				remoteCIMService.waitFCToCopy(cop);
			}	
		}
		if (mapRcFcGroup!=null&&mapRcFcGroup.size()>0) {
			Iterator<Map.Entry<String,CIMObjectPath>> i_group = mapRcFcGroup.entrySet().iterator();
			while(i_group.hasNext()) {
				Map.Entry<String,CIMObjectPath> m_group = i_group.next();
				CIMObjectPath fcGroupCop = m_group.getValue();
				// A group entry without a FlashCopy consistency group path is logged and skipped,
				// and the remaining groups still start.
				if (fcGroupCop == null) {
					log.printDebug("Failed to find the protect source FC consistency group for volume group ["+m_group.getKey()+"]", "Error");
					continue;
				}
				remoteCIMService.prepareFlashCopy(fcGroupCop);
				remoteCIMService.startFlashCopy(fcGroupCop);	
				remoteCIMService.waitFCToCopy(fcGroupCop);
			}
		}
		// Standalone local protect target mappings are started one at a time, in the same prepare,
		// start and wait order as the source mappings.
		if (protectTgtFcTgtLunIds!=null && protectTgtFcTgtLunIds.size()>0) {
			Vector<FlashCopy> flashcopies = localCIMService.getFlashCopies(protectTgtFcTgtLunIds, mapLunId, false);
			for (int j=0; flashcopies!=null&&j<flashcopies.size();j++) {
				CIMObjectPath cop = flashcopies.get(j).getCimObjectPath();
				localCIMService.prepareFlashCopy(cop);
				localCIMService.startFlashCopy(cop);
				localCIMService.waitFCToCopy(cop);
			}	
		}
		if (mapRcTgtFcGroup!=null && mapRcTgtFcGroup.size()>0) {
			Iterator<Map.Entry<String,CIMObjectPath>> i_group = mapRcTgtFcGroup.entrySet().iterator();
			while(i_group.hasNext()) {
				Map.Entry<String,CIMObjectPath> m_group = i_group.next();
				CIMObjectPath fcGroupCop = m_group.getValue();
				if (fcGroupCop == null) {
					log.printDebug("Failed to find the protect target FC consistency group for volume group ["+m_group.getKey()+"]", "Error");
					continue;
				}
				localCIMService.prepareFlashCopy(fcGroupCop);
				localCIMService.startFlashCopy(fcGroupCop);	
				localCIMService.waitFCToCopy(fcGroupCop);
			}
		}
	}
	
	/**
	 * Groups are reported by name. A group counts as a success only if it has a failovered marker
	 * and no stored error. Its devices are the relationships that failoverRemoteCopies added to
	 * it, listed by local device id. Standalone relationships are listed by relationship id.
	 * Devices inside a group carry no recovery point of their own; the group carries one.
	 */
	private void writeResponseXML(String name, Vector<RCConsistentGroup> rccgs, Vector<RemoteCopy> remoteCopies, RemoteCopyStatus rcStatus, Map<String, Lun> mapLunId) {
		// if input parameters contains the consistency group
		Element eResults = outDom.createElement(name);
		outDom.getFirstChild().appendChild(eResults);
		if (rccgs!=null && !rccgs.isEmpty()) {
			Element eGroups = outDom.createElement("TargetGroups");
			for (int i=0; rccgs != null && i<rccgs.size(); i++) {
				RCConsistentGroup rccg = rccgs.get(i);
				Element eGroup = outDom.createElement("TargetGroup");
				eGroup.setAttribute("id", rccg.getName());
				eGroup.setAttribute("key", rccg.getName());
				eGroup.setAttribute("state", "read-write");
				eGroups.appendChild(eGroup);
				
				SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
				Date date = new Date();
				String time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
				// The marker may come from an earlier run, so a repeated command still reports a
				// group that was stopped before as a success.
				if (rcStatus.isFailovered(this.arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP) && rccg.getErrorCode()==0) {
					Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
					eRecoveryPoint.setAttribute("id", "snap-"+rccg.getName());
					eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", "Nightly"));
					eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time));
					eGroup.appendChild(eRecoveryPoint);

					Element eDevices = outDom.createElement("TargetDevices");
					eGroup.appendChild(eDevices);
					
					List<RemoteCopy> consistRemoteCopies = rccg.getRemoteCopies();
					for (int j=0; consistRemoteCopies!=null&&j<consistRemoteCopies.size(); j++) {
						RemoteCopy consistRemoteCopy = consistRemoteCopies.get(j);
						String tgtLunId = consistRemoteCopy.getLun(arrayId).getDevid();
						// Each group member's local device id must be present in mapLunId, since
						// its WWN is read directly.
						String tgtVolUuid = mapLunId.get(tgtLunId).getWWN();
						
						Element eDevice = outDom.createElement("TargetDevice");
						eDevice.setAttribute("id", tgtLunId);
						eDevice.setAttribute("key", tgtLunId);
						eDevice.setAttribute("state", "read-write");
						Element eIdentity = outDom.createElement("Identity");
						eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(tgtVolUuid)));
						eDevice.appendChild(eIdentity);
						eDevices.appendChild(eDevice);
						
					}
				}
				else {
					Element eError = outDom.createElement("Error");
					eError.setAttribute("code", Integer.toString(rccg.getErrorCode()));
					eGroup.appendChild(eError);			
				}
				
			}
			if(eGroups.hasChildNodes()) {
				eResults.appendChild(eGroups);
			}
		}

		if (remoteCopies!=null && !remoteCopies.isEmpty()) {
			// for single device LUN
			Element eDevices = outDom.createElement("TargetDevices");
			for (int i=0; i<remoteCopies.size(); i++) {
				RemoteCopy remotecopy = remoteCopies.get(i);
				//if it is not in the consistency group
				if (!remotecopy.isInConsistencyGroup()) {
					Element eDevice = outDom.createElement("TargetDevice");
					eDevice.setAttribute("id", remotecopy.getId());
					eDevice.setAttribute("key", remotecopy.getId());
					eDevice.setAttribute("state", "read-write");
					eDevices.appendChild(eDevice);
					
					// Both conditions are needed: the failovered flag is set by
					// failoverRemoteCopies, and a later attach failure sets an error code without
					// clearing that flag.
					if (remotecopy.isFailovered() && remotecopy.getErrorCode()==0) {
						Element eIdentity = outDom.createElement("Identity");
						
						String tgtLunId = remotecopy.getLun(arrayId).getDevid();
						String tgtVolUuid = mapLunId.get(tgtLunId).getWWN();
						eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(tgtVolUuid)));
						eDevice.appendChild(eIdentity);
							
						SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
						Date date = new Date();
						String time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
						Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
						eRecoveryPoint.setAttribute("id", "snap-"+remotecopy.getId());
						eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", "Nightly"));
						eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time));
						eDevice.appendChild(eRecoveryPoint);							
					}
					else {
						Element eError = outDom.createElement("Error");
						eError.setAttribute("code", Integer.toString(remotecopy.getErrorCode()));
						eDevice.appendChild(eError);
					}
				}
			}
			
			if(eDevices.hasChildNodes()) {
				eResults.appendChild(eDevices);
			}
		}
	}	
	
	
	/**
	 * Stops one relationship or group through the local CIM service and returns 0 on success.
	 * Normally the copy direction is switched first and then stopped without enabling access. When
	 * the switch is skipped, the stop itself allows write access.
	 */
	private int failoverReplication(IRemoteCopy remotecopy, boolean savedCyclingMode) {
		int ret = -1;
		CIMObjectPath cop = remotecopy.getCIMObjectPath();
		
		boolean allowAccess = false;
		
		//allow write access for I/O if gmcv is in gmchangevolume state or primary is down
		allowAccess = remotecopy.isCyclingMode() && remotecopy.isGlobalMirror() || !isPrimaUp;
		
		// && binds tighter than ||, so access is allowed either for a cycling-mode global mirror
		// or whenever the primary is down. For example, with the primary down the switch is
		// skipped whatever the mode.
		if(!allowAccess) {
			ret = localCIMService.switchRemoteCopy(cop);
			if(ret != 0) {
				// A failed switch returns its code right away unless forceSwitch is set. In that
				// case the stop still runs and its code is returned.
				if(!forceSwitch) return ret;
			}
		}
	
		ret = localCIMService.stopRemoteCopy(cop, false, allowAccess);
		
		return ret;
	}
	
	/**
	 * Used only in preconfigured mode. It stops, prepares and starts the FlashCopy mappings of the
	 * failovered local targets, and then those of the matching remote volumes if the primary is
	 * up. Mappings in a consistency group are cycled through the group path, so a group holding
	 * several listed volumes is cycled once per member. Unlike failoverRemoteCopies, nothing waits
	 * for the copies to finish.
	 */
	private void resyncProtectSourceTarget(RemoteCopyStatus rcStatus, Map<String, Lun> mapLunId, Map<String, Lun> mapRemoteLunId) {
		
		if(preconfigured) {
			Vector<FlashCopy> tgtFlashCopies = localCIMService.getFlashCopies(localDevIds, mapLunId, true);
			for (int i = 0; tgtFlashCopies!=null&&i<tgtFlashCopies.size(); i++){
				FlashCopy fc = tgtFlashCopies.get(i);
				if (fc.isInConsistencyGroup()) {
					//stop the fc group
					localCIMService.stopFlashCopy(fc.getCopGroup());
					//reprep and start the fccg
					localCIMService.prepareFlashCopy(fc.getCopGroup());
					localCIMService.startFlashCopy(fc.getCopGroup());
				}
				else {
					localCIMService.stopFlashCopy(fc.getCimObjectPath());
					localCIMService.prepareFlashCopy(fc.getCimObjectPath());
					localCIMService.startFlashCopy(fc.getCimObjectPath());
				}
			}
			
			if(isPrimaUp) {
				Vector<FlashCopy> srcFlashCopies = remoteCIMService.getFlashCopies(remoteDevIds, mapRemoteLunId, true);
				for (int i = 0; srcFlashCopies!=null&&i<srcFlashCopies.size(); i++){
					FlashCopy fc = srcFlashCopies.get(i);
					if (fc.isInConsistencyGroup()) {
						remoteCIMService.stopFlashCopy(fc.getCopGroup());
						remoteCIMService.prepareFlashCopy(fc.getCopGroup());
						remoteCIMService.startFlashCopy(fc.getCopGroup());
					}
					else {
						remoteCIMService.stopFlashCopy(fc.getCimObjectPath());
						remoteCIMService.prepareFlashCopy(fc.getCimObjectPath());
						remoteCIMService.startFlashCopy(fc.getCimObjectPath());
					}
				}
			}
		}
	}
	
	/**
	 * Reads /Command/FailoverParameters. Access groups must be parsed before the devices, because
	 * parseTargetDevices turns each device's access group ids into initiator ids through
	 * mapAccessGroups. Devices nested in a TargetGroup are parsed with that group's key and
	 * isolation flag, and top-level devices with nulls.
	 */
	private void parseParameters(Document dom) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node pfParam = (Node)xpath.evaluate("/Command/FailoverParameters" , dom, XPathConstants.NODE );
		arrayId = (String) xpath.evaluate("ArrayId", pfParam , XPathConstants.STRING) ;
		log.printDebug("arrayId: ["+arrayId+"]", "verbose");
		
		NodeList nlAccessGroups = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", pfParam , XPathConstants.NODESET );
		for (int i=0; nlAccessGroups!=null&&i<nlAccessGroups.getLength();i++) {
			Node nAG = nlAccessGroups.item(i);
			String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);
			Vector<Initiator> initiators = new Vector<Initiator>();
			NodeList nlInitiator = (NodeList)xpath.evaluate("Initiator", nAG, XPathConstants.NODESET);
			for (int j=0; nlInitiator!=null&&j<nlInitiator.getLength();j++) {
				Node nInitiator = nlInitiator.item(j);
				String id = (String)xpath.evaluate("@id", nInitiator, XPathConstants.STRING);
				String type = (String)xpath.evaluate("@type", nInitiator, XPathConstants.STRING);
				initiators.add(new Initiator(type,id));
			}
			// Access groups that list no initiator are not stored, so a device that refers to one
			// gets no initiators from it.
			if (!initiators.isEmpty())
				mapAccessGroups.put(agId, initiators);
		}
		
		NodeList nlGroups = (NodeList)xpath.evaluate("TargetGroups/TargetGroup", pfParam , XPathConstants.NODESET );
		for (int i=0; nlGroups!=null&&i<nlGroups.getLength(); i++) {
			Node nGroup = nlGroups.item(i);
			// The key attribute, not id, becomes the group identifier used in queries and in the
			// response.
			String id = (String)xpath.evaluate("@key", nGroup, XPathConstants.STRING);
			groupIds.add(id);
			String isolationRequiredForGrp = (String)xpath.evaluate("@isolationRequired", nGroup, XPathConstants.STRING);
			
			log.printDebug("input consistency group: ["+id+"]", "verbose","parseParameters");
			
			parseTargetDevices(xpath, nGroup, id, isolationRequiredForGrp);
		}
		
		parseTargetDevices(xpath, pfParam, null, null);

		// Saving the command configuration is best effort. Any exception is printed and parsing
		// still succeeds.
		try{
			ctConfig.setCommandName(commandName);
			ctConfig.setAccessGroups((Node)xpath.evaluate("AccessGroups" , pfParam, XPathConstants.NODE ));
			ctConfig.setTargetDevices((Node)xpath.evaluate("TargetDevices" , pfParam, XPathConstants.NODE ));
			ctConfig.setTargetGroups((Node)xpath.evaluate("TargetGroups" , pfParam, XPathConstants.NODE ));
			ctConfig.printToFile();
		}
		catch(Exception e) {
			IBMLogger.printStackTrace(e);
		}
	}
	
	/**
	 * For each TargetDevice under parent, this appends its key to deviceIds, records its group,
	 * and builds the union of initiator ids over its access groups. For example, AG1 {i1, i2} plus
	 * AG2 {i2, i3} gives {i1, i2, i3}, in HashSet order. Unknown access group ids add nothing. A
	 * device key that appears again overwrites the map entries but appears twice in deviceIds.
	 */
	private Map<String, String[]> parseTargetDevices(XPath xpath, Node parent, String groupId, String isolationRequiredForGrp) throws XPathExpressionException {
		NodeList nlDevices = (NodeList)xpath.evaluate("TargetDevices/TargetDevice", parent, XPathConstants.NODESET);
		Map<String, String[]> mapDevInitiator = new LinkedHashMap<String, String[]>();
		for (int i=0; nlDevices!=null&&i<nlDevices.getLength(); i++) {
			Node nDevice = nlDevices.item(i);
			String devId = (String)xpath.evaluate("@key", nDevice, XPathConstants.STRING);
			deviceIds.add(devId);
			if (groupId != null)
				mapDeviceGroup.put(devId, groupId);
			log.printDebug("input device: ["+devId+"]", "verbose");

			NodeList nlAGs = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", nDevice, XPathConstants.NODESET);
			Set<String> initiators = new HashSet<String>();
			for (int j=0;nlAGs!=null&&j<nlAGs.getLength();j++) {
				Node nAG = nlAGs.item(j);
				String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);
				log.printDebug("input device: ["+devId+"] access group: ["+agId+"]", "verbose", "parseTargetDevices");
				Vector<Initiator> vis = mapAccessGroups.get(agId);
				for (int k=0; vis!=null&&k<vis.size(); k++) {
					initiators.add(vis.get(k).getId());
				}
			}
			// The array can be empty. Callers then fall back to discovered hosts, or report code
			// 38406 in the remote-copy path.
			String[] si = initiators.toArray(new String[0]);
			mapDevInitiator.put(devId, si);
			mapDevInitiators.put(devId, si);
			//devices in a group take the group's isolationRequired, others their own
			if (groupId != null)
				mapDevIsolationRequired.put(devId, isolationRequiredForGrp);
			else {
				String isolationRequired = (String)xpath.evaluate("@isolationRequired", nDevice, XPathConstants.STRING);
				mapDevIsolationRequired.put(devId, isolationRequired);
			}
		}
		return mapDevInitiator;
	}
}
