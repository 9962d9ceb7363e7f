package com.ibm.cstl.hsg.sra.svc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public abstract
class SRACommand {
    protected boolean preconfigured;
    protected boolean skipCheckArrayIP;
    // the test pool/group id
    protected String  testMdiskGroup       = null;
    protected boolean isSEV;
    protected int volType;
    protected boolean protectSource;
    protected boolean protectTarget;
    protected boolean forceSwitch;
    protected String protectSourceMdiskGroup = null;
    protected String protectTargetMdiskGroup = null;
    /*
     * DOM for the output XML document
     */
    protected Document outDom;
	
    /*
     * the logger
     */
    protected IBMLogger log;

    /*
     * the path of the output file
     */
    protected String    outFile;
    /*
     * the path of the status file
     */
    protected String    statusFile;
    /*
     * the LogDirectory in Command element
     */
    protected String    logPath;
    /*
     * the value of LogLevel in Command element
     */
    protected String    logLevel;

    /*
     * the spA address of the Connection element with id primary
     */
    protected String    localStorageIP;
    /*
     * the spB address of the Connection element with id primary
     */
    protected String    peerStorageIP;
    
    protected String    cimUser;
    protected String    cimPass;
    protected int       action;
    /*
     * the value of name in Command element
     */
    protected String    commandName;
    
    protected String 	arrayId = null;
    protected String 	peerArrayId = null;
    
    protected CIMService 		localCIMService	= null;
    protected CIMService 		remoteCIMService = null;
    
	protected String 	topology;
    
    protected List<String> volArrayFilterLs = null;
    private String[] opaqueList = null;
    protected CheckToolConfiguration ctConfig = new CheckToolConfiguration();
    
    protected boolean saveExportHost = false;
    
    /**
     * Order matters: the logger must exist before parsing, which logs. Parsing must also come
     * before the registry query, because the test pool read from the XML takes precedence there.
     */
    protected void initialize(Document inputDom, Document outputDom, String modName) throws XPathExpressionException, FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException {

	this.log = new IBMLogger(modName);
	this.outDom = outputDom;	
	
	parseCommonParameters(inputDom);
	
	queryRegistryParameters();
	
    }
    
    /**
     * Initialize all the configurations for SRA functions
     * @param inputDom
     * @param outputDom
     * @throws XPathExpressionException
     * @throws FileNotFoundException
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws SRAException 
     */
    public abstract void initialize(Document inputDom, Document outputDom)throws XPathExpressionException, FileNotFoundException, ParserConfigurationException, SAXException, IOException, SRAException;

    /**
     * Execute the SRA function 
     * @throws SRAException 
     */
    public abstract void execute() throws SRAException;
	
    /**
     * clear any resources used during execution
     */
    public void closeService(){
	// One try covers both closes, so an exception from the local close also skips the remote
	// close.
	try {
	    if(localCIMService != null){
		localCIMService.CloseCIMService();
	    }
	    if(remoteCIMService != null){
		remoteCIMService.CloseCIMService();
	    }
	} catch(Exception e){
		IBMLogger.printStackTrace(e);
	}
    }
    
