/*
 * Ends a test failover on replicated target volumes. It reads the array id, access groups, target
 * groups and target devices from the command document and finds the flash copies recorded in the
 * shared RemoteCopyStatus store. It stops and removes those flash copies, clears the matching
 * status entries, and writes a Success or Error element per group and per device into the output
 * document. initialize must run before execute, because it parses the input and sets the CIM
 * service and topology that both paths read. execute picks an active-active path for stretched or
 * HyperSwap topologies, or a remote copy path that walks target-role relationships and consistency
 * groups.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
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

import org.sblim.wbem.cim.CIMObjectPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instance fields hold per-command state: parseParameters fills the id lists and input maps, and
 * executeRegularRC fills the group and relationship maps.
 */
public class TestFailoverStop extends SRACommand {

    /**
     * Command name passed to SRACommand.initialize together with the two documents.
     */
    public static String modName = "TestFailoverStop";

    /**
     * Keys of the input TargetGroup elements, in document order.
     */
    private Vector<String> groupIds = new Vector<String>();

    /**
     * Keys of every input TargetDevice, both nested under a group and top level, so a device
     * listed under a group is also here; a repeated key is stored twice.
     */
    private Vector<String> deviceIds = new Vector<String>();

    /**
     * Access group id mapped to its initiators. It is filled before any device is parsed, so
     * device entries can resolve their groups; groups with no Initiator children are left out.
     */
    private Map<String, Vector<Initiator>> mapAccessGroups =
            new HashMap<String, Vector<Initiator>>();

    /**
     * Input device key mapped to the key of the TargetGroup it was listed under; top-level devices
     * get no entry, and order follows the document.
     */
    private Map<String, String> mapDeviceGroup =
            new LinkedHashMap<String, String>();

    private Map<String, Vector<RemoteCopy>> mapGroupRemoteCopies =
            new LinkedHashMap<String, Vector<RemoteCopy>>();

    private Map<String, String[]> mapDevInitiators =
            new LinkedHashMap<String, String[]>();

    private Map<String, RemoteCopy> mapTgtDevRC =
        new LinkedHashMap<String, RemoteCopy>();

    /**
     * Consistency group name mapped to the group, filled from every group returned in
     * executeRegularRC, valid or not, and read when a relationship names its group.
     */
    private Map<String, RCConsistentGroup> mapNameRCGroup =
        new LinkedHashMap<String, RCConsistentGroup>();

    /**
     * Initialize.
     */
    @Override
    public void initialize(Document inputDom, Document outputDom) throws XPathExpressionException,
            FileNotFoundException, ParserConfigurationException, SAXException, IOException,
            SRAException {
        super.initialize(inputDom, outputDom, modName);
        // Fresh lists, so the ids that parseParameters appends come only from this input document.
        groupIds = new Vector<String>();
        deviceIds = new Vector<String>();
        parseParameters(inputDom);
        localCIMService = getCIMService(localStorageIP);
        // The topology string decides, in executeActiveActive, which support check runs and how
        // the active-active LUNs are found.
        topology = localCIMService.getClusterTopology();
        log.printDebug("TestFailoverStop initialized", "info");
    }

