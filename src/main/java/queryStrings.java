/*
 * Builds the localized strings response and writes it to the output file named by the first
 * argument. Only the locales en and en_US, compared ignoring case, are accepted; any other locale
 * gets a response holding just error code 101 and the process exits with that status. For an
 * accepted locale, a fixed set of adapter and input-field strings is added first. Then each
 * qualifying line of the device error file and then the warning file adds a Description and a
 * FixHint String. printToFile serializes the finished document to the file and to the debug log.
 */
import com.ibm.cstl.hsg.sra.svc.Constant;
import com.ibm.cstl.hsg.sra.svc.IBMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class queryStrings {
	public static String modName = "queryStrings";
	public static IBMLogger log;
	public static Document dom;
	public static String outFile; 
	public static String logLevel;
	public static String statFile; 
	public static String logDir;

	/**
	 * Replaces the static logger and document on each call, so main constructs once and only then
	 * uses log, dom, printToFile or printRetCodeExit; a parser configuration failure exits with
	 * status 1.
	 */
	public queryStrings() {
	
		log = new IBMLogger(modName);
		log.printDebug("SRA Version: " + Constant.SRA_VERSION, "Info");
		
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
	 * Needs five arguments, the fifth being the locale; fewer throws an
	 * ArrayIndexOutOfBoundsException before any output is written.
	 */
	public static void main(String[] args) throws MissingResourceException {
		
		outFile = args[0];
		statFile= args[1];
		logDir	= args[2];
		logLevel = args[3];
		String locale = args[4];
		
		queryStrings qs = new queryStrings();
		
		IBMLogger.setLogLevel(logLevel);
		log.printDebug("logLevel: ["+ logLevel+"]",logLevel); 
		log.printDebug("outout file: ["+ outFile+"]",logLevel); 
		log.printDebug("statusFile file: ["+ statFile+"]",logLevel); 
		log.printDebug("logPath file: ["+ logDir+"]",logLevel); 
		log.printDebug("locale : ["+ locale +"]", logLevel);  

		
		
		// Matching ignores case, so "EN_us" passes while "fr" or "en_GB" leads to exit status 101
		// and nothing below runs.
		if((locale.compareToIgnoreCase("en") != 0) && 
				(locale.compareToIgnoreCase("en_US") != 0 )) {
			qs.printRetCodeExit(101);
		}
	
		Element rootEle = dom.createElement("Response");
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		// Attached to the root before its children are added; the DOM is live, so later appends
		// still show up in the output.
		Element strLocale =  dom.createElement ( "Strings" ); 
		strLocale.setAttribute("locale", locale);
		rootEle.appendChild(strLocale);
		
		Element adaptName =	dom.createElement("String");  
		adaptName.setAttribute("id", "AdapterName");
		Text adaptStr =	dom.createTextNode(Constant.SRA_NAME);
		adaptName.appendChild(adaptStr); 
		strLocale.appendChild(adaptName);
		
		Element adaptVendor =	dom.createElement("String");  
		adaptVendor.setAttribute("id", "AdapterVendor");
		Text vendStr =	dom.createTextNode(Constant.SVC_VENDOR);
		adaptVendor.appendChild(vendStr); 
		strLocale.appendChild(adaptVendor);

		Element svcVendor =	dom.createElement("String");  
		svcVendor.setAttribute("id", Constant.SVC_VENDOR_ID);
		Text svcStr =	dom.createTextNode(Constant.SVC_VENDOR);
		svcVendor.appendChild(svcStr); 
		strLocale.appendChild(svcVendor);
	
		Element prim =	dom.createElement("String");  
		prim.setAttribute("id", "PrimaryStorageController");
		Text primStr =	dom.createTextNode("Primary SAN Volume Controller");
		prim.appendChild(primStr); 
		strLocale.appendChild(prim);
	
		Element primHint =	dom.createElement("String");  
		primHint.setAttribute("id", "Primary SAN Volume Controller");
		Text primHintStr =	dom.createTextNode("SAN Volume Controllers' embedded CIM IP Addresses, username and password");
		primHint.appendChild(primHintStr); 
		strLocale.appendChild(primHint);

		Element addrLocal =	dom.createElement("String");  
		addrLocal.setAttribute("id", "Primary SAN Volume Controller CIM address");
		Text addrLocalStr =	dom.createTextNode("CIM Address of Primary SVC");
		addrLocal.appendChild(addrLocalStr); 
		strLocale.appendChild(addrLocal);
		
		Element localHint =	dom.createElement("String");  
		localHint.setAttribute("id", "Required SAN Volume Controller CIM IP address");
		Text localHintStr =	dom.createTextNode("Enter IP address of the embedded CIM agent with the port number.(ex: 10.11.12.12:5989)");
		localHint.appendChild(localHintStr); 
		strLocale.appendChild(localHint);
	
		Element addrRemote =	dom.createElement("String");  
		addrRemote.setAttribute("id", "Remote SAN Volume Controller CIM address");
		Text addrRemoteStr =	dom.createTextNode("CIM Address of Remote SVC");
		addrRemote.appendChild(addrRemoteStr); 
		strLocale.appendChild(addrRemote);
	
		Element userName =	dom.createElement("String");  
		userName.setAttribute("id", "SAN Volume Controller CIM username");
		Text userStr =	dom.createTextNode("Username");
		userName.appendChild(userStr); 
		strLocale.appendChild(userName);

		Element userHint =	dom.createElement("String");  
		userHint.setAttribute("id", "Required SAN Volume Controller CIM username");
		Text userHintStr =	dom.createTextNode("Enter username to connect to CIM");
		userHint.appendChild(userHintStr); 
		strLocale.appendChild(userHint);

		Element passName =	dom.createElement("String");  
		passName.setAttribute("id", "SAN Volume Controller CIM password");
		Text passStr =	dom.createTextNode("Password");
		passName.appendChild(passStr); 
		strLocale.appendChild(passName);
	
		Element passHint =	dom.createElement("String");  
		passHint.setAttribute("id", "Required SAN Volume Controller CIM password");
		Text passHintStr =	dom.createTextNode("Enter password to connect to CIM");
		passHint.appendChild(passHintStr); 
		strLocale.appendChild(passHint);

		Element volName =	dom.createElement("String");  
		volName.setAttribute("id", "VolumeNameFilterTitle");
		Text volNameStr =	dom.createTextNode("Name Filter");
		volName.appendChild(volNameStr); 
		strLocale.appendChild(volName);
	
		Element volNameHint =	dom.createElement("String");  
		volNameHint.setAttribute("id", "VolumeNameFilterHint");
		Text volNameHintStr =	dom.createTextNode("Leave empty for full discovery. Enter comma separated list of volume,volume prefix or Consistency Group name  for specific discovery.(ex: cnVDisk,usVDisk,fr)");
		volNameHint.appendChild(volNameHintStr); 
		strLocale.appendChild(volNameHint);

		Element mdiskgrpTitle =	dom.createElement("String");  
		mdiskgrpTitle.setAttribute("id", "TestMdiskgrpTitle");
		Text mdiskgrpTitleStr =	dom.createTextNode("Test Mdisk Group ID");
		mdiskgrpTitle.appendChild(mdiskgrpTitleStr); 
		strLocale.appendChild(mdiskgrpTitle);

		Element mdiskgrpHint =	dom.createElement("String");  
		mdiskgrpHint.setAttribute("id", "TestMdiskgrpHint");
		Text mdiskgrpHintStr =	dom.createTextNode("Input a test mdisk group ID for local SVC");
		mdiskgrpHint.appendChild(mdiskgrpHintStr); 
		strLocale.appendChild(mdiskgrpHint);
	

		//read device error def	from /srm/sra/deviceerrors.txt
		FileReader frd ;
		// The outer catch takes any exception, including a missing error file; then no file
		// strings are added, but the fixed strings above are still written.
		try {
			frd = new FileReader("/srm/sra/deviceerrors.txt");
			//construct buffered reader from file reader
			BufferedReader bufRdr = new BufferedReader(frd);

			// The warning file is opened inside this block, so if it is missing, that is logged as
			// a read failure and the error strings already added stay in the response.
			try {
				String ln = bufRdr.readLine();
				// For every line of the file, add a node value.
				while(ln != null)
				{	
					//skip comments and empty lines
					if (ln.indexOf('#') == -1 && !ln.isEmpty() && ln.indexOf('\"') > 0
							&& ln.indexOf("\\n\"") >= ln.indexOf('\"') + 12)
					{

						// Same line rules as the definitions file: any line with '#', or without
						// a double quote and a later backslash-n-quote sequence, was skipped.
						// The code is the trimmed text before the quote, minus one character.
						String errorNum	 = ln.substring(0,ln.indexOf('\"') - 1); //clear the trailing space
						errorNum = errorNum.trim();
						// Worked example: with the first quote at index 6, the code is characters
						// 0 to 4 trimmed and the text runs from index 18 up to the
						// backslash-n-quote; the filter guarantees end is at least start, so an
						// equal pair gives empty text instead of an exception.
						String errorStr	 = ln.substring(ln.indexOf('\"') + 12,ln.indexOf("\\n\""));
						
						//Add Description string for the error.
						Element errDesc	=	dom.createElement("String");  
							// The code is joined to a fixed prefix, so code 1001 gives id
							// Description1001; nothing removes duplicates, so a code repeated in
							// the file adds the same id twice.
							errDesc.setAttribute("id", ("Description").concat(errorNum));
						Text errText	=	dom.createTextNode(errorStr);
							errDesc.appendChild(errText); 

							//Add FixHint string for the error.
						Element errFix	=	dom.createElement("String");  
							errFix.setAttribute("id", ("FixHint").concat(errorNum));
							Text fixText	=	dom.createTextNode("Refer to IBM SAN Volume Controller troubleshooting");
							errFix.appendChild(fixText); 

							//append description and fixhint to the strings list
							strLocale.appendChild(errDesc);
							strLocale.appendChild(errFix);
						}

						// Reading stops when readLine returns null at end of file; every line,
						// kept or skipped, advances here.
						ln = bufRdr.readLine();
					}
					bufRdr.close();
		
					//Read device warn def. from /srm/sra/devicewarns.txt
					frd = new FileReader("/srm/sra/devicewarns.txt");
					//construct buffered reader from file reader
					bufRdr = new BufferedReader(frd);
			
					ln = bufRdr.readLine();
					// For every line of the file, add a node value.
					while(ln != null)
					{	
						
						// Same filter as the error loop, so warning lines must follow the same
						// quote and backslash-n layout.
						if (ln.indexOf('#') == -1 && !ln.isEmpty() && ln.indexOf('\"') > 0
							&& ln.indexOf("\\n\"") >= ln.indexOf('\"') + 12)
						{

							String warnNum	 = ln.substring(0,ln.indexOf('\"') - 1); //clear the trailing space
							warnNum = warnNum.trim();
							String warnStr	 = ln.substring(ln.indexOf('\"') + 12,ln.indexOf("\\n\"") );

							//Add Description string for the warning
							Element errDesc	=	dom.createElement("String");  
							// Uses the same Description and FixHint prefixes as errors, so a
							// warning code equal to an error code produces two Strings with one
							// id.
							errDesc.setAttribute("id", ("Description").concat(warnNum));
							Text errText	=	dom.createTextNode(warnStr);
							errDesc.appendChild(errText); 

							//Add FixHint string for the warning.
							Element errFix	=	dom.createElement("String");  
							errFix.setAttribute("id", ("FixHint").concat(warnNum));
							Text fixText	=	dom.createTextNode("Refer to IBM SAN Volume Controller troubleshooting");
							errFix.appendChild(fixText); 

							//append description and fixhint to the strings list
							strLocale.appendChild(errDesc);
							strLocale.appendChild(errFix);
						}

						ln = bufRdr.readLine();
					}
					bufRdr.close();
			   }catch(Exception e1){
				   // Catches any exception, such as a failed read. Strings appended before the
				   // failure stay, and the response is still written.
				   IBMLogger.printStackTrace(e1);
                   log.printDebug("Device Error def. file read failed...","Error");
				}

			}catch(Exception e2){
				IBMLogger.printStackTrace(e2);
				log.printDebug("Device Error def. file not found...","Error");
			}

		
		// The root is attached only now; the locale failure path attaches its own root and exits
		// first, so the document never gets two document elements.
		dom.appendChild(rootEle);    
		qs.printToFile();
	}
	

	/**
	 * Writes the file first and the debug log copy second; an IOException is logged with the path
	 * and not rethrown, so main ends normally.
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

	// Writes a response holding only the error code, then exits with it
	private void printRetCodeExit(int retVal) {
		// Builds a fresh Response directly on the document; it works only because it runs before
		// main attaches its own root.
		Element rootEle = dom.createElement("Response");
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		dom.appendChild(rootEle);
		Element err = dom.createElement("Error");
		err.setAttribute("code", Integer.toString(retVal));
		rootEle.appendChild(err);
		printToFile();
		// The process exit status equals retVal, for example 101 for an unsupported locale, and it
		// is set only after the error response has been written.
		System.exit(retVal);
	}

}