    /**
     * Parsing all the common parameters from input xml file
     * 
     * @param dom
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     */
    private void parseCommonParameters(Document dom) throws XPathExpressionException,
    ParserConfigurationException {
	
	// An XPath STRING result for a missing element is an empty string, not null. So every field
	// filled below is non-null.
	XPath xpath = XPathFactory.newInstance().newXPath();
	
	// get log level first so we can start to print debug information
	logLevel = (String) xpath.evaluate("/Command/LogLevel", dom,
		XPathConstants.STRING);
    // This line still uses the level from the input, passed explicitly, because the global level
    // is only set on the next line.
    log.printDebug("logLevel: [" + logLevel + "]", logLevel);

    IBMLogger.setLogLevel(logLevel);    

	// get command name
	commandName = (String) xpath.evaluate("/Command/Name", dom,
		XPathConstants.STRING);
	log.printDebug("commandName file: [" + commandName + "]", logLevel);

	// get output file name
	outFile = (String) xpath.evaluate("/Command/OutputFile", dom,
		XPathConstants.STRING);
	log.printDebug("outout file: [" + outFile + "]", logLevel);

	// get status file name
	statusFile = (String) xpath.evaluate("/Command/StatusFile", dom,
		XPathConstants.STRING);
	log.printDebug("statusFile file: [" + statusFile + "]", logLevel);

	// get log directory
	logPath = (String) xpath.evaluate("/Command/LogDirectory", dom,
		XPathConstants.STRING);
	log.printDebug("logPath file: [" + logPath + "]", logLevel);

	// get storage ip
	Node connectionNode = (Node) xpath.evaluate(
		"/Command/Connections/Connection[@id='primary']", dom,
		XPathConstants.NODE);
	localStorageIP = (String) xpath.evaluate("Addresses/Address[@id='spA']",
		connectionNode, XPathConstants.STRING);
	log.printDebug("local storage: [" + localStorageIP + "]", logLevel);
	
	peerStorageIP = (String) xpath.evaluate("Addresses/Address[@id='spB']",
		connectionNode, XPathConstants.STRING);
	log.printDebug("peer storage: [" + peerStorageIP + "]", logLevel);
	
    cimUser = (String) xpath.evaluate("Username",
        connectionNode, XPathConstants.STRING);
    log.printDebug("user name: [" + cimUser + "]", logLevel);
    cimPass = (String) xpath.evaluate("Password",
        connectionNode, XPathConstants.STRING);
    
    String opaque = null;    
    opaque = (String) xpath.evaluate(
            "Opaques/Opaque[@id='volumeNameFilter']", connectionNode,
            XPathConstants.STRING);
    // Splitting by comma, "vol_a,vol_b" gives two entries. An empty filter gives one empty entry,
    // never an empty array.
    opaqueList = opaque.split(",");
    log.printDebug("Opaque VolumeNameFilter: [" + opaque + "]", logLevel);
    // initializing configurations for checkArrays
    try {
        ctConfig.setArrayIPs(localStorageIP, peerStorageIP);
        ctConfig.setNameFilter(opaque);
    } catch (Exception e) {
        IBMLogger.printStackTrace(e);
    }

    testMdiskGroup = (String) xpath.evaluate("Opaques/Opaque[@id='testMdiskgrp']", connectionNode, XPathConstants.STRING);
    log.printDebug("Opaque testMdiskGroup: [" + testMdiskGroup + "]", logLevel);
    }
	
    /**
     * get information configured in SRM registry
     * @throws SRAException 
     */
    protected void queryRegistryParameters() throws SRAException {
	// get information configured in SRM registry
	// preconfigured status
	ParamQuery pq = new ParamQuery();
	// Boolean.valueOf is true only for "true" in any case; anything else, including null, gives
	// false.
	preconfigured = Boolean.valueOf(pq.readParam("SRA_PRECONFIG_QUERY"));
	log.printDebug("preconfigured: [" + preconfigured + "]", logLevel);
	// The test pool is chosen only when not preconfigured. It comes from the XML opaque first,
	// then the registry, then "0". Surrounding blanks are trimmed, so " 5 " becomes "5".
	if(!preconfigured) {
		if(testMdiskGroup != null && !testMdiskGroup.trim().isEmpty()) {
			testMdiskGroup = testMdiskGroup.trim();
		} else {
			testMdiskGroup = pq.readParam("SRA_TestPool_QUERY");
			if(testMdiskGroup != null && !testMdiskGroup.trim().isEmpty()) {
				testMdiskGroup = testMdiskGroup.trim();
				log.printDebug("test mdisk group: [" + testMdiskGroup + "]", logLevel);
			} else {
		    	// set the test pool to default mdisk 0 if it is not set
		    	testMdiskGroup = "0";
		    	log.printDebug("test mdisk group not found, automatically set it to [" + testMdiskGroup + "]", logLevel);			
			}
		}
		
		// Whatever source won, the pool id must parse as an integer, or code 7 is thrown.
		try{ Integer.parseInt(testMdiskGroup); }
		catch(Exception e) {
			throw new SRAException(7,"Wrong Mdisk ID ["+ testMdiskGroup +"] format");
		}
	
	    // get export/unexport host setting
	    saveExportHost = Boolean.valueOf(pq.readParam("SRA_EXPORT_HOST_QUERY"));
	    log.printDebug("sra host Export: [" + saveExportHost + "]", logLevel);
	    
	    //If it is a preconfigured REplication, then set saveExportHost always false
	    if (preconfigured) saveExportHost = false;
	
	}

	// A non-numeric volume type falls back to 0. Only types 1 to 4 set isSEV, and nothing here
	// resets it to false.
	if(!pq.readParam("SRA_VT_QUERY").isEmpty()) {
		try {
			volType = Integer.parseInt(pq.readParam("SRA_VT_QUERY"));	
		} catch (NumberFormatException ex) {
			volType=Constant.Standard_Volume;
		}
		if(volType == Constant.ThinProvisioned_Volume || volType == Constant.Compressed_Volume || volType == Constant.ThinProvisioned_deduplicated_Volume || volType == Constant.Compressed_deduplicated_Volume )
			isSEV = true;
	}
	
	log.printDebug("Thin Provision/space efficient volume: [" + isSEV + "]", logLevel);
	log.printDebug("Volume Type Standard Volume:0,Thin Provisioned:1,Compressed Volume:2,Thin-Provisioned with Deduplicated Volume:3,Compressed with Deduplicated Volume:4", logLevel);
	log.printDebug("Volume Type specified by User is: [" + volType + "]", logLevel);
	// get protect source volume setting
	protectSource = Boolean.valueOf(pq.readParam("SRA_PS_QUERY"));
	log.printDebug("protect source volume: [" + protectSource + "]", logLevel);
	
	// get protect target volume setting
	protectTarget = Boolean.valueOf(pq.readParam("SRA_PT_QUERY"));
	log.printDebug("protect target volume: [" + protectTarget + "]", logLevel);
	
	// get pool name for protected source volume
	protectSourceMdiskGroup = pq.readParam("SRA_SP_QUERY");
	log.printDebug("mdisk group to protect source volume: [" + protectSourceMdiskGroup + "]", logLevel);
	
	// get pool name for protected target volume
	protectTargetMdiskGroup = pq.readParam("SRA_RecoveryPool_QUERY");
	log.printDebug("mdisk group to protect target volume: [" + protectTargetMdiskGroup + "]", logLevel);

	// get Force Switch Operation setting
	forceSwitch = Boolean.valueOf(pq.readParam("SRA_FORCE_SWITCH"));
	log.printDebug("Force Switch Operation: [" + forceSwitch + "]", logLevel);
    }
    
