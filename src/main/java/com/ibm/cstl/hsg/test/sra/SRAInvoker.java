/*
 * Drives a storage replication adapter through a sequence of commands: it writes each command's
 * input XML under INPUT_PATH, runs the command, and reads the output XML the command leaves
 * behind. createCommonInputXml builds the shared Command header and also sets the outputFile and
 * statusFile fields, which the parse methods later read, so each parse must follow the command
 * whose header set them. discoverArray comes first; it stores the local array id and name, which
 * then fill the ArrayId parameter and the file names of discoverDevices, prepareFailover and
 * failover. The peer array id and the access-group initiator maps are set through setters
 * beforehand, and failover sends the maps only when dynamic access is requested. discoverArray
 * hands its input file to SRARunner, while the other commands pipe theirs into an external Perl
 * script through runCommand.
 */
package com.ibm.cstl.hsg.test.sra;

import com.ibm.cstl.hsg.sra.svc.IBMLogger;
import com.ibm.cstl.hsg.sra.svc.SRAException;
import com.ibm.cstl.hsg.sra.svc.SRARunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class SRAInvoker {

	/**
	 * Folder for every input, output and status file, and the log directory named in each command
	 * header.
	 */
	public static final String INPUT_PATH = "C:\\SRA2-XML\\";
	public static final String CMD_DISCOVER_ARRAYS = "discoverArrays";
	public static final String CMD_DISCOVER_DEVICES = "discoverDevices";
	public static final String CMD_PREPARE_FAILOVER = "prepareFailover";
	public static final String CMD_FAILOVER = "failover";

	/**
	 * Connection settings fixed at construction and copied into the Connections block of every
	 * command header.
	 */
	private String protectionIP = null;
	private String recoveryIP = null;
	private String userName = null;
	private String password = null;
	private String logLevel = "verbose";
	
	/**
	 * Set by createCommonInputXml on each command and read by the parse methods, so they read the
	 * result of the last header built.
	 */
	private String outputFile = null;
	private String statusFile = null;
	/**
	 * Stays null until discoverArray runs; while it is null, file names use the generic form
	 * without array id or name.
	 */
	private String arrayId = null;
	
	/**
	 * Access group name mapped to its initiator ids; TreeMap keeps the groups in name order in the
	 * generated XML.
	 */
	private Map<String, String[]> mapFcInitiators = new TreeMap<String, String[]>();
	private Map<String, String[]> mapIscsiInitiators = new TreeMap<String, String[]>();
	
	private String arrayName = null;
	
	/**
	 * Sent as PeerArrayId by discoverDevices; set through setPeerArrayId or setPeerArrayInfo.
	 */
	private String peerArrayId = null;
	public void setPeerArrayName(String peerArrayName) {
		this.peerArrayName = peerArrayName;
	}

	private String peerArrayName = null;
	private static final File TEST_FOLDER = new File("C:\\SVCSRA2.1-TEST\\");
	/**
	 * A null environment lets the child process inherit this process's environment, and
	 * TEST_FOLDER above is its working directory.
	 */
	private static final String[] ENV_VAR = null;
	

	public SRAInvoker(String protectionIP, String recoveryIP, String userName, String password){
		this.protectionIP = protectionIP;
		this.recoveryIP = recoveryIP;
		this.userName = userName;
		this.password = password;
	}
	

	/**
	 * Returns a new document whose Command root holds Name, OutputFile, StatusFile, LogLevel,
	 * LogDirectory and one Connections block; callers append their parameter element to the root
	 * afterwards.
	 */
	public Document createCommonInputXml(String cmdName) throws ParserConfigurationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document outDom = db.newDocument();
		Element eroot = outDom.createElement("Command");
		eroot.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		outDom.appendChild(eroot);
		
		// Example: before discovery, cmdName "failover" gives "failover--output.xml"; once arrayId
		// is "7" it gives "failover-7-output.xml".
		outputFile = INPUT_PATH + cmdName+"--output.xml";
		statusFile = INPUT_PATH + cmdName+"--status.xml";
		if( arrayId != null ){
			outputFile = INPUT_PATH + cmdName + "-" + arrayId + "-" + "output.xml";
			statusFile = INPUT_PATH + cmdName + "-" + arrayId + "-"+"status.xml";
		}
		
		Element eCmdName =createElementWithText(outDom, "Name", cmdName);
		eroot.appendChild(eCmdName);
		Element eOutFile= createElementWithText(outDom, "OutputFile", outputFile);
		eroot.appendChild(eOutFile);
		Element eStatusFile= createElementWithText(outDom, "StatusFile", statusFile);
		eroot.appendChild(eStatusFile);
		Element eLogLevel= createElementWithText(outDom, "LogLevel", logLevel);
		eroot.appendChild(eLogLevel);
		Element eLogPath= createElementWithText(outDom, "LogDirectory", INPUT_PATH);
		eroot.appendChild(eLogPath);

		eroot.appendChild(eCmdName);
		eroot.appendChild(eOutFile);
		eroot.appendChild(eStatusFile);
		eroot.appendChild(eLogLevel);
		eroot.appendChild(eLogPath);

		// One "primary" connection carries both addresses, the protection side as spA and the
		// recovery side as spB.
		Element eConnections= outDom.createElement("Connections");
		Element eConnection= outDom.createElement("Connection");
		eConnection.setAttribute("id", "primary");
		Element eAddresses = outDom.createElement("Addresses");

		Element eAddressA = createElementWithText(outDom, "Address", protectionIP);
		eAddressA.setAttribute("id", "spA");
		Element eAddressB = createElementWithText(outDom, "Address", recoveryIP);
		eAddressB.setAttribute("id", "spB");
		eAddresses.appendChild(eAddressA);
		eAddresses.appendChild(eAddressB);
		
		Element eUserName = createElementWithText(outDom, "Username", userName);
		Element ePassword = createElementWithText(outDom, "Password", password);
		
		eConnection.appendChild(eAddresses);
		eConnection.appendChild(eUserName);
		eConnection.appendChild(ePassword);

		eConnections.appendChild(eConnection);		
		eroot.appendChild(eConnections);
		
		return outDom;
	}

	public Vector<String> discoverArray() throws ParserConfigurationException, IOException, InterruptedException, XPathExpressionException, SAXException, SRAException{
		// The input file name has no array part, because the array is not known until this command
		// has run.
		String inputFile = INPUT_PATH + "discoverArrays-input.xml";
		
		Document dom = createCommonInputXml(CMD_DISCOVER_ARRAYS);
		
		writeResponseXML(dom, inputFile);
		// Runs the command in process from its input file; the output lands at the outputFile path
		// set just above.
		SRARunner.execute(inputFile);
		
		Vector<String> arrayIds = parseDiscoverArrayResult();
		System.out.println("Local Array Ids: "+ arrayIds.toString());
		// parseDiscoverArrayResult always returns three entries, so indexes 0 and 1 exist; they
		// become the id and name used by later commands.
		arrayId = arrayIds.get(0);
		arrayName = arrayIds.get(1);
		File f = new File(outputFile);
		// Inserts the array name before the last dash. Example: "discoverArrays--output.xml" with
		// name "A1" becomes "discoverArrays--A1-output.xml". The outputFile field keeps the old
		// path.
		String newFileName = outputFile.substring(0, outputFile.lastIndexOf('-'))+"-"+arrayName+outputFile.substring(outputFile.lastIndexOf('-'));
		f.renameTo(new File(newFileName));
		
		return arrayIds;
	}

	/**
	 * Returns the four vectors from parseDiscoverDevicesResult: source groups, target groups,
	 * source devices, target devices.
	 */
	public Vector<?>[] discoverDevices() throws ParserConfigurationException, IOException, InterruptedException, XPathExpressionException, SAXException{
		Document dom = createCommonInputXml(CMD_DISCOVER_DEVICES);

		Element eParameters = dom.createElement("DiscoverDevicesParameters");
		eParameters.appendChild(createElementWithText(dom , "ArrayId", arrayId));
		// The peer array id must be set beforehand for this element to carry it.
		eParameters.appendChild(createElementWithText(dom , "PeerArrayId", peerArrayId));
		
		dom.getFirstChild().appendChild(eParameters);
		
		String inputFile = INPUT_PATH + "discoverDevices-input.xml";
		// Once discovery has run, the name takes the form discoverDevices-<name>-<id>-input.xml.
		if( arrayId != null ){
			inputFile = INPUT_PATH + CMD_DISCOVER_DEVICES + "-"+arrayName+ "-" + arrayId + "-" + "input.xml";
		}

		writeResponseXML(dom, inputFile);
		
		// Pipes the input file to the Perl script; the result is then read from outputFile, which
		// the header above set.
		runPerlCommand(inputFile);
		
		
		return  parseDiscoverDevicesResult();
	}
	
	/**
	 * Lists each given source group and device by id under PrepareFailoverParameters, runs the
	 * command and prints each item's outcome; it returns null, so results are only printed.
	 */
	public Vector<?> prepareFailover( Vector<ConsistGroup> sourceGroups, Vector<Device> sourceDevices)
				throws ParserConfigurationException, IOException, InterruptedException, XPathExpressionException, SAXException, SRAException{

		Document dom = createCommonInputXml(CMD_PREPARE_FAILOVER);

		Element eParameters = dom.createElement("PrepareFailoverParameters");
		eParameters.appendChild(createElementWithText(dom , "ArrayId", arrayId));
		
		Element eGroups = dom.createElement("ConsistencyGroups");
		// A null vector is treated as empty; the wrapper is added only when it holds at least one
		// group.
		for( int i=0; sourceGroups != null && i<sourceGroups.size(); i++){
			Element eGroup = dom.createElement("ConsistencyGroup");
			eGroup.setAttribute("id", sourceGroups.get(i).getId());
			eGroups.appendChild(eGroup);
		}
		if( eGroups.hasChildNodes() ){
			eParameters.appendChild(eGroups);
		}

		Element eDevices = dom.createElement("SourceDevices");
		for( int i=0; sourceDevices != null && i<sourceDevices.size(); i++){
			Element eDevice = dom.createElement("SourceDevice");
			eDevice.setAttribute("id", sourceDevices.get(i).getId());
			eDevices.appendChild(eDevice);
		}
		if( eDevices.hasChildNodes() ){
			eParameters.appendChild(eDevices);
		}
		
		if( !eParameters.hasChildNodes() ){
			throw new SRAException(4,"Error: No source group or device defined in arguements");
		}
		// The parameters are appended only after the checks above, so the header fields stay first
		// under the root.
		dom.getFirstChild().appendChild(eParameters);
		
		String inputFile = INPUT_PATH + "prepareFailover-input.xml";
		if( arrayId != null ){
			inputFile = INPUT_PATH + CMD_PREPARE_FAILOVER+"-"+arrayName + "-" + arrayId + "-"+"input.xml";
		}

		writeResponseXML(dom, inputFile);
		
		runPerlCommand(inputFile);
		
		// The result is printed, not returned.
		parsePrepareFailoverResult();
		
		return null;

	}
	/**
	 * Builds FailoverParameters from target groups (each with its member devices), loose target
	 * devices and, with dynamicAccess, the access groups, then runs the command and prints each
	 * result.
	 */
	public void failover(
			Vector<ConsistGroup> targetGroups, 
			Vector<Device> targetDevices,
			boolean dynamicAccess,
			Map<String, String[]> mapDeviceAccessGroups
			)
		throws ParserConfigurationException, SRAException, IOException, InterruptedException, XPathExpressionException, SAXException{
		
		Document dom = createCommonInputXml(CMD_FAILOVER);
		
		Element eParameters = dom.createElement("FailoverParameters");
		eParameters.appendChild(createElementWithText(dom , "ArrayId", arrayId));
		
		// Without dynamicAccess neither the access group block nor the per-device AccessGroups are
		// written, even when the maps are filled.
		if( dynamicAccess ){
			Element eAccessGroups = createAccessGroupsElement(dom);
			if( eAccessGroups != null ){
				eParameters.appendChild(eAccessGroups);
			}
		}
		
		// A group with no devices still produces a TargetGroup with an empty TargetDevices
		// element.
		if( targetGroups != null && !targetGroups.isEmpty() ){
			Element eGroups = dom.createElement("TargetGroups");
			for( int i=0; targetGroups != null && i<targetGroups.size(); i++){
				ConsistGroup cg = targetGroups.get(i);
				Element eGroup = dom.createElement("TargetGroup");
				// Target groups and their devices are identified by a "key" attribute, as are the
				// loose TargetDevices below.
				eGroup.setAttribute("key", cg.getId());
				Element eGroupDevices = dom.createElement("TargetDevices");
				eGroup.appendChild(eGroupDevices);
				Vector<Device> devices = cg.getDevices();
				for(int j=0; j<devices.size(); j++){
					Device dev = devices.get(j);
					Element eDevice = dom.createElement("TargetDevice");
					eDevice.setAttribute("key", dev.getId()); 
					// Looks up the access groups by device id; a device with no entry, or an empty
					// array, gets no AccessGroups child.
					if( dynamicAccess && mapDeviceAccessGroups != null ){
						String[] accgrps = mapDeviceAccessGroups.get(dev.getId());
						if( accgrps != null && accgrps.length>0 ){
							Element eAccessGroups = dom.createElement("AccessGroups");
							for(int k=0; k<accgrps.length; k++){
								Element eAccessGroup = dom.createElement("AccessGroup");
								eAccessGroup.setAttribute("id", accgrps[k]);
								eAccessGroups.appendChild(eAccessGroup);
							}
							eDevice.appendChild(eAccessGroups);
						}
					}
					eGroupDevices.appendChild(eDevice);
				}
				eGroups.appendChild(eGroup);
			}
			if( eGroups.hasChildNodes() ){
				eParameters.appendChild(eGroups);
			}
		}
		
		// Loose target devices carry only their key and never get per-device access groups.
		Element eDevices = dom.createElement("TargetDevices");
		for( int i=0; targetDevices != null && i<targetDevices.size(); i++){
			Element eDevice = dom.createElement("TargetDevice");
			eDevice.setAttribute("key", targetDevices.get(i).getId());
			eDevices.appendChild(eDevice);
		}
		if( eDevices.hasChildNodes() ){
			eParameters.appendChild(eDevices);
		}
		
		// Only ArrayId and AccessGroups: no target group or device to fail over
		if( !eParameters.getLastChild().getNodeName().startsWith("Target") ){
			throw new SRAException(4,"Error: No source group or device defined in arguements");
		}
		// Example: with no groups or devices but dynamicAccess set, the last child is
		// AccessGroups, so the check above throws before this append.
		dom.getFirstChild().appendChild(eParameters);
		
		String inputFile = INPUT_PATH + "failover-input.xml";
		if( arrayId != null ){
			inputFile = INPUT_PATH + CMD_FAILOVER+"-"+arrayName + "-" + arrayId + "-"+"input.xml";
		}

		writeResponseXML(dom, inputFile);
		
		runPerlCommand(inputFile);
		
		// The same parser serves failover, since it matches both the prepareFailover and failover
		// result shapes.
		parsePrepareFailoverResult();
	}
	/**
	 * Builds one AccessGroup per map entry with an Initiator per id, FC groups first and then
	 * iSCSI; a name in both maps yields two AccessGroup elements with the same id.
	 */
	private Element createAccessGroupsElement(Document dom) {
		// Returning null tells failover to leave the block out.
		if( mapFcInitiators.isEmpty() && mapIscsiInitiators.isEmpty() ){
			return null;
		}
		Element eAccessGroups = dom.createElement("AccessGroups"); 
		Iterator<Map.Entry<String, String[]>> iAccessGroups = mapFcInitiators.entrySet().iterator();
		while( iAccessGroups.hasNext() ){
			Map.Entry<String, String[]> accessGroup = iAccessGroups.next();
			Element eAccessGroup = dom.createElement("AccessGroup"); 
			eAccessGroup.setAttribute("id", accessGroup.getKey()); 
			for( int i=0; i<accessGroup.getValue().length; i++ ){
				Element eInitiator = dom.createElement("Initiator");
				eInitiator.setAttribute("type", "FC");
				eInitiator.setAttribute("id", accessGroup.getValue()[i]);
				eAccessGroup.appendChild(eInitiator);
			}
			eAccessGroups.appendChild(eAccessGroup);
		}
		iAccessGroups = mapIscsiInitiators.entrySet().iterator();
		while( iAccessGroups.hasNext() ){
			Map.Entry<String, String[]> accessGroup = iAccessGroups.next();
			Element eAccessGroup = dom.createElement("AccessGroup"); 
			eAccessGroup.setAttribute("id", accessGroup.getKey()); 
			for( int i=0; i<accessGroup.getValue().length; i++ ){
				Element eInitiator = dom.createElement("Initiator");
				eInitiator.setAttribute("type", "iSCSI"); 
				eInitiator.setAttribute("id", accessGroup.getValue()[i]);
				eAccessGroup.appendChild(eInitiator);
			}
			eAccessGroups.appendChild(eAccessGroup);
		}
		return eAccessGroups;
	}


	/**
	 * Reads the discoverArrays output file and returns the array id, the array name
	 * and the peer array id, in this order.
	 */
	public Vector<String> parseDiscoverArrayResult() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException, XPathExpressionException{
		// Entity expansion from external sources is turned off before the output file is parsed.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dom = db.parse(new FileInputStream(outputFile));
		
		Vector<String> arrayIds = new Vector<String>();
		XPath xpath = XPathFactory.newInstance().newXPath();
		// A string XPath gives the text of the first match, so only the first Array and its first
		// PeerArray are read.
		arrayIds.add((String)xpath.evaluate("/Response/Arrays/Array/@id", dom, XPathConstants.STRING));
		arrayIds.add((String)xpath.evaluate("/Response/Arrays/Array/Name", dom, XPathConstants.STRING));
		arrayIds.add((String)xpath.evaluate("/Response/Arrays/Array/PeerArrays/PeerArray/@id", dom, XPathConstants.STRING));
		
		return arrayIds;
	}
	
	/**
	 * Reads the discoverDevices output file and returns the source groups, target groups,
	 * source devices and target devices, in this order.
	 */
	public Vector<?>[] parseDiscoverDevicesResult() throws ParserConfigurationException, FileNotFoundException, SAXException, IOException, XPathExpressionException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dom = db.parse(new FileInputStream(outputFile));
		
		XPath xpath = XPathFactory.newInstance().newXPath();

		// Every later query is relative to this ReplicatedDevices node.
		Node nReplicatedDevices = (Node)xpath.evaluate("/Response/ReplicatedDevices", dom, XPathConstants.NODE);
		
		// A missing ConsistencyGroups element is reported and leaves sourceGroups empty.
		Node nConsistencyGroups = (Node)xpath.evaluate("ConsistencyGroups", nReplicatedDevices, XPathConstants.NODE);

		Vector<ConsistGroup> sourceGroups = new Vector<ConsistGroup>();
		
		if( nConsistencyGroups == null ){
			System.out.println("No source consistency groups");
		}else{
			NodeList nConsistencyGroup = (NodeList)xpath.evaluate("ConsistencyGroup", nConsistencyGroups, XPathConstants.NODESET);
			if( nConsistencyGroup == null ){
				System.out.println("ConsistencyGroups error: " + 
						xpath.evaluate("Error/@code", 
								nConsistencyGroups, 
								XPathConstants.STRING) );
			}else{
				sourceGroups = new Vector<ConsistGroup>();
				for( int i=0; i<nConsistencyGroup.getLength(); i++){
					
					Node ncg = nConsistencyGroup.item(i);
					String grpId =	(String)xpath.evaluate("@id", ncg, XPathConstants.STRING);
					String grpState = (String)xpath.evaluate("@state", ncg, XPathConstants.STRING);
					// A group that is not read-write is only reported; it is still added to the
					// result.
					if( !grpState.equalsIgnoreCase("read-write") ){
						System.out.println("Consistency Group ["+grpId+"] is source group, but not read-write");
					}
					String grpName =	(String)xpath.evaluate("Name", ncg, XPathConstants.STRING);
					String targetGrpId =	(String)xpath.evaluate("TargetGroup/@key", ncg, XPathConstants.STRING);
					ConsistGroup cg = new ConsistGroup(grpId, grpName, targetGrpId, grpState);
					
					NodeList nSourceDevices = (NodeList)xpath.evaluate("SourceDevices/SourceDevice", ncg, XPathConstants.NODESET);
					for(int j=0; j<nSourceDevices.getLength(); j++){
						Node nsd = nSourceDevices.item(j);
						String sdId = (String)xpath.evaluate("@id", nsd, XPathConstants.STRING);
						String sdState = (String)xpath.evaluate("@state", nsd, XPathConstants.STRING);
						if( !sdState.equalsIgnoreCase("read-write") ){
							System.out.println("source device ["+sdId+"] is source group, but not read-write");
						}
						String sdName = (String)xpath.evaluate("Name", nsd, XPathConstants.STRING);
						String targetDeviceId = (String)xpath.evaluate("TargetDevice/@key", nsd, XPathConstants.STRING);
						String sdWwn = (String)xpath.evaluate("Identity/Wwn", nsd, XPathConstants.STRING);
						cg.addSourceDevice(sdId, sdName, targetDeviceId, sdWwn, sdState);
					}
					
					sourceGroups.add(cg);
				}
			}
		}
		
		Vector<ConsistGroup> targetGroups = new Vector<ConsistGroup>();
		// Target groups are keyed by "key" rather than "id" and carry no target link or state,
		// hence the null arguments.
		NodeList nTargetGroups = (NodeList)xpath.evaluate("TargetGroups/TargetGroup", nReplicatedDevices, XPathConstants.NODESET);
		if( nTargetGroups == null ){
			System.out.println("No target consistency groups");
		}else{
			targetGroups = new Vector<ConsistGroup>();
			for(int i=0; i<nTargetGroups.getLength(); i++ ){
				Node ncg = nTargetGroups.item(i);
				String grpId = (String)xpath.evaluate("@key", ncg, XPathConstants.STRING);
				String grpName = (String)xpath.evaluate("Name", ncg, XPathConstants.STRING);
				System.out.println("target group id=["+grpId+"] name=["+grpName+"]");
				ConsistGroup cg = new ConsistGroup(grpId, grpName, null, null);
				NodeList nTargetDevices = (NodeList)xpath.evaluate("TargetDevices/TargetDevice", ncg, XPathConstants.NODESET);
				for(int j=0;j< nTargetDevices.getLength(); j++){
					Node nTargetDevice = nTargetDevices.item(j);
					String tdId = (String)xpath.evaluate("@key", nTargetDevice, XPathConstants.STRING);
					String tdName = (String)xpath.evaluate("Name", nTargetDevice, XPathConstants.STRING);
					// Members of a target group are stored through addSourceDevice with only key
					// and name filled in.
					cg.addSourceDevice(tdId, tdName, null, null, null);
					System.out.println("target device id=["+tdId+"] name=["+tdName+"]");
				}
				targetGroups.add(cg);
			}
		}

		
		Vector<Device> sourceDevices = new Vector<Device>();
		// Source devices outside any group, read with the same fields as grouped ones.
		NodeList nsourceDevices = (NodeList)xpath.evaluate("SourceDevices/SourceDevice", nReplicatedDevices, XPathConstants.NODESET);
		if( nsourceDevices == null ){
			System.out.println("No single source device");
		}else{
			sourceDevices = new Vector<Device>();
			for( int i=0; i<nsourceDevices.getLength(); i++){
				Node nsd = nsourceDevices.item(i);
				String sdId = (String)xpath.evaluate("@id", nsd, XPathConstants.STRING);
				String sdName = (String)xpath.evaluate("Name", nsd, XPathConstants.STRING);
				String sdState = (String)xpath.evaluate("@state", nsd, XPathConstants.STRING);
				if( !sdState.equalsIgnoreCase("read-write") ){
					System.out.println("source device ["+sdId+"] is source group, but not read-write");
				}
				String targetDeviceId = (String)xpath.evaluate("TargetDevice/@key", nsd, XPathConstants.STRING);
				String sdWwn = (String)xpath.evaluate("Identity/Wwn", nsd, XPathConstants.STRING);
				sourceDevices.add(new Device(sdId, sdName, targetDeviceId, sdWwn, sdState));
			}
		}
		
		Vector<Device> targetDevices = new Vector<Device>();
		// Target devices outside any group, read by key and name only.
		NodeList nltargetDevices = (NodeList)xpath.evaluate("TargetDevices/TargetDevice", nReplicatedDevices, XPathConstants.NODESET);
		if( nltargetDevices == null ){
			System.out.println("No single target device");
		}else{
			targetDevices = new Vector<Device>();
			for(int i=0; i<nltargetDevices.getLength(); i++){
				Node ntd = nltargetDevices.item(i);
				String tdId = (String)xpath.evaluate("@key", ntd, XPathConstants.STRING);
				String tdName = (String)xpath.evaluate("Name", ntd, XPathConstants.STRING);
				targetDevices.add(new Device(tdId, tdName, null, null, null));
				System.out.println("target device id=["+tdId+"] name=["+tdName+"]");
			}
		}
		
		
		// The order of this array is the contract with callers: source groups, target groups,
		// source devices, target devices.
		return new Vector[]{sourceGroups, targetGroups, sourceDevices, targetDevices};
	}
	/**
	 * Reads the prepareFailover or failover output file and prints the result of each
	 * consistency group and device.
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws XPathExpressionException 
	 * @throws FileNotFoundException 
	 */
	public void parsePrepareFailoverResult() 
				throws ParserConfigurationException, FileNotFoundException, SAXException, IOException, XPathExpressionException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dom = db.parse(new FileInputStream(outputFile));
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		// The prepareFailover output holds PrepareFailoverResults under /Response, with
		// ConsistencyGroups and SourceDevices; the failover output holds FailoverResults, with
		// TargetGroups and TargetDevices.
		Node nPrepareFailoverResults = (Node)xpath.evaluate("/Response/PrepareFailoverResults | /Response/FailoverResults", dom, XPathConstants.NODE);
		
		// The union matches groups from either result shape, so one loop covers both commands.
		NodeList nConsistencyGroups = (NodeList)xpath.evaluate("ConsistencyGroups/ConsistencyGroup | TargetGroups/TargetGroup", nPrepareFailoverResults, XPathConstants.NODESET);
		for(int i=0; i<nConsistencyGroups.getLength(); i++){
			Node ncg = nConsistencyGroups.item(i);
			// No Error child marks success (prepareFailover writes Success, failover nothing);
			// otherwise the Error code is printed.
			Node nError = (Node)xpath.evaluate("Error", ncg, XPathConstants.NODE);
			String id = (String)xpath.evaluate("@id", ncg, XPathConstants.STRING);
			if( nError == null ){
				System.out.println("Consistency Group ["+id+"] success");
			}else{
				String error = (String)xpath.evaluate("Error/@code", ncg, XPathConstants.STRING);
				System.out.println("Consistency Group ["+id+"] failed: "+error);
			}
		}
		
		// Devices from either result shape, reported the same way as the groups above.
		NodeList nSourceDevices = (NodeList)xpath.evaluate("SourceDevices/SourceDevice | TargetDevices/TargetDevice", nPrepareFailoverResults, XPathConstants.NODESET);
		for(int i=0; i<nSourceDevices.getLength(); i++){
			Node nsd = nSourceDevices.item(i);
			Node nError = (Node)xpath.evaluate("Error", nsd, XPathConstants.NODE);
			String id = (String)xpath.evaluate("@id", nsd, XPathConstants.STRING);
			if( nError == null ){
				System.out.println("Device ["+id+"] success");
			}else{
				String error = (String)xpath.evaluate("Error/@code", nsd, XPathConstants.STRING);
				System.out.println("Device ["+id+"] failed: "+error);
			}
		}
	}
		

	public String getArrayId() {
		return arrayId;
	}

	public String getArrayName() {
		return arrayName;
	}

	public String getPeerArrayId() {
		return peerArrayId;
	}

	public void setPeerArrayId(String peerArrayId) {
		this.peerArrayId = peerArrayId;
	}

	public String getPeerArrayName() {
		return peerArrayName;
	}
	
	/**
	 * A null name, or a null or empty id array, is ignored; a name added again replaces its
	 * earlier ids.
	 */
	public void addFcInitiators( String accessGroupName, String[] fcInitiators){
		if( accessGroupName !=null && fcInitiators != null && fcInitiators.length>0 ){
			mapFcInitiators.put(accessGroupName, fcInitiators);
		}
	}
	/**
	 * Same rules as addFcInitiators, for the iSCSI map.
	 */
	public void addIscsiInitiators( String accessGroupName, String[] iscsiInitiators){
		if( accessGroupName !=null && iscsiInitiators != null && iscsiInitiators.length>0 ){
			mapIscsiInitiators.put(accessGroupName, iscsiInitiators);
		}
	}

	
	/**
	 * The printed line shows the file as an argument, while the command actually run feeds the
	 * file to the script on its standard input.
	 */
	private void runPerlCommand(String inputFile) 
				throws IOException, InterruptedException{
		
			System.out.println("Running command: [C:\\Perl64\\bin\\perl.exe command.pl \""+inputFile+"\"]");
			// cmd.exe runs the pipe with /c and then exits; /V:ON turns on delayed variable
			// expansion in that shell.
			runCommand("cmd.exe /V:ON /c type \""+inputFile+"\" | C:\\Perl64\\bin\\perl.exe command.pl");
	}
	
	/**
	 * Starts the command in TEST_FOLDER and blocks until the process ends, copying its output and
	 * error streams to this process's own streams.
	 */
	public static void runCommand(String cmd) 
				throws IOException, InterruptedException{
		
		final Process proc = Runtime.getRuntime().exec(
				cmd,
				ENV_VAR,
				TEST_FOLDER
				);
		final InputStream bis = proc.getInputStream();
		// Each stream is drained on its own thread so the child cannot stall on a full pipe while
		// this thread waits for it.
		new Thread(){
			public void run(){
				byte[] buffer = new byte[1024];
				int ret = -1;
				try{
					// read returns -1 at end of stream, which ends the loop.
					while((ret=bis.read(buffer)) >0){
						System.out.write(buffer, 0, ret);
					}
				}catch(IOException e){
					IBMLogger.printStackTrace( e);
				}
			}
		}.start();
		final InputStream bes = proc.getErrorStream();
		new Thread(){
			public void run(){
				byte[] buffer = new byte[1024];
				int ret = -1;
				try{
					while((ret=bes.read(buffer)) >0){
						System.err.write(buffer, 0, ret);
					}
				}catch(IOException e){
					IBMLogger.printStackTrace( e);
				}
			}
		}.start();
		
		// Waits for the process only; the copy threads may still be writing the last bytes when
		// this returns.
		proc.waitFor();
	}
	/**
	 * Wraps text in a new element of the given name; the element is not attached, so the caller
	 * appends it.
	 */
	public static Element createElementWithText(Document dom, String name, String text){
		Element element = dom.createElement(name);
		Text srcStr = dom.createTextNode(text);
		element.appendChild(srcStr);
		return element;
	}
	/**
	 * Sets both peer fields at once; the id is what discoverDevices sends.
	 */
	public void setPeerArrayInfo(String id, String name) {
		peerArrayId = id;
		peerArrayName = name;
	}	
	/**
	 * An IOException is logged and thrown, so the caller does not run the command against
	 * whatever file is on disk.
	 */
	public static void writeResponseXML(Document dom, String outFile) throws IOException{

		try{
			OutputFormat format = new OutputFormat(dom);
			format.setEncoding("UTF-8");
			// The file is written as indented UTF-8 XML, replacing any file already at that path.
			format.setIndenting(true);
			FileOutputStream fos = new FileOutputStream(new File(outFile));
			XMLSerializer serializer = new XMLSerializer(fos, format);
			serializer.serialize(dom);
			fos.close();
			System.gc();
		}catch(IOException ie){
			IBMLogger.printStackTrace( ie);
			throw ie;
		}
	}

}
