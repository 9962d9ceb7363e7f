/*
 * Checks, without changing the array, whether the target groups and devices named in a check
 * request could be failed over, and writes a Success or Error element for each key into the output
 * document. initialize must run first: it parses the parameters into groupIds and deviceIds,
 * chooses the test mode and the results element name from the command name, opens the local
 * service and reads its topology. execute then takes either the active-active path or the
 * remote-copy path. Each path checks array support and existence and throws error 12 when a
 * reported group has a device missing from the device list. Only then does it append TargetGroups
 * and TargetDevices under the results element.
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

/**
 * checkFailover and checkTestFailoverStart. On the recovery array, makes the checks that Failover
 * or TestFailoverStart makes before it changes anything, changes nothing, and reports Success or
 * Error for each target group and target device.
 */
public class CheckFailover extends SRACommand {

	/**
	 * Passed to the parent initialize as the module name.
	 */
	public static String modName = "CheckFailover";
	/**
	 * Both vectors are filled only by parseParameters; deviceIds holds the devices nested in
	 * groups as well as the standalone ones.
	 */
	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> deviceIds = new Vector<String>();
	// true for checkTestFailoverStart, false for checkFailover
	private boolean testFailover = false;
	/**
	 * Name of the element the results are written under, chosen in initialize from the test mode.
	 */
	private String resultsName;

	@Override
	public void initialize(Document inputDom, Document outputDom) throws XPathExpressionException,
			FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException {
		super.initialize(inputDom, outputDom, modName);
		// Fresh vectors, since parseParameters only appends; a second initialize on the same
		// object would otherwise carry over the earlier request's ids.
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		// Cleared because the search loop in executeRegularRC stops at the first non-null value,
		// so a leftover id would skip the search.
		peerArrayId = null;
		// Case-insensitive match; any other command name runs as checkFailover.
		testFailover = commandName.equalsIgnoreCase("checkTestFailoverStart");
		resultsName = testFailover ? "CheckTestFailoverStartResults" : "CheckFailoverResults";
		parseParameters(inputDom, testFailover ? "CheckTestFailoverStartParameters" : "CheckFailoverParameters");
		// The topology read here decides, in executeESC, between the stretched and hyperswap
		// support checks and LUN queries.
		localCIMService = getCIMService(localStorageIP);
		topology = localCIMService.getClusterTopology();
		log.printDebug("CheckFailover initialized", "info");
	}

	@Override
	public void execute() throws SRAException {
		if (isActiveActiveConfig())
			executeESC();
		else
			executeRegularRC();
	}