    /**
    * initialize and return a CIMService instance for the specified storage ip address (host : port)
    * @param address Specified Array IP Information in SRM GUI. [Host : Port]
     * @throws SRAException 
     * @returns CIMService instance for the specified storage ip
    */
    protected CIMService getCIMService(String address) throws SRAException{
	String[] addrport = address.split(":");
	if(addrport.length < 2)
		throw new SRAException(8, "Wrong IP Address ["+ address +"] format");	
	return new CIMService(addrport[0], addrport[1], cimUser, cimPass);
    }
    
    /**
     * Checks the address the same way as getCIMService but returns the filter list parsed from the
     * XML whatever the address.
     */
    protected String[] getOpaque(String address) throws SRAException{
        String[] addrport = address.split(":");
        if(addrport.length < 2)
                throw new SRAException(8, "Wrong IP Address ["+ address +"] format"); 
        return opaqueList;
    }
    
	/**
	 * Needs localCIMService set. An unsupported CIMOM throws code 9, a missing array code 4, and a
	 * missing peer code 10. A bad connection only logs a warning. Index 0 of the result is peer
	 * found, index 1 connection normal.
	 */
	protected boolean[] checkArrayStatus(String arrayId,String peerArrayId) throws SRAException{
		// check whether array is supported
		checkArraySupported(localCIMService);
		
		// check whether array exists 
		if(!localCIMService.isArrayExists(arrayId)){
		    log.printDebug("Array not found: [" + arrayId + "]", "Error");
			throw new SRAException(4, "Array not found: [" + arrayId + "]");
		}
		
		// check the remote cluster connection status
		boolean[] connectionStatus = localCIMService.getRemoteConnectionStatus(arrayId, peerArrayId);

		// peer array not found
		if(!connectionStatus[0]){
		    log.printDebug("Peer array not found: [" + peerArrayId + "]", "Error");
			throw new SRAException(10, "Peer array not found: [" + peerArrayId + "]");
		}
		
		// connection abnormal, only warn
		if(!connectionStatus[1]){
		    log.printDebug("Cluster connection status abnormal: [" + peerArrayId + "]", "Warn");
		}
		
		return connectionStatus;
	}
	
