/*
 * Restores replication for the arrays named in an XML command and writes per-group and per-device
 * results into the output document. initialize must run before execute: it parses the input into
 * the id lists and initiator maps, and it obtains the CIM service and cluster topology that
 * execute reads. When isActiveActiveConfig() holds, execution takes the active-active path, which
 * reattaches each stretched or HyperSwap device to the initiators from its access groups.
 * Otherwise it takes the remote-copy path, which restarts consistency groups and standalone
 * relationships and clears their saved failover records in RemoteCopyStatus.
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

public class RestoreReplication extends SRACommand {

    public static String modName = "RestoreReplication";
    /**
     * Consistency group ids from the input, in document order.
     */
    private Vector<String>  groupIds = new Vector<String>();
    /**
     * Device ids from devices nested in each consistency group and from devices listed directly
     * under the parameters, in parse order; the same id can appear twice if the input lists it
     * twice.
     */
    private Vector<String>  deviceIds = new Vector<String>();
    /** maps target device ids to their initiator lists */
    private Map<String, String[]> mapDevInitiators = new LinkedHashMap<String, String[]>();
    /**
     * Access group id to its parsed initiators, filled before any device is parsed so device
     * access group references can be resolved; access groups with no Initiator children are never
     * stored.
     */
    private Map<String, Vector<Initiator>> mapAccessGroups = new HashMap<String, Vector<Initiator>>();

    public void initialize(Document inputDom, Document outputDom)
            throws  XPathExpressionException, FileNotFoundException,
            ParserConfigurationException, SAXException,
            IOException, SRAException {
        // The base class is initialized first so that log and the output document are ready before
        // parsing logs and before execute writes results.
        super.initialize(inputDom, outputDom, modName);
        // The vectors are recreated so ids from an earlier initialize on the same object are not
        // carried over.
        groupIds = new Vector<String>();
        deviceIds = new Vector<String>();
        parseParameters(inputDom);
        localCIMService = getCIMService(localStorageIP);
        // The topology is kept for executeESC, which uses it to choose between stretched and
        // HyperSwap LUN queries.
        topology = localCIMService.getClusterTopology();
        log.printDebug("RestoreReplication initialized", "info");
    }

    public void execute() throws SRAException {
        if (isActiveActiveConfig())
            executeESC();
        else
            executeRegularRC();
    }

    /* ****************************
     * For ESC config
     *  
     **************************** */
    private void executeESC() throws SRAException {
        // A missing array aborts with SRAException code 4 before any device is touched or any
        // output is written.
        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]",
                    "Error", "execute");
            throw new SRAException(4, "Array not found: [" + arrayId + "]");
        }
        RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
        localCIMService.queryLunSHIDMap(true);
        Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();


        // If the topology matches neither stretched nor HyperSwap, the map stays empty, so no
        // device is attached and each one is reported with code 77777.
        if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED))
        {
            mapActiveActiveLuns = localCIMService.queryStretchedLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
        }
        else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP))
        {
            mapActiveActiveLuns = GetHyperswapLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));  
        }
        Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
        if (!groupIds.isEmpty()) {
            // The group-to-LUN map is built only when groups were requested, because it is read
            // only by the group section of the output.
            mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
        }
        for (String lunId : deviceIds) {
            if (mapActiveActiveLuns.containsKey(lunId)) {
                Lun m_lun = mapActiveActiveLuns.get(lunId);
                // Every id in deviceIds was put into mapDevInitiators during parsing, so an entry
                // exists; it is an empty array when none of the device's access groups were known.
                String[] initiators = mapDevInitiators.get(lunId);           
                log.printDebug("Start to attach device [" + lunId + "-" + m_lun.getWWN() + "].", "info");
                int ret = localCIMService.attachVolume(m_lun.getWWN(), initiators, true, null);
                // Both 0 and 0x96a4 count as success and clear the stretched failover record; any
                // other code is stored on the Lun, and the output sections below report that
                // stored code.
                if(ret == 0 || ret == 0x96a4)
                    rcStatus.removeStretchedFailovered(arrayId, lunId);
                else
                    m_lun.setErrorCode(ret);   
            } else {
                log.printDebug(
                        "device [" + lunId + "] not found or it is not a stretched device.",
                        "Error", "execute");
            }
        }
        Element eResults = outDom.createElement("RestoreReplicationResults");
        // Results go under the first child of the output document, so that root element must
        // already exist.
        outDom.getFirstChild().appendChild(eResults);
        if (groupIds != null && !groupIds.isEmpty()) {
            Element eGroups = outDom.createElement("ConsistencyGroups");
            for (int i = 0; groupIds != null && i < groupIds.size(); i++) {
                String m_groupid = groupIds.get(i);
                Element eGroup = outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", m_groupid);
                eGroups.appendChild(eGroup);
                Element eStatus = null;
                int errorCode = 0;
                // A group absent from the group-to-LUN map is reported with code 77777. Otherwise
                // the group takes the first nonzero LUN error code in list order, so with codes
                // [0, 5, 9] the group reports 5.
                if (null != mapGroupLunIds.get(m_groupid)) {
                    Vector<String> lunIds = mapGroupLunIds.get(m_groupid);
                    for (int j = 0; lunIds != null && j < lunIds.size(); j++) {
                        int mLunError = mapActiveActiveLuns.get(lunIds.get(j)).getErrorCode();
                        if (mLunError != 0) {
                            errorCode = mLunError;
                            break;
                        }
                    }
                    if (errorCode == 0) {
                        eStatus = outDom.createElement("Success");
                    } else {
                        eStatus = outDom.createElement("Error");
                        eStatus.setAttribute("code", Integer.toString(errorCode));
                    }
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                }
                eGroup.appendChild(eStatus);
            }
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        // This path names its device elements TargetDevices and TargetDevice, whereas the regular
        // path uses Devices and Device.
        Element eDevices = outDom.createElement("TargetDevices");
        for (String lunId : deviceIds) {
            Element eDevice = outDom.createElement("TargetDevice");
            eDevice.setAttribute("id", lunId);
            eDevices.appendChild(eDevice);
            Element eStatus = null;
            if (mapActiveActiveLuns.containsKey(lunId)) {
                Lun m_lun = mapActiveActiveLuns.get(lunId);
                if (m_lun.getErrorCode() == 0) {
                    eStatus = outDom.createElement("Success");
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", Integer.toString(m_lun.getErrorCode()));
                }
            } else {
                eStatus = outDom.createElement("Error");
                eStatus.setAttribute("code", "77777");
            }
            eDevice.appendChild(eStatus);
        }
        if (eDevices.hasChildNodes()) {
            eResults.appendChild(eDevices);
        }
    }

    /* ****************************
     * For regular config
     *
     **************************** */
    private void executeRegularRC() throws SRAException {
        // Only index 1 is read here; when it is false, every valid group and standalone
        // relationship gets code 88888 and is not restored.
        boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
        Vector<RCConsistentGroup> rccgs = null;
        if (!groupIds.isEmpty()) {
            rccgs = localCIMService.getRCConsistentGroups(
                    arrayId, Constant.ARRAY_ROLE_NONE, groupIds);
        }
        Vector<RemoteCopy> remoteCopies = null;
        // Remote copies are fetched for both the device ids and the group ids, so relationships
        // belonging to requested groups are also visited in the loop below.
        remoteCopies = localCIMService.getRemoteCopies(
                arrayId, Constant.ARRAY_ROLE_NONE, deviceIds, groupIds);
        int ret = 0;
        RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
        for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
            RCConsistentGroup rccg = rccgs.get(i);
            log.printDebug("Processing consistency group [" + rccg.getName() + "] ...", "info");
            if (!rccg.isValid()) {
                log.printDebug("Consistency group [" + rccg.getName() + "] invalid, ignore", "warn");
                // An invalid group is skipped with no error code set; the output section reports
                // it as Error with whatever code it carries.
                continue;
            }
            if (!connectionStatus[1]) {
                rccg.setErrorCode(88888);
            } else {
                log.printDebug("Restoring consistency group [" + rccg.getName() + "]...", "info");
                // The cycling mode saved during failover is passed in so restoreReplication can
                // re-enable it after restarting.
                ret = restoreReplication(rccg, rcStatus.isCyclingMode(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));
                if (ret != 0) {
                    log.printDebug("restore consistency group failed: [" + rccg.getName() + "] " + ret,
                            "Error");
                    rccg.setErrorCode(ret);
                } else {
                    log.printDebug("restore consistency group [" + rccg.getName() + "] complete.", "info");
                    rcStatus.removePrepareFailovered(arrayId, rccg.getName(),  RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
                }
                // The failover record is removed after any restore attempt, whether it succeeded
                // or failed, but not when the connection check failed.
                rcStatus.removeFailovered(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
            }
        }
        localCIMService.queryLunSHIDMap(true);
        // Volumes are keyed by device id so the detach step can find each relationship's WWN by
        // its id.
        Map<String, Lun> mapLunId = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
            RemoteCopy remotecopy = remoteCopies.get(i);
            log.printDebug("Processing relationship [" + remotecopy.getName() + "-" + remotecopy.getId() + "] ...",
                    "info");
            if (!remotecopy.isValid()) {
                log.printDebug("relationship [" + remotecopy.getName() + "-" + remotecopy.getId() + "] invalid, ignore",
                        "warn");
                continue;
            }
            if (!rcStatus.isFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP)) {
                // A missing failover record is only logged; the relationship is still processed.
                log.printDebug("No failovered Information found. ", "Warn");
            }
            // if remotecopy already in a consistency group, remove information from the status
            if (remotecopy.isInConsistencyGroup()) {
                // A relationship inside a consistency group was restarted through its group above,
                // so only its failover record is cleared here.
                rcStatus.removeFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
            } else {
                if (!connectionStatus[1]) {
                    remotecopy.setErrorCode(88888);
                    // The continue also skips the detach step, so a relationship that could not be
                    // restored stays attached to the host.
                    continue;
                }
                log.printDebug("Restoring remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "]...",
                        "info");
                ret = restoreReplication(remotecopy, rcStatus.isCyclingMode(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP));
                if (ret != 0) {
                    log.printDebug("restore remote copy failed: [" + remotecopy.getId() + "] " + ret, "Error");
                    remotecopy.setErrorCode(ret);
                } else {
                    log.printDebug("restore remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "] complete.",
                            "info");
                    rcStatus.removePrepareFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                }
                rcStatus.removeFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                log.printDebug("Restore remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "] complete.",
                        "info");
            }
            // detach the device from the host when not preconfigured
            if (!preconfigured) {
                log.printDebug("Detaching device [" + remotecopy.getId() + "] from host ...", "info");
                // A null initiator list with false detaches the volume. This runs for grouped
                // relationships too, because it sits outside the group check.
                localCIMService.attachVolume(mapLunId.get(remotecopy.getId()).getWWN(), null, false, null);
                log.printDebug("Detach device [" + remotecopy.getId() + "] from host complete.", "info");
            }
        }
        //create output
        Element eResults = outDom.createElement("RestoreReplicationResults");
        outDom.getFirstChild().appendChild(eResults);
        if (rccgs != null && !rccgs.isEmpty()) {
            Element eGroups = outDom.createElement("ConsistencyGroups");
            for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
                RCConsistentGroup rccg = rccgs.get(i);
                Element eGroup = outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", rccg.getId());
                eGroups.appendChild(eGroup);
                Element eStatus = null;
                // Status comes from isValid(), not from a zero error code; a valid group also has
                // its prepare-failover and cycling-mode records removed here.
                if (rccg.isValid()) {
                    eStatus = outDom.createElement("Success");
                    rcStatus.removePrepareFailovered(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
                    rcStatus.removeCyclingMode(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", Integer.toString(rccg.getErrorCode()));
                }
                eGroup.appendChild(eStatus);
            }
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }
        if (remoteCopies != null && !remoteCopies.isEmpty()) {
            Element eDevices = outDom.createElement("Devices");
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy remotecopy = remoteCopies.get(i);
                // Relationships inside a consistency group are left out of Devices because they
                // are reported through their group.
                if (remotecopy.isInConsistencyGroup()) continue;
                Element eDevice = outDom.createElement("Device");
                eDevice.setAttribute("id", remotecopy.getId());
                eDevices.appendChild(eDevice);
                Element eStatus = null;
                if (remotecopy.isValid()) {
                    eStatus = outDom.createElement("Success");
                    rcStatus.removePrepareFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                    rcStatus.removeCyclingMode(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                } else {
                    eStatus = outDom.createElement("Error");
                    eStatus.setAttribute("code", Integer.toString(remotecopy.getErrorCode()));
                }
                eDevice.appendChild(eStatus);
            }
            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }
    }

    private void parseParameters(Document dom) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // All parameters are read relative to this node; a missing child element evaluates to an
        // empty string for ArrayId and PeerArrayId.
        Node pfParam = (Node) xpath.evaluate("/Command/RestoreReplicationParameters",
                dom, XPathConstants.NODE);
        arrayId = (String) xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
        log.printDebug("arrayId: [" + arrayId + "]", "verbose");
        peerArrayId = (String) xpath.evaluate("PeerArrayId", pfParam, XPathConstants.STRING);
        log.printDebug("PeerArrayId: [" + peerArrayId + "]", "verbose");

        // Access groups must be parsed before any device, because parseTargetDevices resolves
        // device access group ids through mapAccessGroups.
        NodeList nlAccessGroups = (NodeList) xpath.evaluate("AccessGroups/AccessGroup", pfParam, XPathConstants.NODESET);
        for (int i=0; nlAccessGroups != null && i<nlAccessGroups.getLength(); i++) {
            Node nAG = nlAccessGroups.item(i);
            String agId = (String) xpath.evaluate("@id", nAG, XPathConstants.STRING);
            Vector<Initiator> initiators = new Vector<Initiator>();
            NodeList nlInitiator = (NodeList) xpath.evaluate("Initiator", nAG, XPathConstants.NODESET);
            for (int j=0; nlInitiator != null && j<nlInitiator.getLength(); j++) {
                Node  nInitiator = nlInitiator.item(j);
                String id = (String) xpath.evaluate("@id", nInitiator, XPathConstants.STRING);
                String type = (String) xpath.evaluate("@type", nInitiator, XPathConstants.STRING);
                // Both type and id are kept here, but parseTargetDevices copies only the id into a
                // device's initiator list.
                initiators.add(new Initiator(type, id));                       
            }
            if (!initiators.isEmpty()) {
                mapAccessGroups.put(agId, initiators);
            }
        }

        NodeList nlGroups = (NodeList) xpath.evaluate("ConsistencyGroups/ConsistencyGroup",
                pfParam, XPathConstants.NODESET);
        for (int i=0; nlGroups != null && i<nlGroups.getLength(); i++) {
            String id = (String) xpath.evaluate("@id", nlGroups.item(i), XPathConstants.STRING);
            groupIds.add(id);
            log.printDebug("input consistency group: [" + id + "]", "verbose");

            // Devices nested in a group are appended to the same deviceIds list as top-level
            // devices; the returned map is not used, because the devices are also recorded in
            // mapDevInitiators.
            parseTargetDevices(xpath, nlGroups.item(i),null);
        }

        // This call reads the Devices/Device children that sit directly under the parameters node.
        parseTargetDevices(xpath, pfParam, null);
    }




    private Map<String, String[]> parseTargetDevices(
            XPath xpath,
            Node parent, String groupId)
            throws XPathExpressionException {

        NodeList nlDevices = (NodeList) xpath.evaluate(
                "Devices/Device", parent, XPathConstants.NODESET);

        Map<String, String[]> mapDevInitiator = new LinkedHashMap<String, String[]>();
        for (int i=0; nlDevices != null && i<nlDevices.getLength(); i++) {
            Node nDevice = nlDevices.item(i);
            String devId = (String) xpath.evaluate("@id", nDevice, XPathConstants.STRING);
            deviceIds.add(devId);
            log.printDebug("input device: [" + devId + "]", "verbose");

            NodeList nlAGs = (NodeList) xpath.evaluate("AccessGroups/AccessGroup", nDevice, XPathConstants.NODESET);
            // A set merges initiators shared by several access groups, so access groups a{i1,i2}
            // and b{i2,i3} give {i1,i2,i3}; the resulting array has no defined order.
            Set<String> initiators = new HashSet<String>();
            for (int j=0; nlAGs != null && j<nlAGs.getLength(); j++) {
                Node nAG = nlAGs.item(j);
                String agId = (String) xpath.evaluate("@id", nAG, XPathConstants.STRING);
                log.printDebug("input device: [" + devId + "] access group: [" + agId + "]", "verbose", "parseTargetDevices");

                // An access group id unknown to mapAccessGroups yields null and contributes no
                // initiators, without raising an error.
                Vector<Initiator> vis = mapAccessGroups.get(agId);
                for (int k =0; vis != null && k<vis.size(); k++) {
                    initiators.add(vis.get(k).getId());                       
                }
            }
            String[] si = initiators.toArray(new String[0]);
            mapDevInitiator.put(devId, si);
            // The same array is stored in the per-call map and in the field that executeESC reads;
            // a device id parsed twice keeps the later array.
            mapDevInitiators.put(devId, si);
        }

        return mapDevInitiator;
    }

    /**
     * A failure of the last call before cycling is re-enabled stays the result; otherwise the
     * enableCyclingMode result is returned, so a successful start followed by a failed enable
     * returns nonzero. direction is 1 when the
     * local array is the master cluster (case-insensitive match).
     */
    private int restoreReplication(IRemoteCopy remotecopy,
            boolean savedCyclingMode) {
        CIMObjectPath cop = remotecopy.getCIMObjectPath();
        int direction = 0;
        // The match is against the master cluster id; direction is later compared with
        // getPrimary() to decide whether a switch is needed.
        if (remotecopy.getMasterClusterId().equalsIgnoreCase(arrayId)) {
            direction = 1;
        }
        int cyclingAction = 0;
        // cyclingAction 1 means the mode is only re-enabled at the end. Value 2 means the
        // relationship is cycling now, so cycling is turned off first. Value 3 means it must also
        // be stopped first, because its state is none of the two stopped states or idling.
        if (savedCyclingMode && remotecopy.isGlobalMirror()) {
            cyclingAction = 1;
        }
        if (remotecopy.isCyclingMode() && remotecopy.isGlobalMirror()) {
            cyclingAction = 2;
        }
        int rcstate = remotecopy.getNativeState();
        if (cyclingAction == 2
                && rcstate != Constant.RC_STATE_CONSISTENT_STOPPED
                && rcstate != Constant.RC_STATE_IDLING
                && rcstate != Constant.RC_STATE_INCONSISTENT_STOPPED) {
            cyclingAction = 3;
        }
        int ret = 0;
        // do change cycling mode if needed
        if (cyclingAction > 1) {
            if (cyclingAction > 2) {
                // A failed stop is only logged, because the changeCyclingModeOnly result
                // overwrites ret.
                ret = localCIMService.stopRemoteCopy(cop, false, false);
                if (ret != 0) {
                    log.printDebug("Stop relationship Failed: " + ret, "Warn");
                }
            }
            ret = localCIMService.changeCyclingModeOnly(cop, false);
        }
        // dir is true exactly when the local array is not the master cluster, and it is passed as
        // the direction argument to the directed starts below.
        Boolean dir = direction == 0;
        //start then switch
        int state = remotecopy.getNativeState();
        // A consistent-stopped copy is started without a direction. If its primary differs from
        // direction, it waits for synchronization and then switches, so the switch result becomes
        // ret.
        if (state == Constant.RC_STATE_CONSISTENT_STOPPED) {
            ret = localCIMService.startRemoteCopy(cop, null, true);
            if (remotecopy.getPrimary() != direction) {
                localCIMService.waitRCSynchronized(cop);
                ret = localCIMService.switchRemoteCopy(cop);
            }
        } else if (state == Constant.RC_STATE_INCONSISTENT_STOPPED || state == Constant.RC_STATE_IDLING) {
            ret = localCIMService.startRemoteCopy(cop, dir, true);
        }
        // Any nonzero ret so far, including a failed cycling change when no start branch ran,
        // triggers a directed start. If that returns 0x98cb or 0x98c6, it starts without a
        // direction, waits for synchronization, and retries the directed start.
        if (ret != 0) {
            ret = localCIMService.startRemoteCopy(cop, dir, true);
            if (ret == 0x98cb || ret == 0x98c6) {
                ret = localCIMService.startRemoteCopy(cop, null, true);
                localCIMService.waitRCSynchronized(cop);
                ret = localCIMService.startRemoteCopy(cop, dir, true);
            }
        }
        //re-enable cycling mode if needed
        if (cyclingAction > 0) {
            int cyclingRet = localCIMService.enableCyclingMode(cop, true, true);
            if (cyclingRet != 0) {
                log.printDebug("Enable consistency group cycling mode failed: ["
                        + cop + "] " + cyclingRet, "Warn");
                if (ret == 0)
                    ret = cyclingRet;
            }
        }
        return ret;
    }  
}
