/*
 * Re-enables recorded cycling mode and clears the stored failover records for the consistency
 * groups and devices named in a PrepareReverseReplicationParameters request, then writes a
 * PrepareReverseReplicationResults element. initialize parses the array ids, group ids and device
 * ids and opens the local CIM service. execute handles each valid group and relationship through
 * RemoteCopyStatus. It detaches each relationship's volume from hosts unless the setup is
 * preconfigured, and it reports a status for each group and each standalone device.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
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

public class PrepareReverseReplication extends SRACommand {

	public static String modName = "PrepareReverseReplication";

	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> deviceIds = new Vector<String>();

	@Override
	public void initialize(Document inputDom, Document outputDom)
			throws XPathExpressionException, FileNotFoundException,
			ParserConfigurationException, SAXException, IOException,
			SRAException {
		super.initialize(inputDom, outputDom, modName);
		// These are reset so that ids from an earlier initialize on the same instance are not
		// reused.
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		parseParameters(inputDom);

		localCIMService = getCIMService(localStorageIP);
		log.printDebug("PrepareReverseReplication iniitialized", "info");
	}

	@Override
	public void execute() throws SRAException {

		// Only index 1 of the connection status is used; when it is false, valid groups and
		// relationships get code 88888 and are not changed.
		boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
		Vector<RCConsistentGroup> rccgs = null;
		if (!groupIds.isEmpty())
			rccgs = localCIMService.getRCConsistentGroups(arrayId,
					Constant.ARRAY_ROLE_NONE, groupIds);

		Vector<RemoteCopy> remoteCopies = null;
		remoteCopies = localCIMService
				.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_NONE, deviceIds,
						groupIds);

		RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
		for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
			RCConsistentGroup rccg = rccgs.get(i);
			log.printDebug("Processing consistency group ["+ rccg.getName() + "] ...", "info");
			if (!rccg.isValid()) {
				log.printDebug(
						"Consistency group ["+ rccg.getName() + "] invalid, ignore","warn");
				continue;
			} else if (!connectionStatus[1]) {
				rccg.setErrorCode(88888);
				continue;
			}

			// re-enable recorded CG cycling mode, then clear the record
			if (rcStatus.isCyclingMode(arrayId, rccg.getName(),
					RemoteCopyStatus.TYPE_CONSISTENCY_GROUP)) {
				localCIMService.enableCyclingMode(rccg.getCIMObjectPath(),
						true, false);
				rcStatus.removeCyclingMode(arrayId, rccg.getName(),
						RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
			}
			// This is cleared for every valid group that reaches here, whether or not cycling was
			// recorded.
			rcStatus.removePrepareFailovered(arrayId, rccg.getName(),
					RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
		}

		// The volume map is keyed by device id and is looked up with the relationship id to find
		// the WWN for the detach below.
		localCIMService.queryLunSHIDMap(true);
		Map<String, Lun> mapLunId = localCIMService
				.queryVolumes(Constant.LUNMAP_KEY_DEVID);

		for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
			RemoteCopy remotecopy = remoteCopies.get(i);
			if (!remotecopy.isValid()) {
				continue;
			} else if (!connectionStatus[1]) {
				remotecopy.setErrorCode(88888);
				continue;
			}
			// re-enable recorded RC cycling mode, then clear the record
			if (rcStatus.isCyclingMode(arrayId, remotecopy.getId(),
					RemoteCopyStatus.TYPE_RELATIONSHIP)) {
				localCIMService.enableCyclingMode(remotecopy
						.getCIMObjectPath(), true, false);
				rcStatus.removeCyclingMode(arrayId, remotecopy.getId(),
						RemoteCopyStatus.TYPE_RELATIONSHIP);
			}
			rcStatus.removePrepareFailovered(arrayId, remotecopy.getId(),
					RemoteCopyStatus.TYPE_RELATIONSHIP);

			// When the setup is not preconfigured, attachVolume is called with false and null host
			// arguments, which the logs describe as detaching the device from its host.
			if (!preconfigured) {
				log.printDebug("Detaching device [" + remotecopy.getId()
						+ "] from host ...", "info");
				localCIMService.attachVolume(mapLunId.get(remotecopy.getId())
						.getWWN(), null, false, null);
				log.printDebug("Detach device [" + remotecopy.getId()
						+ "] from host complete.", "info");
			}
		}

		/**************************************************************************
		 * prepare output
		 **************************************************************************/
		Element eResults = outDom
				.createElement("PrepareReverseReplicationResults");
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

				// The connection is checked again at output time, so with a bad connection even a
				// group that was already invalid is reported with 88888 instead of its own code.
				if (!connectionStatus[1]) {
					rccg.setErrorCode(88888);
				}
				Element eStatus = null;
				if (rccg.isValid()) {
					eStatus = outDom.createElement("Success");
				} else {
					eStatus = outDom.createElement("Error");
					eStatus.setAttribute("code",
							Integer.toString(rccg.getErrorCode()));
				}
				eGroup.appendChild(eStatus);
			}
			if (eGroups.hasChildNodes())
				eResults.appendChild(eGroups);
		}

		if (remoteCopies != null && !remoteCopies.isEmpty()) {
			Element eDevices = outDom.createElement("Devices");
			// The loop is bounded by both the relationship list and the requested device count;
			// relationships in a consistency group get no Device element.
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
					} else {
						eStatus = outDom.createElement("Error");
						eStatus.setAttribute("code",
								Integer.toString(remotecopy.getErrorCode()));
					}
					eDevice.appendChild(eStatus);
				}
			}
			if (eDevices.hasChildNodes())
				eResults.appendChild(eDevices);
		}
	}

	private void parseParameters(Document dom) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		// A missing ArrayId, PeerArrayId or id attribute becomes an empty string under XPath
		// string conversion; ids are kept in document order, duplicates included.
		Node pfParam = (Node) xpath.evaluate(
				"/Command/PrepareReverseReplicationParameters", dom,
				XPathConstants.NODE);

		arrayId = (String) xpath.evaluate("ArrayId", pfParam,
				XPathConstants.STRING);
		log.printDebug("arrayId: [" + arrayId + "]", "verbose");

		peerArrayId = (String) xpath.evaluate("PeerArrayId",
				pfParam, XPathConstants.STRING);
		log.printDebug("PeerArrayId: [" + peerArrayId + "]", "verbose");

		// parse consistency groups
		NodeList nlGroups = (NodeList) xpath.evaluate(
				"ConsistencyGroups/ConsistencyGroup", pfParam,
				XPathConstants.NODESET);
		for (int i = 0; nlGroups != null && i < nlGroups.getLength(); i++) {
			String id = (String) xpath.evaluate("@id", nlGroups
					.item(i), XPathConstants.STRING);
			groupIds.add(id);

			log.printDebug("input consistency group: [" + id + "]", "verbose");
		}

		// parse devices
		NodeList nlDevices = (NodeList) xpath.evaluate(
				"Devices/Device", pfParam, XPathConstants.NODESET);
		for (int i = 0; nlDevices != null && i < nlDevices.getLength(); i++) {
			Node nDevice = nlDevices.item(i);
			String id = (String) xpath.evaluate("@id", nDevice,
					XPathConstants.STRING);
			deviceIds.add(id);

			log.printDebug("input device: [" + id + "]", "verbose");
		}

	}
}
