/*
 * Handles a prepare-failover request by reading an array id and the requested consistency group
 * and source device ids from the input XML, checking each against the local array, and writing a
 * Success or Error (code 77777) element per item under PrepareFailoverResults in the output
 * document. initialize must run before execute, because it fills the id collections and sets the
 * CIM service and topology that execute reads. execute takes an active-active path (stretched or
 * hyperswap volumes) or a remote-copy path. When saveExportHost is set, that path also fills
 * lunids and mapLunId, and a final pass records the host initiators of each collected volume.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

public class PrepareFailover extends SRACommand {
	public static String modName = "PrepareFailover";
	/**
	 * Requested group ids, kept in request order; duplicates are kept and each one produces its
	 * own output element.
	 */
	private  Vector<String> groupIds = new Vector<>();
	private  Vector<String> deviceIds= new Vector<>();
	/**
	 * Volume ids collected for the export-host pass; being a set, a volume named by both a group
	 * and a device is processed once.
	 */
	private  Set<String> lunids   = new HashSet<>();
    /**
     * Volumes keyed by device id (LUNMAP_KEY_DEVID); save_export_host_status reads the WWN from
     * here for each id in lunids.
     */
    private  Map<String, Lun>                         mapLunId   = new HashMap<>();

	@Override
	public void initialize(Document inputDom, Document outputDom) throws XPathExpressionException,
	FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException {
		super.initialize(inputDom, outputDom, modName);
		// Fresh collections keep ids from an earlier initialize out of this request.
		groupIds = new Vector<String>();
		deviceIds = new Vector<String>();
		lunids = new HashSet<String>();

		// Parsing fills arrayId, groupIds and deviceIds, which both execute paths depend on.
		parseParameters(inputDom);
		localCIMService = this.getCIMService(localStorageIP);
		// Cached so executeESC can branch on it; it is compared case-insensitively against the
		// topology constants.
		topology = localCIMService.getClusterTopology();
		log.printDebug("PrepareFailover initialized", "info");
	}

	/**
	 * Description: Checks the requested consistency groups and source devices
	 * on the local array and reports the prepare failover results.
	 */
	@Override
	public void execute() throws SRAException {
		if (isActiveActiveConfig()) {
			executeESC();
		} else {
			executeRegularRC();
		}
		// Runs after either path, so it sees the lunids and mapLunId that path left behind.
		if (saveExportHost) {
			save_export_host_status();
		}
	}
	
	/**
	 * Validates the topology and array, loads every volume, and narrows them to the active-active
	 * ones. A group succeeds if GetLunIdsByGroup returned an entry for its id, and a device
	 * succeeds if its id is among the active-active volumes.
	 */
	private void executeESC() throws SRAException {
		// "1" is the stretched topology, "2" the hyperswap topology
		if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
			checkStretchedArraySupported(localCIMService);
		} else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
			checkHyperswapArraySupported(localCIMService);
		} else {
			log.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.", "Error");
			// Any other topology aborts with code 11 before any results element is written.
			throw new SRAException(11, "Topology Not Supported for Active-Active Relationship: [" + topology + "]");
		}

        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + arrayId + "]");
        }
        
        Map<String, Lun> mapActiveActiveLuns = new HashMap<>();
        
        // Replaces any earlier map, so the export-host pass sees this request's volumes only.
        mapLunId = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
        	mapActiveActiveLuns = localCIMService.queryStretchedLuns(mapLunId);
        } else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
        	mapActiveActiveLuns = GetHyperswapLuns(mapLunId);
        } 

        Map<String, Vector<String>> mapGroupLunIds = new HashMap<>();
        // With no requested groups the lookup is skipped and the empty map means no group is ever
        // matched.
        if (!groupIds.isEmpty()) {
        	mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
        }

        Element eResults = outDom.createElement("PrepareFailoverResults");
        outDom.getFirstChild().appendChild(eResults);

        if ((groupIds != null) && !groupIds.isEmpty()) {
            Element eGroups = outDom.createElement("ConsistencyGroups");

            for (int i = 0; (groupIds != null && i < groupIds.size()); i++) {
                String m_groupid = groupIds.get(i);
                Element eGroup = outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", m_groupid);
                eGroups.appendChild(eGroup);
                Element eStatus = null;

                // Example: groups "a" and "b" requested and the map holds only "a", so "a" gets
                // Success and "b" gets Error 77777; only the volumes of "a" go into lunids.
                if (null != mapGroupLunIds.get(m_groupid)) {
                	if (saveExportHost) {
                		lunids.addAll(mapGroupLunIds.get(m_groupid));
                	}
                	eStatus = outDom.createElement("Success");
                    eGroup.appendChild(eStatus);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eGroup.appendChild(eStatus);
                }
            }

            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        if ((deviceIds != null) && !deviceIds.isEmpty()) {
            Element eDevices = outDom.createElement("SourceDevices");

            for (String devId : deviceIds) {
                Element eDevice = outDom.createElement("SourceDevice");
                eDevice.setAttribute("id", devId);
                eDevices.appendChild(eDevice);
                Element eStatus = null;

                // The device id must match a key of the active-active map, which is built from the
                // device-id-keyed volume map.
                if (null != mapActiveActiveLuns.get(devId)) {
                    if (saveExportHost) {
                        lunids.add(devId);
                    }

                    eStatus = outDom.createElement("Success");
                    eDevice.appendChild(eStatus);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eDevice.appendChild(eStatus);
                }
            }

            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }

        log.printDebug("SRA prepareFailover complete","info");
	}
	
	/**
	 * Output here follows what the array returns for the target role, not the requested ids, so a
	 * requested id the queries do not return gets no element at all.
	 */
	private void executeRegularRC() throws SRAException {
        checkArraySupported(localCIMService);

        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + arrayId + "]");
        }

        Vector<RCConsistentGroup> rccgs = null;
        // rccgs stays null when no groups were requested, which skips the ConsistencyGroups
        // section below.
        if (!groupIds.isEmpty()) {
            rccgs = localCIMService.getRCConsistentGroups(arrayId, Constant.ARRAY_ROLE_TARGET, groupIds);
        }
        Vector<RemoteCopy> remoteCopies = localCIMService.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_TARGET, deviceIds, groupIds);

        Element eResults = outDom.createElement("PrepareFailoverResults");
        outDom.getFirstChild().appendChild(eResults);

        if ((rccgs != null) && !rccgs.isEmpty()) {
            Element eGroups = outDom.createElement("ConsistencyGroups");

            for (int i = 0; (rccgs != null && i < rccgs.size()); i++) {
                RCConsistentGroup rccg = rccgs.get(i);
                Element eGroup = outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", rccg.getId());
                eGroups.appendChild(eGroup);
                Element eStatus = null;

                if (rccg.isValid()) {
                    eStatus = outDom.createElement("Success");
                    eGroup.appendChild(eStatus);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eGroup.appendChild(eStatus);
                }
            }

            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        if ((remoteCopies != null) && !remoteCopies.isEmpty()) {
            Element eDevices = outDom.createElement("SourceDevices");

            for (int i = 0; (remoteCopies != null && i < remoteCopies.size()); i++) {
                RemoteCopy remotecopy = remoteCopies.get(i);

                Element eDevice = outDom.createElement("SourceDevice");
                eDevice.setAttribute("id", remotecopy.getId());
                eDevices.appendChild(eDevice);
                Element eStatus = null;

                // Every returned remote copy is collected, whether or not it is valid.
                if (saveExportHost) {
                    lunids.add(remotecopy.getId());
                }
                if (remotecopy.isValid()) {
                    eStatus = outDom.createElement("Success");
                    eDevice.appendChild(eStatus);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eDevice.appendChild(eStatus);
                }
            }

            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }

        if (saveExportHost) {
            // The volume map is only needed by the export-host pass, so it is loaded only when
            // that pass will run.
            mapLunId = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        }
        log.printDebug("SRA prepareFailover complete","info");
	}
	
    /**
     * For each collected volume, looks up its WWN, finds the hosts it is mapped to, and unions
     * their initiators. The comma-joined result is stored in RemoteCopyStatus under the array id
     * and WWN. Example: a volume mapped to h1 {i1} and h2 {i2,i3} stores the three initiators in
     * HashSet order, which is unspecified. Volumes with no host mapping are skipped, and hosts
     * with no initiator entry add nothing, leaving an empty string if none have one.
     */
    private void save_export_host_status() {
        Map<String, Set<String>> initiators_id = localCIMService.queryInitiatorHostMap();
        // Keyed by WWN, which is why the lookup below uses uuid rather than the device id.
        Map<String, Set<String>> volumes_id = localCIMService.queryLunHostMap(true);
        for (String volume : lunids) {
            String uuid = mapLunId.get(volume).getWWN();
            if (volumes_id.containsKey(uuid)) {
                Set<String> HostList = volumes_id.get(uuid);
                Set<String> InitiatorList = new HashSet<String>();
                for (String hostid : HostList) {
                    if (initiators_id.containsKey(hostid)) {
                        InitiatorList.addAll(initiators_id.get(hostid));
                    }
                }
                RemoteCopyStatus.getInstance().setExportVolume(arrayId, uuid, String.join(",", InitiatorList));
            }
        }
    }

	/**
	 * Description: Gleans the array id, group ids and device ids from the
	 * provided request.
	 * 
	 * @param dom
	 *            the input request to parse
	 */
	private void parseParameters(Document dom) throws XPathExpressionException {
		// The expressions after the first are relative and are evaluated against the
		// PrepareFailoverParameters node.
		XPath xpath = XPathFactory.newInstance().newXPath();

		// Parse prepareFailover request
		Node pfParam = (Node) xpath.evaluate("/Command/PrepareFailoverParameters", dom, XPathConstants.NODE);
		// A missing ArrayId element evaluates to an empty string under XPathConstants.STRING
		// rather than null.
		arrayId = (String) xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
		log.printDebug("arrayId: [" + arrayId + "]", "verbose");

		NodeList nlGroups = (NodeList) xpath.evaluate("ConsistencyGroups/ConsistencyGroup", pfParam,
				XPathConstants.NODESET);
		for (int i = 0; (nlGroups != null && i < nlGroups.getLength()); i++) {
			Node nGroup = nlGroups.item(i);
			// A SourceDevice or ConsistencyGroup without an id attribute yields an empty string,
			// which is still added and later reported like any other id.
			String id = (String) xpath.evaluate("@id", nGroup, XPathConstants.STRING);

			groupIds.add(id);
			log.printDebug("Input consistency group: [" + id + "]", "verbose", "parseParameters");
		}

		NodeList nlDevices = (NodeList) xpath.evaluate("SourceDevices/SourceDevice", pfParam, XPathConstants.NODESET);
		for (int i = 0; (nlDevices != null && i < nlDevices.getLength()); i++) {
			Node nDevice = nlDevices.item(i);
			String id = (String) xpath.evaluate("@id", nDevice, XPathConstants.STRING);

			deviceIds.add(id);
			log.printDebug("input device: [" + id + "]", "verbose");
		}
	}
}
