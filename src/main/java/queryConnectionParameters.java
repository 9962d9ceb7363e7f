/*
 * Builds a fixed XML description of the connection settings a user must supply and writes it to
 * the file named by the first command-line argument. main reads four positional arguments and
 * constructs the class, which creates the static logger and empty document. It then appends a
 * single primary Connection under a Response root. That connection lists two CIM addresses, a
 * username, a password and two opaque values, each described by a Title and a Hint. printToFile
 * writes the finished document to the file and also logs it as a string.
 */
import com.ibm.cstl.hsg.sra.svc.Constant;
import com.ibm.cstl.hsg.sra.svc.IBMLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * All state is held in static fields: the constructor sets log and dom, main sets the argument
 * fields, and printToFile reads them.
 */
public class queryConnectionParameters {
	public static String modName = queryConnectionParameters.class
			.getSimpleName();
	public static IBMLogger log = null;
	public static org.w3c.dom.Document dom;
	public static String outFile;
	public static String logLevel;
	public static String statFile;
	public static String logDir;

	/**
	 * The logger is created before the document so a ParserConfigurationException can be logged;
	 * that failure ends the JVM with status 1.
	 */
	public queryConnectionParameters() {
		log = new IBMLogger(modName);
		log.printDebug ("SRA Version: " + Constant.SRA_VERSION, "Info");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.newDocument();
		} catch (ParserConfigurationException pce) {
			log.printDebug("Error while trying to instantiate DocumentBuilder "
						+ pce, "Error");
			System.exit(1);
		}
	}

	/**
	 * Needs at least four arguments in the order output file, status file, log directory, log
	 * level; with fewer, an ArrayIndexOutOfBoundsException is thrown before any output exists.
	 * statFile and logDir are only logged.
	 */
	public static void main(String[] args) {
		outFile = args[0];
		statFile = args[1];
		logDir = args[2];
		logLevel = args[3];
		queryConnectionParameters connDefObj = new queryConnectionParameters();
		IBMLogger.setLogLevel(logLevel);
		// The configured level string itself is passed as the level argument of these messages.
		log.printDebug("logLevel: [" + logLevel + "]", logLevel);
		log.printDebug("outout file: [" + outFile + "]", logLevel);
		log.printDebug("statusFile file: [" + statFile + "]", logLevel);
		log.printDebug("logPath file: [" + logDir + "]", logLevel);

		// Response
		Element rootEle = dom.createElement("Response");
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		// The root is attached first, and children added to it afterwards still reach the output,
		// since nothing is serialized until printToFile.
		dom.appendChild(rootEle);

		// Adapter Connection parameters
		Element adaptConnParams = dom.createElement("AdapterConnectionParameters");
		rootEle.appendChild(adaptConnParams);

		// Primary Connection definition.
		Element connInfo = dom.createElement("Connection");
		// Its children are output in append order: Title, Hint, Addresses, Username, Password,
		// Opaques.
		connInfo.setAttribute("id", "primary");
		adaptConnParams.appendChild(connInfo);

		// Adding the title
		Element connTitle = dom.createElement("Title");
		connTitle.setAttribute("stringId", "PrimaryStorageController");
		Text connTxt = dom.createTextNode("Local SAN Volume Controller");
		connTitle.appendChild(connTxt);
		connInfo.appendChild(connTitle);

		// Adding hint text
		Element connHint = dom.createElement("Hint");
		connHint.setAttribute("stringId", "Primary SAN Volume Controller");
		Text connHintStr = dom
				.createTextNode("SAN Volume Controllers' embedded CIM IP Addresses, username & password");
		connHint.appendChild(connHintStr);
		connInfo.appendChild(connHint);

		// Adding CIM IP addreses tags.
		Element connAddrList = dom.createElement("Addresses");
		connInfo.appendChild(connAddrList);

		// Adding CIM IP address for local & remote systems
		Element connAddr1 = dom.createElement("Address");
		// spA has no optional attribute, while spB below is marked optional.
		connAddr1.setAttribute("id", "spA");
		Element title1 = dom.createElement("Title");
		title1.setAttribute("stringId",
				"Primary SAN Volume Controller CIM address");
		Text title1Str = dom.createTextNode("CIM Address of Local SVC");
		title1.appendChild(title1Str);
		connAddr1.appendChild(title1);
		Element hint1 = dom.createElement("Hint");
		hint1.setAttribute("stringId",
				"Required SAN Volume Controller CIM IP address");
		Text hint1Str = dom
				.createTextNode("Enter IP address of the embedded CIM agent with the port number(ex: 10.11.12.12:5989).");
		hint1.appendChild(hint1Str);
		connAddr1.appendChild(hint1);
		connAddrList.appendChild(connAddr1);

		Element connAddr2 = dom.createElement("Address");
		connAddr2.setAttribute("id", "spB");
		connAddr2.setAttribute("optional", "true"); // Adding the optional field
		// spB is attached to the list before its Title and Hint are created; they still appear
		// because the node is already in the tree when they are appended.
		connAddrList.appendChild(connAddr2);

		// title1, title1Str, hint1 and hint1Str are reassigned to new nodes; the spA nodes already
		// appended keep their content.
		title1 = dom.createElement("Title");
		title1.setAttribute("stringId",
				"Remote SAN Volume Controller CIM address");
		title1Str = dom.createTextNode("CIM Address of Remote SVC");
		title1.appendChild(title1Str);
		connAddr2.appendChild(title1);
		hint1 = dom.createElement("Hint");
		hint1.setAttribute("stringId",
				"Required SAN Volume Controller CIM IP address");
		hint1Str = dom
				.createTextNode("Enter IP address of the embedded CIM agent with the port number(ex: 10.11.12.12:5989). Input the same IP address as local SVC  for stretched configruation.");
		hint1.appendChild(hint1Str);
		connAddr2.appendChild(hint1);

		// Adding Username connection parameter
		Element usrName = dom.createElement("Username");
		// Username and Password each hold only a Title and a Hint and carry no optional attribute.
		connInfo.appendChild(usrName);

		Element title2 = dom.createElement("Title");
		title2.setAttribute("stringId", "SAN Volume Controller CIM username");
		Text title2Str = dom.createTextNode("Username");
		title2.appendChild(title2Str);
		usrName.appendChild(title2);
		Element hint2 = dom.createElement("Hint");
		hint2.setAttribute("stringId",
				"Required SAN Volume Controller CIM username");
		Text hint2Str = dom.createTextNode("Enter username to connect to CIM");
		hint2.appendChild(hint2Str);
		usrName.appendChild(hint2);

		// Adding Password connection parameter
		Element passwd = dom.createElement("Password");
		connInfo.appendChild(passwd);

		Element title3 = dom.createElement("Title");
		title3.setAttribute("stringId", "SAN Volume Controller CIM password");
		Text title3Str = dom.createTextNode("Password");
		title3.appendChild(title3Str);
		passwd.appendChild(title3);
		Element hint3 = dom.createElement("Hint");
		hint3.setAttribute("stringId",
				"Required SAN Volume Controller CIM password");
		Text hint3Str = dom.createTextNode("Enter password to connect to CIM");
		hint3.appendChild(hint3Str);
		passwd.appendChild(hint3);

		// Adding Volume name filter
		Element connOpequeList = dom.createElement("Opaques");
		// Opaques receives two optional entries in append order: volumeNameFilter, then
		// testMdiskgrp.
		connInfo.appendChild(connOpequeList);
		// Adding Volume name filter opaque
		Element opequeInfo = dom.createElement("Opaque");
		opequeInfo.setAttribute("id", "volumeNameFilter");
		// The hint text below describes an empty value as full discovery and gives a
		// comma-separated example of names and prefixes.
		opequeInfo.setAttribute("optional", "true"); // Adding the optional
														// field
		// Adding Volume Name filter tite
		Element titleOp = dom.createElement("Title");
		titleOp.setAttribute("stringId", "VolumeNameFilterTitle");
		Text titleOpStr = dom.createTextNode("Name Filter");
		titleOp.appendChild(titleOpStr);
		opequeInfo.appendChild(titleOp);
		// Adding hint for the volume name filter
		Element hintOp = dom.createElement("Hint");
		hintOp.setAttribute("stringId", "VolumeNameFilterHint");
		Text hintOpStr = dom
				.createTextNode("Leave empty for full discovery. Enter comma separated list of volume,volume prefix or Consistency Group name  for specific discovery.(ex: cnVDisk,usVDisk,fr)");
		hintOp.appendChild(hintOpStr);
		opequeInfo.appendChild(hintOp);

		// Adding the opaque information to connection element list
		connOpequeList.appendChild(opequeInfo);
		
		// Adding an opaque for a test mdisk group of the local SVC.
		Element testMdiskgrpInfo = dom.createElement("Opaque");
		// testMdiskgrp follows the same shape as volumeNameFilter: an id, optional true, a Title
		// and a Hint.
		testMdiskgrpInfo.setAttribute("id", "testMdiskgrp");
		testMdiskgrpInfo.setAttribute("optional", "true");
		
		Element titleTestMdiskgrp = dom.createElement("Title");
		titleTestMdiskgrp.setAttribute("stringId", "TestMdiskgrpTitle");
		Text titleMdiskgrpStr =  dom.createTextNode("Test Mdisk Group ID");
		titleTestMdiskgrp.appendChild(titleMdiskgrpStr);
		testMdiskgrpInfo.appendChild(titleTestMdiskgrp);
		
		Element hintTestMdiskgrp = dom.createElement("Hint");
		hintTestMdiskgrp.setAttribute("stringId", "TestMdiskgrpHint");
		Text hintTestMdiskgrpStr = dom.createTextNode("Input a test mdisk group ID for local SVC");
		hintTestMdiskgrp.appendChild(hintTestMdiskgrpStr);
		testMdiskgrpInfo.appendChild(hintTestMdiskgrp);
		connOpequeList.appendChild(testMdiskgrpInfo);

		// Runs only after every element is attached, so the whole tree is written.
		connDefObj.printToFile();
	}

	/**
	 * This method prints the contents of the Dom Tree into the XML file
	 */
	private void printToFile() {
		// Serializes with UTF-8 and indenting, first to outFile and then into a StringWriter whose
		// text is logged at debug. An IOException is logged with its stack trace and the method
		// returns normally, so main ends without an error exit.
		try {
			// print the DOM tree
			OutputFormat format = new OutputFormat(dom);
			format.setEncoding("UTF-8");
			format.setIndenting(true);
			// FileOutputStream creates the file at outFile or truncates an existing one.
			FileOutputStream fos = new FileOutputStream(new File(outFile));
			XMLSerializer serializer = new XMLSerializer(fos, format);
			serializer.serialize(dom);
			// Creating a xml string to log the response
			Writer outxml = new StringWriter();
			XMLSerializer serializer_log = new XMLSerializer(outxml, format);
			serializer_log.serialize(dom);
			String xmlString = outxml.toString();
			log.printDebug(xmlString, "debug");
			fos.close();
			System.gc();
		} catch (java.io.IOException ie) {
			IBMLogger.printStackTrace(ie);
			log.printDebug("Error writing to " + outFile, "Error");
		}
	}

}
