/*
 * Builds a fixed XML capabilities response as a DOM tree and writes it to the file named by the
 * first command-line argument. main reads four positional arguments and constructs the class,
 * which creates the shared static logger and empty document. It then builds a Response root
 * holding the replication software list, array model, feature list and supported commands. The
 * only input that changes the output is the SRA_PRECONFIG_QUERY parameter read through ParamQuery:
 * when true, one feature element is left out. printToFile then serializes the finished document
 * twice, once to the output file and once to a string for the debug log.
 */
import com.ibm.cstl.hsg.sra.svc.Constant;
import com.ibm.cstl.hsg.sra.svc.IBMLogger;
import com.ibm.cstl.hsg.sra.svc.ParamQuery;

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
 * State lives in static fields that the constructor and main assign and printToFile reads, so the
 * constructor must run before dom or log is used.
 */
public class queryCapabilities {
	public static String modName = queryCapabilities.class.getSimpleName ();
	/**
	 * Stays null until the constructor runs, which is why main builds the object before calling
	 * IBMLogger.setLogLevel or log.printDebug.
	 */
	public static IBMLogger log = null;

	/**
	 * The document that main fills and printToFile serializes; it is null until the constructor
	 * assigns a new empty document.
	 */
	public static org.w3c.dom.Document dom;
	public static String outFile;
	public static String logLevel;
	/**
	 * statFile and logDir are only echoed to the log in this class; nothing else here reads them.
	 */
	public static String statFile;
	public static String logDir;
	public static ParamQuery pq = null;
	/**
	 * False unless the parameter text is true in any letter case, since Boolean.valueOf returns
	 * false for null or any other string.
	 */
	public static boolean preConfig = false;

