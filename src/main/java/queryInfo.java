/*
 * Builds the adapter description response and writes it to the output file named by the first
 * argument. The constructor sets up the shared static logger and empty DOM document. main then
 * fills a Response root with one AdapterInfo element holding the name, version, vendor, UUID and
 * help page, taken from constants and a fixed string. printToFile serializes that document twice:
 * once to the output file and once into a string for the debug log.
 */
import com.ibm.cstl.hsg.sra.svc.Constant;
import com.ibm.cstl.hsg.sra.svc.IBMLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class queryInfo {
	
	public static String modName = "queryInfo";
	public static IBMLogger log;
	public static Document dom;
	public static String outFile; 
	public static String logLevel;
	public static String statFile; 
	public static String logDir;

	
	
	/**
	 * Stores a new logger and an empty document in the static fields, so it must run before main
	 * touches log or dom; a parser configuration failure ends the process with status 1.
	 */
	public queryInfo() {
		

		log = new IBMLogger(modName);
		Date date = new Date();
		log.printDebug("SRA Version: " + Constant.SRA_VERSION + " " + date, "Info");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			dom = db.newDocument(); 
		} catch (ParserConfigurationException pce) {
			log.printDebug("Error while trying to instantiate DocumentBuilder "
					+ pce,"Error");
			System.exit(1);
		}
	}

	/**
	 * Needs at least four arguments, or the array access throws before anything is written;
	 * statFile and logDir are only logged, never used to read or write.
	 */
	public static void main(String[] args) {
		
		outFile = args[0];
		statFile= args[1];
		logDir	= args[2];
		logLevel = args[3];
		
		queryInfo infoObj = new queryInfo();
		
		IBMLogger.setLogLevel(logLevel);
		log.printDebug("logLevel: ["+ logLevel+"]",logLevel); 
		log.printDebug("outout file: ["+ outFile+"]",logLevel); 
		log.printDebug("statusFile file: ["+ statFile+"]",logLevel); 
		log.printDebug("logPath file: ["+ logDir+"]",logLevel); 
		
		Element rootEle = dom.createElement("Response");
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		Element adptInfo =  dom.createElement ( "AdapterInfo" ); 
		
		Element nameEle =	dom.createElement("Name");  
		// The stringId values AdapterName and AdapterVendor match the String ids that queryStrings
		// emits, so clients can swap in localized text.
		nameEle.setAttribute("stringId", "AdapterName");
		Text adapterName =	dom.createTextNode(Constant.SRA_NAME);
		nameEle.appendChild(adapterName); 
		adptInfo.appendChild(nameEle); 
				
		Element verEle =	dom.createElement("Version");  
		Text verNum =	dom.createTextNode(Constant.SRA_VERSION);
		verEle.appendChild(verNum); 
		adptInfo.appendChild(verEle); 
		
		Element vendEle =	dom.createElement("Vendor");  
		vendEle.setAttribute("stringId", "AdapterVendor");
		Text vendName =	dom.createTextNode(Constant.SVC_VENDOR);
		vendEle.appendChild(vendName); 
		adptInfo.appendChild(vendEle); 
	
		Element uuidEle =	dom.createElement("Uuid");  
		Text uuidTxt =	dom.createTextNode(Constant.SRA_UUID);
		uuidEle.appendChild(uuidTxt); 
		adptInfo.appendChild(uuidEle); 
		
		Element helpEle =	dom.createElement("HelpUrl");  
		Text urlTxt =	dom.createTextNode("https://www.ibm.com/docs/en/spectrumvirtual-sra");
		helpEle.appendChild(urlTxt); 
		adptInfo.appendChild(helpEle); 
						
		rootEle.appendChild(adptInfo);			
		dom.appendChild(rootEle);    
		
		infoObj.printToFile();
	}
	
	/**
	 * On an IOException the stack trace and target path are logged and main still returns
	 * normally, so no file may exist.
	 */
	private void printToFile() {
		try {
			OutputFormat format = new OutputFormat(dom);
			format.setEncoding("UTF-8");
			format.setIndenting(true);
			
			FileOutputStream fos;
			fos = new FileOutputStream(new File(outFile));
			XMLSerializer serializer = new XMLSerializer(fos, format);
			serializer.serialize(dom);

			Writer outxml = new StringWriter();
			XMLSerializer serializer_log = new XMLSerializer(outxml, format);
			serializer_log.serialize(dom);
			String xmlString = outxml.toString();
			log.printDebug(xmlString,"debug");

			fos.close();

			System.gc();
			
		} catch (IOException ie) {
			IBMLogger.printStackTrace(ie);
			log.printDebug("Error writing to " + outFile,"Error");
		}
	}

}
