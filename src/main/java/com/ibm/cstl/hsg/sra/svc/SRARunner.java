/*
 * Runs one command described by an input XML file and writes a Response XML document to the file
 * named in that input. execute parses the input, keeps an unmasked copy for the command, masks the
 * primary connection password in the parsed original and logs that original. It then picks a
 * shared SRACommand instance from a static map by /Command/Name and calls initialize, execute and
 * closeService in that order. Any failure is turned into a Response holding a single Error code,
 * written only when the output document and output file are already known.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.sblim.wbem.cim.CIMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SRARunner
{
	/**
	 * Keyed by upper-case command name; filled once in the static block and read by execute for
	 * every call.
	 */
	private static Map<String, SRACommand> mapSRACommand;

	private static final String SRACMD_DISCOVER_ARRAYS = "DISCOVERARRAYS";
	private static final String SRACMD_DISCOVER_DEVICES = "DISCOVERDEVICES";
	private static final String SRACMD_PREPARE_FAILOVER = "PREPAREFAILOVER";
	private static final String SRACMD_PREPARE_RESTORE_REPLICATION = "PREPARERESTOREREPLICATION";
	private static final String SRACMD_RESTORE_REPLICATION = "RESTOREREPLICATION";
	private static final String SRACMD_TEST_FAILOVER_START = "TESTFAILOVERSTART";
	private static final String SRACMD_TEST_FAILOVER_STOP = "TESTFAILOVERSTOP";
	private static final String SRACMD_SYNC_ONCE = "SYNCONCE";
	private static final String SRACMD_QUERY_SYNC_STATUS = "QUERYSYNCSTATUS";
	private static final String SRACMD_FAILOVER = "FAILOVER";
	private static final String SRACMD_PREPARE_REVERSE_REPLICATION = "PREPAREREVERSEREPLICATION";
	private static final String SRACMD_REVERSE_REPLICATION = "REVERSEREPLICATION";
	private static final String SRACMD_CHECK_FAILOVER = "CHECKFAILOVER";
	private static final String SRACMD_CHECK_TEST_FAILOVER_START = "CHECKTESTFAILOVERSTART";

	static {
		mapSRACommand = new HashMap<String, SRACommand>();
		mapSRACommand.put(SRACMD_DISCOVER_ARRAYS, new DiscoverArrays());
		mapSRACommand.put(SRACMD_DISCOVER_DEVICES, new DiscoverDevices());
		mapSRACommand.put(SRACMD_PREPARE_FAILOVER, new PrepareFailover());
		mapSRACommand.put(SRACMD_PREPARE_REVERSE_REPLICATION, new PrepareReverseReplication());
		mapSRACommand.put(SRACMD_REVERSE_REPLICATION, new ReverseReplication());
		mapSRACommand.put(SRACMD_PREPARE_RESTORE_REPLICATION, new PrepareRestoreReplication());
		mapSRACommand.put(SRACMD_RESTORE_REPLICATION, new RestoreReplication());
		mapSRACommand.put(SRACMD_TEST_FAILOVER_START, new TestFailoverStart());
		mapSRACommand.put(SRACMD_TEST_FAILOVER_STOP, new TestFailoverStop());
		mapSRACommand.put(SRACMD_SYNC_ONCE, new SyncOnce());
		mapSRACommand.put(SRACMD_QUERY_SYNC_STATUS, new QuerySyncStatus());
		mapSRACommand.put(SRACMD_FAILOVER, new Failover());
		// The same CheckFailover instance answers both the CHECKFAILOVER and
		// CHECKTESTFAILOVERSTART keys.
		CheckFailover checkFailover = new CheckFailover();
		mapSRACommand.put(SRACMD_CHECK_FAILOVER, checkFailover);
		mapSRACommand.put(SRACMD_CHECK_TEST_FAILOVER_START, checkFailover);
	}
	
	private static Logger sralog = LogManager.getLogger(SRARunner.class);

	/**
	 * outputDom and outFile start as null, and the catch blocks test both, so a failure before
	 * /Command/OutputFile is read (for example a parse error) writes no response file at all.
	 */
	public static void execute(String inputXmlFile)
	{
		Document outputDom = null;
		String outFile = null;
		try {
			IBMLogger log = new IBMLogger("SRARunner");
			Constant.logSRANameVersion();

			// Get the DOM Builder Factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Get the DOM Builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDocument = db.parse(new FileInputStream(inputXmlFile));
			//
			// Import the node to the new document
			Node originalNode = xmlDocument.getDocumentElement();
			// The copy is taken before masking, so the command reads the real password from dom
			// while only xmlDocument is masked and logged.
			Document dom = db.newDocument();
			Node copiedNode = dom.importNode(originalNode, true);		
			dom.appendChild(copiedNode);
			
			// XPath instantiation
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Mask the password in the original document before it is logged
			Node pwdNode = (Node) xpath.evaluate("/Command/Connections/Connection[@id='primary']/Password", xmlDocument,
					XPathConstants.NODE);
			// When the input has no primary connection password, nothing is masked and the
			// document is logged as parsed.
			if (pwdNode != null)
				pwdNode.setTextContent("****");
			sralog.debug("-----------------------------------Input XML ");
			writeXmlDocumentToXmlFile(xmlDocument);
			// Read from the unmasked copy; a STRING evaluation yields the text of the first
			// matching node.
			String commandName = (String) xpath.evaluate("/Command/Name", dom, XPathConstants.STRING);
			log.printDebug("commandName file: [" + commandName + "]", "info");

			if (commandName == null) {
				log.printDebug("No command found in the input XML file: [" + inputXmlFile + "]", "fatal");
				return;
			}
			// Get and set the log level
			String logLevel = (String) xpath.evaluate("/Command/LogLevel", dom, XPathConstants.STRING);
			// This message is printed at the level named in the input, before setLogLevel applies
			// that level.
			log.printDebug("logLevel: [" + logLevel + "]", logLevel);
			IBMLogger.setLogLevel(logLevel);
			// Get the output file
			outFile = (String) xpath.evaluate("/Command/OutputFile", dom, XPathConstants.STRING);
			log.printDebug("output file: [" + outFile + "]", "verbose");

			// Prepare the output xmlDocument
	        outputDom = db.newDocument();
	        // The command receives this document through initialize, so its results and the root
	        // share one document.
	        Element eroot = outputDom.createElement("Response");
	        eroot.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
	           
	        outputDom.appendChild(eroot);	       
	        
			// Upper-casing lets "discoverArrays" match DISCOVERARRAYS; an unknown name throws
			// SRAException 6, and because outputDom and outFile are set by then, the response
			// carries Error code 6.
			SRACommand command = mapSRACommand.get(commandName.toUpperCase());
			if (command == null) {
				log.printDebug("Command not supported : [" + commandName + "]", "fatal");
				throw new SRAException(6, "Command not supported : [" + commandName
						+ "]");
			}

			// Initialize the command
			command.initialize(dom, outputDom);
			// execute the command
			command.execute();
			// Close the CIM Service
			command.closeService();
			
			// Reached only on success; the error paths write a new document through
			// returnSRAError, so partial command output is not written.
			writeResponseXML(outputDom, outFile);
		} catch (SRAException srae) {
			IBMLogger.printStackTrace(srae);
			if (outputDom != null && outFile != null)
				returnSRAError(srae.getErrorCode(), outFile);

		} catch (CIMException ce) {	
			// Stays 0 when no known identifier is found. The checks run in order and a later match
			// overrides an earlier one, so an ID containing both CIM_ERR_FAILED and
			// EXT_ERR_AUTHENTICATION yields 3, not 204.
			int retVal = 0;
			IBMLogger.printStackTrace(ce);
			
			// Error conversion
			if (ce.getID().indexOf("CIM_ERR_FAILED") != -1 || ce.getID().indexOf("CIM_ERR_NOT_FOUND") != -1) retVal = 204;
			if (ce.getID().indexOf("EXT_ERR_UNABLE_TO_CONNECT") != -1) retVal = 2;
			if (ce.getID().indexOf("EXT_ERR_AUTHENTICATION") != -1) retVal = 3;
			
			if (outputDom != null && outFile != null)
				returnSRAError(retVal, outFile);
			// Unknown error
		} catch (Exception e) {
			// Any other exception, including an unchecked one from a command, maps to error code
			// 4.
			IBMLogger.printStackTrace(e);
			if (outputDom != null && outFile != null)
				returnSRAError(4, outFile);
		}

	}

	/**
	 * Builds a fresh Response with one Error element carrying the code as its attribute,
	 * independent of outputDom; failures while writing are only logged.
	 */
	private static void returnSRAError(int retVal, String outFile) {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.newDocument();
			Element rootEle = dom.createElement("Response");
			rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
			dom.appendChild(rootEle);
			Element err = dom.createElement("Error");
			err.setAttribute("code", Integer.toString(retVal));
			rootEle.appendChild(err);
			writeResponseXML(dom, outFile);
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
	}
	
	/**
	 * Serializes to an in-memory string for the debug log only and writes nothing to disk;
	 * serialization errors are logged and swallowed.
	 */
	private static void writeXmlDocumentToXmlFile(Document xmlDocument)
	{
		try {
			OutputFormat format = new OutputFormat(xmlDocument);
	        format.setEncoding("UTF-8");
	        format.setIndenting(true);
	        Writer outxml =  new StringWriter();
	        XMLSerializer serializer = new XMLSerializer(outxml,format);
	        serializer.serialize(xmlDocument);
	        String xmlString = outxml.toString();
	        sralog.debug(xmlString);
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}
		
	}
	
	/**
	 * Logs the document first, then writes it UTF-8 and indented to outFile. Only IOException is
	 * caught here; other exceptions reach the caller.
	 */
	public static void writeResponseXML(Document dom, String outFile) {
		try {
			sralog.debug("-----------------------------------Output XML ");
			writeXmlDocumentToXmlFile(dom);
			// Write the response xmlDocument to file
			OutputFormat format = new OutputFormat(dom);
			format.setEncoding("UTF-8");
			format.setIndenting(true);
			FileOutputStream fos = new FileOutputStream(new File(outFile));

			XMLSerializer serializer = new XMLSerializer(fos, format);
			serializer.serialize(dom);
			fos.close();
			System.gc();
		} catch (IOException ie) {
			IBMLogger.printStackTrace(ie);
		}
	}

	public static void main(String[] args)
	{
		// Expects the input XML path as the first argument; with no arguments this throws before
		// execute runs.
		execute(args[0]);
		// Logs the input file path, not the command name.
		sralog.debug("-----------------------------------SRA Command "+args[0]+" Completed-----------------------------------");
	}
}
