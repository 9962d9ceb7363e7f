/*
 * Reverses replication for the requested consistency groups and devices, then writes a Success or
 * Error element for each group and device under a ReverseReplicationResults element in the output
 * DOM. initialize must run before execute: it calls the superclass setup and parses the command's
 * array ids, access groups, consistency groups and devices into instance fields. execute connects
 * to the local CIM service, reads the cluster topology and takes one of two paths. The
 * active-active path re-attaches volumes to initiators. The regular path reverses remote copy
 * relationships and consistency groups through the local service and clears records in the shared
 * RemoteCopyStatus singleton.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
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

public class ReverseReplication extends SRACommand {
  public static String modName = "ReverseReplication";
  /**
   * Consistency group ids, in input order. deviceIds collects device ids from the Devices element
   * inside each group and from the top-level Devices element, so a device listed in both places
   * appears twice.
   */
  private Vector<String> groupIds = new Vector<String>();
  private Vector<String> deviceIds = new Vector<String>();
  /**
   * Maps each device id to the initiator ids resolved from its access groups. If a device id is
   * parsed twice, the later entry replaces the earlier one.
   */
  private Map<String, String[]> mapDevInitiators = new LinkedHashMap<String, String[]>();
  /**
   * Maps an access group id to its initiators. Only groups with at least one Initiator element are
   * stored, and a repeated group id replaces the earlier entry.
   */
  private Map<String, Vector<Initiator>> mapAccessGroups = new HashMap<String, Vector<Initiator>>();

	public void initialize(Document inputDom, Document outDom) throws XPathExpressionException,
			FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException {

	  super.initialize(inputDom, outDom, modName);
	  
	  // Resets the id lists so a second initialize does not keep ids from an earlier command. The
	  // two maps are not reset here.
	  groupIds = new Vector<String>();
	  deviceIds = new Vector<String>();
	  
    parseParameters(inputDom);
    
    log.printDebug(modName + " initialized", "info");
	}
  
  public void execute() throws SRAException {
    // Stores the local service and its topology in fields. executeESC later compares topology to
    // decide how active-active LUNs are looked up.
    localCIMService = getCIMService(localStorageIP);
    topology = localCIMService.getClusterTopology();
    if (isActiveActiveConfig()) {
      executeESC();
    } else {
      executeRegularRC();
    }
  }  
  
  private void executeESC() throws SRAException {
    // Fails with code 4 before any volume is touched when the local service does not report
    // arrayId.
    if (!localCIMService.isArrayExists(arrayId)) {
      log.printDebug("Array not found: [" + arrayId + "]", "Error", "execute");
      throw new SRAException(4, "Array not found: [" + arrayId + "]");      
    }    
    
    RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();
    
    localCIMService.queryLunSHIDMap(true);
    Map<String, Lun> mapActiveActiveLuns = new HashMap<String, Lun>();
    // For a topology that is neither stretched nor HyperSwap the map stays empty, so every
    // requested device is reported with code 77777.
    if (topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {
      mapActiveActiveLuns = localCIMService.queryStretchedLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
    } else if (topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)) {
      mapActiveActiveLuns = GetHyperswapLuns(localCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID));
    }
    
    // The group-to-LUN map is built only when groups were requested. Otherwise it stays empty and
    // no group output is produced.
    Map<String, Vector<String>> mapGroupLunIds = new HashMap<String, Vector<String>>();
    if (!groupIds.isEmpty()) {
      mapGroupLunIds = GetLunIdsByGroup(mapActiveActiveLuns);
    }
    Map<String, Set<String>> initiators_id = null;
    Map<String, Set<String>> volumes_id = null;
    // initiators_id and volumes_id stay null unless saveExportHost is set, and get_Initiators is
    // only called under the same flag.
    if (saveExportHost) {
      initiators_id = localCIMService.queryInitiatorHostMap();
      volumes_id = localCIMService.queryLunHostMap(true);
    }
    
    // When saveExportHost is set, a device's initiators are the union of what get_Initiators
    // returns and what RemoteCopyStatus saved for the volume's WWN. If that union is empty, or the
    // flag is off, the initiators resolved from the input access groups are used instead; these
    // can be an empty array.
    for (String lunId : deviceIds) {
      if (mapActiveActiveLuns.containsKey(lunId)) {
        String[] initiators = null;				
        Lun m_lun = mapActiveActiveLuns.get(lunId);
        
        boolean found_initiators = false;
        Set<String> attached_initiators = null; 
        if (saveExportHost) {
          initiators = rcStatus.getExportVolume(arrayId, m_lun.getWWN()); 
          attached_initiators = get_Initiators(lunId, m_lun.getWWN(), initiators_id, volumes_id);
          if (initiators != null && initiators.length > 0) {
            attached_initiators .addAll(Arrays.asList(initiators));
          }        
          if (attached_initiators != null && attached_initiators.size() > 0) {
            found_initiators = true;
            initiators = attached_initiators.toArray(new String[0]);
          }
        }

        if (!found_initiators) {
          initiators = mapDevInitiators.get(lunId);
        }

        log.printDebug("Start to attach device [" + lunId + "-" + m_lun.getWWN() + "].", "info");
        // A return of 0 or 38564 takes the success branch. Any other value is stored on the LUN
        // and becomes its error code in the output below.
        int ret = localCIMService.attachVolume(m_lun.getWWN(), initiators, true, null);
        if (ret != 0 && ret != 38564) {
          m_lun.setErrorCode(ret);
        } else {
          // On success the stretched-failover record is always cleared. The saved export entry is
          // removed only when the initiators came from saved state.
          rcStatus.removeStretchedFailovered(arrayId, lunId);
          if (found_initiators) {
            rcStatus.removeExportVolume(arrayId, m_lun.getWWN());
          }
        }        
      } else {
        log.printDebug("device [" + lunId + "] not found or it is not an active-active device.", "Error", "execute");
      }
    }		
		
    Element eResults = outDom.createElement("ReverseReplicationResults");
    // Results hang off the first child of outDom, so that node must already exist when execute
    // runs.
    outDom.getFirstChild().appendChild(eResults);
    
    // consistency groups
    if (null != groupIds && !groupIds.isEmpty()) {
      Element eGroups = outDom.createElement("ConsistencyGroups");
      for (int i = 0; null != groupIds && i < groupIds.size(); ++i) {
        String m_groupid = groupIds.get(i);
        Element eGroup = outDom.createElement("ConsistencyGroup");
        eGroup.setAttribute("id", m_groupid);
        eGroups.appendChild(eGroup);
        
        Element eStatus = null;
        int errorCode = 0;
        // A group takes the first non-zero error among its LUNs, in map order. For example, LUN
        // errors 0, 5, 9 give Error code 5, and all zeros give Success. A group missing from the
        // map gets code 77777.
        if (null != mapGroupLunIds.get(m_groupid)) {
          Vector<String> lunIds = mapGroupLunIds.get(m_groupid);
          
          // if one of device's reverse actual failed then,all devices are failed.
          for (int j = 0; null != lunIds && j < lunIds.size(); ++j) {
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

    // devices
    Element eDevices = outDom.createElement("Devices");
    for (String lunId : deviceIds) {
      Element eDevice = outDom.createElement("Device");
      eDevice.setAttribute("id", lunId);
      eDevices.appendChild(eDevice);
      
      Element eStatus = null;
      if (mapActiveActiveLuns.containsKey(lunId)) {
        Lun m_lun = mapActiveActiveLuns.get(lunId);
        
        // A LUN with a non-empty RC group id is taken back out of the Devices list right after
        // being added, so no status is written for it.
        if (null != m_lun.getRCGroupId() && !m_lun.getRCGroupId().isEmpty()) {
          eDevices.removeChild(eDevice);
          continue;          
        }
        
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
    // Devices is attached only when at least one Device element survived.
    if (eDevices.hasChildNodes()) {
      eResults.appendChild(eDevices);
    }
    
    log.printDebug("SRA " + modName + " Complete.", "info");        
  }

  private void executeRegularRC() throws SRAException {		
    // connectionStatus[1] gates every reverse on this path. When it is false, groups and
    // relationships only receive error code 88888 and nothing is changed on the array.
    boolean[] connectionStatus = checkArrayStatus(arrayId, peerArrayId);

  	Vector<SVCCluster> remoteArrays = localCIMService.getPeerClusters(arrayId);
  	boolean remoteCIMServiceUp = false;
  	SVCCluster ra = null;

  	// Tries each peer cluster whose id matches peerArrayId, at its IP on port 5989. The loop does
  	// not stop at the first match, so a later matching cluster that connects replaces
  	// remoteCIMService.
  	for (int i = 0; i < remoteArrays.size(); ++i) {
  		ra = remoteArrays.get(i);
  		if (ra.getId().equalsIgnoreCase(peerArrayId)) {
  			try {
  				remoteCIMService = getCIMService(ra.getIP() + ":5989");
  				log.printDebug("Successfully connect to the remote CIM: [" +
        ra.getIP() + ":5989" + "].", "info");
  				remoteCIMServiceUp = true;
  			} catch (Exception e) {
  				log.printDebug("Cannot connect to the remote CIM: [" +
          ra.getIP() + ":5989" + "].", "Warn");
  			}
  		}
  	}

  	// Fallback: connect to peerStorageIP and accept it only if that service's cluster id equals
  	// peerArrayId. If this also fails, the command ends with code 10.
  	if (!remoteCIMServiceUp) {
  		try {
  			remoteCIMService = getCIMService(peerStorageIP);
  			SVCCluster cluster = remoteCIMService.getSVCCluster();
  			if (cluster != null && cluster.getId().equalsIgnoreCase(peerArrayId)) {
  				remoteCIMServiceUp = true;
  				log.printDebug("Successfully connect to the remote CIM: [" + peerStorageIP + "].", "info");
  			}
  		} catch (Exception e) {
  			log.printDebug("Cannot connect to the remote CIM: [" +
        peerArrayId + "].", "Warn");
  		}

  		if (!remoteCIMServiceUp) {
  			throw new SRAException(10, "The remote array [" + peerArrayId
        + "] is not found, please check storage status");
  		}
  	}

    Vector<RCConsistentGroup> rccgs = null;
    if (!groupIds.isEmpty()) {
      // rccgs stays null when no groups were requested, which is why the loops below check for
      // null.
      rccgs = localCIMService.getRCConsistentGroups(arrayId, Constant.ARRAY_ROLE_NONE, groupIds);
    }

  	Vector<RemoteCopy> remoteCopies = null;
    // Relationships are looked up by both device ids and group ids. An empty result ends the
    // command with code 13 before any change is made.
    remoteCopies = localCIMService.getRemoteCopies(arrayId, Constant.ARRAY_ROLE_NONE, deviceIds, groupIds);

  	if (remoteCopies.isEmpty()) {
  		throw new SRAException(13, "No remote copies found to reverse replication, please check storage status");
  	} 		

  	int ret = 0;
    RemoteCopyStatus rcStatus = RemoteCopyStatus.getInstance();

	  for (int i = 0; rccgs != null && i < rccgs.size(); ++i) {
		  RCConsistentGroup rccg = rccgs.get(i);
      log.printDebug("Processing consistency group [" + rccg.getName() + "] ...", "info");
      if (!rccg.isValid()) {
        log.printDebug("Consistency group [" + rccg.getName() + "] invalid, ignore", "warn");
        continue;
      }
      
      if (!connectionStatus[1]) {
        rccg.setErrorCode(88888);
			  continue;
      } else {
				log.printDebug("Reversing consistency group [" + rccg.getName() + "] ...", "Info");

  			// The cycling mode saved in RemoteCopyStatus is passed so reverseReplication can
  			// re-enable cycling even if it is currently off.
  			ret = reverseReplication(rccg, rcStatus.isCyclingMode(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP));

  			if (ret != 0) {
  				log.printDebug("Reverse replication failed: [" + rccg.getName() + "] " + ret, "Error");
  				rccg.setErrorCode(ret);				
  			} else {
  				log.printDebug("Reverse consistency group [" + rccg.getName() + "] complete", "info");
  			}
        
        // The group's failover record is removed whether the reverse succeeded or failed. A
        // standalone relationship loses its record only on success.
        rcStatus.removeFailovered(arrayId, rccg.getName(), RemoteCopyStatus.TYPE_CONSISTENCY_GROUP);
      }
	  }

    // Remote volumes keyed by device id, used below to find the WWN of each relationship's peer
    // LUN to detach.
    remoteCIMService.queryLunSHIDMap(true);
    Map<String, Lun> mapLunId = remoteCIMService.queryVolumes(Constant.LUNMAP_KEY_DEVID);

  	for (int i = 0; remoteCopies != null && i < remoteCopies.size(); ++i) {
  		RemoteCopy remotecopy = remoteCopies.get(i);
      log.printDebug("Processing relationship [" + remotecopy.getName() + "-" + remotecopy.getId() + "] ...", "info");
      if (!remotecopy.isValid()) {
        log.printDebug("relationship [" + remotecopy.getName() + "-" + remotecopy.getId() + "] invalid, ignore", "warn");
        continue;
      }
      
      if (!connectionStatus[1]) {
        remotecopy.setErrorCode(88888);
			  continue;
      } else {
        // A relationship inside a consistency group was already reversed with its group, so here
        // only its failover record is cleared.
        if (!remotecopy.isInConsistencyGroup()) {
  			  log.printDebug("Reversing remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "]...", "info");
  			  ret = reverseReplication(remotecopy, rcStatus.isCyclingMode(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP));

  			  if (ret != 0) {
  				  log.printDebug("Reverse remote copy failed: [" + remotecopy.getId() + "] " + ret, "Error");
            remotecopy.setErrorCode(ret);				
  			  } else {
  				  log.printDebug("Reverse remote copy [" + remotecopy.getName() + "-" + remotecopy.getId() + "] complete.", "info");
              rcStatus.removeFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
        }
        } else {
          rcStatus.removeFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
        }

        // Unless preconfigured is set, the peer LUN is detached from hosts on the remote array.
        // This needs the peer device id to be present in mapLunId.
        if (!preconfigured) {
          String rdevid = remotecopy.getPeerLun(arrayId).getDevid();
          log.printDebug("Detaching device [" + rdevid + "] from peer host ...", "info");
          remoteCIMService.attachVolume(mapLunId.get(rdevid).getWWN(), null, false, null);
          log.printDebug("Detach device [" + rdevid + "] from host complete.", "info");
        }
      }
  	}		

  	Element eResults = outDom.createElement("ReverseReplicationResults");
  	outDom.getFirstChild().appendChild(eResults);
  
    // consistency groups
    if (null != rccgs && !rccgs.isEmpty()) {
      Element eGroups = outDom.createElement("ConsistencyGroups");
      for (int i = 0; null != rccgs && i < rccgs.size(); ++i) {
    	  RCConsistentGroup rccg = rccgs.get(i);
    	  Element eGroup = outDom.createElement("ConsistencyGroup");
    	  eGroup.setAttribute("id", rccg.getId());
    	  eGroups.appendChild(eGroup);
    	  
    	  Element eStatus = null;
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
  
  	if (null != remoteCopies && !remoteCopies.isEmpty()) {
      Element eDevices = outDom.createElement("Devices");
      for (int i = 0; i < remoteCopies.size(); ++i) {
        RemoteCopy remotecopy = remoteCopies.get(i);
        // Only relationships outside a consistency group become Device elements, and they are
        // keyed by relationship id, not by the input device id.
        if (!remotecopy.isInConsistencyGroup()) {
          Element eDevice = outDom.createElement("Device");
          eDevice.setAttribute("id", remotecopy.getId());
          eDevices.appendChild(eDevice);

          Element eStatus = null;
          if (remotecopy.isValid()) {
         	  eStatus = outDom.createElement("Success");
            rcStatus.removeFailovered(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
            rcStatus.removeCyclingMode(arrayId, remotecopy.getId(), RemoteCopyStatus.TYPE_RELATIONSHIP);
          } else {
            eStatus = outDom.createElement("Error");
            eStatus.setAttribute("code", Integer.toString(remotecopy.getErrorCode()));
          }
     	    eDevice.appendChild(eStatus);	
        }
      }
      if (eDevices.hasChildNodes()) {
        eResults.appendChild(eDevices);
  	  }		
    }
  }

  /**
   * Access groups must be parsed before any devices, because parseTargetDevices resolves a
   * device's access group ids through mapAccessGroups.
   */
  private void parseParameters(Document dom) throws XPathExpressionException {
    XPath xpath = XPathFactory.newInstance().newXPath();
    Node pfParam = (Node)xpath.evaluate("/Command/ReverseReplicationParameters", dom, XPathConstants.NODE);
    arrayId = (String)xpath.evaluate("ArrayId", pfParam, XPathConstants.STRING);
    log.printDebug("input arrayId: [" + arrayId + "]", "verbose", "parseParameters");

    peerArrayId = (String)xpath.evaluate("PeerArrayId", pfParam, XPathConstants.STRING);
    log.printDebug("input PeerArrayId: [" + peerArrayId + "]", "verbose", "parseParameters");

    NodeList nlAccessGroups = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", pfParam, XPathConstants.NODESET);
    for (int i = 0; null != nlAccessGroups && i < nlAccessGroups.getLength(); ++i) {
      Node nAG = nlAccessGroups.item(i);
      String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);    
      Vector<Initiator> initiators = new Vector<Initiator>();
      NodeList nlInitiator = (NodeList)xpath.evaluate("Initiator", nAG, XPathConstants.NODESET);
      for (int j = 0; null != nlInitiator && j < nlInitiator.getLength(); ++j) {
         Node nInitiator = nlInitiator.item(j);
         String id = (String)xpath.evaluate("@id", nInitiator, XPathConstants.STRING);
         String type = (String)xpath.evaluate("@type", nInitiator, XPathConstants.STRING);
         initiators.add(new Initiator(type, id));
      }
      if (!initiators.isEmpty()) {
        mapAccessGroups.put(agId, initiators);
      }
    }
  
    // Each consistency group's nested devices are parsed too, so their ids land in deviceIds
    // alongside the top-level devices.
    NodeList nlGroups = (NodeList)xpath.evaluate("ConsistencyGroups/ConsistencyGroup", pfParam, XPathConstants.NODESET);
    for (int i = 0; null != nlGroups && i < nlGroups.getLength(); ++i) {
      Node nGroup = nlGroups.item(i);
      String id = (String)xpath.evaluate("@id", nGroup, XPathConstants.STRING);
      groupIds.add(id);
      log.printDebug("input consistency group: [" + id + "]", "verbose", "parseParameters");

      parseTargetDevices(xpath, nGroup, id);
    }
  
    parseTargetDevices(xpath, pfParam, null);
  }

  /**
   * For each Devices/Device under parent, collects the ids of the initiators in every access group
   * the device references. Unknown access group ids add nothing. The ids go into a set, so an
   * initiator shared by two groups is kept once.
   */
  private Map<String, String[]> parseTargetDevices(XPath xpath, Node parent, String groupId) throws XPathExpressionException {
    NodeList nlDevices = (NodeList)xpath.evaluate("Devices/Device", parent, XPathConstants.NODESET);
    Map<String, String[]> mapDevInitiator = new LinkedHashMap<String, String[]>();
    for (int i = 0; null != nlDevices && i < nlDevices.getLength(); ++i) {
      Node nDevice = nlDevices.item(i);
      String devId = (String)xpath.evaluate("@id", nDevice, XPathConstants.STRING);
      deviceIds.add(devId);
      log.printDebug("input device: [" + devId + "]", "verbose");
  	  
      NodeList nlAGs = (NodeList)xpath.evaluate("AccessGroups/AccessGroup", nDevice, XPathConstants.NODESET);
  	  Set<String> initiators = new HashSet<String>();
      for (int j = 0; null != nlAGs && j < nlAGs.getLength(); ++j) {
  		  Node nAG = nlAGs.item(j);
        String agId = (String)xpath.evaluate("@id", nAG, XPathConstants.STRING);
        log.printDebug("input device: [" + devId + "] access group: [" + agId + "]", "verbose", "parseTargetDevices");
  		  Vector<Initiator> vis = mapAccessGroups.get(agId);
  		  for (int k = 0; null != vis && k < vis.size(); ++k) {
  			  initiators.add(vis.get(k).getId());
  		  }
      }
      // Example: a device referencing AG1 {i1, i2} and AG2 {i2, i3} gets {i1, i2, i3}. The array
      // order is not fixed because the ids come from a HashSet.
      String[] si = initiators.toArray(new String[0]);
  	  mapDevInitiator.put(devId, si);
  	  mapDevInitiators.put(devId, si);		
    }
    return mapDevInitiator;
  }		

  /**
   * Returns 0 on success, or the first failing CIM return code that survives the overwrites below.
   * The direction is 0 when the local array is the master cluster and 1 otherwise, and it is
   * compared with getPrimary to decide whether a switch is needed.
   */
  private int reverseReplication(IRemoteCopy remotecopy, boolean savedCyclingMode)
  {
    CIMObjectPath cop = remotecopy.getCIMObjectPath();
    int direction = 1;
    if (remotecopy.getMasterClusterId().equalsIgnoreCase(arrayId)) {
      direction = 0;
    }

    // 0 no action; 1 enable; 2 disable then re-enable; 3 stop, disable then re-enable
    int cyclingAction = 0;
    // A saved cycling mode gives 1, and current cycling mode overrides it with 2; both apply only
    // to Global Mirror. For example, a cycling Global Mirror relationship in
    // consistent-synchronized state moves from 2 to 3: stop, disable cycling, start, then
    // re-enable.
    if (savedCyclingMode && remotecopy.isGlobalMirror()) {
        cyclingAction = 1;
    }
    if (remotecopy.isCyclingMode() && remotecopy.isGlobalMirror()) {
      cyclingAction = 2;
    }
    
    int rcstate = remotecopy.getNativeState();
    if (cyclingAction == 2 &&
      (rcstate != Constant.RC_STATE_CONSISTENT_STOPPED && rcstate != Constant.RC_STATE_IDLING && rcstate != Constant.RC_STATE_INCONSISTENT_STOPPED)) { // any other state needs a stop first
        cyclingAction = 3;
    }

    int ret = 0;
    // A failed stop is only logged. ret is then overwritten by changeCyclingModeOnly and later by
    // the start, so neither result reaches the caller.
    if (cyclingAction > 1) {
      if (cyclingAction > 2) {
        ret = localCIMService.stopRemoteCopy(cop, false, false);
        if (ret != 0) {
          log.printDebug("Stop relationship Failed: " + ret, "Warn");
        }
      }
      ret = localCIMService.changeCyclingModeOnly(cop, false);
    }

    // set direction
    Boolean dir = direction == 0 ? true : false;
    // When the current primary differs from the wanted direction, a consistent synchronized or
    // stopped relationship is switched, and a copying one is stopped. In any other state neither
    // happens. The switch result is overwritten by the start below.
    if (remotecopy.getPrimary() != direction) {
      int state = remotecopy.getNativeState();
      if (state == Constant.RC_STATE_CONSISTENT_SYNCHRONIZED || state == Constant.RC_STATE_CONSISTENT_STOPPED) {
        ret = localCIMService.switchRemoteCopy(cop);
      } else if (state == Constant.RC_STATE_CONSISTENT_COPYING || state == Constant.RC_STATE_INCONSISTENT_COPYING){
        localCIMService.stopRemoteCopy(cop, false, false);
      }
    }

    ret = localCIMService.startRemoteCopy(cop, dir, true);

    // retry the start once when it returned 39115
    if (ret == 39115) {
      ret = localCIMService.startRemoteCopy(cop, dir, true);
    }

    // When cycling is re-enabled, a failed start stays the result; otherwise the enableCyclingMode
    // result is returned.
    if (cyclingAction > 0) {
      int cyclingRet = localCIMService.enableCyclingMode(cop, true, true);
      if (cyclingRet != 0) {
        log.printDebug("Enable consistency group cycling mode failed: [" + cop + "] " + cyclingRet, "Warn", "reverseReplication");
        if (ret == 0)
          ret = cyclingRet;
      }
    }
    return ret;
  }	
}