    /**
     * Active-active path: checks topology and array, collects the stretched or HyperSwap LUNs, and
     * deletes the target volume of each recorded flash copy for a requested device or group. It
     * then deletes the flash copy groups it stopped and reports per group and per device. An
     * unsupported topology throws code 11 and an unknown array throws code 4, both before any
     * change is made.
     */
    private void executeActiveActive() throws SRAException {

        // Each supported topology runs its own array support check; any other topology is rejected
        // with code 11.
        if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)){
            checkStretchedArraySupported(localCIMService);
        } else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){
            checkHyperswapArraySupported(localCIMService);
        } else {
            // step 1.0 check topology
            log.printDebug("Array topology [" + topology + "] is not supported for active-active configuration.", "Error"); 
            throw new SRAException(11,
                                    "Topology Not Supported for Active-Active Relationship: [" + topology + "]"); 
        }
        // step 1.1 if the given arrayId does not exist, error out
        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + arrayId + "]");
        }
        // The shared status store keeps, per array and device, test-failover and created-volume
        // flags and a flash copy device id; this method matches against those entries and clears
        // them.
        RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
        // Keyed by device id; the active-active LUN set and the flash copy query are both built
        // from this one volume snapshot.
        Map<String, Lun> mapDevLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
        Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
        
        if(topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)){
            mapActiveActiveLuns = localCIMService.queryStretchedLuns(mapDevLuns);
        } else if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){
            mapActiveActiveLuns = GetHyperswapLuns(mapDevLuns);                    
        }
        // The group-to-LUN-id map is needed only when groups were requested; otherwise it stays
        // empty and the group report below is skipped.
        if (!groupIds.isEmpty()) {
            mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
        }
     // if flash copy exists remove it
        List<FlashCopy> allFlashCopies = localCIMService.queryFlashCopies(mapDevLuns);
        Set<CIMObjectPath> fcGroupNames = new HashSet<CIMObjectPath>();
        Map<String, Lun> mapCleanedLuns = new HashMap<String, Lun>();

        for (FlashCopy fc : allFlashCopies) {
            String devId = fc.getSourceLun().getDevid();
            // For HyperSwap the source key switches to the volume id, so the key used against
            // mapActiveActiveLuns depends on topology.
            if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){
                devId = fc.getSourceLun().getVolumeId();
            }
         
            // Flash copies whose source is not an active-active LUN are passed over without a log
            // entry.
            Lun m_lun = mapActiveActiveLuns.get(devId);
            if (m_lun != null) {
                // Explicit device requests are checked first. A LUN that is both listed as a
                // device and in a requested group takes this branch, so its flash copy group is
                // neither stopped here nor added to fcGroupNames.
                if (deviceIds.contains(devId)) {
                    // A flash copy counts only if the store marks the source as test-failovered or
                    // as a created volume and the recorded flash copy device id equals this copy's
                    // target, compared ignoring case. Other flash copies on the same source are
                    // left alone.
                    if ((rcStatus.isTestFailovered(arrayId, m_lun.getDevid(),
                    RemoteCopyStatus.TYPE_RELATIONSHIP) || rcStatus.isCreateVolume(arrayId,
                            m_lun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP))
                            && rcStatus.getTestFailoverFCDeviceId(arrayId, m_lun.getDevid(),
                            RemoteCopyStatus.TYPE_RELATIONSHIP).equalsIgnoreCase(
                                    fc.getTargetLun().getDevid())) {
                        // The target volume is deleted without first stopping its flash copy; the
                        // delete result becomes the LUN's error code, which the device report
                        // reads.
                        m_lun.setErrorCode(localCIMService.deleteVolume(fc.getTargetLun()
                                .getCimObjectPath()));
                        // Both the source and target entries are cleared from the store, so a
                        // second stop run will not match this pair again.
                        rcStatus.removeTestFailovered(arrayId, devId,
                            RemoteCopyStatus.TYPE_RELATIONSHIP);
                        rcStatus.removeTestFailovered(arrayId, fc.getTargetLun()
                                .getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                        mapCleanedLuns.put(m_lun.getDevid(), m_lun);
                    } else {
                        log.printDebug("flash copy [" + fc.getName()
                                + "] was not used for testfailover, ignore.",
                        "Info");
                    }
                } else if (groupIds.contains(m_lun.getRCGroupId())) {
                    // Same match test as the device branch, for LUNs reached only through a
                    // requested RC group.
                    if ((rcStatus.isTestFailovered(arrayId, m_lun.getDevid(),
                    RemoteCopyStatus.TYPE_RELATIONSHIP) || rcStatus.isCreateVolume(arrayId,
                            m_lun.getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP))
                            && rcStatus.getTestFailoverFCDeviceId(arrayId, m_lun.getDevid(),
                            RemoteCopyStatus.TYPE_RELATIONSHIP).equalsIgnoreCase(
                                    fc.getTargetLun().getDevid())) {
                        // A flash copy group is stopped once even when several of its LUNs match;
                        // the set also drives the group deletes after the loop.
                        if (!fcGroupNames.contains(fc.getCopGroup())) {
                            localCIMService.stopFlashCopy(fc.getCopGroup());
                            fcGroupNames.add(fc.getCopGroup());
                        }

                        m_lun.setErrorCode(localCIMService.deleteVolume(fc.getTargetLun()
                                .getCimObjectPath()));
                        rcStatus.removeTestFailovered(arrayId, devId,
                            RemoteCopyStatus.TYPE_RELATIONSHIP);
                        rcStatus.removeTestFailovered(arrayId, fc.getTargetLun()
                                .getDevid(), RemoteCopyStatus.TYPE_RELATIONSHIP);
                        mapCleanedLuns.put(m_lun.getDevid(), m_lun);
                    } else {
                        log.printDebug("flash copy [" + fc.getName()
                                + "] was not used for testfailover, ignore.",
                        "Info");
                    }
                }
            }
        }

        // An empty result is not an error: only an info line is logged, and the reports below
        // still run.
        if (mapCleanedLuns == null || mapCleanedLuns.size() == 0) {
            log.printDebug("no flash copies found for testfailover.", "Info");
        }

        // Stopped groups are deleted only after every flash copy has been handled, so each group
        // is deleted once.
        for (Iterator<CIMObjectPath> igroups = fcGroupNames.iterator(); igroups
                .hasNext();) {
            localCIMService.deleteFlashCopy(igroups.next());
        }

        // Results are placed under the output document's first child.
        Element eResults = outDom.createElement("TestFailoverStopResults");
        outDom.getFirstChild().appendChild(eResults);

        if (groupIds != null && !groupIds.isEmpty()) {
            Element eGroups = outDom.createElement("TargetGroups");
            for (int i = 0; groupIds != null && i < groupIds.size(); i++) {
                String m_groupId = groupIds.get(i);
                Element eGroup = outDom.createElement("TargetGroup");
                eGroup.setAttribute("key", m_groupId);
                eGroups.appendChild(eGroup);

                Element eSnapshot = null;
                // A group succeeds when GetLunIdsByGroup returned an entry for it, and its LUN ids
                // are then cleared from the store whether or not a flash copy was found; a
                // requested group with no entry gets Error code 77777.
                if (mapGroupLunIds.containsKey(m_groupId)) {
                    eSnapshot = outDom.createElement("Success");
                    Vector<String> grpLunIds = mapGroupLunIds.get(m_groupId);
                    for (String devId : grpLunIds) {
                        rcStatus.removeTestFailovered(arrayId, devId,
                            RemoteCopyStatus.TYPE_RELATIONSHIP);
                    }
                } else {
                    eSnapshot = outDom.createElement("Error");
                    eSnapshot.setAttribute("code", "77777");
                }
                eGroup.appendChild(eSnapshot);
            }
            // The TargetGroups element is attached only if it has children.
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        // Devices are reported in input order, including those nested in groups, because deviceIds
        // holds both kinds.
        Element eDevices = outDom.createElement("TargetDevices");
        for (String devId : deviceIds) {
            Element eDevice = outDom.createElement("TargetDevice");
            eDevice.setAttribute("key", devId);
            eDevices.appendChild(eDevice);

            Element eStatus = null;
            // Worked cases: an active-active device with no matched flash copy reports Success and
            // has its status cleared. One whose target delete returned 0 reports Success, and one
            // whose delete returned 5 reports Error code="5". A device that is not active-active
            // reports Error code="77777".
            if (mapActiveActiveLuns.containsKey(devId)) {
                Lun m_lun = mapCleanedLuns.get(devId);
                if (m_lun == null) {
                    eStatus = outDom.createElement("Success");
                    rcStatus.removeTestFailovered(arrayId, devId,
                        RemoteCopyStatus.TYPE_RELATIONSHIP);
                } else {
                    if (m_lun.getErrorCode() == 0) {
                        eStatus = outDom.createElement("Success");
                    } else {
                        eStatus = outDom.createElement("Error");
                        eStatus.setAttribute("code",
                                Integer.toString(m_lun.getErrorCode()));
                    }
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

        log.printDebug("SRA TestFailoverStop Complete.", "Info");

    }

    /**
     * Execute.
     * 
     * @throws SRAException
     */
    @Override
    public void execute() throws SRAException {

        // Active-active setups take their own path and return; all others use the remote copy
        // path.
        if (isActiveActiveConfig()) {
            executeActiveActive();
            return;
        } else {
            executeRegularRC();
        }
    }

    /**
     * Remote copy path: resolves the peer array and marks groups and relationships that cannot be
     * handled. For each usable relationship it finds the recorded flash copy and stops it or its
     * group; unless preconfigured, it also deletes the flash copy, calls attachVolume with the
     * target's WWN and null/false arguments, and deletes the target volume. Results are reported
     * per group and per ungrouped relationship.
     */
    private void executeRegularRC() throws SRAException {
        checkArraySupported(localCIMService);
        // step 1.1 if the given arrayId does not exist, error out
        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]", "Error");
            throw new SRAException(4, "Array not found: [" + arrayId + "]");
        }

        // step 2.0: Get consistency group info
        Vector<RCConsistentGroup> rccgs = null;
        // Groups are fetched only when some were requested; otherwise rccgs stays null and every
        // group loop below is skipped.
        if (!groupIds.isEmpty() ) {
            rccgs = localCIMService.getRCConsistentGroups(arrayId, Constant.ARRAY_ROLE_TARGET, groupIds);
        }

        // The loop stops once peerArrayId is non-null. For example, if group 1 yields null and
        // group 2 yields X, it ends at X, and the relationship loop below does not run because its
        // condition also requires a null peer.
        for (int i = 0; rccgs != null && i < rccgs.size() && peerArrayId == null; i++) {
            peerArrayId = rccgs.get(i).getPeerClusterId(arrayId);
        }
        Vector<RemoteCopy> remoteCopies = null;
        // Relationships are fetched in target role for both the listed devices and the listed
        // groups.
        remoteCopies = localCIMService.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_TARGET,deviceIds, groupIds);
        for (int i = 0; remoteCopies != null && i < remoteCopies.size()
                && peerArrayId == null; i++) {
            peerArrayId = remoteCopies.get(i).getPeerClusterId(arrayId);
        }
        // Without a peer from either source the command fails with 77777 before any flash copy is
        // touched.
        if (peerArrayId == null) {
            log.printDebug("No Peer Array Found", "Error", "execute");
            throw new SRAException(77777, "Invalid device.");
        }
        // Only the second flag of the result is read below; when it is false, every valid group
        // and relationship gets 88888 and nothing is stopped or deleted.
        boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
        RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
        // Every returned group is registered by name, including invalid ones, so relationships can
        // later find their group and copy its error.
        for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
            RCConsistentGroup rccg = rccgs.get(i);
            mapNameRCGroup.put(rccg.getName(), rccg);
            if (!rccg.isValid()) {
                log.printDebug("Consistency group [" + rccg.getName()
                        + "] invalid, ignore", "warn");
                continue;
            } else if (!connectionStatus[1]) {
                rccg.setErrorCode(88888);
                continue;
            }
        }
        // if flash copy exists remove it
        Map<String, Lun> mapLunDevId = localCIMService
                .queryVolumes(Constant.LUNMAP_KEY_DEVID);
        List<FlashCopy> allFlashCopies = localCIMService
                .queryFlashCopies(mapLunDevId);
        Set<CIMObjectPath> fcGroupNames = new HashSet<CIMObjectPath>();
        localCIMService.queryLunSHIDMap(true);

        for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
            RemoteCopy remotecopy = remoteCopies.get(i);
            log.printDebug("Processing relationship [" + remotecopy.getName()
                    + "-" + remotecopy.getId() + "] ...", "info");
            // Skipped relationships keep their own error code, which an ungrouped one still
            // reports under TargetDevices.
            if (!remotecopy.isValid()) {
                log.printDebug("Relationship [" + remotecopy.getName()
                        + "] invalid, ignore", "warn");
                continue;
            } else if (!connectionStatus[1]) {
                remotecopy.setErrorCode(88888);
                continue;
            }

            // mapping target device id and remote copy pair
            mapTgtDevRC.put(remotecopy.getTargetLun().getDevid(), remotecopy);

            // A relationship whose id matches a device key listed under a TargetGroup looks up
            // that group by the group key.
            String grpName = mapDeviceGroup.get(remotecopy.getId());
            RCConsistentGroup rccg = null;
            if (grpName != null) {
                rccg = mapNameRCGroup.get(grpName);
                if (rccg.isValid() && !remotecopy.isValid()) {
                    rccg.setErrorCode(remotecopy.getErrorCode());
                    rccg.setValid(false);
                }
            }

            if (!remotecopy.isValid()) {
                log.printDebug("Remote copy [" + remotecopy.getName() + " "
                        + remotecopy.getId() + "] invalid, ignore", "warn");
                continue;
            } else if (connectionStatus[1]) {
                // delete the flashcopy relationship and disassociate the volume
                if (remotecopy.isInConsistencyGroup()) {
                    // For grouped relationships the group is taken from the relationship's own
                    // consistency group name, not from the input mapping.
                    grpName = remotecopy.getConsistencyGroupName();
                    rccg = mapNameRCGroup.get(grpName);
                    // A copy whose group was not given is skipped, as testFailoverStart skips it.
                    if (rccg == null) {
                        remotecopy.setErrorCode(17);
                        continue;
                    }
                    // An invalid group passes its error code and validity to the relationship,
                    // which is then skipped.
                    if (!rccg.isValid()) {
                        remotecopy.setErrorCode(rccg.getErrorCode());
                        remotecopy.setValid(rccg.isValid());
                        continue;
                    }
                    // Relationships are gathered per group name; a new vector is created the first
                    // time a name is seen.
                    Vector<RemoteCopy> vrcs = mapGroupRemoteCopies.get(grpName);
                    if (vrcs == null) {
                        vrcs = new Vector<RemoteCopy>();
                    }
                    vrcs.add(remotecopy);
                    mapGroupRemoteCopies.put(grpName, vrcs);
                }

                boolean isFailovered = false;
                String rctgt = remotecopy.getTargetLun().getDevid();
                FlashCopy fc = null;
                // Flash copies are scanned until one is matched and handled. For example, with
                // copy A on source T1 and copy B on source T2, a relationship with target T2 skips
                // A and handles B.
                for (int j = 0; j < allFlashCopies.size(); j++) {
                    fc = allFlashCopies.get(j);
                    // A match needs three things: the flash copy source is this relationship's
                    // target volume, the store marks that volume as test-failovered or created,
                    // and the recorded flash copy device id equals this copy's target, all
                    // compared ignoring case.
                    if (rctgt.equalsIgnoreCase(fc.getSourceLun().getDevid())
                            && (rcStatus.isTestFailovered(arrayId, rctgt,
                            RemoteCopyStatus.TYPE_RELATIONSHIP) || rcStatus
                                    .isCreateVolume(arrayId, rctgt,
                                        RemoteCopyStatus.TYPE_RELATIONSHIP))
                                    && rcStatus.getTestFailoverFCDeviceId(
                                        arrayId, rctgt,
                                        RemoteCopyStatus.TYPE_RELATIONSHIP)
                                    .equalsIgnoreCase(
                                    fc.getTargetLun().getDevid())) {
                        // Grouping must agree. If both are grouped, the flash copy group is
                        // stopped once; if both are ungrouped, the single flash copy is stopped; a
                        // mixed pair is not handled and the scan moves on.
                        if (fc.isInConsistencyGroup()
                                && remotecopy.isInConsistencyGroup()) {
                            remotecopy.setFlashcopy(fc);
                            log.printDebug("Found flash copy [" + fc.getName()
                                    + " " + fc.getId() + "] ["
                                    + fc.getSourceLun().getName() + " "
                                    + fc.getSourceLun().getId() + "]=>["
                                    + fc.getTargetLun().getName() + " "
                                    + fc.getTargetLun().getId()
                                    + "] in consistency group ["
                                    + fc.getConsistencyGroupName() + " "
                                    + fc.getConsistencyGroupId()
                                    + "] for remote copy ["
                                    + remotecopy.getName() + " "
                                    + remotecopy.getId() + "] ["
                                    + remotecopy.getSourceLun().getId() + "]=>["
                                    + remotecopy.getTargetLun().getId()
                                    + "] in RC consistency group ["
                                    + remotecopy.getConsistencyGroupName() + " "
                                    + remotecopy.getConsistencyGroupId() + "]",
                                    "verbose");
                            if (!fcGroupNames.contains(fc.getCopGroup())) {
                                int ret = localCIMService.stopFlashCopy(fc.getCopGroup());
                                // A failed group stop is stored as the RC group's error code; the
                                // group still goes into the set, so it is not stopped again.
                                if (ret != 0) {
                                    grpName = remotecopy.getConsistencyGroupName();
                                    rccg = mapNameRCGroup.get(grpName);
                                    rccg.setErrorCode(ret);
                                }
                                fcGroupNames.add(fc.getCopGroup());
                            }
                            isFailovered = true;
                        } else if (!fc.isInConsistencyGroup()
                                && (!remotecopy.isInConsistencyGroup())) {
                            log.printDebug("Found flash copy [" + fc.getName()
                                    + " " + fc.getId() + "] ["
                                    + fc.getSourceLun().getName() + " "
                                    + fc.getSourceLun().getId() + "]=>["
                                    + fc.getTargetLun().getName() + " "
                                    + fc.getTargetLun().getId()
                                    + "] for remote copy ["
                                    + remotecopy.getName() + " "
                                    + remotecopy.getId() + "] ["
                                    + remotecopy.getSourceLun().getId() + "]=>["
                                    + remotecopy.getTargetLun().getId() + "]",
                                    "verbose");
                            // The ungrouped stop result is stored on the relationship straight
                            // away.
                            int ret = localCIMService.stopFlashCopy(fc
                                    .getCimObjectPath());
                            remotecopy.setErrorCode(ret);
                            isFailovered = true;
                        }
                        
                        if(isFailovered) {    
                            // When not preconfigured, three steps run in this order, each result
                            // passed to setErrorCode in turn: delete the flash copy, attach the
                            // target WWN with null/false arguments, delete the target volume. A
                            // preconfigured setup only clears the status entry.
                            if (!preconfigured) {

                                int ret = localCIMService.deleteFlashCopy(fc
                                        .getCimObjectPath());
                                remotecopy.setErrorCode(ret);
    
                                ret = localCIMService.attachVolume(fc.getTargetLun()
                                        .getWWN(), null, false, null);
                                remotecopy.setErrorCode(ret);
    
                                ret = localCIMService.deleteVolume(fc.getTargetLun()
                                        .getCimObjectPath());
                                remotecopy.setErrorCode(ret);
    
                                // The entry is cleared under the flash copy source, which the
                                // match test made equal to rctgt.
                                rcStatus.removeTestFailovered(arrayId, fc
                                        .getSourceLun().getDevid(),
                                        RemoteCopyStatus.TYPE_RELATIONSHIP);
                                // Both branches break once a copy is handled, so at most one flash
                                // copy per relationship is processed.
                                break;
                            } else {
                                rcStatus.removeTestFailovered(arrayId, rctgt,
                                        RemoteCopyStatus.TYPE_RELATIONSHIP);
                                break;
                            }
                        }
                    }
                }

                // A relationship with no matching flash copy only gets a warning; its error code
                // and status entry are left unchanged.
                if (!isFailovered) {
                    if (remotecopy.isInConsistencyGroup()) {
                        log.printDebug("No flash copy Found for Remote Copy ["
                                + remotecopy.getName() + " "
                                + remotecopy.getId() + "] ["
                                + remotecopy.getSourceLun().getId() + "]=>["
                                + remotecopy.getTargetLun().getId()
                                + "] in consistency group ["
                                + remotecopy.getConsistencyGroupName() + " "
                                + remotecopy.getConsistencyGroupId() + "]",
                                "Warn");
                    } else {
                        log.printDebug("No flash copy Found for Remote Copy ["
                                + remotecopy.getName() + " "
                                + remotecopy.getId() + "] ["
                                + remotecopy.getSourceLun().getId() + "]=>["
                                + remotecopy.getTargetLun().getId() + "]",
                                "Warn");
                    }
                }
            } else {
                remotecopy.setErrorCode(88888);
                continue;
            }
        }

        // Stopped groups are deleted after all relationships are handled, so a shared group is
        // deleted once; preconfigured setups keep them.
        if (!preconfigured) {
            for (Iterator<CIMObjectPath> igroups = fcGroupNames.iterator(); igroups
                    .hasNext();) {
                localCIMService.deleteFlashCopy(igroups.next());
            }
        }

        // Prepare output xml file
        Element eResults = outDom.createElement("TestFailoverStopResults");
        outDom.getFirstChild().appendChild(eResults);
        // 0) Group
        if (rccgs != null && !rccgs.isEmpty()) {
            Element eGroups = outDom.createElement("TargetGroups");
            // Groups are reported by id in the order returned: Success while still valid,
            // otherwise Error with the stored code.
            for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
                RCConsistentGroup rccg = rccgs.get(i);
                Element eGroup = outDom.createElement("TargetGroup");
                eGroup.setAttribute("key", rccg.getId());
                eGroups.appendChild(eGroup);
                Element eSnapshot = null;
                if (rccg.isValid()) {
                    eSnapshot = outDom.createElement("Success");
                } else {
                    eSnapshot = outDom.createElement("Error");
                    eSnapshot.setAttribute("code", Integer.toString(rccg
                            .getErrorCode()));
                }
                eGroup.appendChild(eSnapshot);
            }
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }

        // 1) Devices not in a consistency group
        if (remoteCopies != null && !remoteCopies.isEmpty()) {
            Element eDevices = outDom.createElement("TargetDevices");
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy remotecopy = remoteCopies.get(i);
                // Only ungrouped relationships get a TargetDevice entry, keyed by relationship id;
                // grouped ones are covered by their group's result.
                if (!remotecopy.isInConsistencyGroup()) {
                    Element eDevice = outDom.createElement("TargetDevice");
                    eDevice.setAttribute("key", remotecopy.getId());
                    eDevices.appendChild(eDevice);

                    Element eStatus = null;
                    if (remotecopy.isValid()) {
                        eStatus = outDom.createElement("Success");
                    } else {
                        eStatus = outDom.createElement("Error");
                        eStatus.setAttribute("code", Integer
                                .toString(remotecopy.getErrorCode()));
                    }

                    eDevice.appendChild(eStatus);
                }
            }
            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }

        log.printDebug("SRA Test Failover Stop Complete.", "Info");

    }

    /**
     * Parse input XML
     */
    private void parseParameters(Document dom) throws XPathExpressionException {
        // Access groups are parsed before any device, because device entries resolve their
        // AccessGroup ids through mapAccessGroups.
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node pfParam = (Node)xpath.evaluate("/Command/TestFailoverStopParameters", dom, XPathConstants.NODE);
        arrayId = (String)xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
        log.printDebug("arrayId: [" + arrayId + "]", "verbose");

        NodeList nlAccessGroups = (NodeList)xpath.evaluate("AccessGroups/AccessGroup",
                pfParam, XPathConstants.NODESET);
        // Initiator ids and types come from attributes; an access group with no Initiator children
        // is not stored, so devices that refer to it gain no initiators from it.
        for (int i = 0; nlAccessGroups != null && i < nlAccessGroups.getLength(); i++) {
            Node nAG = nlAccessGroups.item(i);
            String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);
            Vector<Initiator> initiators = new Vector<Initiator>();
            NodeList nlInitiator = (NodeList)xpath.evaluate("Initiator", nAG, XPathConstants.NODESET);
            for (int j = 0; nlInitiator != null && j < nlInitiator.getLength(); j++) {
                Node nInitiator = nlInitiator.item(j);
                String id = (String)xpath.evaluate("@id", nInitiator, XPathConstants.STRING);
                String type = (String)xpath.evaluate("@type", nInitiator, XPathConstants.STRING);

                initiators.add(new Initiator(type, id));
            }
            if (!initiators.isEmpty()) {
                mapAccessGroups.put(agId, initiators);
            }
        }
        // 1.1 parse target groups
        NodeList nlGroups = (NodeList)xpath.evaluate("TargetGroups/TargetGroup",
                pfParam, XPathConstants.NODESET);
        // Each TargetGroup key is recorded, then its nested devices are parsed with that key so
        // they are tied to the group; afterwards the top-level devices are parsed with no group.
        for (int i = 0; nlGroups != null && i < nlGroups.getLength(); i++) {
            Node nGroup = nlGroups.item(i);
            String id = (String)xpath.evaluate("@key", nGroup, XPathConstants.STRING);
            groupIds.add(id);
            log.printDebug("input consistency group: [" + id + "]", "verbose");
            parseTargetDevices(xpath, nGroup, id);
        }
        // 1.2 parse target device
        parseTargetDevices(xpath, pfParam, null);
    }

    /**
     * Parse the target devices.
     */
    private Map<String, String[]> parseTargetDevices(XPath xpath, Node parent,
            String groupId) throws XPathExpressionException {
        // Only TargetDevices/TargetDevice directly under parent are read, so the top-level call
        // does not pick up devices nested in groups.
        NodeList nlDevices = (NodeList)xpath.evaluate("TargetDevices/TargetDevice",
                parent, XPathConstants.NODESET);
        Map<String, String[]> mapDevInitiator =
                new LinkedHashMap<String, String[]>();

        for (int i = 0; nlDevices != null && i < nlDevices.getLength(); i++) {
            Node nDevice = nlDevices.item(i);
            String devId = (String)xpath.evaluate("@key", nDevice, XPathConstants.STRING);
            // Every device key is appended, nested or not.
            deviceIds.add(devId);

            if (groupId != null) {
                // mapping target device id and remote copy pair with consistency group
                mapDeviceGroup.put(devId, groupId);
            }
            
            log.printDebug("input device: [" + devId + "]", "verbose");

            NodeList nlAGs = (NodeList)xpath.evaluate("AccessGroups/AccessGroup",
                    nDevice, XPathConstants.NODESET);
            // Initiator ids from all of the device's access groups are merged in a set. For
            // example, AG1 {i1,i2} and AG2 {i2,i3} give three ids, in no fixed order; unknown
            // access group ids add nothing.
            Set<String> initiators = new HashSet<String>();
            for (int j = 0; nlAGs != null && j < nlAGs.getLength(); j++) {
                Node nAG = nlAGs.item(j);
                String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);
                log.printDebug("input device: [" + devId + "] access group: ["
                        + agId + "]", "verbose");
                Vector<Initiator> vis = mapAccessGroups.get(agId);
                for (int k = 0; vis != null && k < vis.size(); k++) {
                    initiators.add(vis.get(k).getId());
                }
            }
            String[] si = initiators.toArray(new String[0]);
            mapDevInitiator.put(devId, si);
            // The same array goes into the local result and the field map; a later device with the
            // same key replaces the earlier entry.
            mapDevInitiators.put(devId, si);
        }
        // The returned map holds only the devices found under this parent.
        return mapDevInitiator;
    }
}
