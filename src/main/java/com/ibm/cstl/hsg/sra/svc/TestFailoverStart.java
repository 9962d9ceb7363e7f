/*
 * Runs a test failover on a storage array. It reads the requested target devices, consistency
 * groups and access groups from an XML command document, then creates or locates point-in-time
 * copies of those volumes, maps the copies to host initiators, and writes per-group and per-device
 * results into the output document. initialize must run before execute, because parsing fills the
 * shared fields (device ids, group ids, device-to-group and device-to-initiator maps) that both
 * execution paths read. execute takes either an active-active path for stretched or HyperSwap
 * topologies, which creates a new FlashCopy target per volume, or a remote-copy path, which
 * creates targets or, when preconfigured, reuses existing flash copies. Progress is recorded in
 * the RemoteCopyStatus singleton through saveStatus, and most per-volume failures become Error
 * elements with numeric codes instead of exceptions.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * The implementation of TestFailoverStart.
 */
public class TestFailoverStart extends SRACommand {
	/**
	 * Passed to the base class initialize as this command's module name.
	 */
	public static String modName = "TestFailoverStart";
	
	private Vector<String> groupIds = new Vector<String>();
    /**
     * Device keys from every TargetDevice, both those nested in groups and the top-level ones, in
     * document order; a device listed twice is appended twice.
     */
    private Vector<String> deviceIds = new Vector<String>();
    /**
     * Access group id mapped to its initiators. It is filled before any device is parsed, so
     * parseTargetDevices can resolve each device's access group references. Access groups with no
     * Initiator children are left out.
     */
    private Map<String, Vector<Initiator>> mapAccessGroups = new HashMap<String, Vector<Initiator>>();
    /**
     * Only devices nested under a TargetGroup get an entry at parse time; executeRegularRC also
     * adds devices whose relationship reports a requested consistency group.
     */
    private Map<String, String> mapDeviceGroup = new LinkedHashMap<String, String>(); /* device id, group name*/
    /**
     * RC consistency group name mapped to its valid, not-skipped relationships; the result output
     * uses the presence of a key to decide between a group snapshot and error code 15.
     */
    private Map<String, Vector<RemoteCopy>> mapGroupRemoteCopies = new LinkedHashMap<String, Vector<RemoteCopy>>();
    /**
     * Device id mapped to the deduplicated initiator ids gathered from the device's access groups;
     * used when no saved export host list is found.
     */
    private Map<String, String[]> mapDevInitiators = new LinkedHashMap<String, String[]>();
    /**
     * Relationship keyed by its target volume's device id. It is later looked up with a flash
     * copy's source device id, because on this array the remote-copy target volume is the flash
     * copy source.
     */
    private Map<String, RemoteCopy> mapTgtDevRC = new LinkedHashMap<String, RemoteCopy>();
    /**
     * RC consistency group name mapped to its group object, so each relationship can read and
     * update its group's validity and error code.
     */
    private Map<String, RCConsistentGroup> mapNameRCGroup = new LinkedHashMap<String, RCConsistentGroup>();
    
	/**
	 * Fresh group and device vectors are created before parseParameters appends to them. Parsing
	 * sets arrayId and the per-device data, and runs before the CIM service lookup. The cluster
	 * topology read here is what executeActiveActive compares against the stretched and HyperSwap
	 * constants.
	 */
	@Override
	public void initialize(Document inputDom, Document outputDom)
			throws XPathExpressionException, FileNotFoundException,
			ParserConfigurationException, SAXException, IOException, SRAException {
		super.initialize(inputDom, outputDom, modName);
		
		groupIds = new Vector<String>();
	    deviceIds = new Vector<String>();
		parseParameters(inputDom);
        localCIMService = getCIMService(localStorageIP);
        topology = localCIMService.getClusterTopology();
        log.printDebug("TestFailover initialized", "info");
	}
	
