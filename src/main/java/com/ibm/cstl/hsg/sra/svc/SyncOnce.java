/*
 * Runs a one-off sync command for storage remote copies and writes the outcome into the output
 * DOM. initialize must come first: it reads the array id, peer array id, consistency group ids and
 * source device ids from /Command/SyncOnceParameters, then loads the CIM service and cluster
 * topology that execute depends on. execute takes one of two paths. The active-active path
 * validates the topology and reports each requested id as complete or as an error, depending on
 * whether it maps to an active-active LUN. The regular path starts or restarts each valid remote
 * copy, re-reads the copies and groups, and maps their native state to progress, warnings and
 * error codes.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SyncOnce extends SRACommand {
	/**
	 * Passed to super.initialize as the module name for this command.
	 */
	public static String modName = "SyncOnce";

	/**
	 * Filled by parseParameters in document order; duplicates are kept and each becomes its own
	 * result entry.
	 */
	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> deviceIds = new Vector<String>();

	/**
	 * waitSyncFinish polls this list, dropping each entry once its thread is no longer alive.
	 */
	private Vector<Sync> syncThreads = new Vector<Sync>();
	
	public SyncOnce(){
	}

	public void initialize(Document inputDom, Document outputDom)
										throws XPathExpressionException,
										FileNotFoundException,
										ParserConfigurationException, 
										SAXException,  
										IOException, 
										SRAException {

		//1. basic initialization
		super.initialize(inputDom, outputDom, modName);
	
		// Fresh vectors are needed because parseParameters only appends, so a reused instance
		// would otherwise report ids from an earlier input.
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		
		//2. parse input parameters
		parseParameters(inputDom);
	
		//3. get CIM Service 
		localCIMService = getCIMService(localStorageIP);
		//4. get array topology
		topology = localCIMService.getClusterTopology();	
		
		log.printDebug("SyncOnce iniitialized", "info");
		
	}
	
	public void execute() throws SRAException {
		
		// localCIMService, topology and the parsed ids are all read here, so initialize must have
		// run.
		if(isActiveActiveConfig()) {
			executeESC();
		}
		else
			executeRegularRC();
	}

	/**
	 * Issues no copy command. Each requested id is reported as complete with progress 100 if it is
	 * found among the active-active LUNs, otherwise as an Error with code 77777. An unsupported
	 * topology throws code 11 and a missing array throws code 4, both before any output is
	 * written.
	 */
	private void executeESC() throws SRAException {

		// ESC check the support based on the array topology(1 - ESC or 2 - Hyperswap)
		if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED))
			checkStretchedArraySupported(localCIMService);
		else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP))
		  checkHyperswapArraySupported(localCIMService);
		else {
			// Topologies other then Hyperswap or Stretched clusters are not supported for Active-Active Relationship
			log.printDebug(
					"Array topology ["
							+ topology
							+ "] is not supported for active-active configuration.",
					"Error");
			
			throw new SRAException(11, "Topology Not Supported for Active-Active Relationship: ["
							+ topology + "]");
		}

		// Besides checking than array exists, we should also check if the arrat is a part of Active-Active Relationship pair
		if(!localCIMService.isArrayExists(arrayId)) {
			log.printDebug(
					"Array not found: [" + arrayId + "]",
					"Error");

			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}
		
		// Map LUN id to LUN
		Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();

		// get Luns in ESC* 
		if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			// Both branches query volumes keyed by Constant.LUNMAP_KEY_DEVID, so the map is looked
			// up by source device id further down.
			mapActiveActiveLuns = localCIMService
			.queryStretchedLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
		} 
		else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			mapActiveActiveLuns = GetHyperswapLuns(localCIMService
					.queryVolumes(Constant.LUNMAP_KEY_DEVID));
		}
		
		Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
		
		//Get lun Ids by group
		if(!groupIds.isEmpty()){
			// Only built when groups were requested; a group with no entry in this map is reported
			// as an Error.
			mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
		}

		//Construct output dom;
		Element eResults = outDom.createElement("SyncOnceResults");
		// Results are attached under the first child of the output document, which must already
		// hold a root element.
		outDom.getFirstChild().appendChild(eResults);

		if (groupIds != null && !groupIds.isEmpty()) {
			Element eGroups = outDom.createElement("ConsistencyGroups");

			for (int i = 0; groupIds!=null && i < groupIds.size(); i++) {
				String m_groupid = groupIds.get(i);

				Element eGroup = outDom.createElement("ConsistencyGroup");
				eGroup.setAttribute("id", m_groupid);
				eGroups.appendChild(eGroup);

				Element eStatus = null;	
				// Example: with group g1 present in mapGroupLunIds, the output is ConsistencyGroup
				// id=g1 holding DeviceSync status=complete and Progress 100; without it, the
				// output is Error code=77777.
				if(null != mapGroupLunIds.get(m_groupid)) {
					Element eDevSync = outDom.createElement("DeviceSync");
					eDevSync.setAttribute("id", m_groupid);
					eDevSync.setAttribute("status", "complete");

					Element eProgress = createElementWithText(outDom, "Progress", "100");
					eDevSync.appendChild(eProgress);
					eGroup.appendChild(eDevSync);
				} else {
					eStatus = outDom.createElement("Error");
					// TODO: where is a mapping to error name/number?
					eStatus.setAttribute("code", "77777");
					eGroup.appendChild(eStatus);
				}
			}
			
			// Each loop pass appends a ConsistencyGroup, so this is true whenever groupIds was
			// non-empty.
			if(eGroups.hasChildNodes())
				eResults.appendChild(eGroups);
		}

		if (deviceIds != null && !deviceIds.isEmpty()) {
			Element eDevices = outDom.createElement("SourceDevices");

			for (String devId : deviceIds) {
				Element eDevice = outDom.createElement("SourceDevice");
				eDevice.setAttribute("id", devId);
				eDevices.appendChild(eDevice);

				Element eStatus = null;	
				if(null != mapActiveActiveLuns.get(devId)) {
					Element eDevSync = outDom.createElement("DeviceSync");
					eDevSync.setAttribute("id", devId);
					eDevSync.setAttribute("status", "complete");		// Or inProgress?

					Element eProgress = createElementWithText(outDom, "Progress", "100");
					eDevSync.appendChild(eProgress);
					eDevice.appendChild(eDevSync);
				} else {
					eStatus = outDom.createElement("Error");
					// TODO: where is a mapping to error name/number?
					eStatus.setAttribute("code", "77777");
					eDevice.appendChild(eStatus);
				}				
			}
			
			if(eDevices.hasChildNodes())
				eResults.appendChild(eDevices);
		}

		log.printDebug("SyncOnce complete", "info");	
	}


	/**
	 * Order matters: validate the array, fetch copies, check the link, start each valid copy,
	 * wait, then re-query so that the reported state comes from after the sync.
	 */
	private void executeRegularRC() throws SRAException {
		//5. checkArraySupported
		//FIXME: should only check when relationship exists;
		checkArraySupported(localCIMService);

		//6. check array existence
		if(!localCIMService.isArrayExists(arrayId)) {
			log.printDebug(
					"Array not found: [" + arrayId + "]",
					"Error");

			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}

		//7. get consistency groups
		Vector<RCConsistentGroup> rccgs = null;

		// rccgs stays null when no groups were requested, which makes every group loop below skip.
		if(!groupIds.isEmpty()){
			rccgs = localCIMService.getRCConsistentGroups(arrayId, 
					Constant.ARRAY_ROLE_SOURCE, groupIds);
		}
		//8.get volume copies
		Vector<RemoteCopy> remoteCopies = null;
		remoteCopies = localCIMService.getRemoteCopies(arrayId, 
				Constant.ARRAY_ROLE_SOURCE, deviceIds, null);

		//9 check Remote Connection
		boolean[] connectionStatus = localCIMService.getRemoteConnectionStatus(arrayId, peerArrayId);

		//10. check connection status
		if(!connectionStatus[0]) {
			log.printDebug("Peer array not found: [" + peerArrayId + "]","Error");
			throw new SRAException(10, "Peer array not found: ["
					+ peerArrayId + "]");
		}

		if(!connectionStatus[1]) {
			log.printDebug("Cluster connection status abnormal: ["
					+ peerArrayId + "]", "Warn");
		}	
		
		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();

		//11. sync rc
		for(int i = 0; rccgs != null && i < rccgs.size(); i++) {
			RCConsistentGroup rccg = rccgs.get(i);
			if(rccg.isValid()) {
				if(!connectionStatus[1]){
					log.printDebug(
							"The connection of remote copy [" + rccg.getName() + "] is broken, ignore.",
							"Error");
					rccg.setErrorCode(88888);
				}
				else
					syncRemoteCopy(rccg, rcStatus);
			}
		}
		
		for(int i=0; remoteCopies != null && i < remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);
				if(remotecopy.isValid()){
				if(!connectionStatus[1]){
					log.printDebug(
							"The connection of remote copy [" + remotecopy.getName() + "-"+remotecopy.getId()+"] is broken, ignore.",
							"Error");
					remotecopy.setErrorCode(88888);
				}
				else
					syncRemoteCopy(remotecopy, rcStatus);
			}
		}
		
		//12. wait the changed state to stable
		waitSyncFinish();
	
		//13. wait for the sync finish
		for(int i=0; remoteCopies != null && i < remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);
			if(remotecopy.isValid())
				localCIMService.waitRCToCopy(remotecopy.getCIMObjectPath());
		}
		
		if(!groupIds.isEmpty()){
			// Re-querying replaces the group objects read before the sync, so state and error
			// codes are read fresh, and 88888 is set again below if the link is down.
			rccgs = localCIMService.getRCConsistentGroups(arrayId, 
					Constant.ARRAY_ROLE_SOURCE, groupIds);

			//14. check the state of rc for consistency group
			for(int i=0; rccgs != null && i < rccgs.size(); i++){
				RCConsistentGroup rccg = rccgs.get(i);
				if(rccg.isValid()) {
					if(!connectionStatus[1]){
						log.printDebug(
								"The connection of remote copy [" + rccg.getName() + "] is broken, ignore.",
								"Error");
						rccg.setErrorCode(88888);
					}
					else
						checkState(rccg);
				}
			}
		}

		//15. check the state of rc tforvolume
		remoteCopies = localCIMService.getRemoteCopies(arrayId, 
				Constant.ARRAY_ROLE_SOURCE, deviceIds, null);
		for(int i=0; remoteCopies != null && i < remoteCopies.size(); i++){
			RemoteCopy remotecopy = remoteCopies.get(i);
			if(remotecopy.isValid()){
				if(!connectionStatus[1]){
					log.printDebug(
							"The connection of remote copy [" + remotecopy.getName() + "-"+remotecopy.getId()+"] is broken, ignore.",
							"Error");
							remotecopy.setErrorCode(88888);
				}
				else
					checkState(remotecopy);
			}
		}


		Element eResults = outDom.createElement("SyncOnceResults");
		outDom.getFirstChild().appendChild(eResults);

		if(rccgs!=null && !rccgs.isEmpty()){
			Element eGroups = outDom.createElement("ConsistencyGroups");

			for(int i=0; rccgs!=null && i<rccgs.size(); i++){
				RCConsistentGroup rccg = rccgs.get(i);

				Element eGroup = outDom.createElement("ConsistencyGroup");
				eGroup.setAttribute("id", rccg.getId());
				eGroups.appendChild(eGroup);

				Element eStatus = null;	
				if(rccg.isValid()) {
					Element eDevSync = outDom.createElement("DeviceSync");
					eDevSync.setAttribute("id", rccg.getId());
					// Example: progress 40 gives status inProgress with Progress 40; only exactly
					// 100 gives complete.
					if(rccg.getProgress() == 100)
						eDevSync.setAttribute("status", "complete");
					else
						eDevSync.setAttribute("status", "inProgress");

					Element eProgress = createElementWithText(outDom, "Progress", Integer.toString(rccg.getProgress()));
					eDevSync.appendChild(eProgress);
					eGroup.appendChild(eDevSync);
					addWarningElement(eGroup, rccg.getWarnings());
				} else {
					eStatus = outDom.createElement("Error");
					// TODO: where is a mapping to error name/number?
					eStatus.setAttribute("code", Integer.toString(rccg.getErrorCode()));
					eGroup.appendChild(eStatus);
				}
			}
			if(eGroups.hasChildNodes())
				eResults.appendChild(eGroups);
		}

		if(remoteCopies!=null &&!remoteCopies.isEmpty()){
			Element eDevices =outDom.createElement("SourceDevices");

			for(int i=0; remoteCopies != null && i < remoteCopies.size(); i++){
				RemoteCopy remotecopy = remoteCopies.get(i);

				// Copies that belong to a consistency group are left out here, so they appear only
				// through their group's entry.
				if(!remotecopy.isInConsistencyGroup()){
					Element eDevice = outDom.createElement("SourceDevice");
					eDevice.setAttribute("id", remotecopy.getId());
					eDevices.appendChild(eDevice);
					Element eStatus = null;	
					if(remotecopy.isValid()) {
						Element eDevSync = outDom.createElement("DeviceSync");
						eDevSync.setAttribute("id", remotecopy.getId());
						if(remotecopy.getProgress() == 100)
							eDevSync.setAttribute("status", "complete");
						else
							eDevSync.setAttribute("status", "inProgress");

						Element eProgress = createElementWithText(outDom, "Progress", Integer.toString(remotecopy.getProgress()));
						eDevSync.appendChild(eProgress);
						eDevice.appendChild(eDevSync);
						addWarningElement(eDevice, remotecopy.getWarnings());
					} else {
						eStatus = outDom.createElement("Error");
						// TODO: where is a mapping to error name/number?
						eStatus.setAttribute("code", Integer.toString(remotecopy.getErrorCode()));
						eDevice.appendChild(eStatus);
					}
				}
			}
			if(eDevices.hasChildNodes())
				eResults.appendChild(eDevices);
		}

		log.printDebug("SyncOnce complete", "info");		
	}

	// maps the native state of the remote copy to an error code, warning and progress
	private void checkState(IRemoteCopy rc) {
		int state = rc.getNativeState();	
		if(state == Constant.RC_STATE_IDLING_DISCONNECTED){
			rc.setErrorCode(11111);
		} else if(state == Constant.RC_STATE_CONSISTENT_DISCONNECTED){
			rc.setErrorCode(33333);
		} else if(state == Constant.RC_STATE_INCONSISTENT_DISCONNECTED) {
			rc.setErrorCode(66666);
		} else if(state == Constant.RC_STATE_INCONSISTENT_COPYING){
			rc.addWarning(55555);
			if(rc.getProgress() <0)
				rc.setProgress(0);
		} else if(state == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED) {
			rc.setErrorCode(0); 
			rc.setProgress(100);
		} else if(state == Constant.RC_STATE_CONSISTENT_STOPPED){
			rc.setErrorCode(44444);
		} else if(rc.isCyclingMode() && rc.isGlobalMirror()) {
			// The saved time is the freeze time that Sync.run recorded when it restarted this
			// copy.
			String time = RemoteCopyStatus.getInstance().getDeviceSyncTime(rc.getSourceClusterId(), 
					rc.getId(), rc.getType());
			log.printDebug("saved time [" + time +"] rc time [" + rc.getFreezeTime() +"]" +
					" Cluster ID [" + rc.getSourceClusterId() + "] remote id: [" +rc.getId()+"] type [" +rc.getType() +"]","verbose");
			// Example: saved time A and current freeze time B differ (compared ignoring case), so
			// the copy counts as synced. With no saved time, any non-null freeze time counts as
			// synced. An unchanged time means the cycle has not finished, so progress stays 0 with
			// warning 55555.
			if((time != null && rc.getFreezeTime() != null
					&& !rc.getFreezeTime().equalsIgnoreCase(time)) ||
					(time == null && rc.getFreezeTime() != null)){
				// The time changes , we know we are good.
				rc.clearWarning();
				rc.setErrorCode(0); 
				rc.setProgress(100);
				// Clearing the saved entry means a later check with the same freeze time again
				// counts as completed, because a null saved time is accepted.
				RemoteCopyStatus.getInstance().removeSynchronizing(rc.getSourceClusterId(), 
						rc.getId(), rc.getType());
			} else {
				rc.addWarning(55555);
				rc.setErrorCode(0);
				rc.setProgress(0);
			}
		}
	}

	/**
	 * Extends Thread but is invoked through run, so its work happens on whichever thread calls it.
	 */
	private class Sync extends Thread {
		private IRemoteCopy remotecopy;
		private RemoteCopyStatus rcStatus;

		public Sync(IRemoteCopy rc, RemoteCopyStatus rcStatus) {
			this.remotecopy = rc;
			this.rcStatus = rcStatus;
		}

		public void run() {
			//FIXME: we don't want to check error and report it to SCC?
			String sourceCluster = remotecopy.getSourceClusterId();
			// A cycling global mirror whose source cluster is this array is restarted, and its
			// freeze time is stored so that checkState can detect a new cycle. Every other copy is
			// started through startRemoteCopy.
			if(sourceCluster != null && arrayId.equalsIgnoreCase(sourceCluster)
					&& remotecopy.isCyclingMode() && remotecopy.isGlobalMirror()){
				localCIMService.restartRemoteCopy(remotecopy.getCIMObjectPath());
				rcStatus.setSynchronizing(arrayId, remotecopy.getId(), remotecopy.getType(),
						remotecopy.getFreezeTime());
			} else 
				localCIMService.startRemoteCopy(remotecopy.getCIMObjectPath(),null, true);
		}
	}

	private void syncRemoteCopy(IRemoteCopy remotecopy, RemoteCopyStatus rcStatus) {
		Sync sync = new Sync(remotecopy, rcStatus);	
		// run is called directly rather than start, so the sync finishes before this method
		// returns, and the Sync object is not added to syncThreads.
		sync.run();
	}

	private void waitSyncFinish() {
		// A dead thread is removed and i is decremented so the element that shifts into its slot
		// is not skipped. A live thread gets a single 200 ms sleep, and the loop then moves on to
		// the next entry.
		for(int i=0; !syncThreads.isEmpty() && i < syncThreads.size(); i++) {
			Sync sync = syncThreads.get(i);
			if(!sync.isAlive()) {
				syncThreads.remove(i);
				i--;
			} else {
				try {
					Thread.sleep(200);
				} catch(Exception e) {
					//do nothing
				}
			}
		}
	}


	private void parseParameters(Document dom) throws XPathExpressionException {

		XPath xpath = XPathFactory.newInstance().newXPath();

		// Each field below is evaluated relative to this SyncOnceParameters node.
		Node pfParam = (Node) xpath.evaluate(
				"/Command/SyncOnceParameters", dom,
				XPathConstants.NODE);

		// Evaluated as a string, so a missing ArrayId element gives an empty string rather than
		// null.
		arrayId = (String) xpath.evaluate(
				"ArrayId", pfParam, XPathConstants.STRING);
		log.printDebug("arrayId: ["+ arrayId+"]","verbose");
		
		peerArrayId = (String) xpath.evaluate(
				"PeerArrayId", pfParam, XPathConstants.STRING);
		log.printDebug("PeerArrayId: [" + peerArrayId +"]", "verbose","parseParameters");

		//TODO:check if arrayId is empty

		NodeList nlGroups = (NodeList) xpath.evaluate(
				"ConsistencyGroups/ConsistencyGroup", pfParam,
				XPathConstants.NODESET);

		//parse out all rcg
		for(int i = 0; nlGroups!=null && i< nlGroups.getLength(); i++){
			Node nGroup = nlGroups.item(i);

			// Each ConsistencyGroup contributes its id attribute, in document order.
			String id = (String) xpath.evaluate("@id", nGroup, XPathConstants.STRING);
			groupIds.add(id);
			log.printDebug("input consistency group: ["+ id+"]","verbose","parseParameters");
		}

		NodeList nlDevices = (NodeList) xpath.evaluate(
				"SourceDevices/SourceDevice", pfParam,
				XPathConstants.NODESET);

		//parse out all rc
		for(int i=0; nlDevices!=null && i<nlDevices.getLength(); i++){
			Node nDevice = nlDevices.item(i);
			// Same pattern for source devices; these ids drive both the active-active lookups and
			// getRemoteCopies.
			String id = (String) xpath.evaluate("@id", nDevice, XPathConstants.STRING);
			deviceIds.add(id);
			log.printDebug("input device: ["+ id+"]", "verbose","parseParameters");
		}
	}
}
