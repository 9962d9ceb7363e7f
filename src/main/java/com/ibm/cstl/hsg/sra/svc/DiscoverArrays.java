/*
 * Answers a discover-arrays request by querying the local storage cluster over CIM and writing an
 * XML description of it and its peers into the output document. initialize must run first: it sets
 * up the base command with this module name and opens the CIM service for localStorageIP, which
 * execute then uses for every query. In replication mode the peers are the clusters partnered with
 * the local one. In active-active mode the local cluster is listed as its own peer when its
 * topology is stretched or hyperswap. The result is one Arrays/Array element holding Name, Model,
 * ReplicationSoftware and PeerArrays.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DiscoverArrays extends SRACommand {

	public static String modName = "DiscoverArrays";

	@Override
	public void initialize ( Document inputDom, Document outputDom )
		throws XPathExpressionException, FileNotFoundException,
		ParserConfigurationException, SAXException, IOException,
		SRAException {

        super.initialize( inputDom, outputDom, modName );
		localCIMService = getCIMService(localStorageIP);
		log.printDebug("DiscoverArray initialized", "info");
	}

	@Override
	public void execute ()
		throws SRAException {

		log.printDebug("Querying local array with Address [" + localStorageIP + "] ...", "info" );

		String peerArrayId = "";
		Element eResults;
		Element eArray;
		Element eName;
		Element ePeerArrays;
		Element ePeerArray;
		Element eModelVendor;
		Element eModelName;
		Element eModel;
		Element eSoftware;
		Element eSoftwareName;
		Element eSoftwareVersion;

		//get the cluster information of local array
		SVCCluster cluster = localCIMService.getSVCCluster();

		//the local array must be found
		if ( cluster == null) {
			log.printDebug("No array found: [" + localStorageIP + "]", "Error");
			// A missing local cluster ends discovery with error code 4 before any output element
			// is created.
			throw new SRAException(4, "Local array not found: [" + localStorageIP + "]");
		}

		log.printDebug("Query local array complete", "Info");

		Vector<SVCCluster> peerArrays = new Vector<SVCCluster>();
		// Outside active-active configuration the array's replication setup is checked first, and
		// the peers are the clusters partnered with the local cluster id.
		if (!(isActiveActiveConfig())) {
			//check the configuration for local_array
			checkArraySupported(localCIMService);

			//get the remote cluster information of peer arrays with local array's cluster Id
			log.printDebug("Querying remote cluster...", "info");
			peerArrays = localCIMService.getPeerClusters(cluster.getId());
			log.printDebug("Query remote cluster completed", "info");
		}
		else{ // active-active discover arrays
			// The topology string is compared without regard to case, and each supported topology
			// runs its own support check before the local cluster is added as its single peer.
			if (localCIMService.getClusterTopology().equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)) {

				checkStretchedArraySupported(localCIMService);

				peerArrays.add(cluster);
				log.printDebug("The array in stretched topology.","info");
			}
			else if (localCIMService.getClusterTopology().equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){

				checkHyperswapArraySupported(localCIMService);

				peerArrays.add(cluster);

				log.printDebug("The array is in hyperswap topology.","info");

			}
			else{
				//other type arrays are not supported, currently
				log.printDebug("The array is not in stretched or hyperswap topology.","error");
			}
		}


		// An active-active topology that is neither stretched nor hyperswap leaves the list empty,
		// so that case also ends here with error code 10. The null test guards the list returned
		// by getPeerClusters.
		if((peerArrays == null) || peerArrays.isEmpty()) {
			log.printDebug("No peer array found.", "Error");
			throw new SRAException(10,
					"No Peer array found.");
		}

        //use dom to form return value
		//read local cluster features
		(localCIMService).getClusterFeatures(cluster);

		//read pre-configure file if any
		if (preconfigured) {
			// The call only triggers loading of the flash copy configuration file. The instance is
			// a process-wide singleton, so only the first cluster id passed ever selects which
			// file is read.
			FlashCopyConfiguration.getInstance(cluster.getId());
		}
		eResults = outDom.createElement("Arrays");
		// The Arrays element goes under the first child of the output document, which must already
		// exist.
		outDom.getFirstChild().appendChild(eResults);

		eArray = outDom.createElement("Array");
		eArray.setAttribute("id", cluster.getId());
		eName = createElementWithText(outDom, "Name", cluster
				.getName());

		// Add Model and Vendor info
		// creating Array/Model element
		eModel = outDom.createElement("Model");
		eModelName = createElementWithText(outDom, "Name",
				Constant.SVC_MODEL_NAME);
		eModelVendor = createElementWithText(outDom, "Vendor",
				Constant.SVC_VENDOR);
		eModelVendor.setAttribute("stringId", Constant.SVC_VENDOR_ID);
		eModel.appendChild(eModelName);
		eModel.appendChild(eModelVendor);

		// Create the Replication Software details
		eSoftware = outDom.createElement("ReplicationSoftware");

		String rsName = Constant.REPLICATION_SOFTWARE_NAME;
		// The software name gets a suffix by enabled mirror type. With both enabled it becomes the
		// base name plus " Metro and Global Mirror"; with neither it stays the plain base name.
		if (cluster.isMetroMirrorEnabled()
				&& cluster.isGlobalMirrorEnabled()) {
			rsName = rsName + " Metro and Global Mirror";
		} else if (cluster.isGlobalMirrorEnabled()) {
			rsName = rsName + " Global Mirror";
		} else if (cluster.isMetroMirrorEnabled()) {
			rsName = rsName + " Metro Mirror";
		}

		eSoftwareName = createElementWithText(outDom, "Name", rsName);
		eSoftwareVersion = createElementWithText(outDom, "Version", cluster
				.getCodeLevel());
		eSoftware.appendChild(eSoftwareName);
		eSoftware.appendChild(eSoftwareVersion);

		ePeerArrays = outDom.createElement("PeerArrays");
		for (int i = 0; i < peerArrays.size(); i++) {
			peerArrayId = peerArrays.get(i).getId();
			ePeerArray = outDom.createElement("PeerArray");
			ePeerArray.setAttribute("id", peerArrayId);

			if(cluster.getId() == peerArrayId)
			{
					ePeerArray.setAttribute("stretchedStorage", "true");
			}
			ePeerArrays.appendChild(ePeerArray);
		}

		eArray.appendChild(eName);
		eArray.appendChild(eModel);
		eArray.appendChild(eSoftware);
		eArray.appendChild(ePeerArrays);
        eResults.appendChild(eArray);
        //now eResults is outDom.firstchild.lastchild
		log.printDebug("SRA DiscoverArray complete.", "Info");
	}
}