	/**
	 * Active-active path. For each requested device that is an active-active volume, it creates a
	 * new target volume in testMdiskGroup with the source's capacity and I/O group, maps a
	 * FlashCopy from the chosen copy to it, and attaches it to the device's initiators. It then
	 * starts the copies, per FC consistency group for grouped volumes and individually otherwise,
	 * and writes TestFailoverStartResults. Per-device failures become error codes on the source
	 * Lun instead of exceptions.
	 */
	private void executeActiveActive() throws SRAException{
         // Only stretched and HyperSwap topologies are accepted, each with its own support check
         // against the local service; any other topology fails with code 11 before anything is
         // created.
         if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
             checkStretchedArraySupported(localCIMService);
         } else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
             checkHyperswapArraySupported(localCIMService);
         } else {
             log.printDebug("Array topology ["+ topology + "] is not supported for active-active configuration.", "Error");
             throw new SRAException(11,
                        "Topology Not Supported for Active-Active Relationship: ["+ topology + "]");
         }  
	     // Runs after the topology check, so an unsupported topology reports code 11 even when the
	     // array id is also unknown.
	     if (!localCIMService.isArrayExists(arrayId)) {
	    	log.printDebug("Array not found: [" + arrayId + "]", "Error", "execute");
	    	throw new SRAException(4,
	    			"Array not found: ["+ arrayId + "]"); 
	     }
	    
	     RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
	     
	     Vector<String> fcDevIds = new Vector<String>();
	     Map<Lun, Lun> mapFcLuns = new HashMap<Lun, Lun>();
	     
	     // Every volume on the local array, keyed by device id. New target volumes are added to
	     // this map later, and the later getFlashCopies call receives it.
	     Map<String, Lun> mapDevLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
	     Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
	     Map<String, Lun> mapHyperswapAuxLuns = new HashMap<String, Lun>(); // key is master device id
	     Set<String> auxLunIds = new HashSet<String>(); // devices that use their auxiliary copy
	     Map<String, CIMObjectPath> mapFcGroup = new HashMap<String, CIMObjectPath>();   
	     Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
	     
	     // Stretched volumes come from one service query. HyperSwap uses two lookups: the master
	     // copy keyed by device id, and the auxiliary copy keyed by the master's id. For any other
	     // topology the map stays empty, but the checks above have already thrown.
	     if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
	         mapActiveActiveLuns = localCIMService.queryStretchedLuns(mapDevLuns);
	     } else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
	    	 mapActiveActiveLuns = GetHyperswapLuns(mapDevLuns);
	    	 mapHyperswapAuxLuns = GetHyperswapAuxLuns(mapDevLuns);
	     }
	     
	     // Runs only when groups were requested: if isAllDevInGroupReported returns false, the
	     // command fails with code 12 before any volume is created.
	     if (!groupIds.isEmpty() && !isAllDevInGroupReported(mapActiveActiveLuns, deviceIds, groupIds)){
	            log.printDebug("Found at least one volume that in the reported group list, but not in the reported device list",
	                    "Error", "execute");
	            throw new SRAException(12,
	                    "Missing device from Protection Plan.");  
	     }
	     
	     // Group id mapped to its member device ids; used only when building the TargetGroups
	     // output.
	     if (!groupIds.isEmpty()) {
	         mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
	     }
	     
	     // Devices are processed in input order. A device missing from mapActiveActiveLuns is only
	     // logged here, and the device output later gives it code 77777.
	     for (String lunId : deviceIds) {
	    	 if(mapActiveActiveLuns.containsKey(lunId)) {
	        	 Lun m_lun = mapActiveActiveLuns.get(lunId);
	        	 // For HyperSwap, the copy at the test mdisk group's site becomes the FlashCopy
	        	 // source. If the master copy is elsewhere, the auxiliary copy is taken and the
	        	 // device is remembered in auxLunIds, so the output steps look up the same Lun
	        	 // object. If neither copy matches, only a warning is logged and the auxiliary
	        	 // copy is still used.
	        	 if(topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP) && !localCIMService.isLunAtSameSiteAsMdiskgrp(m_lun, testMdiskGroup)) {
	        		 m_lun = mapHyperswapAuxLuns.get(lunId);
	        		 auxLunIds.add(lunId);
	        		if(!localCIMService.isLunAtSameSiteAsMdiskgrp(m_lun, testMdiskGroup)) {
	        			log.printDebug("Failed to find the copy of hyperswap volume ["+lunId+
	        					"] which is at the same site as test mdisk group ["+testMdiskGroup+"].", "Warn");
	        		}
	        	 }
	        	 // The target volume gets the source's capacity and I/O group, is placed in
	        	 // testMdiskGroup, and uses volType.
	        	 Lun fcTgtLun = localCIMService.createVolume(m_lun.getCapacity().toString(), 
	        			 volType, testMdiskGroup,
	        			 m_lun.getIogroup());
	        	 // A failed create records 99996 on the source and maps the source to null, so the
	        	 // output steps see a null target and report that code; no FC map or attach is
	        	 // attempted for this device.
	        	 if (fcTgtLun == null) {
	        		 log.printDebug("Failed to create FC target volume "
	        				 + " for volume[" + m_lun + "]", "Warn");      
	        		 m_lun.setErrorCode(99996);
	        		 mapFcLuns.put(m_lun, fcTgtLun);
	        		 continue;
	        	 }
	        	 // The new volume is recorded in the status store before mapping, so it stays
	        	 // recorded even if a later step for this device fails.
	        	 saveStatus(rcStatus, m_lun.getVolumeId(), fcTgtLun.getDevid(),
						fcTgtLun.getWWN(), RemoteCopyStatus.STATUS_CREATE_VOLUME);
	        	 // Lets the later getFlashCopies call resolve this target by its device id.
	        	 mapDevLuns.put(fcTgtLun.getDevid(), fcTgtLun);
	        	 
	        	 CIMObjectPath copFcGrp = null;
	        	 // Volumes with the same RC group id share one FC consistency group, created on
	        	 // the first member. A volume with no group id passes a null group and gets a
	        	 // standalone map.
	        	 if (m_lun.getRCGroupId() != null && !m_lun.getRCGroupId().isEmpty()) {
	        		 copFcGrp = mapFcGroup.get(m_lun.getRCGroupId());
	        		 if (copFcGrp == null) {
	        			 copFcGrp = localCIMService.createFCConsistGroup();
	        			 mapFcGroup.put(m_lun.getRCGroupId(), copFcGrp);
	        		 }
	        	 }
	        	
	        	 // The createFCMap result becomes the source's error code, and the device output
	        	 // later requires that code to be 0.
	        	 m_lun.setErrorCode(localCIMService.createFCMap(m_lun.getCimObjectPath(), 
	        			 fcTgtLun.getCimObjectPath(), copFcGrp, 0));
	        	 fcDevIds.add(fcTgtLun.getDevid());
	        	 
	        	 String[] initiators = null;
	        	 boolean found_initiators = false;
	        	 // When saveExportHost is set, initiators saved from an earlier export of this
	        	 // volume, looked up by WWN, take precedence. A null or empty saved list falls
	        	 // back to the access-group initiators parsed from the input.
	        	 if (saveExportHost) {
	        		 initiators = rcStatus.getExportVolume(arrayId, m_lun.getWWN());
	        		 if ((initiators != null) && ( initiators.length > 0)) {
	        			 found_initiators = true;
	        		 }
	        	 }
	        	 if (!found_initiators) {
	        		 initiators = mapDevInitiators.get(m_lun.getVolumeId());
	        	 }
	        	 
	        	 // A return of 38564 is accepted alongside 0. Any other code is stored on the
	        	 // source and the device is left out of mapFcLuns, so the output treats it like a
	        	 // failed create. Its flash copy is still in fcDevIds and is still started.
	        	 int ret = localCIMService.attachVolume(fcTgtLun.getWWN(), initiators, true, null);
	        	 if (ret != 0 && ret != 38564) {
	        		 m_lun.setErrorCode(ret);	
	        		 continue;
	        	 }     	
				// Marks the target itself as test-failovered, keyed by its own device id.
				saveStatus(rcStatus, fcTgtLun.getDevid(), fcTgtLun.getDevid(),
						fcTgtLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
	        	 mapFcLuns.put(m_lun, fcTgtLun);
	         }else {
	        	 log.printDebug("device [" + lunId + "] not found or it is not a active-active device.", "Error");
	         }
	       }
	      
	        // Grouped copies are started per FC consistency group, looked up by the input group
	        // key. A group is found only when that key equals the RC group id the volumes
	        // reported; otherwise it is logged and skipped. Prepare, start and wait run in that
	        // order for each group before the next group.
	        if(!groupIds.isEmpty()) {
	    	   for (String groupId : groupIds) {
	               CIMObjectPath fcGroupCop = mapFcGroup.get(groupId);
	               if (fcGroupCop == null) {
	                   log.printDebug("Failed to find the new created FC consistency group for volume group [" + groupId + "]", "Error");
	                   continue;
	               }
	               localCIMService.prepareFlashCopy(fcGroupCop);
	               localCIMService.startFlashCopy(fcGroupCop);
	               localCIMService.waitFCToCopy(fcGroupCop);
	    	   }
	        }
	      
	       // Flash copies for all created targets, keyed by target device id so the output can
	       // find each source's copy. Standalone maps are prepared, started and waited on one at a
	       // time here; grouped ones were started above.
	       Map<String, FlashCopy> mapFcByTgtLunId = new HashMap<String, FlashCopy>();
            Vector<FlashCopy> vctFlashCopies = localCIMService.getFlashCopies(fcDevIds, mapDevLuns, false);
            for (FlashCopy fc : vctFlashCopies) {
                mapFcByTgtLunId.put(fc.getTargetLun().getDevid(), fc);
                CIMObjectPath cop = fc.getCimObjectPath();
                if (!fc.isInConsistencyGroup()) {
                    localCIMService.prepareFlashCopy(cop);
                    localCIMService.startFlashCopy(cop);
                    localCIMService.waitFCToCopy(cop);
                }
            }
           
           // The output document must already have a first child, which receives the results
           // element.
           Element eResults = outDom.createElement("TestFailoverStartResults");
           outDom.getFirstChild().appendChild(eResults);
           //create output content for consistgrp
          if (!groupIds.isEmpty()) {
            Element eGroups = outDom.createElement("TargetGroups");
            for (int i = 0; groupIds != null && i < groupIds.size(); i++) {
            	Element eGroup = outDom.createElement("TargetGroup");
                String  m_groupId = groupIds.get(i);
                eGroup.setAttribute("key", m_groupId);
                eGroups.appendChild(eGroup);
                
                // The time is the date, a T, then a time such as 09:05:03.7; a single S prints
                // milliseconds without padding, so 7 ms gives .7 and 123 ms gives .123.
                SimpleDateFormat Dateformatter = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
                Date date = new Date();
                String time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
                //create contents for snapshot attribute
        		Element eGrpSnapshot = outDom.createElement("Snapshot");
                eGrpSnapshot.setAttribute("id", m_groupId);
                Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
                eRecoveryPoint.setAttribute("id", "snap-"+ m_groupId);
                eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", m_groupId));
                eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time));
                eGrpSnapshot.appendChild(eRecoveryPoint);
                //get sub element
                Vector<String> lunIdsInGroup = mapGroupLunIds.get(m_groupId);
                if (lunIdsInGroup != null && !lunIdsInGroup.isEmpty()) {
                    Element eDevices = outDom.createElement("TargetDevices");
                    for (int j = 0; j < lunIdsInGroup.size(); j++) {
                        String lunId = lunIdsInGroup.get(j);
                        if (deviceIds.contains(lunId)){
                            Lun m_lun = mapActiveActiveLuns.get(lunId);
                            // Switches to the auxiliary Lun when it was the FlashCopy source,
                            // because mapFcLuns is keyed by the Lun object used when the target
                            // was created.
                            if(auxLunIds.contains(lunId)) {
   	        	        	 m_lun = mapHyperswapAuxLuns.get(lunId);
   	        	         }
                           
                            Lun fcTgtLun = mapFcLuns.get(m_lun); 	           
                            // When the target or its flash copy is missing, the variable holding
                            // the group's result is pointed at a new Error element carrying the
                            // source Lun's error code.
                            if (fcTgtLun == null) {	          	                      
	    	                  eGrpSnapshot = outDom.createElement("Error");
	    	                  eGrpSnapshot.setAttribute("code", Integer.toString(m_lun.getErrorCode()));
	    	          	           	        	
                            } else {
            				     FlashCopy fc = mapFcByTgtLunId.get(fcTgtLun.getDevid());
 	                            if (fc == null) {
	 	                            	eGrpSnapshot = outDom.createElement("Error");
	 	                            	eGrpSnapshot.setAttribute("code", Integer
									 				.toString(m_lun.getErrorCode()));														       
	 	                            } else {
	                                     //create element for devices
	                                     Element eDevice = outDom.createElement("TargetDevice");
	                                     eDevice.setAttribute("key", lunId);
	            	                        
	            	                   //create the node for snapshot element 
	                                     Element eSnap = outDom.createElement("Snapshot");
	                                     eSnap.setAttribute("id", fc.getId());
	            	                   /*sub entity for identity node	*/                     
	                                     Element eIdentity = outDom.createElement("Identity");
	                                     eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(fc.getTargetLun().getWWN())));
	                                     eSnap.appendChild(eIdentity);
	                                     eDevice.appendChild(eSnap);  
	                                     eDevices.appendChild(eDevice);
	            	                   
	            	                   // Status is keyed by the FlashCopy source volume id.
	            	                   Lun fcTargetLun = fc.getTargetLun();	    	          	                        
			    	                    saveStatus(rcStatus, fc.getSourceLun().getVolumeId(), fcTargetLun.getDevid(),
						    	          				fcTargetLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
									}
	            	                eGrpSnapshot.appendChild(eDevices); 
	    	                   }
                            }else{
                        		 // A group member on the array that is not in the input device
                        		 // list makes the group's result an Error with code 12.
                        		 log.printDebug("Found volume [" + lunId + "] in group ["+ m_groupId + "] is not in the reported device list",
 	                                    "Error");
 	                        	  eGrpSnapshot = outDom.createElement("Error");
 	                        	  eGrpSnapshot.setAttribute("code", "12"); 
                        	 }
                        }
          		}                    
                eGroup.appendChild(eGrpSnapshot);
            }
          // Every loop pass appended a TargetGroup, so this holds whenever groupIds is non-empty.
          if (eGroups.hasChildNodes()) {
              eResults.appendChild(eGroups);
          }
        } //end creating entity data for the group devices            
          
           // Per-device results are written only for volumes outside any RC group; each grouped
           // volume's provisional entry is removed again.
           Element eDevices = outDom.createElement("TargetDevices");
         for (String lunId : deviceIds) {
             Element eDevice = outDom.createElement("TargetDevice");
             eDevice.setAttribute("key", lunId);
             eDevices.appendChild(eDevice);

             Element eSnapshot = null;
             if (mapActiveActiveLuns.containsKey(lunId)) {
                 Lun m_lun = mapActiveActiveLuns.get(lunId);
                 // A device that switched to its auxiliary copy has its result looked up through
                 // mapHyperswapAuxLuns.
                 if(auxLunIds.contains(lunId)) {
  	        		 m_lun = mapHyperswapAuxLuns.get(lunId);
  	        	 }
                 Lun fcTgtLun = mapFcLuns.get(m_lun);
                 // Any volume with a non-empty RC group id is dropped from this list.
                 if (m_lun.getRCGroupId() != null && !m_lun.getRCGroupId().isEmpty()) {
                     eDevices.removeChild(eDevice);
                     continue;
                 }
                 // Success needs a zero error code, a target, and a flash copy found for that
                 // target. The Snapshot then carries the map's own id and target WWN, because the
                 // map is standalone.
                 if (m_lun.getErrorCode() == 0 && fcTgtLun != null) {
                     FlashCopy fc = mapFcByTgtLunId.get(fcTgtLun.getDevid());
                     if (fc != null) {
                         eSnapshot = createSnapshotElement(fc);
                         saveStatus(rcStatus, m_lun.getVolumeId(), fcTgtLun.getDevid(),
					    				fcTgtLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
                     } else {
                         eSnapshot = outDom.createElement("Error");
                         eSnapshot.setAttribute("code", Integer
                             .toString(m_lun.getErrorCode()));
                     }
                 } else {
                     eSnapshot = outDom.createElement("Error");
                     eSnapshot.setAttribute("code", Integer
                         .toString(m_lun.getErrorCode()));
                 }
                
             } else {
                 // Devices that are not active-active volumes get the fixed code 77777.
                 eSnapshot = outDom.createElement("Error");
                 eSnapshot.setAttribute("code", "77777");
             }
             eDevice.appendChild(eSnapshot);
         }
         // Empty when every requested device belonged to an RC group.
         if (eDevices.hasChildNodes()) {
             eResults.appendChild(eDevices);
         }
           log.printDebug("SRA TestFailover Complete.", "Info");
	}
	

	/**
	 * Executes the TestFailoverStart command.
	 * 
	 * @throws SRAException
	 *             SRA exception.
	 */
	@Override
	public void execute() throws SRAException {
		// isActiveActiveConfig picks the branch; both branches depend on initialize having parsed
		// the input and set localCIMService.
		if(isActiveActiveConfig())
	         executeActiveActive();
	     else
	         executeRegularRC();    
	}
	
	/**
	 * Remote-copy path. It finds the requested relationships and consistency groups on this array
	 * as target and keeps their validity consistent with each other. For each valid relationship
	 * not yet test-failovered, it either creates a new target volume and FlashCopy map from the
	 * relationship's volume or, when preconfigured, selects an existing flash copy. It then starts
	 * the copies per group and per standalone relationship, waits for them, attaches new targets
	 * to hosts, and reports results. Only the setup checks and a shortfall of flash copies throw.
	 */
	private void executeRegularRC() throws SRAException {
        checkArraySupported(localCIMService);
        if (!localCIMService.isArrayExists(arrayId)) {
            log.printDebug("Array not found: [" + arrayId + "]", "Error", "execute");
            throw new SRAException(4,
                    "Array not found: [" + arrayId + "]");
        }
        
        // Get RC consistency groups
        Vector<RCConsistentGroup> rccgs = null;
        // Groups are queried only when requested; otherwise rccgs stays null, and every later loop
        // over it checks for that.
        if (!groupIds.isEmpty()){
            rccgs = localCIMService.getRCConsistentGroups(arrayId, 
                Constant.ARRAY_ROLE_TARGET, groupIds);
        }
        
        // find the peer cluster
        for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
            if (peerArrayId != null)
                break;
            peerArrayId = rccgs.get(i).getPeerClusterId(arrayId);
        }
        Vector<RemoteCopy> remoteCopies = null;
            // Relationships are queried for both the device list and the group list, with this
            // array in the target role.
            remoteCopies = localCIMService.getRemoteCopies(arrayId,
                    Constant.ARRAY_ROLE_TARGET, deviceIds, groupIds);
        for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
            if (peerArrayId != null) {
                break;
            }
            peerArrayId = remoteCopies.get(i).getPeerClusterId(arrayId);
        }
        
        // Fails with code 12 when no peer was found, or when groups were requested without
        // preconfigured and isAllRemoteCopyInGroupReported returns false.
        if (peerArrayId == null 
            || !(preconfigured || groupIds.isEmpty() || isAllRemoteCopyInGroupReported(remoteCopies, deviceIds, groupIds))) {
            log.printDebug("Found at least one volume that in the reported group list, but not in the reported device list",
                    "Error", "execute"); 
            throw new SRAException(12,
                    "Missing device from Protection Plan.");    
        }
            
        // Flags from checkArrayStatus. When the flag at index 1 is false, every group and
        // relationship gets code 88888 and nothing is created.
        boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);
        RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
        
        // Every queried group is indexed by name, invalid ones included, so relationships can find
        // their group's state.
        for (int i = 0; rccgs != null && i < rccgs.size(); i++) {  
            RCConsistentGroup rccg = rccgs.get(i);
            mapNameRCGroup.put(rccg.getName(), rccg);
            if (!rccg.isValid()) {
               log.printDebug("Consistency group [" + rccg.getName() + 
                    "] invalid, ignore", "warn", "execute");
            } else if (!connectionStatus[1]) {
                rccg.setErrorCode(88888);
            }
        }
        
        // Volumes before any creation; each source volume is looked up here by relationship id.
        Map<String, Lun> mapLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        
        Vector<FlashCopy> toCreateFlashCopies = new Vector<FlashCopy>();
        Vector<String> fcDevIds = new Vector<String>();
        // Relationship id mapped to group name for grouped relationships that reach FlashCopy
        // setup.
        Map<String, String> mapFCGroup = new HashMap<String, String>();
        // One FC consistency group per RC group name. It is created on first use or, when
        // preconfigured, taken from existing flash copies, and deleted on rollback.
        Map<String, CIMObjectPath> mapRcFcGroup = new HashMap<String, CIMObjectPath>();
        // Counts relationships that reach FlashCopy setup; the later check needs at least this
        // many flash copies.
        int validRCCount = 0;
        for (int i = 0; remoteCopies != null && i < remoteCopies.size(); i++) {
            RemoteCopy remotecopy = remoteCopies.get(i);
            
            log.printDebug("Processing relationship [" 
                + remotecopy.getName() + "-" + remotecopy.getId() + "] ...",
                "info", "execute");
            
            if (!connectionStatus[1]) {
                remotecopy.setErrorCode(88888);
            	continue;
            }
            String grpName = mapDeviceGroup.get(remotecopy.getId());
            RCConsistentGroup rccg = null;
            // For a device requested inside a group, validity is made consistent both ways. An
            // invalid relationship invalidates a valid group and copies its code to the group. An
            // invalid group marks a valid relationship invalid with the group's code and name.
            if (grpName != null) {
            	rccg = mapNameRCGroup.get(grpName);
            	if (rccg.isValid() && !remotecopy.isValid()) {
            		rccg.setErrorCode(remotecopy.getErrorCode());
            		rccg.setValid(false);
            		log.printDebug("Remote Copy [" + remotecopy.getName() + " " + remotecopy.getId() +
            				"] is in consistency group [" + grpName + 
            				"], but remote copy is invalid, set consistency group invalid.", "Warn");
            	} else if(!rccg.isValid() && remotecopy.isValid()) {
            		log.printDebug("Remote Copy [" + remotecopy.getName() + " " + remotecopy.getId() +
            				"] is in consistency group [" + grpName + 
            				"], but the consistency group is invalid, set remote copy invalid.", "Warn");
            		remotecopy.setErrorCode(rccg.getErrorCode());
            		remotecopy.setValid(false);
            		remotecopy.setConsistencyGroupName(rccg.getName());
            	}
            }
            // A relationship not requested in a group, but reported by the array as grouped, is
            // tied to that group if the group was queried, using the same two-way rule. If that
            // group was not requested, the relationship is invalidated with code 17.
            if (remotecopy.isInConsistencyGroup() && grpName == null) {
            	grpName = remotecopy.getConsistencyGroupName();
            	rccg = mapNameRCGroup.get(grpName);
            	if (rccg != null){
            		mapDeviceGroup.put(remotecopy.getId(), grpName);
            		if (rccg.isValid() && !remotecopy.isValid()) {
                		rccg.setErrorCode(remotecopy.getErrorCode());
                		rccg.setValid(false);
                		log.printDebug("Remote Copy [" + remotecopy.getName() + " " + remotecopy.getId() +
                				"] is in consistency group [" + grpName + 
                				"], but remote copy is invalid, set consistency group invalid.", "Warn");
                	} else if(!rccg.isValid() && remotecopy.isValid()) {
                		remotecopy.setErrorCode(rccg.getErrorCode());
                		remotecopy.setValid(false);
                		remotecopy.setConsistencyGroupName(rccg.getName());
                		log.printDebug("Remote Copy [" + remotecopy.getName() + " " + remotecopy.getId() +
                				"] is in consistency group [" + grpName + 
                				"], but the consistency group is invalid, set remote copy invalid.", "Warn");
                	}
            	} else {
            		log.printDebug("Remote Copy [" + remotecopy.getName() + " " + remotecopy.getId() +
            				"] is in consistency group [" + grpName + 
            				"], but the consistency group is not input parameter.", "Warn");
            		remotecopy.setErrorCode(17);
            		remotecopy.setValid(false);
            	}
            } 
            
            // Invalid relationships are skipped for creation but still appear in the output with
            // their code.
            if (!remotecopy.isValid()) {
                log.printDebug("Remote copy [" + remotecopy.getName() + 
                    " " + remotecopy.getId() + "] invalid, ignore", "warn");
                continue;
            } 
            
            // Indexed by target device id, so a flash copy can later find its relationship through
            // its source device.
            mapTgtDevRC.put(remotecopy.getTargetLun().getDevid(), remotecopy);
            // Grouped relationships are collected per group name only while the group is valid. A
            // group missing from the map gives 77777; an invalid group copies its code and
            // validity onto the relationship.
            if (remotecopy.isInConsistencyGroup()) {
            	grpName = remotecopy.getConsistencyGroupName();
            	rccg = mapNameRCGroup.get(grpName);
            	if (rccg == null || !rccg.isValid()) {
            		if (rccg == null) {
            			remotecopy.setErrorCode(77777);
            			remotecopy.setValid(false);
            		} else {
            			remotecopy.setErrorCode(rccg.getErrorCode());
            			remotecopy.setValid(rccg.isValid());
            		}
            		continue;
            	}
            	Vector<RemoteCopy> vrcs = mapGroupRemoteCopies.get(grpName);
            	if (vrcs == null) {
            		vrcs = new Vector<RemoteCopy>();
            	}
            	vrcs.add(remotecopy);
            	mapGroupRemoteCopies.put(grpName, vrcs);
            }
            
            // A relationship already marked test-failovered in the status store gets 99999 on
            // itself and its group and is skipped, so repeating the command creates no second
            // copy.
            if(rcStatus.isTestFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP)) {
            	log.printDebug("Remote copy [" + remotecopy.getName() + 
                        " " + remotecopy.getId() + "] is already failovered, ignore", "warn");
            	remotecopy.setErrorCode(99999);
            	if (rccg != null) {
            		rccg.setErrorCode(99999);
            	}
            	continue;
            }
            
            if (remotecopy.isInConsistencyGroup()) {
                mapFCGroup.put(remotecopy.getId(), grpName);
            }
            
            // The access-group initiators of the target device are stored on the relationship for
            // the attach step.
            String[] initiators = mapDevInitiators.get(remotecopy.getTargetLun().getDevid());
            remotecopy.setInitiators(initiators);
            // The source is the local volume whose device id is the relationship id; the new
            // target gets its capacity and I/O group and is placed in testMdiskGroup.
            if (!preconfigured) {
                Lun srcLun = mapLuns.get(remotecopy.getId());
                Lun tgtLun = localCIMService.createVolume(srcLun.getCapacity().toString(), 
                        volType, testMdiskGroup, srcLun.getIogroup());
                // A failed create sets 99996 on the relationship and its group, and the
                // relationship is not counted in validRCCount.
                if (tgtLun == null) {
                    log.printDebug("Failed to create FC target volume "
                              + " for volume[" + srcLun + "]", "Warn");        
                    remotecopy.setErrorCode(99996);
                    if (rccg != null) {
                          rccg.setErrorCode(99996);
                    }
                    continue;
                }                 
                saveStatus(rcStatus, remotecopy.getTargetLun().getDevid(), tgtLun.getDevid(),
						tgtLun.getWWN(), RemoteCopyStatus.STATUS_CREATE_VOLUME);
                // Relationships in the same RC group share one FC consistency group, created on
                // first use.
                CIMObjectPath copFcGrp = null;
                if (remotecopy.isInConsistencyGroup()) {                           
                    copFcGrp = mapRcFcGroup.get(grpName);
                    if (copFcGrp == null) {
                        copFcGrp = localCIMService.createFCConsistGroup();
                        mapRcFcGroup.put(grpName, copFcGrp);
                    }
                }

                // A map that is not created shows up later as a shortfall against validRCCount.
                localCIMService.createFCMap(srcLun.getCimObjectPath(), 
                    tgtLun.getCimObjectPath(), copFcGrp, 0);
                // Remembered so a rollback can delete the new target volume.
                toCreateFlashCopies.add(new FlashCopy(null, null, srcLun, tgtLun));
                fcDevIds.add(tgtLun.getDevid());
            } else {
                // Preconfigured: the relationship's own device id is passed to getFlashCopies to
                // find existing maps.
                fcDevIds.add(remotecopy.getId());
            }
            validRCCount++;
        }

        if (validRCCount > 0) {
            // The volumes are queried again so that newly created targets resolve when flash
            // copies are fetched.
            mapLuns = localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);
        
            Vector<FlashCopy> flashcopies = null;
            if (preconfigured) {
                flashcopies = localCIMService.getFlashCopies(fcDevIds, mapLuns, true);
                // Removes each flash copy whose group membership disagrees with whether its source
                // device was requested in a group: the XOR is true for a grouped map on a
                // standalone device or a standalone map on a grouped device. The i-- keeps the
                // index on the element that shifted down; removing index 1 of [a,b,c] makes the
                // next pass read index 1, now c.
                for (int i = 0; !flashcopies.isEmpty() && i < flashcopies.size(); i++) {
                    FlashCopy fc = flashcopies.get(i);
                    if (preconfigured 
                        && (fc.isInConsistencyGroup() ^ mapDeviceGroup.containsKey(fc.getSourceLun().getDevid()))) {
                        flashcopies.remove(i);
                        i--;
                    } else {
                        // For a grouped device, this array's FlashCopyConfiguration may name an FC
                        // consistency group for the relationship's RC consistency id, and then
                        // only a map in that group is chosen. With no configured group, each map
                        // overwrites the previous choice, so the last one in the list wins.
                        String grpName = mapDeviceGroup.get(fc.getSourceLun().getDevid());
                        if (grpName != null) {
                        	FlashCopyConfiguration fcConfig = FlashCopyConfiguration.getInstance(arrayId);
                        	RemoteCopy rc = mapTgtDevRC.get(fc.getSourceLun().getDevid());
                        	String consistgrpId = rc.getRCConsistencyId();
                        	String specifiedConsistgrpId = fcConfig.getConsistGrpFCCGid(consistgrpId);
                        	if (specifiedConsistgrpId != null && !specifiedConsistgrpId.isEmpty()) {
                        		if (fc.getConsistencyGroupId().equalsIgnoreCase(specifiedConsistgrpId)) {
                        			// Logs only on the first match for a group, while the group
                        			// has no FC consistency group yet.
                        			if (mapRcFcGroup.get(grpName) == null) {
                        				log.printDebug("Specify the FC consistency group [" + fc.getConsistencyGroupId()
                    	                        + "]-[" + fc.getConsistencyGroupName() + "]"
                        	                    + " for RC consistency group [" + consistgrpId + "]-[" + grpName
                        	                    + "] successfully.", "info");
                        			}
                        			mapRcFcGroup.put(grpName, fc.getCopGroup());
                        			rc.setFlashcopy(fc);
                        		}
                        	} else {
	                            mapRcFcGroup.put(grpName, fc.getCopGroup());
	                            rc.setFlashcopy(fc);
                        	}
                        }
                    }
                }
            } else {
                flashcopies = localCIMService.getFlashCopies(fcDevIds, mapLuns, false);
            }
            // Fewer flash copies than counted relationships fails with code 13. Only the
            // non-preconfigured case rolls back, deleting in order the found maps, the created
            // target volumes, and then the new FC consistency groups.
            if (flashcopies.size() < validRCCount) {
                String msg = null;
                if (preconfigured) {
                    // The preconfigured message counts all queried relationships; the other
                    // message counts the maps that were meant to be created.
                    msg = "Need to find "
                    + remoteCopies.size()
                    + " flash copies, but only "
                    + flashcopies.size()
                    + " found, please check your configuration.";
                } else {
                    msg = "Need to create "
                        + toCreateFlashCopies.size()
                        + " flash copies, but only "
                        + flashcopies.size()
                        + " found, please check your configuration.";
                    
                    
                    for (int i = 0; i < flashcopies.size(); i++) {
                        localCIMService.deleteFlashCopy(
                                flashcopies.get(i).getCimObjectPath());
                    }
                    for (int i = 0; i < toCreateFlashCopies.size(); i++) {
                        localCIMService.deleteVolume(
                                toCreateFlashCopies.get(i).getTargetLun().getCimObjectPath());
                    }
                    Iterator<CIMObjectPath> icop = mapRcFcGroup.values().iterator();
                    while (icop.hasNext()) {        
                        localCIMService.deleteFlashCopy(icop.next());
                    }
                }
                log.printDebug(msg, "Error");
                throw new SRAException(13,
                        msg);
            }

            // Each flash copy is tied to its relationship through its source device. Without
            // preconfigured every copy is assigned. With preconfigured, only standalone
            // relationships are assigned here, honoring a configured map id when one is set and
            // otherwise letting the last map win.
            for (int i = 0; i < flashcopies.size(); i++) {
                FlashCopy fc = flashcopies.get(i);
                RemoteCopy remotecopy = mapTgtDevRC.get(fc.getSourceLun().getDevid());

                if(!preconfigured)
                	remotecopy.setFlashcopy(fc);
                else if(!remotecopy.isInConsistencyGroup()) {	
                	FlashCopyConfiguration fcConfig = FlashCopyConfiguration.getInstance(arrayId);
                	String specifiedFCid = fcConfig.getStandaloneFCid(remotecopy.getId());
                	if (specifiedFCid != null && !specifiedFCid.isEmpty()) {
                		if (fc.getId().equalsIgnoreCase(specifiedFCid)) {
                                remotecopy.setFlashcopy(fc);
                                log.printDebug("Specify flash copy ["
                                        + specifiedFCid + "] for remote copy ["
                                        + remotecopy.getId() + "] successfully.", "info");
                        }
                	} else {    
                			remotecopy.setFlashcopy(fc);
                	}
                }
            }

            // Each valid group starts its FC consistency group; a group without one gets code 15.
            for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
                RCConsistentGroup rccg = rccgs.get(i);
                if (rccg.isValid()) {
                    CIMObjectPath copGrp = mapRcFcGroup.get(rccg.getName()); 
                    if (copGrp == null) {
                        rccg.setErrorCode(15);
                        log.printDebug("No flash copy consistcy group found for remote copy consistency group [" 
                                + rccg.getName() + "]", "error");
                    } else {
                        log.printDebug("Restart FCCG: " 
                                + "[" + CIMService.getStringValue(copGrp, "InstanceID")
                                + "] for RCCG: [" + rccg.getName() + "]", "info");
                        
                        // stop the flash copy group before starting it.
                        if(preconfigured)
                        	rccg.setErrorCode(localCIMService.stopFlashCopy(copGrp));
                        // Prepare comes before start; each call's return is passed to
                        // setErrorCode.
                        rccg.setErrorCode(localCIMService.prepareFlashCopy(copGrp));
                        
                    	// Direction used when restarting the remote copy: true when the primary
                    	// index is 0.
                    	boolean dir = (rccg.getPrimary() == 0);
                        // For a cycling Global Mirror group with cimVersion below 6.4, the remote
                        // copy is stopped before the flash copy starts and restarted afterwards in
                        // the recorded direction.
                        if (rccg.isCyclingMode() && rccg.isGlobalMirror()
                                && CIMService.cimVersion < 6.4) {
                            rccg.setErrorCode(localCIMService.stopRemoteCopy(rccg
                                    .getCIMObjectPath(), false, true));
                        }
                        
                        rccg.setErrorCode(localCIMService.startFlashCopy(copGrp));
                        if (rccg.isCyclingMode() && rccg.isGlobalMirror()
                                && CIMService.cimVersion < 6.4) {
                            rccg.setErrorCode(localCIMService.startRemoteCopy(rccg
                                    .getCIMObjectPath(), dir, true));
                        }
                    }
                }
            }
            
            // Valid standalone relationships follow the same stop, prepare, start and remote-copy
            // stop/restart sequence as groups, with code 16 when no flash copy was assigned.
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy rc = remoteCopies.get(i);
                if (rc.isValid() && !rc.isInConsistencyGroup()) {
                    FlashCopy fc = rc.getFlashcopy();
                    if (fc == null) {
                        rc.setErrorCode(16);
                        log.printDebug("No flash copy found for remote copy ["
                                + rc.getId() + "]", "error");
                    } else {
                        CIMObjectPath copFc = rc.getFlashcopy().getCimObjectPath();
                        
                        // stop the flash copy before starting it.
                        if(preconfigured)
                        	rc.setErrorCode(localCIMService.stopFlashCopy(copFc));
                        rc.setErrorCode(localCIMService.prepareFlashCopy(copFc));
                        
                        boolean dir = (rc.getPrimary() == 0);
                        if (rc.isCyclingMode() && rc.isGlobalMirror()
                                && CIMService.cimVersion < 6.4) {
                            rc.setErrorCode(localCIMService.stopRemoteCopy(rc
                                    .getCIMObjectPath(), false, true));
                        }
                        
                        rc.setErrorCode(localCIMService.startFlashCopy(copFc));
                        if (rc.isCyclingMode() && rc.isGlobalMirror()
                                && CIMService.cimVersion < 6.4) {
                            rc.setErrorCode(localCIMService.startRemoteCopy(rc
                                    .getCIMObjectPath(), dir, true));
                        }
                    }
                }
            }
            
            // Waiting comes only after every start. Each valid relationship with a flash copy is
            // waited on, grouped ones included.
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy rc = remoteCopies.get(i);
                if (rc.isValid()) {
                    FlashCopy fc = rc.getFlashcopy();
                    if (fc != null) {
                        localCIMService.waitFCToCopy(fc.getCimObjectPath());
                    }
                }
            }
            
            // Only newly created targets are attached. When saveExportHost is set, initiators
            // saved under the WWN of the relationship's volume take precedence; otherwise the
            // stored access-group initiators are used. Code 38564 is accepted like 0, and any
            // other code is set on the relationship and its group.
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy rc = remoteCopies.get(i);
                if (rc.isValid()) {
                	if (!preconfigured) {
                        Vector<CIMArgument> outParam = new Vector<CIMArgument>();
                        int ret = -1;
                    	String[] initiators = null;
                        // The relationship's own volume, looked up by relationship id in the
                        // volumes queried after creation.
                        Lun m_lun = mapLuns.get(rc.getId());
                        boolean found_initiators = false;
                        if (saveExportHost) {
                        	initiators = rcStatus.getExportVolume(arrayId, m_lun.getWWN());
                        	if ((initiators != null) && (initiators.length > 0)) {
                        		found_initiators = true;
                        	}
                        }
                        if (!found_initiators) {
                        	initiators = rc.getInitiators();
                        }

                        log.printDebug("Attach device ["
                                + rc.getFlashcopy().getTargetLun() + "-"
                                + rc.getFlashcopy().getTargetLun().getWWN()
                                + "] ...", "info");
                        ret = localCIMService.attachVolume(
                                rc.getFlashcopy().getTargetLun().getWWN(), initiators, true, outParam);
                        if (ret != 0 && ret != 38564) {
                            log.printDebug("Attach device ["
                                    + rc.getFlashcopy().getTargetLun()
                                            .getWWN() + "] failed. Return error code: " + ret, "Error");
                            rc.setErrorCode(ret);
                            if (rc.isInConsistencyGroup()) {
                            	String grpName = rc.getConsistencyGroupName();
                            	RCConsistentGroup rccg = mapNameRCGroup.get(grpName);
                            	rccg.setErrorCode(ret);
                            } 
                        } else {
                            log.printDebug("Attach device ["
                                    + rc.getFlashcopy().getTargetLun().getWWN()
                                    + "] complete.", "info");
                        }
                    }
                    // Status is keyed by the relationship's target device id.
                    FlashCopy fc = rc.getFlashcopy();
                    if (fc != null) {
						saveStatus(rcStatus, rc.getTargetLun().getDevid(), rc.getFlashcopy().getTargetLun().getDevid(),
								rc.getFlashcopy().getTargetLun().getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
                    }
                }
            }
        }
        
        // The output document must already have a first child to receive the results.
        Element eResults = outDom.createElement("TestFailoverStartResults");
        outDom.getFirstChild().appendChild(eResults);
        
        if (rccgs != null && !rccgs.isEmpty()) {
            // Get TargetGroup status
            Element eGroups = outDom.createElement("TargetGroups");
            for (int i = 0; rccgs != null && i < rccgs.size(); i++) {
                RCConsistentGroup rccg = rccgs.get(i);
                Element eGroup = outDom.createElement("TargetGroup");
                eGroup.setAttribute("key", rccg.getId());
                eGroups.appendChild(eGroup);

                Element eSnapshot = null;
                // A valid group without relationships got no FC consistency group.
                if (rccg.isValid() && !mapGroupRemoteCopies.containsKey(rccg.getName())) {
                    rccg.setErrorCode(15);
                }
                // For a valid group, the Snapshot comes from the first member that has a flash
                // copy, and each member then adds a TargetDevice with its map id and target WWN.
                if (rccg.isValid()) {
                    Vector<RemoteCopy> vrcs = mapGroupRemoteCopies
                        .get(rccg.getName());
                    FlashCopy fc = null;
                    // Stops at the first non-null flash copy.
                    for (int j = 0; j < vrcs.size() && fc == null; j++) {
                        fc = vrcs.get(j).getFlashcopy();
                    }
					eSnapshot = createSnapshotElement(fc);
					// create sub entity for group devices
                    Element eDevices = outDom.createElement("TargetDevices");
                    for (int j = 0; j < vrcs.size(); j++) {
                        fc = vrcs.get(j).getFlashcopy();
                        //create element for devices
                        Element eDevice = outDom.createElement("TargetDevice");
                        eDevice.setAttribute("key", vrcs.get(j).getId());
                        //create the node for snapshot element 
                        Element eSnap = outDom.createElement("Snapshot");
                        eSnap.setAttribute("id", fc.getId());
                        /*sub entity for identity node							*/
                        Element eIdentity = outDom.createElement("Identity");
                        eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(fc.getTargetLun().getWWN())));
                        eSnap.appendChild(eIdentity);
                        eDevice.appendChild(eSnap);
                        eDevices.appendChild(eDevice);
                        Lun fcTargetLun = fc.getTargetLun();	    	          	                        
	                    saveStatus(rcStatus, fc.getSourceLun().getDevid(), fcTargetLun.getDevid(),
				    	          				fcTargetLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
                    }
       	          
                    eSnapshot.appendChild(eDevices);
                } else {
                    // An invalid group reports the group's error code.
                    eSnapshot = outDom.createElement("Error");
                    eSnapshot.setAttribute("code", Integer.toString(rccg.getErrorCode()));
                }
                eGroup.appendChild(eSnapshot);
            }
            if (eGroups.hasChildNodes()) {
                eResults.appendChild(eGroups);
            }
        }
        if (remoteCopies != null && !remoteCopies.isEmpty()) {
            // Get TargetDevice status
            Element eDevices = outDom.createElement("TargetDevices");
            // Grouped relationships only get their status saved here; standalone ones get a
            // TargetDevice entry.
            for (int i = 0; i < remoteCopies.size(); i++) {
                RemoteCopy remotecopy = remoteCopies.get(i);
                
                if (remotecopy.isInConsistencyGroup()) {
                    // already reported under TargetGroups
                	if (remotecopy.isValid() && remotecopy.getFlashcopy() != null) {
                		Lun fcTargetLun = remotecopy.getFlashcopy().getTargetLun();
                        saveStatus(rcStatus, remotecopy.getTargetLun().getDevid(), fcTargetLun.getDevid(),
    				    		fcTargetLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
                	} 
                	continue;
                }

                Element eDevice = outDom.createElement("TargetDevice");
                eDevice.setAttribute("key", remotecopy.getId());
                eDevices.appendChild(eDevice);

                Element eSnapshot = null;
                // A valid standalone relationship reports its flash copy's snapshot; any other
                // relationship reports its error code.
                if (remotecopy.isValid()) {
                    eSnapshot = createSnapshotElement(remotecopy.getFlashcopy());
                    Lun fcTargetLun = remotecopy.getFlashcopy().getTargetLun();
                    saveStatus(rcStatus, remotecopy.getTargetLun().getDevid(), fcTargetLun.getDevid(),
				    				fcTargetLun.getWWN(), RemoteCopyStatus.STATUS_TEST_FAILOVER);
                } else {

                    eSnapshot = outDom.createElement("Error");
                    eSnapshot.setAttribute("code", Integer.toString(remotecopy
                        .getErrorCode()));
                }
                eDevice.appendChild(eSnapshot);
            }
            if (eDevices.hasChildNodes()) {
                eResults.appendChild(eDevices);
            }
        }
	  log.printDebug("SRA Test Failover Completed.", "Info");	
	}
	
	/**
	 * Builds a Snapshot element for one flash copy. A grouped map is identified by its consistency
	 * group id and name; a standalone one by its own id and name, plus an Identity/Wwn for its
	 * target. The recovery point id is the snapshot id prefixed with snap-, and its time is the
	 * map's start time or, when that is null, the current time in the same format as the group
	 * output.
	 */
	private Element createSnapshotElement(FlashCopy fc){
	    
	    String name = fc.getConsistencyGroupName();
        String id = fc.getConsistencyGroupId();
        String time = fc.getStartTime();
        if(time == null)
        {
            SimpleDateFormat Dateformatter = new SimpleDateFormat ("yyyy-MM-dd");
            SimpleDateFormat Timeformatter = new SimpleDateFormat("HH:mm:ss.S");
            Date date = new Date();
            time = Dateformatter.format(date)+"T"+Timeformatter.format(date);
        }
        if(!fc.isInConsistencyGroup()){
            name = fc.getName();
            id = fc.getId();           
        }
		//create contents for snapshot attribute
		Element eSnapshot = outDom.createElement("Snapshot");
        eSnapshot.setAttribute("id", id);
        // the Identity element is present only if it is not a consistency group.
        if(!fc.isInConsistencyGroup()){
	        /*sub entity for identity node	*/
	        Element eIdentity = outDom.createElement("Identity");
	        eIdentity.appendChild(createElementWithText(outDom, "Wwn", formatUUID(fc.getTargetLun().getWWN())));
	        eSnapshot.appendChild(eIdentity);
		}
        //sub entity for Recovery Point
        Element eRecoveryPoint = outDom.createElement("RecoveryPoint");
        eRecoveryPoint.setAttribute("id", "snap-"+ id);
        eRecoveryPoint.appendChild(createElementWithText(outDom, "Name", name));
        eRecoveryPoint.appendChild(createElementWithText(outDom, "Time", time)); 
        eSnapshot.appendChild(eRecoveryPoint);
        if(fc.isInConsistencyGroup()){
        	log.printDebug("Created Snapshot Element for ConsistencyGroupName "+name, "Info", "createSnapshotElement");
        }
        else
        {
        	log.printDebug("Created Snapshot Element for flashcopy map "+name, "Info", "createSnapshotElement");
        }
        	
       return eSnapshot; 
	       
	  }
	
	/**
	 * Every status record is written as a relationship-type entry for this array, with the WWN
	 * passed through formatUUID, so callers pass raw WWNs.
	 */
	private void saveStatus(RemoteCopyStatus rcStatus, String rcDeviceId, String fcDeviceId, 
			String uuid, String status) {
  	   rcStatus.setTestFailovered(arrayId, rcDeviceId, fcDeviceId, formatUUID(uuid), 
  			   RemoteCopyStatus.TYPE_RELATIONSHIP, status);
	}
	
	/*
	 * Parse parameters from the input document.
	 */
	private void parseParameters(Document dom) throws XPathExpressionException {
		// All values are read relative to /Command/TestFailoverStartParameters; a string read of
		// an absent attribute or element yields an empty string.
		XPath xpath = XPathFactory.newInstance().newXPath();

		Node pfParam = (Node) xpath.evaluate("/Command/TestFailoverStartParameters",
				dom, XPathConstants.NODE);

		arrayId = (String) xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
	    log.printDebug("arrayId: [" + arrayId + "]", "verbose");
	    
	    // Access groups are read first because parseTargetDevices resolves each device's access
	    // group ids through mapAccessGroups.
	    NodeList nlAccessGroups = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", pfParam, XPathConstants.NODESET);
	    for (int i = 0; nlAccessGroups != null && i < nlAccessGroups.getLength(); i++){
	        Node nAG = nlAccessGroups.item(i);
	        String agId = (String) xpath.evaluate("@id", nAG, XPathConstants.STRING);
	        Vector<Initiator> initiators = new Vector<Initiator>();
	        NodeList nlInitiator = (NodeList)xpath.evaluate("Initiator", nAG, XPathConstants.NODESET);
	        for (int j = 0; nlInitiator != null && j < nlInitiator.getLength(); j++) {
	            Node nInitiator = nlInitiator.item(j);
	            String id = (String) xpath.evaluate("@id", nInitiator, XPathConstants.STRING);
	            String type = (String) xpath.evaluate("@type", nInitiator, XPathConstants.STRING);
	            initiators.add(new Initiator(type, id));
	        }
	        if (!initiators.isEmpty()) {
	        	mapAccessGroups.put(agId, initiators);
	        }
	    }
	    
	    // Devices under each TargetGroup are parsed with the group key, so they are recorded in
	    // mapDeviceGroup; the top-level TargetDevices are parsed afterwards with no group.
	    NodeList nlGroups = (NodeList)xpath.evaluate("TargetGroups/TargetGroup", pfParam, XPathConstants.NODESET);
	    for (int i = 0; nlGroups != null && i < nlGroups.getLength(); i++){
	        Node nGroup = nlGroups.item(i);               
	        String id = (String) xpath.evaluate("@key", nGroup, XPathConstants.STRING);
	        groupIds.add(id);  
	        log.printDebug("input consistency group: [" + id + "]", "verbose", "parseParameters");
	        parseTargetDevices(xpath, nGroup, id);
	    }
	       
	    parseTargetDevices(xpath, pfParam, null);
	    
	    // The raw AccessGroups, TargetDevices and TargetGroups nodes are handed to ctConfig and
	    // written to a file; any exception there is only logged, so parsing still completes.
	    try {
            ctConfig.setCommandName(commandName);
            ctConfig.setAccessGroups((Node)xpath.evaluate("AccessGroups", pfParam, XPathConstants.NODE));
            ctConfig.setTargetDevices((Node)xpath.evaluate("TargetDevices", pfParam, XPathConstants.NODE));
            ctConfig.setTargetGroups((Node)xpath.evaluate("TargetGroups", pfParam, XPathConstants.NODE));
            ctConfig.printToFile();        
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
	}
	

	/**
	 * Reads the TargetDevice children of parent and appends each key to deviceIds, recording its
	 * group when groupId is non-null. The initiator ids of all the device's access groups go into
	 * a set, so an initiator shared by two groups appears once and order is not kept. Access group
	 * ids missing from mapAccessGroups add nothing. Results go into both the returned map and
	 * mapDevInitiators, and a repeated key overwrites the earlier initiator array.
	 */
	private Map<String, String[]> parseTargetDevices(XPath xpath, Node parent, String groupId) 
		throws XPathExpressionException{
        NodeList nlDevices = (NodeList)xpath.evaluate("TargetDevices/TargetDevice", parent, XPathConstants.NODESET);
        Map<String, String[]> mapDevInitiator = new LinkedHashMap<String, String[]>();
        for (int i = 0; nlDevices != null && i < nlDevices.getLength(); i++){
            Node nDevice = nlDevices.item(i); 
            String devId = (String) xpath.evaluate("@key", nDevice, XPathConstants.STRING);
            deviceIds.add(devId);
            if (groupId != null) {
            	mapDeviceGroup.put(devId, groupId);
            }
            log.printDebug("input device: [" + devId + "]", "verbose");
            
            NodeList nlAGs = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", nDevice, XPathConstants.NODESET);
            Set<String> initiators = new HashSet<String>();
            for (int j = 0; nlAGs != null && j < nlAGs.getLength(); j++) {
                Node nAG = nlAGs.item(j);
                String agId = (String) xpath.evaluate("@id", nAG, XPathConstants.STRING);
                log.printDebug("input device: [" + devId + "] access group: [" + agId + "]", "verbose"
                	, "parseTargetDevices");
                Vector<Initiator> vis = mapAccessGroups.get(agId);
                for (int k = 0; vis != null && k < vis.size(); k++) {
                    initiators.add(vis.get(k).getId());
                }
            }
           
            // A device with no resolved access groups gets an empty array, not null.
            String[] si = initiators.toArray(new String[0]);
            mapDevInitiator.put(devId, si);
            mapDevInitiators.put(devId, si);
        }
        return mapDevInitiator;
	}

}
