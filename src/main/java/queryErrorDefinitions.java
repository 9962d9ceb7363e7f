import com.ibm.cstl.hsg.sra.svc.Constant;
import com.ibm.cstl.hsg.sra.svc.IBMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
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
 * Builds the error and warning definitions response from two fixed text files and writes it as XML
 * to the output path given as the first argument.
 */
public class queryErrorDefinitions {

	public static String modName = "queryErrorDefinitions";
	public static IBMLogger log;
	public static Document dom;
	public static String outFile; 
	public static String logLevel;
	public static String statFile; 
	public static String logDir;

	/**
	 * Sets the static logger and the empty DOM document that main and printToFile share, so it
	 * must run before either of them uses those fields. Exits with status 1 if no parser can be
	 * configured.
	 */
	public queryErrorDefinitions() {
		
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
	 * Expects at least four arguments: output file, status file, log directory and log level.
	 * statFile and logDir are only logged here.
	 */
	public static void main(String[] args) {

		outFile = args[0];
		statFile= args[1];
		logDir	= args[2];
		logLevel = args[3];


		queryErrorDefinitions errorDefObj = new queryErrorDefinitions();

		// The level is applied only after the constructor has already logged its version line.
		IBMLogger.setLogLevel(logLevel);
		log.printDebug("logLevel: ["+ logLevel+"]",logLevel); 
		log.printDebug("outout file: ["+ outFile+"]",logLevel); 
		log.printDebug("statusFile file: ["+ statFile+"]",logLevel); 
		log.printDebug("logPath file: ["+ logDir+"]",logLevel); 

		Element rootEle = dom.createElement("Response");
		// Elements are created without a namespace, so this plain attribute is what writes the
		// default namespace declaration.
		rootEle.setAttribute("xmlns", "http://www.vmware.com/srm/sra/v2");
		Element warnDefs =  dom.createElement ( "WarningDefinitions" );
		Element errorDefs =  dom.createElement ( "ErrorDefinitions" );
 
		//read device error def	from /srm/sra/deviceerrors.txt
		FileReader frd ;
		try {
			frd = new FileReader("/srm/sra/deviceerrors.txt");
			//construct buffered reader from file reader
			BufferedReader bufRdr = new BufferedReader(frd);

			try {
				String ln = bufRdr.readLine();
				// For every line of the file, add a node value.
				while(ln != null)
				{	
					//skip comments, empty lines and lines without the quoted "SRA error: ...\n" text
					if (ln.indexOf('#') == -1 && !ln.isEmpty() && ln.indexOf('\"') > 0
							&& ln.indexOf("\\n\"") >= ln.indexOf('\"') + 12)
					{

						// A line containing '#' anywhere is skipped, and so is a line that does
						// not hold a double quote and, after the 11 prefix characters, a
						// backslash, an n and a double quote.
						String errorNum	 = ln.substring(0,ln.indexOf('\"') - 1); //clear the trailing space
						errorNum = errorNum.trim();
						// For example, with the first quote at index 6, the code is characters 0
						// to 4, trimmed, and the text runs from index 18 up to the
						// backslash-n-quote sequence.
						String errorStr	 = ln.substring(ln.indexOf('\"') + 12,ln.indexOf("\\n\""));
						//Create error definition node
						Element errorDef	=	dom.createElement("ErrorDefinition");
						// The code also forms the Description and FixHint stringId keys, which
						// queryStrings writes as matching String ids.
						errorDef.setAttribute("code", errorNum);

						//Add Description to the error definition.
						Element errDesc	=	dom.createElement("Description");  
						errDesc.setAttribute("stringId", ("Description").concat(errorNum));
						Text errText	=	dom.createTextNode(errorStr);
						errDesc.appendChild(errText); 

						//Add FixHint to the error definition.
						Element errFix	=	dom.createElement("FixHint");  
						errFix.setAttribute("stringId", ("FixHint").concat(errorNum));
						Text fixText	=	dom.createTextNode("Refer to IBM SAN Volume Controller troubleshooting");
						errFix.appendChild(fixText); 

						//append description and fixhint to the error definition
						errorDef.appendChild(errDesc);
						errorDef.appendChild(errFix);
					
						//append error definition to error definitions list
						errorDefs.appendChild(errorDef);
					}

					ln = bufRdr.readLine();
				}
				bufRdr.close();
		
				//Read device warn def. from /srm/sra/devicewarns.txt
				frd = new FileReader("/srm/sra/devicewarns.txt");
				//construct buffered reader from file reader
				bufRdr = new BufferedReader(frd);
			
				// The warnings file is opened inside the inner try, so a missing warnings file is
				// reported by the read-failed handler, not the not-found one.
				ln = bufRdr.readLine();
				// For every line of the file, add a node value.
				while(ln != null)
				{	
					
					if (ln.indexOf('#') == -1 && !ln.isEmpty() && ln.indexOf('\"') > 0
							&& ln.indexOf("\\n\"") >= ln.indexOf('\"') + 12)
					{

						String warnNum	 = ln.substring(0,ln.indexOf('\"') - 1); //clear the trailing space
						warnNum = warnNum.trim();
						String warnStr	 = ln.substring(ln.indexOf('\"') + 12,ln.indexOf("\\n\"") );
						
						
						//Create warning definition node
						Element warnDef	=	dom.createElement("WarningDefinition");
						warnDef.setAttribute("code", warnNum);

						//Add Description to the warning definition
						Element errDesc	=	dom.createElement("Description");  
						errDesc.setAttribute("stringId", ("Description").concat(warnNum));
						Text errText	=	dom.createTextNode(warnStr);
						errDesc.appendChild(errText); 

						//Add FixHint to the warning definition.
						Element errFix	=	dom.createElement("FixHint");  
						errFix.setAttribute("stringId", ("FixHint").concat(warnNum));
						Text fixText	=	dom.createTextNode("Refer to IBM SAN Volume Controller troubleshooting");
						errFix.appendChild(fixText); 

						//append description and fixhint to the warning definition
						warnDef.appendChild(errDesc);
						warnDef.appendChild(errFix);
					
						//append warning definition to warning definitions list
						warnDefs.appendChild(warnDef);
					}

					ln = bufRdr.readLine();
				}
				bufRdr.close();
		   }catch(IOException e1){
                        log.printDebug("Device Error def. file read failed...","Error");
                    }

		}catch(FileNotFoundException fne){
			// Reached only when the errors file cannot be opened. The warnings file is then not
			// read, and empty definition lists are still written.
			log.printDebug("Device Error def. file not found...","Error");
		}
		rootEle.appendChild(errorDefs);
		rootEle.appendChild(warnDefs);
		// The Response element must be the document's only root before printing.
		dom.appendChild(rootEle);    
		errorDefObj.printToFile();
	}

	/**
	 * Writes the document to outFile, then serializes it a second time into a string for the debug
	 * log. An IOException is logged, and the program still ends normally.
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