	/**
	 * check whether CIMOM is supported
	 * @param cimService cim service
	 * @throws SRAException with code 9
	 */
	protected void checkArraySupported(CIMService cimService) throws SRAException{
		// check CIM name
		String[] namever = cimService.getCimNameVersion();
		
		// the CIM has to be in our support list
		boolean bFound = false;
		for(int i=0; i<Constant.SUPPORTED_CIMOM_NAMES.length; i++) {
			// Substring match: a CIMOM name containing any supported entry is accepted.
			if(namever[0].indexOf(Constant.SUPPORTED_CIMOM_NAMES[i])>=0){
				bFound = true;
				break;
			}
		}
		
		if(!bFound){
			log.printDebug("Error: CIMOM [" + namever[0] + "] is not supported. Here's support list:", "Error");
			for(int i=0; i<Constant.SUPPORTED_CIMOM_NAMES.length; i++) {
				log.printDebug((i+1) + ". [" + Constant.SUPPORTED_CIMOM_NAMES[i] + "]", "Info");
			}
			throw new SRAException(9, "CIMOM [" + namever[0] + "] is not supported");
		}
	}
	
	
	/**
	 * check whether strectched CIMOM and firmware is supported
	 * @param cimService cim service
	 * @throws SRAException with code 9
	 */
	protected void checkStretchedArraySupported(CIMService cimService) throws SRAException{
		String[] namever = cimService.getCimNameVersion();
		String codeLevel = cimService.getSVCCluster().getCodeLevel();
                // This local hides the field of the same name; the field is not updated here.
                String topology = cimService.getClusterTopology();
		
		// topology 1 means stretched
		if(topology != null && topology.equalsIgnoreCase(Constant.TOPOLOGY_STRETCHED)){
			return;
		}
		log.printDebug("Error: The topology of the array system is [" + topology + "], but exptected: [1] Stretched.", "Error");

		log.printDebug("Info: ["+namever[0]+" CIMOM Version: "+namever[1]+" Code Level: "+codeLevel+"] is not supported for stretched SRA configuration. Here's support list:", "Info");
		// Entries of the code level array are paired by index with the names, so it must be at
		// least as long.
		for(int i = 0; i < Constant.SUPPORTED_STRETCHED_CIMOM_NAMES.length; i++) {
			log.printDebug((i+1)+". ["+Constant.SUPPORTED_STRETCHED_CIMOM_NAMES[i]+" "+Constant.SUPPORTED_STRETCHED_CODE_LEVEL[i]+"]", "Info");
		}
		throw new SRAException(9, "[" + namever[0] + " CIMOM Version: " + namever[1] +" Code Level: "+codeLevel+"] or the topology is not supported for stretched SRA configuration.");
        }
	
	/**
	 * check whether hyperswap CIMOM and firmware is supported
	 * @param cimService cim service
	 * @throws SRAException with code 9
	 */
	protected void checkHyperswapArraySupported(CIMService cimService) throws SRAException{
	    String[] namever = cimService.getCimNameVersion();
	    String codeLevel = cimService.getSVCCluster().getCodeLevel();
            // Starts at 7.6 so the error text has a value when the topology is not "2" and no
            // version was parsed.
            double shortVersion = 7.6;
	    // topology 2 means hyperswap
	    String topology = null;
	    topology = cimService.getClusterTopology();
            if (topology != null && topology.equalsIgnoreCase(Constant.TOPOLOGY_HYPERSWAP)){
                String[] version = namever[1].split("[.]");
                if(version.length >= 2){
                    shortVersion=Double.parseDouble(version[0] + "." + version[1]);
                }
                else{
                    shortVersion=Double.parseDouble(version[0]);
                }
                if (shortVersion >= Constant.MIN_VER_FOR_HYPERSWAP){
                    return;
                }
           }
	   
	   log.printDebug("Error: The topology of the array system is [" + topology + "], but exptected: [2] Hypwerswap.", "Error");

           log.printDebug("Error: The firmware version is " + shortVersion + ", but the minimum supported firmware for hyperswap is " + Constant.MIN_VER_FOR_HYPERSWAP +".", "Error");
           throw new SRAException(9, "[" + namever[0] + " CIMOM Version: " + namever[1] +" Code Level: "+codeLevel+"] or the topology is not supported for SRA configuration.");
        }

    /**
     * Create Document object from a file
     * 
     * @param file
     * @return Document dom from file
     * @throws ParserConfigurationException
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     */
    public static Document getDocument(String file)	throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {
	// External entities are turned off so parsing never fetches content named by a DTD.
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// do not resolve external entities
	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	dbf.setXIncludeAware(false);
	dbf.setExpandEntityReferences(false);
	DocumentBuilder db = null;
	Document dom = null;
	db = dbf.newDocumentBuilder();

	dom = db.parse(new FileInputStream(file));
	
	return dom;
    }
    
