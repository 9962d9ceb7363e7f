/*
 * Answers a sync-status query for remote-copy consistency groups and source devices. initialize
 * reads the array id, the peer array id, and the requested groups and devices (each with a syncId)
 * from the input document, then connects to the local storage service and records its cluster
 * topology. execute picks the active-active path (stretched or hyperswap topology) or the regular
 * remote-copy path. Either path writes a QuerySyncStatusResults element under the output
 * document's first child. initialize must run before execute, because execute relies on the
 * service, the topology and the id lists that initialize sets.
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

public class QuerySyncStatus extends SRACommand
{
    public static String modName = "QuerySyncStatus";
    /**
     * groupIds and groupSyncIds are filled together by parseParameters, so index i of one belongs
     * to index i of the other; deviceIds and deviceSyncIds are paired the same way.
     */
    private Vector<String> groupIds;
    private Vector<String> deviceIds;
    private Vector<String> groupSyncIds;
    private Vector<String> deviceSyncIds;

    public QuerySyncStatus() {
        this.groupIds = new Vector<String>();
        this.deviceIds = new Vector<String>();
        this.groupSyncIds = new Vector<String>();
        this.deviceSyncIds = new Vector<String>();
    }

    @Override
    public void initialize(final Document inputDom, final Document outputDom) throws XPathExpressionException, FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException {
        super.initialize(inputDom, outputDom, QuerySyncStatus.modName);
        // The id lists are replaced here so that parseParameters appends only the ids from this
        // input.
        this.groupIds = new Vector<String>();
        this.deviceIds = new Vector<String>();
        this.parseParameters(inputDom);
        this.localCIMService = this.getCIMService(this.localStorageIP);
        // The topology string read here decides, in executeESC, which array check and which LUN
        // query are used.
        this.topology = this.localCIMService.getClusterTopology();
        this.log.printDebug("QuerySyncStatus iniitialized", "info");
    }

    @Override
    public void execute() throws SRAException {
        // Active-active relationships are not checked state by state: executeESC only tests
        // whether each id appears among the active-active LUNs.
        if (this.isActiveActiveConfig()) {
            this.executeESC();
        }
        else {
            this.executeRegularRC();
        }
    }

    private void executeESC() throws SRAException {
        // The topology is compared without regard to case; any topology other than stretched or
        // hyperswap throws code 11 before any output is written.
        if (this.topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
            checkStretchedArraySupported(localCIMService);
        } else if (this.topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
            checkHyperswapArraySupported(localCIMService);
        } else {
            log.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.", "Error");
            throw new SRAException(11, "Topology Not Supported for Active-Active Relationship: [" + topology + "]");
        }
        if (!this.localCIMService.isArrayExists(this.arrayId)) {
            this.log.printDebug("Array not found: [" + this.arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + this.arrayId + "]");
        }

        // The lookups below treat the keys of this map as device ids, since a requested devId is
        // looked up in it directly.
        Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
        if (this.topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
            mapActiveActiveLuns = this.localCIMService.queryStretchedLuns(this.localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
        } else if (this.topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
            mapActiveActiveLuns = GetHyperswapLuns(this.localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
        }

        Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
        // The group map is built only when groups were requested; otherwise it stays empty and the
        // group section below is skipped.
        if (!this.groupIds.isEmpty())
        mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);

        final Element eResults = this.outDom.createElement("QuerySyncStatusResults");
        // The results are appended to the output document's first child, so that document must
        // already have a root node.
        this.outDom.getFirstChild().appendChild(eResults);

        if ((this.groupIds != null) && (!this.groupIds.isEmpty()))
        {
            final Element eGroups = this.outDom.createElement("ConsistencyGroups");
            for (int i = 0; this.groupIds != null && i < this.groupIds.size(); ++i) {
                final String m_groupid = this.groupIds.get(i);

                final Element eGroup = this.outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", m_groupid);
                eGroups.appendChild(eGroup);
                Element eStatus = null;
                // A group counts as synchronized whenever it has any entry in the group map; no
                // progress is read, so it is always reported as complete at 100. For example, a
                // group "cg1" that has LUNs gives DeviceSync id=cg1, status=complete, Progress
                // 100, and an unknown group gives Error code 77777.
                if (null != mapGroupLunIds.get(m_groupid))
                {
                    final Element eDevSync = this.outDom.createElement("DeviceSync");
                    eDevSync.setAttribute("id", m_groupid);
                    eDevSync.setAttribute("status", "complete");
                    final Element eProgress = createElementWithText(this.outDom, "Progress", "100");
                    eDevSync.appendChild(eProgress);
                    eGroup.appendChild(eDevSync);
                }
                else
                {
                    eStatus = this.outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eGroup.appendChild(eStatus);
                }
            }
            // Each requested group appends one child, so this holds whenever at least one group
            // was requested.
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        if ((this.deviceIds != null) && (!this.deviceIds.isEmpty()))
        {
            Element eDevices = this.outDom.createElement("SourceDevices");
            for (final String devId : this.deviceIds)
            {
                final Element eDevice = this.outDom.createElement("SourceDevice");
                eDevice.setAttribute("id", devId);
                eDevices.appendChild(eDevice);
                Element eStatus = null;
                // A device id that is not a key of the active-active map gets Error 77777 instead
                // of a complete status.
                if (null != mapActiveActiveLuns.get(devId))
                {
                    final Element eDevSync = this.outDom.createElement("DeviceSync");
                    eDevSync.setAttribute("id", devId);
                    eDevSync.setAttribute("status", "complete");

                    final Element eProgress = createElementWithText(this.outDom, "Progress", "100");
                    eDevSync.appendChild(eProgress);
                    eDevice.appendChild(eDevSync);
                }
                else {
                    eStatus = this.outDom.createElement("Error");
                    eStatus.setAttribute("code", "77777");
                    eDevice.appendChild(eStatus);
                }
            }
            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }
        this.log.printDebug("QuerySyncStatus complete", "info");
    }

    private void executeRegularRC() throws SRAException {

        checkArraySupported(this.localCIMService);

        if (!this.localCIMService.isArrayExists(this.arrayId))
        {
            this.log.printDebug("Array not found: [" + this.arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + this.arrayId + "]");
        }
        Vector<RCConsistentGroup> rccgs = null;
        // rccgs stays null when no groups were requested; every later use of it checks for null.
        if (!this.groupIds.isEmpty())
        rccgs = this.localCIMService.getRCConsistentGroups(this.arrayId, Constant.ARRAY_ROLE_SOURCE, this.groupIds);
        Vector<RemoteCopy> remoteCopies = null;
        // Element 0 tells whether the peer array was found, and element 1 whether the cluster
        // connection is normal. A missing peer aborts with code 10. An abnormal connection only
        // logs a warning here, but it later marks every valid group and copy with 88888.
        final boolean[] connectionStatus = this.localCIMService.getRemoteConnectionStatus(this.arrayId, this.peerArrayId);
        if (!connectionStatus[0]) {
            this.log.printDebug("Peer array not found: [" + this.peerArrayId + "]", "Error");
            throw new SRAException(10, "Peer array not found: [" + this.peerArrayId + "]");
        }
        if (!connectionStatus[1]) {
            this.log.printDebug("Cluster connection status abnormal: [" + this.peerArrayId + "]", "Warn");
        }
        for (int i = 0; rccgs != null && i < rccgs.size(); ++i) {
            final RCConsistentGroup rccg = rccgs.get(i);
            // Only valid items are checked; an invalid one keeps the error code it already had,
            // which is later written as its Error element.
            if (rccg.isValid()) {
                if (!connectionStatus[1]) {
                    this.log.printDebug("The connection of consistency group [" + rccg.getName() + "] is broken, ignore.", "Error");
                    rccg.setErrorCode(88888);
                }
                else if (!rccg.getName().equals(this.groupSyncIds.get(i))) {
                    this.log.printDebug("The consistency group [" + rccg.getName() + "] syncId [" + this.groupSyncIds.get(i) + "] is invalid, ignore.", "Error");
                    rccg.setErrorCode(77777);
                }
                else {
                    this.checkState(rccg);
                }
            }
        }
        // The remote copies are fetched whether or not any device ids were requested.
        remoteCopies = this.localCIMService.getRemoteCopies(this.arrayId, Constant.ARRAY_ROLE_SOURCE, this.deviceIds, null);
        for (int i = 0; remoteCopies != null && i < remoteCopies.size(); ++i) {
            final RemoteCopy remotecopy = remoteCopies.get(i);
            if (remotecopy.isValid()) {
                if (!connectionStatus[1]) {
                    this.log.printDebug("The connection of remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "] is broken, ignore.", "Error");
                    remotecopy.setErrorCode(88888);
                }
                else if (!remotecopy.isInConsistencyGroup() && !remotecopy.getId().equals(this.deviceSyncIds.get(i))) {
                    this.log.printDebug("The remote copy [" + remotecopy.getId() + "] syncId [" + this.deviceSyncIds.get(i) + "] is invalid, ignore.", "Error");
                    remotecopy.setErrorCode(77777);
                }
                else {
                    this.checkState(remotecopy);
                }
            }
        }
        final Element eResults = this.outDom.createElement("QuerySyncStatusResults");
        this.outDom.getFirstChild().appendChild(eResults);
        if ((rccgs != null) && (!rccgs.isEmpty()))
        {
            final Element eGroups = this.outDom.createElement("ConsistencyGroups");
            for (int i = 0; rccgs != null && i < rccgs.size(); ++i) {
                final RCConsistentGroup rccg = rccgs.get(i);
                final Element eGroup = this.outDom.createElement("ConsistencyGroup");
                eGroup.setAttribute("id", rccg.getId());
                eGroups.appendChild(eGroup);
                Element eStatus = null;
                if (rccg.isValid()) {
                    final Element eDevSync = this.outDom.createElement("DeviceSync");
                    eDevSync.setAttribute("id", rccg.getId());
                    // Only a progress of exactly 100 counts as complete; any other value,
                    // including the 0 set during copying, is reported as inProgress. For example,
                    // a progress of 42 gives status inProgress with Progress "42".
                    if (rccg.getProgress() == 100) {
                        eDevSync.setAttribute("status", "complete");
                    }
                    else {
                        eDevSync.setAttribute("status", "inProgress");
                    }
                    final Element eProgress = createElementWithText(this.outDom, "Progress", Integer.toString(rccg.getProgress()));
                    eDevSync.appendChild(eProgress);
                    eGroup.appendChild(eDevSync);
                    // These warnings come from checkState, such as 55555 while a copy is still
                    // copying.
                    this.addWarningElement(eGroup, rccg.getWarnings());
                }
                else {
                    eStatus = this.outDom.createElement("Error");
                    // The error code is 88888 for a broken connection, 77777 for a syncId
                    // mismatch, or one of the state codes set by checkState.
                    eStatus.setAttribute("code", Integer.toString(rccg.getErrorCode()));
                    eGroup.appendChild(eStatus);
                }
            }
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }
        if ((remoteCopies != null) && (!remoteCopies.isEmpty()))
        {
            final Element eDevices = this.outDom.createElement("SourceDevices");
            for (int i = 0; remoteCopies != null && i < remoteCopies.size(); ++i) {
                final RemoteCopy remotecopy = remoteCopies.get(i);
                // Members of a consistency group are reported through their group, so only
                // standalone copies become SourceDevice elements.
                if (!remotecopy.isInConsistencyGroup()) {
                    final Element eDevice = this.outDom.createElement("SourceDevice");
                    eDevice.setAttribute("id", remotecopy.getId());
                    eDevices.appendChild(eDevice);
                    Element eStatus = null;
                    if (remotecopy.isValid()) {
                        final Element eDevSync = this.outDom.createElement("DeviceSync");
                        eDevSync.setAttribute("id", remotecopy.getId());
                        if (remotecopy.getProgress() == 100) {
                            eDevSync.setAttribute("status", "complete");
                        }
                        else {
                            eDevSync.setAttribute("status", "inProgress");
                        }
                        final Element eProgress = createElementWithText(this.outDom, "Progress", Integer.toString(remotecopy.getProgress()));
                        eDevSync.appendChild(eProgress);
                        eDevice.appendChild(eDevSync);
                        this.addWarningElement(eDevice, remotecopy.getWarnings());
                    }
                    else {
                        eStatus = this.outDom.createElement("Error");
                        eStatus.setAttribute("code", Integer.toString(remotecopy.getErrorCode()));
                        eDevice.appendChild(eStatus);
                    }
                }
            }
            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }
        this.log.printDebug("QuerySyncStatus complete", "info");
    }

    // Maps the native replication state to an error code, warning or progress value.
    private void checkState(final IRemoteCopy rc) {
        // The native states are tested first; only a state matching none of them reaches the
        // cycling global-mirror branch. The disconnected states and the stopped state set nonzero
        // codes (11111, 33333, 66666, 44444). Copying adds warning 55555, raises a negative
        // progress to 0, and sets no error code.
        final int state = rc.getNativeState();
        if (state == Constant.RC_STATE_IDLING_DISCONNECTED) {
            rc.setErrorCode(11111);
        }
        else if (state == Constant.RC_STATE_CONSISTENT_DISCONNECTED) {
            rc.setErrorCode(33333);
        }
        else if (state == Constant.RC_STATE_INCONSISTENT_DISCONNECTED) {
            rc.setErrorCode(66666);
        }
        else if (state == Constant.RC_STATE_INCONSISTENT_COPYING) {
            rc.addWarning(55555);
            if (rc.getProgress() < 0) {
                rc.setProgress(0);
            }
        }
        else if (state == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED) {
            rc.setErrorCode(0);
            rc.setProgress(100);
        }
        else if (state == Constant.RC_STATE_CONSISTENT_STOPPED) {
            rc.setErrorCode(44444);
        }
        else if (rc.isCyclingMode() && rc.isGlobalMirror()) {
            final String time = RemoteCopyStatus.getInstance().getDeviceSyncTime(rc.getSourceClusterId(), rc.getId(), rc.getType());
            this.log.printDebug("saved time [" + time + "] rc time [" + rc.getFreezeTime() + "] Cluster ID [" + rc.getSourceClusterId() + "] remote id: [" + rc.getId() + "] type [" + rc.getType() + "]", "verbose");
            if ((time != null && rc.getFreezeTime() != null && !rc.getFreezeTime().equalsIgnoreCase(time)) || (time == null && rc.getFreezeTime() != null)) {
                rc.clearWarning();
                rc.setErrorCode(0);
                rc.setProgress(100);
                RemoteCopyStatus.getInstance().removeSynchronizing(rc.getSourceClusterId(), rc.getId(), rc.getType());
            }
            else {
                rc.addWarning(55555);
                rc.setErrorCode(0);
                rc.setProgress(0);
            }
        }
    }

    /**
     * Paths are evaluated relative to QuerySyncStatusParameters. An absent element or attribute
     * evaluated as STRING yields an empty string, so a missing syncId still adds an entry and
     * keeps the paired lists aligned.
     */
    private void parseParameters(final Document dom) throws XPathExpressionException {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final Node pfParam = (Node)xpath.evaluate("/Command/QuerySyncStatusParameters", dom, XPathConstants.NODE);
        this.arrayId = (String)xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
        this.log.printDebug("arrayId: [" + this.arrayId + "]", "verbose");
        this.peerArrayId = (String)xpath.evaluate("PeerArrayId", pfParam, XPathConstants.STRING);
        this.log.printDebug("PeerArrayId: [" + this.peerArrayId + "]", "verbose");
        final NodeList nlGroups = (NodeList)xpath.evaluate("ConsistencyGroups/ConsistencyGroup", pfParam, XPathConstants.NODESET);
        for (int i = 0; nlGroups != null && i < nlGroups.getLength(); ++i) {
            final Node nGroup = nlGroups.item(i);
            final String id = (String)xpath.evaluate("@id", nGroup, XPathConstants.STRING);
            this.groupIds.add(id);
            final String syncId = (String)xpath.evaluate("@syncId", nGroup, XPathConstants.STRING);
            this.groupSyncIds.add(syncId);
            this.log.printDebug("input consistency group: [" + id + "] [" + syncId + "]", "verbose");
        }
        final NodeList nlDevices = (NodeList)xpath.evaluate("SourceDevices/SourceDevice", pfParam, XPathConstants.NODESET);
        for (int i = 0; nlDevices != null && i < nlDevices.getLength(); ++i) {
            final Node nDevice = nlDevices.item(i);
            final String id = (String)xpath.evaluate("@id", nDevice, XPathConstants.STRING);
            this.deviceIds.add(id);
            final String syncId = (String)xpath.evaluate("@syncId", nDevice, XPathConstants.STRING);
            this.deviceSyncIds.add(syncId);
            this.log.printDebug("input device: [" + id + "] [" + syncId + "]", "verbose");
        }
    }
}
