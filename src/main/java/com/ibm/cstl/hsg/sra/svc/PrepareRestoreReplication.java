/*
 * Restores replication for the consistency groups and devices named in a
 * PrepareRestoreReplicationParameters request, and writes a PrepareRestoreReplicationResults
 * element into the output document. initialize must run first: it parses the array ids, group ids,
 * device ids and access-group initiators, then opens the local CIM service and reads the cluster
 * topology that execute relies on. execute takes one of two paths. For an active-active
 * configuration it only checks which requested groups and LUNs exist and reports on them.
 * Otherwise it restarts each remote-copy relationship through restoreReplication, reports a status
 * per item and clears the stored prepare-failover record of each item it processes.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.sblim.wbem.cim.CIMObjectPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PrepareRestoreReplication extends SRACommand {

	public static String modName = "PrepareRestoreReplication";

	/**
	 * Group ids from the request in document order; parseParameters fills this and both execute
	 * paths read it.
	 */
	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> deviceIds = new Vector<String>();
	/**
	 * Maps each device id to the distinct initiator ids of every access group listed under that
	 * device; a LinkedHashMap keeps request order.
	 */
	private Map<String, String[]> mapDevInitiators = new LinkedHashMap<String, String[]>();

	@Override
	public void initialize(Document inputDom, Document outputDom)
			throws XPathExpressionException, FileNotFoundException,
			ParserConfigurationException, SAXException, IOException,
			SRAException {
		super.initialize(inputDom, outputDom, modName);
		// These are reset before parsing so that ids from an earlier initialize call on the same
		// instance do not carry over into this request.
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		parseParameters(inputDom);

		localCIMService = getCIMService(localStorageIP);
		// The topology is read here so that executeESC can choose between the stretched and
		// HyperSwap LUN queries.
		topology = localCIMService.getClusterTopology();
		log.printDebug("PrepareRestoreReplication initialized", "info");
	}

	@Override
	public void execute() throws SRAException {
		// Active-active configurations take the report-only path; all others restart remote-copy
		// relationships.
		if (isActiveActiveConfig()) {
			executeESC();
		} else {
			executeRegularRC();
		}
	}

	private void executeESC() throws SRAException {
		// An unknown array aborts the whole command with code 4 before any output element is
		// added.
		if (!localCIMService.isArrayExists(arrayId)) {
			log.printDebug("Array not found: [" + arrayId + "]", "Error",
					"execute");
			throw new SRAException(4,
					"Array not found: [" + arrayId + "]");
		}
		localCIMService.queryLunSHIDMap(true);
		
		Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
		// Any topology other than stretched or HyperSwap leaves this map empty, so every requested
		// device is then reported as error 77777.
		if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)){		 
			mapActiveActiveLuns = localCIMService.queryStretchedLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
		}else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){
			mapActiveActiveLuns = GetHyperswapLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
		}
		
		Map<String,Vector<String>> mapGroupLunIds = new HashMap<String,Vector<String>>();
		// Group lookups are skipped when no group was requested; the output block below is also
		// guarded by groupIds, so the empty map is never read.
		if (!groupIds.isEmpty())
			mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);

		Element eResults = outDom
				.createElement("PrepareRestoreReplicationResults");
		outDom.getFirstChild().appendChild(eResults);

		if (groupIds != null && !groupIds.isEmpty()) {
			Element eGroups = outDom
					.createElement("ConsistencyGroups");
			for (int i = 0; groupIds != null && i < groupIds.size(); i++) {
				String m_groupid = groupIds.get(i);
				Element eGroup = outDom
						.createElement("ConsistencyGroup");
				eGroup.setAttribute("id", m_groupid);
				eGroups.appendChild(eGroup);

				Element eStatus = null;
				// A group counts as found when GetLunIdsByGroup returned an entry for its id; no
				// per-LUN error code is checked for groups.
				if (null != mapGroupLunIds.get(m_groupid))
				{
					eStatus = outDom.createElement("Success");				
					eGroup.appendChild(eStatus);
				}
				else
				{
					eStatus = outDom.createElement("Error");
					eStatus.setAttribute("code", "77777");
					eGroup.appendChild(eStatus);
				}

			}
			if (eGroups.hasChildNodes())
				eResults.appendChild(eGroups);
		}

		Element eDevices = outDom
				.createElement("TargetDevices");
		for (String lunId : deviceIds) {
			Element eDevice = outDom
					.createElement("TargetDevice");
			eDevice.setAttribute("id", lunId);
			eDevices.appendChild(eDevice);
			Element eStatus = null;
			// Example: a device id present with error code 0 gives Success, one present with code
			// 5 gives Error code "5", and one that is absent gives Error code "77777".
			if(mapActiveActiveLuns.containsKey(lunId))
			{
				Lun m_lun = mapActiveActiveLuns.get(lunId);
				if (m_lun.getErrorCode() == 0) {
					eStatus = outDom.createElement("Success");
				} else {
					eStatus = outDom.createElement("Error");
					eStatus.setAttribute("code",Integer.toString(m_lun.getErrorCode()));
				}
			}
			else
			{
				eStatus = outDom.createElement("Error");
				eStatus.setAttribute("code", "77777");
			}
			

			eDevice.appendChild(eStatus);
		}
		// With no requested devices the TargetDevices element is left out rather than written
		// empty.
		if (eDevices.hasChildNodes())
			eResults.appendChild(eDevices);
	}

	private void executeRegularRC() throws SRAException {
		// Only index 1 of the returned status is used; when it is false, every item that is
		// otherwise valid is marked 88888 and left unchanged.
		boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
		Vector<RCConsistentGroup> rccgs = null;
		// Groups are queried only when ids were given; remote copies are always queried by device
		// id, with no group filter.
		if (!groupIds.isEmpty())
			rccgs = localCIMService.getRCConsistentGroups(arrayId,
					Constant.ARRAY_ROLE_NONE, groupIds);

		Vector<RemoteCopy> remoteCopies = null;
		remoteCopies = localCIMService.getRemoteCopies(arrayId,
				Constant.ARRAY_ROLE_NONE, deviceIds, null);

		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		int ret = 0;

		for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
			RCConsistentGroup rccg = rccgs.get(i);
			log.printDebug("Processing consistency group ["+ rccg.getName() + "] ...", "info");
			// An item that is already invalid from the query keeps its own error code and is not
			// restored.
			if (!rccg.isValid()) {
				log
						.printDebug("Consistency group ["+ rccg.getName() + "] invalid "+ rccg.getErrorCode() + ", ignore", "warn");
				continue;
			} else if (!connectionStatus[1]) {
				log.printDebug(
						"Cluster connection status invalid, ignore", "info");
				rccg.setErrorCode(88888);
				continue;
			}

			// A missing prepare-failover record is only logged; the restore still runs.
			if (rcStatus.isPrepareFailovered(arrayId, rccg.getName(),
					RemoteCopyStatus.TYPE_CONSISTENCY_GROUP) == false) {
				log.printDebug("No prepareFailover Information found. ", "Warn");
			}

			log.printDebug("Restoring consistency group [" + rccg.getName()
					+ "] ...", "Info");

			// The cycling mode saved earlier under this group name decides whether
			// restoreReplication re-enables cycling afterwards.
			ret = restoreReplication(rccg, rcStatus.isCyclingMode(arrayId,
					rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));
			if (ret != 0) {
				log.printDebug("Restore replication failed: [" + rccg.getName()
						+ "] " + ret, "Error");
				rccg.setErrorCode(ret);
			} else {
				log.printDebug("Restore consistency group ["
						+ rccg.getName() + "] complete", "info");
			}
			// The prepare-failover record is cleared whether or not the restore succeeded.
			rcStatus.removePrepareFailovered(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
			log.printDebug("Process consistency group [" + rccg.getName()
						+ "] complete", "info");
		}

		for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);
			log.printDebug("Processing remote copy [" + remotecopy.getName()
					+ "] ...", "info");
			if (!remotecopy.isValid()) {
				log.printDebug("Remote copy [" + remotecopy.getName()
						+ "] invalid " + remotecopy.getErrorCode() + ", ignore",
						"info");
				continue;
			} else if (!connectionStatus[1]) {
				log.printDebug(
						"Cluster connection status invalid, ignore", "info");
				remotecopy.setErrorCode(88888);
				continue;
			}

			if (rcStatus.isPrepareFailovered(arrayId, remotecopy.getId(),
					RemoteCopyStatus.TYPE_RELATIONSHIP) == false) {
				log.printDebug("No prepareFailover Information found.", "Warn");
			}

			log.printDebug("Restoring remote copy ["
					+ remotecopy.getName() + "-" + remotecopy.getId()
					+ "]...", "info");

			ret = restoreReplication(remotecopy, rcStatus.isCyclingMode(
					arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP));
			if (ret != 0) {
				log.printDebug("restore remote copy failed: ["
						+ remotecopy.getId() + "] " + ret, "Error");
				remotecopy.setErrorCode(ret);
			} else {
				log.printDebug("restore remote copy ["
						+ remotecopy.getName() + "-" + remotecopy.getId()
						+ "] complete.", "info");
				rcStatus.removePrepareFailovered(arrayId, remotecopy.getId(),
						RemoteCopyStatus.TYPE_RELATIONSHIP);
			}
			// This runs on both outcomes, so the record is gone even when the restore returned a
			// nonzero code.
			rcStatus.removePrepareFailovered(arrayId, remotecopy.getId(),
					RemoteCopyStatus.TYPE_RELATIONSHIP);
			log.printDebug("Process remote copy [" + remotecopy.getName()
					+ "] complete", "info");
		}

		/**************************************************************************
		 * prepare output
		 **************************************************************************/
		Element eResults = outDom
				.createElement("PrepareRestoreReplicationResults");
		outDom.getFirstChild().appendChild(eResults);

		if (rccgs != null && !rccgs.isEmpty()) {
			Element eGroups = outDom
					.createElement("ConsistencyGroups");
			for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
				RCConsistentGroup rccg = rccgs.get(i);
				Element eGroup = outDom
						.createElement("ConsistencyGroup");
				eGroup.setAttribute("id", rccg.getId());
				eGroups.appendChild(eGroup);

				Element eStatus = null;
				if (rccg.isValid()) {
					eStatus = outDom.createElement("Success");
					eGroup.appendChild(eStatus);
					// Warnings collected on the group are attached only next to a Success status.
					addWarningElement(eGroup, rccg.getWarnings());
				} else {
					eStatus = outDom.createElement("Error");
					eStatus.setAttribute("code",
							Integer.toString(rccg.getErrorCode()));
					eGroup.appendChild(eStatus);
				}

			}
			if (eGroups.hasChildNodes())
				eResults.appendChild(eGroups);
		}

		if (remoteCopies != null && !remoteCopies.isEmpty()) {
			Element eDevices = outDom
					.createElement("Devices");
			// The loop stops at whichever is shorter, the remote-copy list or the requested device
			// ids; relationships that belong to a consistency group get no Device element.
			for (int i = 0; remoteCopies != null && i < remoteCopies.size()
					&& i < deviceIds.size(); i++) {
				RemoteCopy remotecopy = remoteCopies.get(i);
				if (!remotecopy.isInConsistencyGroup()) {
					Element eDevice = outDom
							.createElement("Device");
					eDevice.setAttribute("id", remotecopy
							.getId());
					eDevices.appendChild(eDevice);

					Element eStatus = null;
					if (remotecopy.isValid()) {
						eStatus = outDom
								.createElement("Success");
						// For devices the warning elements go before the Success element, while
						// for groups they follow it.
						addWarningElement(eDevice, remotecopy.getWarnings());
						eDevice.appendChild(eStatus);
					} else {
						eStatus = outDom.createElement("Error");
						eStatus.setAttribute("code",
								Integer.toString(remotecopy.getErrorCode()));
						eDevice.appendChild(eStatus);
					}
				}
			}
			if (eDevices.hasChildNodes())
				eResults.appendChild(eDevices);
		}
	}

	/**
	 * Reads the request with XPath relative to the PrepareRestoreReplicationParameters node; a
	 * missing element or attribute evaluates to an empty string under XPath string conversion.
	 */
	private void parseParameters(Document dom) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node pfParam = (Node) xpath.evaluate(
				"/Command/PrepareRestoreReplicationParameters", dom,
				XPathConstants.NODE);

		arrayId = (String) xpath.evaluate("ArrayId", pfParam,
				XPathConstants.STRING);
		log.printDebug("arrayId: [" + arrayId + "]", "verbose",
				"parseParameters");

		peerArrayId = (String) xpath.evaluate("PeerArrayId",
				pfParam, XPathConstants.STRING);
		log.printDebug("PeerArrayId: [" + peerArrayId + "]", "verbose",
				"parseParameters");
		
		NodeList nlGroups = (NodeList) xpath.evaluate(
				"ConsistencyGroups/ConsistencyGroup", pfParam,
				XPathConstants.NODESET);
		for (int i = 0; nlGroups != null && i < nlGroups.getLength(); i++) {
			String id = (String) xpath.evaluate("@id", nlGroups
					.item(i), XPathConstants.STRING);
			groupIds.add(id);

			log.printDebug("Input consistency group: [" + id + "]", "verbose",
					"parseParameters");
		}

		// Access groups are parsed before devices because each device resolves its access-group
		// ids through this map. Groups with no Initiator children are not stored, and a repeated
		// group id replaces the earlier entry.
		Map<String, Vector<Initiator>> mapAccessGroups = new HashMap<String, Vector<Initiator>>();
		NodeList nlAccessGroups = (NodeList) xpath.evaluate(
				"AccessGroups/AccessGroup", pfParam, XPathConstants.NODESET);
		for (int i = 0; nlAccessGroups != null && i < nlAccessGroups.getLength(); i++) {
			Node nAG = nlAccessGroups.item(i);
			String agId = (String) xpath.evaluate("@id", nAG,
					XPathConstants.STRING);
			Vector<Initiator> initiators = new Vector<Initiator>();
			NodeList nlInitiator = (NodeList) xpath.evaluate(
					"Initiator", nAG, XPathConstants.NODESET);
			for (int j = 0; nlInitiator != null && j < nlInitiator.getLength(); j++) {
				Node nInitiator = nlInitiator.item(j);
				String id = (String) xpath.evaluate("@id",
						nInitiator, XPathConstants.STRING);
				String type = (String) xpath.evaluate("@type",
						nInitiator, XPathConstants.STRING);
				initiators.add(new Initiator(type, id));
			}
			if (!initiators.isEmpty())
				mapAccessGroups.put(agId, initiators);
		}


		// parse devices
		NodeList nlDevices = (NodeList) xpath.evaluate(
				"Devices/Device", pfParam, XPathConstants.NODESET);
		for (int i = 0; nlDevices != null && i < nlDevices.getLength(); i++) {
			Node nDevice = nlDevices.item(i);
			String devId = (String) xpath.evaluate("@id",
					nDevice, XPathConstants.STRING);
			// A repeated device id is added to deviceIds again but overwrites its single
			// mapDevInitiators entry.
			deviceIds.add(devId);
			log.printDebug("input device: [" + devId + "]", "verbose");

			NodeList nlAGs = (NodeList) xpath.evaluate(
					"AccessGroups/AccessGroup", nDevice, XPathConstants.NODESET);
			// A set, so an initiator reached through two access groups appears once; an
			// access-group id missing from the map adds nothing.
			Set<String> initiators = new HashSet<String>();
			for (int j = 0; nlAGs != null && j < nlAGs.getLength(); j++) {
				Node nAG = nlAGs.item(j);
				String agId = (String) xpath.evaluate("@id", nAG,
						XPathConstants.STRING);
				log.printDebug("input device: [" + devId + "] access group: ["
						+ agId + "]", "verbose", "parseTargetDevices");
				Vector<Initiator> vis = mapAccessGroups.get(agId);
				for (int k = 0; vis != null && k < vis.size(); k++)
					initiators.add(vis.get(k).getId());
			}
			mapDevInitiators.put(devId, initiators.toArray(new String[0]));
		}

	}

	/**
	 * Restarts one relationship or consistency group and returns 0, or the code from the last
	 * storage call that decides the result. direction is 0 when the local array is the master
	 * cluster and 1 otherwise, and it is compared with getPrimary to decide whether a switch is
	 * needed.
	 */
	private int restoreReplication(IRemoteCopy remotecopy,
			boolean savedCyclingMode) {
		CIMObjectPath cop = remotecopy.getCIMObjectPath();
		int direction = 1;
		if (remotecopy.getMasterClusterId().equalsIgnoreCase(arrayId)) {
			direction = 0;
		}

		// 0: no cycling support or no cycling configured
		// 1. restore configuration
		// 2. remove configuration
		// 3. stop relationship, then remove configuration
		int cyclingAction = 0;
		// Example: a saved mode of true on a global mirror that is not cycling now gives action 1
		// (re-enable only). Cycling now gives 2, which overrides 1. Cycling now in any state other
		// than the three stopped or idling ones gives 3.
		if (savedCyclingMode && remotecopy.isGlobalMirror()) {
			cyclingAction = 1;
		}
		if (remotecopy.isCyclingMode() && remotecopy.isGlobalMirror()) {
			cyclingAction = 2;
		}

		int rcstate = remotecopy.getNativeState();
		if (cyclingAction == 2 && rcstate != Constant.RC_STATE_CONSISTENT_STOPPED
				&& rcstate != Constant.RC_STATE_IDLING
				&& rcstate != Constant.RC_STATE_INCONSISTENT_STOPPED) {
			cyclingAction = 3;
		}

		int ret = 0;

		// remove cycling configuration if any
		if (cyclingAction > 1) {
			if (cyclingAction > 2) {
				// stop relationship first
				ret = localCIMService.stopRemoteCopy(cop, false, false);
				if (ret != 0) {
					log.printDebug("Stop relationship Failed: " + ret, "Warn",
							"restoreReplication");
				}
			}
			ret = localCIMService.changeCyclingModeOnly(cop, false);
		}

		Boolean dir = direction == 0;
		int state = remotecopy.getNativeState();
		// Any state other than the three handled here issues no start, so ret keeps the value from
		// the cycling change, or 0.
		if (state == Constant.RC_STATE_CONSISTENT_STOPPED) {
			ret = localCIMService.startRemoteCopy(cop, null, true);
			// After a start with no direction, the relationship is switched only when its primary
			// side differs from direction, and only after it reports synchronized.
			if (remotecopy.getPrimary() != direction) {
				// primary differs from the wanted direction: switch once synchronized
				localCIMService.waitRCSynchronized(cop);
				ret = localCIMService.switchRemoteCopy(cop);
			}
		} else if (state == Constant.RC_STATE_INCONSISTENT_STOPPED
				|| state == Constant.RC_STATE_IDLING) {
			ret = localCIMService.startRemoteCopy(cop, dir, true);
		}
		// Any nonzero code, including one from changeCyclingModeOnly, triggers a retry with the
		// wanted direction. For codes 39115 and 39110 it then starts without a direction, waits
		// for synchronization and starts again with the direction.
		if (ret != 0) {
			ret = localCIMService.startRemoteCopy(cop, dir, true);
			if (ret == 39115
					|| ret == 39110) {
				ret = localCIMService.startRemoteCopy(cop, null, true);
				localCIMService.waitRCSynchronized(cop);
				ret = localCIMService.startRemoteCopy(cop, dir, true);
			}
		}

		// enable cycling
		if (cyclingAction > 0) {
			// An earlier start failure stays the result.
			int cyclingRet = localCIMService.enableCyclingMode(cop, true, true);
			if (cyclingRet != 0) {
				log.printDebug(
						"Enable consistency group cycling mode failed: [" + cop
								+ "] " + cyclingRet, "Warn", "restoreReplication");
				if (ret == 0)
					ret = cyclingRet;
			}
		}

		return ret;
	}

}