    /**
     * The element is created in dom but not attached; the caller must append it.
     */
    public static Element createElementWithText(Document dom, String name, String text){
		Element element = dom.createElement(name);
		Text srcStr = dom.createTextNode(text);
		element.appendChild(srcStr);
		
		return element;
    }
    
    /**
     * Nothing is added for a null or empty set. Otherwise one Warning per code goes under a single
     * Warnings element, in the set's iteration order.
     */
    public void addWarningElement(Element parent, Set<Integer> warnings){
    	if(warnings==null || warnings.isEmpty()){
    		return;
    	}
    	
		Element ewarns = outDom.createElement("Warnings");
		Iterator<Integer> iiws = warnings.iterator();
		while(iiws.hasNext()){
		    Element ewarn = outDom.createElement("Warning");
		    ewarn.setAttribute("code", iiws.next().toString());
		    ewarns.appendChild(ewarn);
		}
		parent.appendChild(ewarns);
    }
    
    /**
     * Pairs of characters are joined by colons: "600507680C" gives "60:05:07:68:0C". An empty
     * string returns null, and an odd length throws StringIndexOutOfBoundsException on the last
     * pair.
     */
    public static String formatUUID(String uuid){
		String tmpuuid = uuid;
		int count = 0;
	    String formateduuid = null;
	    for (int i = 0; i < tmpuuid.length(); i+=2){
			if (i==0){
			    formateduuid = tmpuuid.substring(count, count+2);
			}
			else{
			    formateduuid += ":" + tmpuuid.substring(count, count+2);
			}
			count+=2;
	    }
	    return formateduuid;
    }
    
    public boolean isActiveActiveConfig(){
		boolean isESC = false;
		// Active-active when no peer address is given, or when it equals the local one ignoring
		// case.
		if(peerStorageIP.trim().isEmpty() || localStorageIP.equalsIgnoreCase(peerStorageIP)){
			isESC = true;
		}
		log.printDebug("Active-active configured: ["+isESC+"]", "info");
		return isESC;
    }
    
    /**
     * get the Hyperswap target live (target role) luns
     * @param mapDevLuns the map of Luns
     * @return the map of Hyperswap target live (target role) luns
     */
    public Map<String, Lun> GetHyperswapLuns(Map<String, Lun> mapDevLuns) {
	Map<String, Lun> mapHyperswapLuns = new HashMap<String, Lun>();
	
	if (mapDevLuns != null && mapDevLuns.size() > 0){
	    Iterator<Map.Entry<String, Lun>> i_devLun = mapDevLuns.entrySet().iterator();
	    while (i_devLun.hasNext()) {
	    	Map.Entry<String, Lun> m_lun = i_devLun.next();
	    	String volumeId = m_lun.getValue().getVolumeId();
	    	String vdiskId = m_lun.getValue().getDevid();
	    	// A target live lun has the same device and volume id and HA type 1; it is keyed by
	    	// device id.
	    	if (vdiskId.equalsIgnoreCase(volumeId)
	    			&&  m_lun.getValue().getHaType() == 1) {
	    		Lun lun = m_lun.getValue();
	    		mapHyperswapLuns.put(vdiskId, lun);
	    	}
	    }
	}
	
	return mapHyperswapLuns;
    }
    
   /**
     * get the Hyperswap Auxiliary (source, source role) luns
     * @param mapDevLuns the map of Luns
     * @return the map of Hyperswap Auxiliary (source, source role) luns
     */
    public Map<String, Lun> GetHyperswapAuxLuns(Map<String, Lun> mapDevLuns) {
	Map<String, Lun> mapHyperswapAuxLuns = new HashMap<String, Lun>();
	
	if (mapDevLuns != null && mapDevLuns.size() > 0){
		Iterator<Map.Entry<String, Lun>> i_devLun = mapDevLuns.entrySet().iterator();
		while (i_devLun.hasNext()) {
		    Map.Entry<String, Lun> m_lun = i_devLun.next();
		    String volumeId = m_lun.getValue().getVolumeId();
		    String vdiskId = m_lun.getValue().getDevid();
		    // An auxiliary lun has differing ids, HA type 1 and function "aux"; it is keyed by
		    // volume id, not device id.
		    if (!vdiskId.equalsIgnoreCase(volumeId)
		        && m_lun.getValue().getHaType() == 1
		        && m_lun.getValue().getVolFunction().equalsIgnoreCase("aux")) {
		    		Lun lun = m_lun.getValue();
		    		mapHyperswapAuxLuns.put(volumeId, lun);
		   	}
		}
	}
	
    	return mapHyperswapAuxLuns;
    }
    