	/**
	 * A group or device passes when it has active-active volumes, as in Failover and
	 * TestFailoverStart.
	 */
	private void executeESC() throws SRAException {
		// Only the two active-active topologies go on; any other raises error 11 before the array
		// is even looked up.
		if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			checkStretchedArraySupported(localCIMService);
		} else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			checkHyperswapArraySupported(localCIMService);
		} else {
			log.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.", "Error");
			throw new SRAException(11, "Topology Not Supported for Active-Active Relationship: [" + topology + "]");
		}
		if (!localCIMService.isArrayExists(arrayId)) {
			log.printDebug("Array not found: [" + arrayId + "]", "Error", "execute");
			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}

		// All volumes keyed by device id, then narrowed to the active-active ones, so later
		// lookups by a requested device id find only active-active volumes.
		Map<String, Lun> mapDevLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
		Map<String, Lun> mapActiveActiveLuns = topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)
				? localCIMService.queryStretchedLuns(mapDevLuns) : GetHyperswapLuns(mapDevLuns);
		// Skipped when no group was requested; otherwise every active-active volume of a reported
		// group must also be among the reported devices, or the whole command fails with error 12
		// and no results are written.
		if (!groupIds.isEmpty() && !isAllDevInGroupReported(mapActiveActiveLuns, deviceIds, groupIds)) {
			log.printDebug("Found at least one volume that in the reported group list, but not in the reported device list", "Error", "execute");
			throw new SRAException(12, "Missing device from Protection Plan.");
		}
		Map<String, Vector<String>> mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);

		Element eResults = outDom.createElement(resultsName);
		// The results element is attached before it is filled; TargetGroups and TargetDevices are
		// added only when they have children, so a request with no keys leaves an empty results
		// element.
		outDom.getFirstChild().appendChild(eResults);
		Element eGroups = outDom.createElement("TargetGroups");
		for (String groupId : groupIds) {
			// A group is Success when at least one active-active volume carries its id, otherwise
			// Error 77777; for example a requested hsgrp0 whose volumes 0 and 2 are present
			// passes, and an unknown key fails.
			eGroups.appendChild(createResultElement("TargetGroup", groupId, mapGroupLunIds.containsKey(groupId) ? 0 : 77777));
		}
		if (eGroups.hasChildNodes()) {
			eResults.appendChild(eGroups);
		}
		Element eDevices = outDom.createElement("TargetDevices");
		for (String lunId : deviceIds) {
			Lun m_lun = mapActiveActiveLuns.get(lunId);
			// devices that belong to a group are reported with the group only
			if (m_lun == null || m_lun.getRCGroupId().isEmpty()) {
				// Unknown ids give Error 77777 and ungrouped ones Success; a device listed twice
				// in the request is reported twice.
				eDevices.appendChild(createResultElement("TargetDevice", lunId, m_lun != null ? 0 : 77777));
			}
		}
		if (eDevices.hasChildNodes()) {
			eResults.appendChild(eDevices);
		}
	}

	/**
	 * Groups and relationships must be found and valid. For checkTestFailoverStart, a partnership
	 * that is not fully configured gives 88888, and a relationship already test failed over gives
	 * 99999 to it and to its group.
	 */
	private void executeRegularRC() throws SRAException {
		checkArraySupported(localCIMService);
		if (!localCIMService.isArrayExists(arrayId)) {
			log.printDebug("Array not found: [" + arrayId + "]", "Error", "execute");
			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}

		Vector<RCConsistentGroup> rccgs = new Vector<RCConsistentGroup>();
		// Without requested groups no group query is made and rccgs stays empty, so no
		// TargetGroups element is written.
		if (!groupIds.isEmpty()) {
			rccgs = localCIMService.getRCConsistentGroups(arrayId, Constant.ARRAY_ROLE_TARGET, groupIds);
		}
		Vector<RemoteCopy> remoteCopies = localCIMService.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_TARGET, deviceIds, groupIds);
		// The peer array is taken from the first remote copy that reports one.
		for (int i = 0; i < remoteCopies.size() && peerArrayId == null; i++) {
			peerArrayId = remoteCopies.get(i).getPeerClusterId(arrayId);
		}
		// With no peer found the command fails even when preconfigured is set; otherwise the
		// group-completeness check is skipped when preconfigured is set or no group was requested.
		if (peerArrayId == null
				|| !(preconfigured || groupIds.isEmpty() || isAllRemoteCopyInGroupReported(remoteCopies, deviceIds, groupIds))) {
			log.printDebug("Found at least one volume that in the reported group list, but not in the reported device list", "Error", "execute");
			throw new SRAException(12, "Missing device from Protection Plan.");
		}
		// Only the flag at index 1 is read below, and only in test mode.
		boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);

		if (testFailover) {
			RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
			// Groups are keyed by name because a remote copy refers to its group by name, while
			// the results report the group's id.
			Map<String, RCConsistentGroup> mapNameRCGroup = new HashMap<String, RCConsistentGroup>();
			for (RCConsistentGroup rccg : rccgs) {
				mapNameRCGroup.put(rccg.getName(), rccg);
				if (rccg.isValid() && !connectionStatus[1]) {
					rccg.setErrorCode(88888);
				}
			}
			for (RemoteCopy remotecopy : remoteCopies) {
				// An invalid copy keeps the code it already has.
				if (!remotecopy.isValid()) {
					continue;
				}
				if (!connectionStatus[1]) {
					remotecopy.setErrorCode(88888);
				} else if (rcStatus.isTestFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP)) {
					remotecopy.setErrorCode(99999);
					RCConsistentGroup rccg = mapNameRCGroup.get(remotecopy.getConsistencyGroupName());
					if (rccg != null) {
						rccg.setErrorCode(99999);
					}
				}
			}
		}

		Element eResults = outDom.createElement(resultsName);
		outDom.getFirstChild().appendChild(eResults);
		Element eGroups = outDom.createElement("TargetGroups");
		for (RCConsistentGroup rccg : rccgs) {
			// Success whenever isValid is true, otherwise whatever code the group holds.
			eGroups.appendChild(createResultElement("TargetGroup", rccg.getId(), rccg.isValid() ? 0 : rccg.getErrorCode()));
		}
		if (eGroups.hasChildNodes()) {
			eResults.appendChild(eGroups);
		}
		// Grouped copies are reported through TargetGroups.
		Element eDevices = outDom.createElement("TargetDevices");
		for (RemoteCopy remotecopy : remoteCopies) {
			// Ungrouped copies are written in the order getRemoteCopies returned them.
			if (!remotecopy.isInConsistencyGroup()) {
				eDevices.appendChild(createResultElement("TargetDevice", remotecopy.getId(),
						remotecopy.isValid() ? 0 : remotecopy.getErrorCode()));
			}
		}
		if (eDevices.hasChildNodes()) {
			eResults.appendChild(eDevices);
		}
		log.printDebug("SRA " + commandName + " complete.", "info");
	}

	/**
	 * An element with the key and a Success child for code 0, an Error child with the code
	 * otherwise.
	 */
	private Element createResultElement(String name, String key, int errorCode) {
		// For example a call with TargetDevice, key 99 and code 77777 yields a TargetDevice
		// element with key 99 holding an Error child whose code attribute is 77777; code 0 yields
		// a Success child with no code.
		Element element = outDom.createElement(name);
		element.setAttribute("key", key);
		Element eStatus;
		if (errorCode == 0) {
			eStatus = outDom.createElement("Success");
		} else {
			eStatus = outDom.createElement("Error");
			eStatus.setAttribute("code", Integer.toString(errorCode));
		}
		element.appendChild(eStatus);
		return element;
	}

	/**
	 * Target groups with the target devices nested in them, then the other target devices.
	 */
	private void parseParameters(Document dom, String parametersName) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		// The parameters element sits directly under Command, and its name depends on the test
		// mode.
		Node pfParam = (Node) xpath.evaluate("/Command/" + parametersName, dom, XPathConstants.NODE);
		// XPath string conversion yields an empty string when ArrayId is absent.
		arrayId = (String) xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
		log.printDebug("arrayId: [" + arrayId + "]", "verbose");

		NodeList nlGroups = (NodeList) xpath.evaluate("TargetGroups/TargetGroup", pfParam, XPathConstants.NODESET);
		for (int i = 0; i < nlGroups.getLength(); i++) {
			Node nGroup = nlGroups.item(i);
			groupIds.add((String) xpath.evaluate("@key", nGroup, XPathConstants.STRING));
			// Devices nested in a group go into the same deviceIds list, ahead of any standalone
			// ones.
			parseTargetDevices(xpath, nGroup);
		}
		// The relative path matches only TargetDevices directly under the parameters element, so
		// the grouped devices read above are not read twice.
		parseTargetDevices(xpath, pfParam);
	}

	private void parseTargetDevices(XPath xpath, Node parent) throws XPathExpressionException {
		NodeList nlDevices = (NodeList) xpath.evaluate("TargetDevices/TargetDevice", parent, XPathConstants.NODESET);
		for (int i = 0; i < nlDevices.getLength(); i++) {
			// A TargetDevice without a key attribute adds an empty string.
			String devId = (String) xpath.evaluate("@key", nlDevices.item(i), XPathConstants.STRING);
			deviceIds.add(devId);
			log.printDebug("input device: [" + devId + "]", "verbose");
		}
	}
}