	/**
	 * Creates the logger first so the failure path can log, then a new empty document; a
	 * ParserConfigurationException ends the JVM with status 1 rather than leaving dom null.
	 */
	public queryCapabilities () {
		log = new IBMLogger (modName);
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
	 * Expects at least four arguments in the order output file, status file, log directory, log
	 * level; with fewer, an ArrayIndexOutOfBoundsException is thrown before anything is written.
	 * The object is created for the constructor's effect on the static fields and so printToFile
	 * can be called at the end.
	 */
	public static void main(String[] args) {
		outFile = args[0];
		statFile = args[1];
		logDir = args[2];
		logLevel = args[3];
		queryCapabilities capObj = new queryCapabilities();

		IBMLogger.setLogLevel(logLevel);
		// These four messages pass the configured level string itself as their level argument.
		log.printDebug("logLevel: [" + logLevel + "]", logLevel);
		log.printDebug("outout file: [" + outFile + "]", logLevel);
		log.printDebug("statusFile file: [" + statFile + "]", logLevel);
		log.printDebug("logPath file: [" + logDir + "]", logLevel);

		pq = new ParamQuery();
		String preConfigString = pq.readParam("SRA_PRECONFIG_QUERY");
		// Example: a value of TRUE gives true; a missing value, an empty string or yes all give
		// false.
		preConfig = Boolean.valueOf(preConfigString);
		log.printDebug("Preconfig option setting ...  " + preConfig, "Info");

		// Response
		Element rootEle = dom.createElement("Response");
		// The namespace is set as an ordinary attribute on elements made with createElement, so it
		// appears in the output while the DOM nodes themselves carry no namespace URI.
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		Element capDefs = dom.createElement("AdapterCapabilities");

		// Replication Softwares
		Element repSWList = dom.createElement("ReplicationSoftwares");
		capDefs.appendChild(repSWList);

		// Each ReplicationSoftware entry has a Name and a Version child, and the Version text is a
		// comma-separated list kept as one text node.
		Element repSW1 = dom.createElement("ReplicationSoftware");
		Element repSWName = dom.createElement("Name");
		Text repText = dom.createTextNode("IBM Storwize Metro Mirror");
		repSWName.appendChild(repText);
		Element repVer = dom.createElement("Version");
		Text repVerText = dom.createTextNode("7.8.x,8.2.x,8.3.x,8.4.x,8.5.x");
		repVer.appendChild(repVerText);
		repSW1.appendChild(repSWName);
		repSW1.appendChild(repVer);
		repSWList.appendChild(repSW1);

		// Adding the SRA Global Mirror replication SW as an option
		repSW1 = dom.createElement("ReplicationSoftware");
		repSWName = dom.createElement("Name");
		repText = dom.createTextNode("IBM Storwize Global Mirror");
		repSWName.appendChild(repText);
		repVer = dom.createElement("Version");
		repVerText = dom.createTextNode("7.8.x,8.2.x,8.3.x,8.4.x,8.5");
		repVer.appendChild(repVerText);
		repSW1.appendChild(repSWName);
		repSW1.appendChild(repVer);
		repSWList.appendChild(repSW1);

		rootEle.appendChild(capDefs);
		// The root joins the document before ArrayModels, Features and Commands are added. Later
		// appends to capDefs still appear in the output because the tree is live and is only
		// serialized in printToFile.
		dom.appendChild(rootEle);

		// Storage Array Models
		Element arrInfo = dom.createElement("ArrayModels");
		Element arrModel = dom.createElement("ArrayModel");
		arrInfo.appendChild(arrModel);
		capDefs.appendChild(arrInfo);

		Element arrName = dom.createElement("Name");
		Text arrNameStr = dom.createTextNode("IBM 2145");
		arrName.appendChild(arrNameStr);

		Element arrVend = dom.createElement("Vendor");
		arrVend.setAttribute("stringId", "AdapterVendor");
		Text arrVendStr = dom.createTextNode(Constant.SVC_VENDOR);
		arrVend.appendChild(arrVendStr);

		arrModel.appendChild(arrName);
		arrModel.appendChild(arrVend);

		// Features
		Element featureDefs = dom.createElement("Features");
		capDefs.appendChild(featureDefs);

		// These three features are empty marker elements whose presence alone states the
		// capability.
		Element stretchedSupport = dom.createElement("StretchedStorage");
		Element featCG = dom.createElement("ConsistencyGroups");
		Element dynaRest = dom.createElement("DynamicAccessRestriction");

		// Provide a device identification string to set up inter array
		// replication
		Element devID = dom.createElement("DeviceIdentification");
		Text devIDStr = dom.createTextNode("wwn");
		devID.appendChild(devIDStr);

		// Support protocol List
		Element protList = dom.createElement("Protocols");
		Element protFC = dom.createElement("Protocol");
		Text fcStr = dom.createTextNode("FC");
		protFC.appendChild(fcStr);
		protList.appendChild(protFC);
		Element protiSCSI = dom.createElement("Protocol");
		Text iSCSIStr = dom.createTextNode("iSCSI");
		protiSCSI.appendChild(iSCSIStr);
		protList.appendChild(protiSCSI);

		// Features are output in this append order: StretchedStorage, ConsistencyGroups,
		// DynamicAccessRestriction when present, DeviceIdentification, then Protocols.
		featureDefs.appendChild(stretchedSupport);
		featureDefs.appendChild(featCG);
		// Example: with preConfig true, Features has four children instead of five; dynaRest is
		// still created but stays detached from the tree.
		if (!preConfig) {
			featureDefs.appendChild(dynaRest); // Removed in Preconfig
		}
		featureDefs.appendChild(devID);
		featureDefs.appendChild(protList);

		// Appended after Features, so Commands is the last of the four sections under
		// AdapterCapabilities.
		Element cmdDefs = dom.createElement("Commands");
		capDefs.appendChild(cmdDefs);

		// Adding command details
		Element eQueryInfo = dom.createElement("Command");
		eQueryInfo.setAttribute("name", "queryInfo");

		Element eQueryErrorDefinitions = dom.createElement("Command");
		eQueryErrorDefinitions.setAttribute("name", "queryErrorDefinitions");

		Element eQueryStrings = dom.createElement("Command");
		eQueryStrings.setAttribute("name", "queryStrings");
		// queryStrings is the only command carrying a Locales list, here holding the single locale
		// en.
		Element locales = dom.createElement("Locales");
		Element locale = dom.createElement("Locale");
		locale.setAttribute("id", "en");
		locales.appendChild(locale);
		eQueryStrings.appendChild(locales);

		Element eQueryCapabilities = dom.createElement("Command");
		eQueryCapabilities.setAttribute("name", "queryCapabilities");

		Element eDiscoverArrays = dom.createElement("Command");
		eDiscoverArrays.setAttribute("name", "discoverArrays");

		Element eDiscoverDevices = dom.createElement("Command");
		eDiscoverDevices.setAttribute("name", "discoverDevices");

		Element eSyncOnce = dom.createElement("Command");
		eSyncOnce.setAttribute("name", "syncOnce");
		// Add ExecutionLocation element
		Element loc = dom.createElement("ExecutionLocation");
		Text locStr = dom.createTextNode("source");
		loc.appendChild(locStr);
		eSyncOnce.appendChild(loc);    

		Element eQuerySyncStatus = dom.createElement("Command");
		eQuerySyncStatus.setAttribute("name", "querySyncStatus");

		Element eQueryConnectionParameters = dom.createElement("Command");
		eQueryConnectionParameters.setAttribute("name", "queryConnectionParameters");

		Element eCheckTestFailoverStart = dom.createElement("Command");
		eCheckTestFailoverStart.setAttribute("name", "checkTestFailoverStart");

		Element eTestFailoverStart = dom.createElement("Command");
		eTestFailoverStart.setAttribute("name", "testFailoverStart");

		Element eTestFailoverStop = dom.createElement("Command");
		eTestFailoverStop.setAttribute("name", "testFailoverStop");

		Element eCheckFailover = dom.createElement("Command");
		eCheckFailover.setAttribute("name", "checkFailover");

		Element eFailover = dom.createElement("Command");
		eFailover.setAttribute("name", "failover");

		Element ePrepareFailover = dom.createElement("Command");
		ePrepareFailover.setAttribute("name", "prepareFailover");

		Element eReverseReplication = dom.createElement("Command");
		eReverseReplication.setAttribute("name", "reverseReplication");
		// Add ExecutionLocation element
		Element loc1 = dom.createElement("ExecutionLocation");
		Text locStr1 = dom.createTextNode("source");
		loc1.appendChild(locStr1);
		eReverseReplication.appendChild(loc1);  

		Element ePrepareReverseReplication = dom.createElement("Command");
		ePrepareReverseReplication.setAttribute("name", "prepareReverseReplication");
		// Add ExecutionLocation element
		Element loc0 = dom.createElement("ExecutionLocation");
		// The prepare step for reverse replication runs on the target while reverseReplication
		// runs on the source; the restore pair is the other way round.
		Text locStr0 = dom.createTextNode("target");
		loc0.appendChild(locStr0);
		ePrepareReverseReplication.appendChild(loc0);  

		Element eRestoreReplication = dom.createElement("Command");
		eRestoreReplication.setAttribute("name", "restoreReplication");
		// Add ExecutionLocation element
		Element loc2 = dom.createElement("ExecutionLocation");
		Text locStr2 = dom.createTextNode("target");
		loc2.appendChild(locStr2);
		eRestoreReplication.appendChild(loc2);  

		Element ePrepareRestoreReplication = dom.createElement("Command");
		ePrepareRestoreReplication.setAttribute("name", "prepareRestoreReplication");
		// Add ExecutionLocation element
		Element loc3 = dom.createElement("ExecutionLocation");
		Text locStr3 = dom.createTextNode("source");
		loc3.appendChild(locStr3);
		ePrepareRestoreReplication.appendChild(loc3);  
		
		// Commands appear in the output in this append order, not in creation order. queryStrings
		// ends up between checkFailover and failover.
		cmdDefs.appendChild(eQueryInfo);
		cmdDefs.appendChild(eQueryErrorDefinitions);
		cmdDefs.appendChild(eQueryCapabilities);
		cmdDefs.appendChild(eDiscoverArrays);
		cmdDefs.appendChild(eDiscoverDevices);
		cmdDefs.appendChild(eSyncOnce);
		cmdDefs.appendChild(eQuerySyncStatus);
		cmdDefs.appendChild(eQueryConnectionParameters);
		cmdDefs.appendChild(eCheckTestFailoverStart);
		cmdDefs.appendChild(eTestFailoverStart);
		cmdDefs.appendChild(eTestFailoverStop);
		cmdDefs.appendChild(eCheckFailover);
		cmdDefs.appendChild(eQueryStrings);
		cmdDefs.appendChild(eFailover);
		cmdDefs.appendChild(ePrepareFailover);
		// Each prepare command is appended just before its matching command, although it was
		// created after it.
		cmdDefs.appendChild(ePrepareReverseReplication);
		cmdDefs.appendChild(eReverseReplication);
		cmdDefs.appendChild(ePrepareRestoreReplication);
		cmdDefs.appendChild(eRestoreReplication);

		// Called only after the whole tree is built, because serialization reads the static dom as
		// it stands at that moment.
		capObj.printToFile();
	}

	/**
	 * This method prints the contents of the Dom Tree into the XML file
	 */
	private void printToFile() {
		// Uses one OutputFormat, UTF-8 with indenting, for both serializations: first to outFile,
		// then into a StringWriter whose text is logged at debug. An IOException is logged with
		// its stack trace and the method returns normally, so main finishes without an error exit.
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
		} catch (IOException ie) {
			IBMLogger.printStackTrace(ie);
			log.printDebug("Error writing to " + outFile, "Error");
		}
	}

}