    /**
     * check whether every lun in the given groups was reported
     * @param mapDevLuns the map of Luns
     * @param devIds the reported device ids
     * @param groupIds the group ids to check
     * @return false if a lun of one of the groups is not in devIds
     */
    public boolean isAllDevInGroupReported(Map<String, Lun> mapDevLuns, Vector<String> devIds, Vector<String> groupIds) {
    	// True for a null or empty map. Otherwise it stops at the first lun of a listed group
    	// whose volume id is absent from devIds.
    	boolean result = true;
    	
    	if (mapDevLuns != null && mapDevLuns.size() > 0){
    		Iterator<Map.Entry<String, Lun>> i_devLun = mapDevLuns.entrySet().iterator();
    		while (i_devLun.hasNext()) {
    		    Map.Entry<String, Lun> m_lun = i_devLun.next();
    		    if (groupIds.contains(m_lun.getValue().getRCGroupId())
    		        && !devIds.contains(m_lun.getValue().getVolumeId())) {
    		    	result = false;
    		    	log.printDebug("Found deive ["+m_lun.getValue().getVolumeId()+"] in group ["+m_lun.getValue().getRCGroupId()+"] were not reported by SRM.", "Error");
    		    	break;
    		   	}
    		}
    	}
    	
    	return result;
    }
    
    public boolean isAllRemoteCopyInGroupReported(Vector<RemoteCopy> remoteCopies, Vector<String> devIds, Vector<String> groupIds) {
    	// Same rule as for luns, applied to remote copy ids and their consistency groups.
    	boolean result = true;
    	
    	if (remoteCopies != null && remoteCopies.size() > 0){
    		for(int i=0; i<remoteCopies.size();i++) {
	    	    RemoteCopy remoteCopy = remoteCopies.get(i);
	    	    if (groupIds.contains(remoteCopy.getConsistencyGroupId())
	    	        && !devIds.contains(remoteCopy.getId())) {
	    	    		result = false;
	    	    		log.printDebug("Found deive ["+remoteCopy.getId()+"] in group ["+remoteCopy.getConsistencyGroupId()+"] were not reported by SRM.", "Error");
	    	    		break;
	    	   	}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * get the LunIds by Remote copy group id
     * @param mapDevLuns Map of lun ids
     * @return the map of lun ids by remote copy group id 
     */
    public Map<String, Vector<String>> GetLunIdsByGroup(Map<String, Lun> mapDevLuns) {
    	Map<String, Vector<String>> mapLunIdsByGroup = new HashMap<String, Vector<String>>();
    	
    	if (mapDevLuns != null && mapDevLuns.size() > 0){
    	    Iterator<Map.Entry<String, Lun>> i_devLun = mapDevLuns.entrySet().iterator();
    	    while (i_devLun.hasNext()) {
    		    Map.Entry<String, Lun> m_lun = i_devLun.next();
    		    String groupId = m_lun.getValue().getRCGroupId();
    		    // Luns without a group id are left out. Luns A and B in group "3" give "3" -> [A,
    		    // B], with the order following map iteration.
    		    if(groupId!=null && !groupId.isEmpty()){
    		    	Vector<String> lunIds = mapLunIdsByGroup.get(groupId);
    		    	if (lunIds == null) {
    		    		lunIds = new Vector<String>();
    		    	}
    		    	lunIds.add(m_lun.getKey());
    		    	mapLunIdsByGroup.put(groupId, lunIds);
    		   	}
    	    }
    	}
    	
    	return mapLunIdsByGroup;
    }
    
    /**
     * To get all initiators of the lun
     * @param lunid
     * @param uuid
     * @param initiators_id
     * @param volumes_id
     * @return
     */
    protected Set<String> get_Initiators(String lunid, String uuid, Map<String, Set<String>> initiators_id, Map<String, Set<String>> volumes_id){
		// Collects the initiators of every host mapped to uuid. An unknown uuid or host adds
		// nothing, giving an empty set rather than null.
		Set<String> InitiatorList = new HashSet<String>();
		if (volumes_id.containsKey(uuid)){
			Set<String> HostList = volumes_id.get(uuid);
			for (String hostid : HostList){
				if (initiators_id.containsKey(hostid)){
					InitiatorList.addAll(initiators_id.get(hostid));
				}
			}
		}
		
		return InitiatorList;
    }
}
