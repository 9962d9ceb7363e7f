/*
 * Discovers the replicated storage devices of one array and writes them as XML elements into the
 * output document. initialize must run before execute: it reads ArrayId and PeerArrayId from the
 * input XML, then sets up the CIM service, the name-prefix filter list and the array topology that
 * execute relies on. execute then takes one of two paths. The active-active path lists stretched
 * or HyperSwap LUNs. The regular remote-copy path lists source and target sides grouped by
 * consistency group and attaches snapshot details from flash copies that match the recorded
 * test-failover state.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class DiscoverDevices extends SRACommand {

	/**
	 * Module name handed to the base initialize call.
	 */
	public static String modName = "DiscoverDevices";
	
	/**
	 * Name prefixes used to filter what is reported; both execute paths read its length, so
	 * initialize must have filled it, and an empty array turns filtering off.
	 */
	String[] opaquelist=null;

	@Override
	public void initialize(Document inputDom, Document outputDom) throws XPathExpressionException, FileNotFoundException
			, ParserConfigurationException, SAXException, IOException, SRAException {

		super.initialize(inputDom, outputDom,modName);
		parseParameters(inputDom);
		// The CIM service, the filter prefixes and the topology all come from the same
		// localStorageIP, so that value must already be set when this runs.
		localCIMService = this.getCIMService(localStorageIP);
		opaquelist = this.getOpaque(localStorageIP);
		// Kept as a string and later compared case-insensitively against the stretched and
		// HyperSwap topology constants.
		topology = localCIMService.getClusterTopology();
		log.printDebug("DiscoverDevices initialized", "info");
	}

	@Override
	public void execute() throws SRAException {
		if (this.isActiveActiveConfig()) {
			executeActiveActive();
		} else {
			executeRegularRC();
		}
	}

	/**
	 * Checks the topology and the array, then collects active-active LUNs keyed by device id.
	 * Ungrouped LUNs go out as standalone SourceDevices and grouped LUNs go under
	 * ConsistencyGroups. Each device's TargetDevice key is its own device id, because the same
	 * volume stands on both sides.
	 */
	private void executeActiveActive() throws SRAException {
		if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			this.checkStretchedArraySupported(localCIMService);
		} else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			this.checkHyperswapArraySupported(localCIMService);
		} else {
			// Any topology other than stretched or HyperSwap ends discovery with error code 11
			// before any output is written.
			log
					.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.",
							"Error");
			throw new SRAException(11,
					"Array Topology Not Supported: [" + topology + "]");
		}

		// The array must exist (error code 4); this check runs only after the topology support
		// check has passed.
		if (!localCIMService.isArrayExists(arrayId)) {
			log.printDebug("Array not found: [" + arrayId + "]", "Error");
			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}
		
		// Every volume keyed by device id; it feeds both the active-active LUN lookup and the
		// flash copy lookup further down.
		Map<String, Lun> mapDevLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);

		// The topology checks above ensure that one of the two branches below replaces this empty
		// map; the query result is still tested for null later.
		Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
		if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			mapActiveActiveLuns = localCIMService.queryStretchedLuns(mapDevLuns);
		} else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			mapActiveActiveLuns = this.GetHyperswapLuns(mapDevLuns);
		}
		
		
		// The filter removes non-matching LUNs from the map in place, so everything after this
		// sees only the LUNs that were kept.
		if (opaquelist.length>0) {
			log.printDebug("Start to filter for the stretched volumes...", "Info");
			stretchNameFilter(mapActiveActiveLuns,opaquelist);
			log.printDebug("Completed filter for the stretched volumes...", "Info");
		}

		// The output document must already have a first child to hang ReplicatedDevices under.
		Element repDevList = outDom.createElement("ReplicatedDevices");
		outDom.getFirstChild().appendChild(repDevList);

		// Collects every active-active device id, grouped or not, for the flash copy query.
		Vector<String> devIds = new Vector<String>();

		// Consistency group id mapped to its LUNs, filled only by LUNs that carry a group id.
		Map<String, List<Lun>> mapConsistgrpLuns = new HashMap<String, List<Lun>>();

		if (mapActiveActiveLuns != null && mapActiveActiveLuns.size() > 0) {
			Element aloneDevList = outDom.createElement("SourceDevices");
			repDevList.appendChild(aloneDevList);
			Iterator<Map.Entry<String, Lun>> i_srcDev = mapActiveActiveLuns.entrySet().iterator();
			while (i_srcDev.hasNext()) {
				Map.Entry<String, Lun> m_lun = i_srcDev.next();
				devIds.add(m_lun.getKey());
				// A null or empty group id means the LUN is reported on its own, marked stretched
				// with no static site preference.
				if (null == m_lun.getValue().getRCGroupId() || m_lun.getValue().getRCGroupId().isEmpty()) {
					Element srcDev = outDom.createElement("SourceDevice");
					srcDev.setAttribute("id", m_lun.getKey());
					srcDev.setAttribute("state", "read-write");
					srcDev.setAttribute("stretchedStorage", "true");
					srcDev.setAttribute("staticSitePreference", "false");
					Element srcName = this.createElementWithText(outDom, "Name", m_lun.getValue().getName());
					srcDev.appendChild(srcName);
					Element tgtEle = outDom.createElement("TargetDevice");
					// The target key is the LUN's own device id rather than a partner volume's.
					tgtEle.setAttribute("key", m_lun.getKey());
					srcDev.appendChild(tgtEle);
					Element srcIdent = outDom.createElement("Identity");
					srcDev.appendChild(srcIdent);
					Element srcWWN = outDom.createElement("Wwn");
					Text srcWWNStr = outDom.createTextNode(this.formatUUID(m_lun.getValue().getWWN()));
					srcWWN.appendChild(srcWWNStr);
					srcIdent.appendChild(srcWWN);
					aloneDevList.appendChild(srcDev);
				} else {
					// Get-or-create: the first LUN of a group starts a new list, and later LUNs of
					// that group append to the same list.
					List<Lun> hyperswapLuns = mapConsistgrpLuns.get(m_lun.getValue().getRCGroupId());
					if (hyperswapLuns == null) {
						hyperswapLuns = new ArrayList<Lun>();
					}
					hyperswapLuns.add(m_lun.getValue());
					mapConsistgrpLuns.put(m_lun.getValue().getRCGroupId(), hyperswapLuns);
				}

			}

			// Emitted only when at least one LUN had a group id; HashMap iteration gives no fixed
			// group order in the output.
			if (mapConsistgrpLuns != null && !mapConsistgrpLuns.isEmpty()) {
				Element cnstGrpList = outDom.createElement("ConsistencyGroups");
				repDevList.appendChild(cnstGrpList);

				Iterator<Map.Entry<String, List<Lun>>> irccgs = mapConsistgrpLuns.entrySet().iterator();
				while (irccgs.hasNext()) {
					Map.Entry<String, List<Lun>> i_luns = irccgs.next();
					Element cnstGrp = outDom.createElement("ConsistencyGroup");
					cnstGrp.setAttribute("id", i_luns.getKey());
					cnstGrp.setAttribute("state", "read-write");
					cnstGrp.setAttribute("stretchedStorage", "true");
					cnstGrp.setAttribute("staticSitePreference", "false");
					Element nameEle = outDom.createElement("Name");
					Text nameStr = outDom.createTextNode(i_luns.getKey());
					nameEle.appendChild(nameStr);
					cnstGrp.appendChild(nameEle);
					cnstGrpList.appendChild(cnstGrp);
					Element tgtGrp = outDom.createElement("TargetGroup");
					tgtGrp.setAttribute("key", i_luns.getKey());
					cnstGrp.appendChild(tgtGrp);
					Element srcDevList = outDom.createElement("SourceDevices");
					cnstGrp.appendChild(srcDevList);
					List<Lun> luns = i_luns.getValue();
					this.saveSourceHyperswapDevices(srcDevList, luns);
				}
			}

			RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();

			// A flash copy counts as test-failovered when its source device is recorded as
			// test-failovered or as created, and the recorded test-failover device id equals the
			// flash copy's target device id, ignoring case.
			Vector<FlashCopy> flashcopies = localCIMService.getFlashCopies(devIds, mapDevLuns, true);
			Map<String, FlashCopy> maptestfailoveredFcs = new HashMap<String, FlashCopy>();
			for (FlashCopy fc : flashcopies) {
				Lun fcSrcLun = fc.getSourceLun();
				if ((rcStatus.isTestFailovered(arrayId, fcSrcLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP)
						|| rcStatus.isCreateVolume(arrayId, fcSrcLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP))
						&& rcStatus.getTestFailoverFCDeviceId(arrayId, fcSrcLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP)
								.equalsIgnoreCase(fc.getTargetLun().getDevid())) {
					maptestfailoveredFcs.put(fcSrcLun.getDevid(), fc);
					log.printDebug("Found stretched volume [" + fcSrcLun.getDevid()
							+ "] was already test failovered with flashcopy target volume [" + fc.getTargetLun().getDevid()
							+ "].", "info");
				}
			}
		} else {
			// With no active-active LUNs only this is logged; the ReplicatedDevices element above
			// stays in the output empty.
			log.printDebug("No active-active volumes found.", "Error");
		}

		log.printDebug("DiscoverDevices complete", "info");

	}

	/**
	 * Checks array support, then the remote array (error code 10) before the local array (error
	 * code 4). It then splits remote copies into source-side and target-side maps keyed by
	 * consistency group name, filters them by name prefix, and writes the groups and the ungrouped
	 * devices for each side.
	 */
	private void executeRegularRC() throws SRAException {

		this.checkArraySupported(localCIMService);

		if (!localCIMService.isRemoteArrayExists(arrayId, peerArrayId)) {
			log.printDebug("Remote Array not found: [" + peerArrayId + "]", "Error");
			throw new SRAException(10, "Remote Array not found: [" + peerArrayId + "]");
		}

		if (!localCIMService.isArrayExists(arrayId)) {
			log.printDebug("Array not found: [" + arrayId + "]", "Error");
			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}

		// Device-id map shared by the remote synchronization query and the flash copy query.
		Map<String, Lun> mapDevidLun = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);

		// Remote copies that belong to no consistency group are kept under the key ""
		Map<String, RCConsistentGroup> mapTargetRC = new LinkedHashMap<String, RCConsistentGroup>();
		// LinkedHashMap keeps the query's insertion order, so groups appear in the output in that
		// order.
		Map<String, RCConsistentGroup> mapSourceRC = new LinkedHashMap<String, RCConsistentGroup>();

		// Fills both maps passed in, sorting each remote copy into the source or target side.
		localCIMService.queryRemoteSynchronization(arrayId, peerArrayId, mapDevidLun, mapSourceRC, mapTargetRC);


		// The source map is filtered on source LUN names and the target map on target LUN names.
		if (opaquelist.length>0){
			if(!mapSourceRC.isEmpty()){
				log.printDebug("Running NameFilter for Source RC", "info");
				nameFilter(mapSourceRC,opaquelist, true);
			}
			if(!mapTargetRC.isEmpty()){
				log.printDebug("Running NameFilter for  RC", "info");
				nameFilter(mapTargetRC,opaquelist, false);
			}
		}

		// Flash copies are queried over all volumes, not only over the copies that survived the
		// filter.
		List<FlashCopy> flashcopies = localCIMService.queryFlashCopies(mapDevidLun);

		Element repDevList = outDom.createElement("ReplicatedDevices");
		outDom.getFirstChild().appendChild(repDevList);

		// True when there is at least one named group: a map holding only "" gives size 1 with the
		// key present, so it is false, while {"", "cg1"} or {"cg1"} gives true.
		if (mapSourceRC.size() > 1 || ((mapSourceRC.containsKey("") == false) && (mapSourceRC.size() > 0))) {

			Element cnstGrpList = outDom.createElement("ConsistencyGroups");
			repDevList.appendChild(cnstGrpList);

			Iterator<Map.Entry<String, RCConsistentGroup>> irccgs = mapSourceRC.entrySet().iterator();

			while (irccgs.hasNext()) {
				Map.Entry<String, RCConsistentGroup> merccg = irccgs.next();

				// The ungrouped entry is written separately below as standalone SourceDevices.
				if (merccg.getKey().equals("")) {
					continue;
				}
				Element cnstGrp = outDom.createElement("ConsistencyGroup");
				cnstGrp.setAttribute("id", merccg.getKey());
				cnstGrp.setAttribute("state", "read-write");
				Element nameEle = outDom.createElement("Name");
				Text nameStr = outDom.createTextNode(merccg.getKey());
				nameEle.appendChild(nameStr);
				cnstGrp.appendChild(nameEle);
				cnstGrpList.appendChild(cnstGrp);

				Element tgtGrp = outDom.createElement("TargetGroup");
				tgtGrp.setAttribute("key", merccg.getKey());
				cnstGrp.appendChild(tgtGrp);

				Element srcDevList = outDom.createElement("SourceDevices");
				cnstGrp.appendChild(srcDevList);

				List<RemoteCopy> remoteCopies = merccg.getValue().getRemoteCopies();
				this.saveSourceDevices(srcDevList, remoteCopies);
			}
		}

		// Ungrouped source copies go directly under ReplicatedDevices, not inside a group.
		RCConsistentGroup rccg = mapSourceRC.get("");

		if (rccg != null) {
			Element aloneDevList = outDom.createElement("SourceDevices");
			repDevList.appendChild(aloneDevList);
			List<RemoteCopy> remoteCopies = rccg.getRemoteCopies();
			this.saveSourceDevices(aloneDevList, remoteCopies);
		}

		// Same named-group test as for the source map, applied to the target side.
		if (mapTargetRC.size() > 1 || ((mapTargetRC.containsKey("") == false) && (mapTargetRC.size() > 0))) {

			Element tgtGrpList = outDom.createElement("TargetGroups");
			repDevList.appendChild(tgtGrpList);

			Iterator<Map.Entry<String, RCConsistentGroup>> irccgs = mapTargetRC.entrySet().iterator();

			while (irccgs.hasNext()) {
				Map.Entry<String, RCConsistentGroup> merccg = irccgs.next();

				if (merccg.getKey().equals("")) {
					continue;
				}
				Element tgtGrp = outDom.createElement("TargetGroup");
				tgtGrpList.appendChild(tgtGrp);
				tgtGrp.setAttribute("key", merccg.getKey());

				Element tgtGrpName = outDom.createElement("Name");
				Text grpNameStr = outDom.createTextNode(merccg.getKey());
				tgtGrpName.appendChild(grpNameStr);
				tgtGrp.appendChild(tgtGrpName);

				Element tgtDevList = outDom.createElement("TargetDevices");
				tgtGrp.appendChild(tgtDevList);
				List<RemoteCopy> remoteCopies = merccg.getValue().getRemoteCopies();
				// With inConsistentGroup set, only failover state is checked for each device and
				// no per-device snapshot is added; the result is true when any device in the group
				// is failovered.
				boolean readwriteEnabled = this.saveTargetDevices(tgtDevList, remoteCopies, flashcopies, true);

				// A target group gets state and id only when some member is failovered; otherwise
				// it carries just its key.
				if (readwriteEnabled) {
					tgtGrp.setAttribute("state", "read-write");
					tgtGrp.setAttribute("id", merccg.getKey());
				}
				// Snapshot details for a group are written once for the whole group rather than
				// once for each device.
				this.saveSnapshotDevices(tgtGrp, remoteCopies, flashcopies);
			}
		}

		rccg = mapTargetRC.get("");

		if (rccg != null) {
			Element aloneDevList = outDom.createElement("TargetDevices");
			repDevList.appendChild(aloneDevList);
			List<RemoteCopy> remoteCopies = rccg.getRemoteCopies();
			// Ungrouped targets get per-device snapshots instead; the read-write result is not
			// needed here.
			this.saveTargetDevices(aloneDevList, remoteCopies, flashcopies, false);
		}

		log.printDebug("DiscoverDevices() complete", "info");
	}

	/**
	 * Writes one SourceDevice for each remote copy, in list order. Each carries the source LUN's
	 * id, name and formatted WWN and points at the partner target by the target's device id.
	 */
	private void saveSourceDevices(Element parent, List<RemoteCopy> remoteCopies) {
		RemoteCopy remoteCopy;
		for (int i = 0; i < remoteCopies.size(); i++) {
			remoteCopy = remoteCopies.get(i);
			Lun sourceLun = remoteCopy.getSourceLun();
			Element srcDev = outDom.createElement("SourceDevice");
			srcDev.setAttribute("id", sourceLun.getDevid());
			srcDev.setAttribute("state", "read-write");

			Element srcName = this.createElementWithText(outDom, "Name", sourceLun.getName());
			srcDev.appendChild(srcName);
			Element tgtEle = outDom.createElement("TargetDevice");
			tgtEle.setAttribute("key", remoteCopy.getTargetLun().getDevid());
			srcDev.appendChild(tgtEle);
			Element srcIdent = outDom.createElement("Identity");
			srcDev.appendChild(srcIdent);
			Element srcWWN = outDom.createElement("Wwn");
			Text srcWWNStr = outDom.createTextNode(this.formatUUID(sourceLun.getWWN()));
			srcWWN.appendChild(srcWWNStr);
			srcIdent.appendChild(srcWWN);

			parent.appendChild(srcDev);
		}
	}

	/**
	 * Same layout as saveSourceDevices, but for active-active LUNs the TargetDevice key is the
	 * LUN's own device id.
	 */
	private void saveSourceHyperswapDevices(Element parent, List<Lun> luns) {
		Lun m_lun;
		for (int i = 0; i < luns.size(); i++) {
			m_lun = luns.get(i);
			Element srcDev = outDom.createElement("SourceDevice");
			srcDev.setAttribute("id", m_lun.getDevid());
			srcDev.setAttribute("state", "read-write");

			Element srcName = this.createElementWithText(outDom, "Name", m_lun.getName());
			srcDev.appendChild(srcName);
			Element tgtEle = outDom.createElement("TargetDevice");
			tgtEle.setAttribute("key", m_lun.getDevid());
			srcDev.appendChild(tgtEle);
			Element srcIdent = outDom.createElement("Identity");
			srcDev.appendChild(srcIdent);
			Element srcWWN = outDom.createElement("Wwn");
			Text srcWWNStr = outDom.createTextNode(this.formatUUID(m_lun.getWWN()));
			srcWWN.appendChild(srcWWNStr);
			srcIdent.appendChild(srcWWN);

			parent.appendChild(srcDev);
		}
	}

	/**
	 * Writes one TargetDevice for each remote copy, and every one gets a key. A device recorded as
	 * failovered also gets an id, the recorded uuid as its Wwn, and the read-write state.
	 * Otherwise, and only outside a consistency group, a matching test-failover flash copy adds a
	 * Snapshot with its RecoveryPoint. Returns whether any device was failovered.
	 */
	private boolean saveTargetDevices(Element parent, List<RemoteCopy> remoteCopies, List<FlashCopy> flashCopies,
			boolean inConsistentGroup) {
		boolean readwriteEnabled = false;

		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		RemoteCopy remoteCopy;
		for (int i = 0; i < remoteCopies.size(); i++) {
			remoteCopy = remoteCopies.get(i);
			Lun rcTargetLun = remoteCopy.getTargetLun();

			Element xmlTargetDevice = outDom.createElement("TargetDevice");
			Element xmlName = this.createElementWithText(outDom, "Name", rcTargetLun.getName());
			xmlTargetDevice.appendChild(xmlName);
			xmlTargetDevice.setAttribute("key", remoteCopy.getTargetLun().getDevid());
			parent.appendChild(xmlTargetDevice);

			if (rcStatus.isFailovered(arrayId, rcTargetLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP)) {

				String uuid = rcStatus.getFailoverUuid(arrayId, rcTargetLun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);
				log.printDebug("Found failover target LUN: [" + rcTargetLun.getDevid() + " uuid: [" + uuid + "]",
						"verbose", "saveTargetDevices");
				xmlTargetDevice.setAttribute("id", rcTargetLun.getDevid());

				Element xmlIdent = outDom.createElement("Identity");
				// The recorded failover uuid is written as stored, without passing through
				// formatUUID.
				Element xmlWWN = this.createElementWithText(outDom, "Wwn", uuid);
				xmlIdent.appendChild(xmlWWN);
				xmlTargetDevice.appendChild(xmlIdent);

				xmlTargetDevice.setAttribute("state", "read-write");
				readwriteEnabled = true;

			} else if (!inConsistentGroup) {
				// getFlashCopy can mark remoteCopy as test-failovered, so it must run before the
				// isTestFailovered check on the next line.
				FlashCopy flashcopy = this.getFlashCopy(remoteCopy, flashCopies, inConsistentGroup);
				if (flashcopy != null && remoteCopy.isTestFailovered()) {

					Element xmlSnapshot = outDom.createElement("Snapshot");
					xmlSnapshot.setAttribute("id", flashcopy.getId());

					Element xmlIdentity = outDom.createElement("Identity");
					xmlSnapshot.appendChild(xmlIdentity);

					Element xmlWWN = this.createElementWithText(outDom, "Wwn",
							this.formatUUID(flashcopy.getTargetLun().getWWN()));
					xmlIdentity.appendChild(xmlWWN);

					Element xmlRecoveryPoint = outDom.createElement("RecoveryPoint");
					// The recovery point id is the flash copy id with a "snap-" prefix; a flash
					// copy with id 7 gives "snap-7".
					xmlRecoveryPoint.setAttribute("id", "snap-" + flashcopy.getId());
					xmlName = this.createElementWithText(outDom, "Name", flashcopy.getName());
					xmlRecoveryPoint.appendChild(xmlName);

					Element xmlTime = this.createElementWithText(outDom, "Time", flashcopy.getStartTime());
					xmlRecoveryPoint.appendChild(xmlTime);

					xmlSnapshot.appendChild(xmlRecoveryPoint);

					xmlTargetDevice.appendChild(xmlSnapshot);
				}
			}
		}

		return readwriteEnabled;

	}

	/**
	 * Gathers the test-failovered devices of one group that have a matching grouped flash copy.
	 * The first such flash copy supplies the consistency group id, name and start time for one
	 * Snapshot covering the whole group. Nothing is added when no device qualifies.
	 */
	private void saveSnapshotDevices(Element parent, List<RemoteCopy> remoteCopies, List<FlashCopy> flashCopies) {
		Element xmlTargetDevices = outDom.createElement("TargetDevices");
		FlashCopy flashcopyInCG = null;
		for (int i = 0; i < remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);
			Lun targetLun = remotecopy.getTargetLun();

			// Looking up the flash copy may set the test-failovered flag that the next check
			// reads.
			FlashCopy flashcopy = this.getFlashCopy(remotecopy, flashCopies, true);
			if (flashcopy == null) {
				continue;
			}

			if (remotecopy.isTestFailovered()) {

				// Only the first matching flash copy is kept; its consistency group describes the
				// whole group snapshot.
				if (flashcopyInCG == null) {
					flashcopyInCG = flashcopy;
				}
				Element xmlTargetDevice = outDom.createElement("TargetDevice");
				xmlTargetDevice.setAttribute("key", targetLun.getDevid());
				xmlTargetDevices.appendChild(xmlTargetDevice);

				Element xmlSnapshot = outDom.createElement("Snapshot");
				xmlSnapshot.setAttribute("id", flashcopy.getId());
				xmlTargetDevice.appendChild(xmlSnapshot);

				Element xmlIdent = outDom.createElement("Identity");

				Element xmlWWN = this.createElementWithText(outDom, "Wwn",
						this.formatUUID(flashcopy.getTargetLun().getWWN()));
				xmlIdent.appendChild(xmlWWN);
				xmlSnapshot.appendChild(xmlIdent);

				xmlTargetDevices.appendChild(xmlTargetDevice);
			}
		}

		if (xmlTargetDevices.hasChildNodes() && flashcopyInCG != null) {
			// appendChild moves a node that already has a parent, so TargetDevices ends up only
			// under Snapshot once it is appended there.
			parent.appendChild(xmlTargetDevices);
			Element xmlSnapshot = outDom.createElement("Snapshot");
			parent.appendChild(xmlSnapshot);
			xmlSnapshot.appendChild(xmlTargetDevices);

			// The group snapshot is identified by the flash copy's consistency group id, and its
			// recovery point by that id with a "snap-" prefix.
			xmlSnapshot.setAttribute("id", flashcopyInCG.getConsistencyGroupId());
			Element xmlRecoveryPoint = outDom.createElement("RecoveryPoint");
			xmlRecoveryPoint.setAttribute("id", "snap-" + flashcopyInCG.getConsistencyGroupId());

			Element xmlName = this.createElementWithText(outDom, "Name", flashcopyInCG.getConsistencyGroupName());
			xmlRecoveryPoint.appendChild(xmlName);

			Element xmlTime = this.createElementWithText(outDom, "Time", flashcopyInCG.getStartTime());
			xmlRecoveryPoint.appendChild(xmlTime);

			xmlSnapshot.appendChild(xmlRecoveryPoint);
		}
	}

	/**
	 * Returns the first flash copy in list order whose source is the remote copy's target LUN and
	 * whose target matches the recorded test-failover uuid. Copies whose target is a change volume
	 * are skipped, and so are copies whose group membership does not fit inConsistentGroup. A
	 * match marks the remote copy as test-failovered when its state is recorded as such.
	 */
	private FlashCopy getFlashCopy(RemoteCopy remoteCopy, List<FlashCopy> flashCopies, boolean inConsistentGroup) {
		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();

		for (int i = 0; i < flashCopies.size(); i++) {
			FlashCopy flashcopy = flashCopies.get(i);

			if (flashcopy.getTargetLun().isChangeVolume()) {
				continue;
			}

			// For grouped lookups only flash copies that belong to a consistency group qualify.
			if (flashcopy.getConsistencyGroupId() == null && inConsistentGroup) {
				continue;
			}

			// For ungrouped lookups a flash copy with a non-blank group id is skipped, while a
			// null or blank id passes.
			if (!inConsistentGroup) {
				if ((flashcopy.getConsistencyGroupId() != null)
						&& (!(flashcopy.getConsistencyGroupId().trim().equals("")))) {
					continue;
				}

			}

			if (remoteCopy.getTargetLun().equals(flashcopy.getSourceLun())) {
				// Test failover is accepted when it is recorded for either the remote copy target
				// or the flash copy target.
				boolean testfailovered = rcStatus.isTestFailovered(arrayId, remoteCopy.getTargetLun().getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP)
						|| rcStatus.isTestFailovered(arrayId, flashcopy.getTargetLun().getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);

				String uuid = null;

				if (testfailovered) {
					uuid = rcStatus.getTestFailoverUuid(arrayId, flashcopy.getSourceLun().getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);

					// With no usable recorded uuid, the flash copy's own target WWN is used, which
					// then matches below whenever that WWN holds no colons.
					if (uuid == null || uuid.trim().equals("")) {
						uuid = flashcopy.getTargetLun().getWWN();
					}
				}

				// Without a test failover the uuid stays null, so no flash copy is returned.
				if (uuid != null) {
					// Colons are stripped before comparing, so a recorded "aa:bb" matches a WWN of
					// "AABB", ignoring case.
					uuid = uuid.replaceAll(":", "");
					if (uuid.equalsIgnoreCase(flashcopy.getTargetLun().getWWN())) {
						log.printDebug("Found testfailover FC target LUN: [" + flashcopy.getTargetLun().getDevid()
								+ " uuid: [" + uuid + "]", "verbose", "getFlashCopy");
						if (testfailovered) {
							remoteCopy.setTestFailovered();
						}
						return flashcopy;
					}
				}
			}
		}
		return null;
	}

	/**
	 * XPath string evaluation yields an empty string, not null, when an element is absent.
	 */
	private void parseParameters(Document dom) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();

		arrayId = (String) xpath.evaluate("/Command/DiscoverDevicesParameters/ArrayId", dom, XPathConstants.STRING);
		log.printDebug("arrayId: [" + arrayId + "]", "verbose");

		peerArrayId = (String) xpath.evaluate("/Command/DiscoverDevicesParameters/PeerArrayId", dom,
				XPathConstants.STRING);
		log.printDebug("peer arrayId : [" + peerArrayId + "]", "verbose");

		// Failing to record the array ids is only logged with a stack trace; discovery carries on.
		try {
			ctConfig.setArrayIDs(arrayId, peerArrayId);
			ctConfig.printToFile();
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}

	}

	// Keeps groups whose name, or all of whose LUN names, start with one of the filter prefixes;
	// ungrouped remote copies are filtered one by one.
	private void nameFilter(Map<String, RCConsistentGroup> mapRC, String[] opaqueList, boolean getSourceLun) {

		// Group names and ungrouped copies are collected here and removed only after the loop,
		// because changing the map while its entry iterator is running would break the iteration.
		List<String> removelist = new ArrayList<>();
		List<RemoteCopy> removeRClist = new ArrayList<>();

		Iterator<Map.Entry<String, RCConsistentGroup>> i = mapRC.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, RCConsistentGroup> pairs = i.next();
			log.printDebug("CG: [" + pairs.getKey() + "]", "info", "nameFilter");
			Iterator<RemoteCopy> irc = pairs.getValue().getRemoteCopies().iterator();
			String grpName = pairs.getKey();
			boolean containCG = false;

			// A named group whose own name matches a prefix is kept whole without checking its
			// LUNs.
			if (!grpName.isEmpty()) {
				for (int j = 0; j < opaqueList.length; j++) {
					if (grpName.startsWith(opaqueList[j])) {
						log.printDebug("Found CG: [" + pairs.getKey() + "] which matches NameFilter Value: ["
								+ opaqueList[j], "info", "nameFilter");
						containCG = true;
						break;
					}
				}
				if (containCG) {
					continue;
				}
			}

			while (irc.hasNext()) {
				RemoteCopy remoteCopy = irc.next();
				String sourceLun = null;
				// Despite the variable name, this holds the target LUN's name when the target side
				// is filtered.
				if (getSourceLun) {
					sourceLun = remoteCopy.getSourceLun().getName();
				} else {
					sourceLun = remoteCopy.getTargetLun().getName();
				}
				boolean containVal = false;

				for (int j = 0; j < opaqueList.length; j++) {
					if (sourceLun.startsWith(opaqueList[j])) {
						log.printDebug("Found Lun: [" + sourceLun + "] which matches NameFilter Value: ["
								+ opaqueList[j] + "]", "info", "nameFilter");
						containVal = true;
						break;
					}

				}
				// In a named group the first non-matching LUN drops the whole group; with prefix
				// "vm_", a group "db" holding "vm_a" and "x" is removed. Ungrouped copies are
				// dropped one at a time.
				if (!containVal) {
					if (grpName.isEmpty()) {
						removeRClist.add(remoteCopy);
					} else {
						removelist.add(grpName);
						break;
					}
				}
			}
		}
		// If filtering removes every ungrouped copy, the "" entry is removed too, so later code
		// does not emit an empty ungrouped list.
		RCConsistentGroup rccg = mapRC.get("");
		if (rccg != null) {
			rccg.getRemoteCopies().removeAll(removeRClist);
			if (rccg.getRemoteCopies().isEmpty()) {
				mapRC.remove("");
			}
		}

		for (int k = 0; k < removelist.size(); k++) {
			mapRC.remove(removelist.get(k));
		}

	}

	/**
	 * Keeps only the LUNs whose name starts with one of the prefixes. With prefix "vm_", "vm_db"
	 * stays and "db1" is removed. Removals are applied after the entry iteration ends.
	 */
	private void stretchNameFilter(Map<String, Lun> mapStretchLuns, String[] opaqueList) {

		List<String> removelist = new ArrayList<>();
		Iterator<Map.Entry<String, Lun>> i = mapStretchLuns.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String, Lun> pairs = i.next();

			String lunId = pairs.getKey();
			String lunName = pairs.getValue().getName();
			boolean containVal = false;

			for (int j = 0; j < opaqueList.length; j++) {
				if (lunName.startsWith(opaqueList[j])) {
					log.printDebug("Found stretched volume: [" + lunId + "]-[" + lunName
							+ "] which matches NameFilter Value: [" + opaqueList[j] + "]", "info", "nameFilter");
					containVal = true;
					break;
				}
			}
			if (!containVal) {
				removelist.add(lunId);
			}
		}

		for (int k = 0; k < removelist.size(); k++) {
			mapStretchLuns.remove(removelist.get(k));
		}
	}

}
