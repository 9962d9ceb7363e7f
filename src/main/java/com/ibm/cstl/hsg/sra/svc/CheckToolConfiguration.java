package com.ibm.cstl.hsg.sra.svc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * IBM SVC SRA CheckTool configuration parser.
 * 
 * <p>
 * CheckTool configuration file (ct.xml) holds information such as host
 * information, array pairing.
 * <p>
 */
public class CheckToolConfiguration {

    /**
     * Module level Document object - basically the file that DOMParser is read
     * into.
     */
    protected Document dom;

    /**
     * Filename of the CheckTool configuration file
     */
    protected String outFile = Constant.INSTALL_PATH + File.separator + "log" + File.separator + "ct.xml";

    /**
     * The CheckTool element that the setters append new children to. It stays null if the
     * constructor fails before finding or creating it.
     */
    private Node rootNode;

    /**
     * Will initialize a CheckToolConfiguration object by parsing the XML
     * configuration file and retrieving (or creating) its root element.
     */
    public CheckToolConfiguration() {
        // Any failure here is only logged, which can leave dom or rootNode null. Later setters
        // then fail inside their own try blocks, and those failures are only logged as well.
        try {
            // Read in config file, create Document Instance and retrieve root node
            dom = this.getDocument(outFile);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // A missing or empty file gives an empty document, so the CheckTool root has to be
            // created and appended below.
            rootNode = (Node) xpath.evaluate("/CheckTool", dom, XPathConstants.NODE);
            if (rootNode == null) {
                rootNode = dom.createElement("CheckTool");
                dom.appendChild(rootNode);
            }
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }

    /**
     * Sets the "Last Command" in the checktool configuration file with the cmdName string
     * passed in.
     * 
     * @param cmdName - The command name submitted to get here, and to be printed to configuration
     *        file
     */
    public void setCommandName(String cmdName) {
        // retrieve the Last Command element to make sure it exists
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Only the first LastCommand match is updated. One is created only when none exists,
            // so repeated calls never add duplicates.
            Node nameNode = (Node) xpath.evaluate("/CheckTool/LastCommand", dom, XPathConstants.NODE);

            if (nameNode == null) {
                nameNode = createElementWithText(dom, "LastCommand", cmdName);
                rootNode.appendChild(nameNode);
            }
            else {
                nameNode.setTextContent(cmdName);
            }
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);

        }
    }

    /**
     * Sets the values of the <LocalArrayIP> and <PeerArrayIP> in the checktool
     * configuration file with the localIP string and peerIP String passed in.
     * 
     * @param localIP - The local array's IP
     * @param peerIP - The local array's peer IP
     */
    public void setArrayIPs(String localIP, String peerIP) {
        // retrieve the ArrayIP elements to make sure they exist

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Each element is looked up on its own, so if one exists and the other is missing,
            // only the missing one is created.
            Node localIpNode = (Node) xpath.evaluate("/CheckTool/LocalArrayIP", dom, XPathConstants.NODE);

            if (localIpNode == null) {
                localIpNode = createElementWithText(dom, "LocalArrayIP", localIP);
                rootNode.appendChild(localIpNode);
            }
            else {
                localIpNode.setTextContent(localIP);
            }

            Node peerIpNode = (Node) xpath.evaluate("/CheckTool/PeerArrayIP", dom, XPathConstants.NODE);
            if (peerIpNode == null) {
                peerIpNode = createElementWithText(dom, "PeerArrayIP", peerIP);
                rootNode.appendChild(peerIpNode);
            }
            else {
                peerIpNode.setTextContent(peerIP);
            }
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }

    /**
     * Sets the <Opaque id="volumeNameFilter"> element of the checktool configuration
     * file with the volume name filter passed in.
     * 
     * @param nameFilter - the specified volume name filter
     */
    public void setNameFilter(String nameFilter) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // The filter is an Opaque element keyed by its id attribute, so Opaque elements with
            // other ids are left untouched.
            Node filterNode = (Node) xpath.evaluate("/CheckTool/Opaque[@id='volumeNameFilter']", dom,
                XPathConstants.NODE);
            if (filterNode == null) {
                filterNode = createElementWithText(dom, "Opaque", nameFilter);
                NamedNodeMap attributes = filterNode.getAttributes();
                // The attribute is created by the node's owner document, which is dom, so
                // setNamedItem accepts it.
                Node attNode = ((filterNode).getOwnerDocument()).createAttribute("id");
                attNode.setNodeValue("volumeNameFilter");
                attributes.setNamedItem(attNode);
                rootNode.appendChild(filterNode);
            }
            else {
                filterNode.setTextContent(nameFilter);
            }
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }

    /**
     * Set values of the <LocalArrayId> and <PeerArrayId> elements of the checktool
     * configuration file. The localID string passed in represents the value for the
     * local array, while the peerID represents the value for the peer array.
     * <p>
     * <p>
     * 
     * @param localID - value for the local array <param>
     * @param peerID - value for the local array's peer <param>
     */
    public void setArrayIDs(String localID, String peerID) {
        // retrieve the ArrayID elements and check that they exist

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            Node localIDNode = (Node) xpath.evaluate("/CheckTool/LocalArrayId", dom, XPathConstants.NODE);
            if (localIDNode == null) {
                localIDNode = createElementWithText(dom, "LocalArrayId", localID);
                rootNode.appendChild(localIDNode);
            }
            else {
                localIDNode.setTextContent(localID);
            }

            Node peerIDNode = (Node) xpath.evaluate("/CheckTool/PeerArrayId", dom, XPathConstants.NODE);
            if (peerIDNode == null) {
                peerIDNode = createElementWithText(dom, "PeerArrayId", peerID);
                rootNode.appendChild(peerIDNode);
            }
            else {
                peerIDNode.setTextContent(peerID);
            }
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }

    /**
     * Set the AccessGroups node into the generated checktool XML. <br>
     * @param ags
     */
    public void setAccessGroups(Node ags) {
        setNode("/CheckTool/AccessGroups", ags);
    }

    /**
     * Set the TargetGroups node into the generated checktool XML. <br>
     * @param tgs
     */
    public void setTargetGroups(Node tgs) {
        setNode("/CheckTool/TargetGroups", tgs);
    }

    /**
     * Set the TargetDevices node into the generated checktool XML. <br>
     * @param tds
     */
    public void setTargetDevices(Node tds) {
        setNode("/CheckTool/TargetDevices", tds);
    }

    /**
     * Set the given node into the generated checktool XML, the given node
     * will be imported into the XML. The location to append the node will
     * be given in the path parameter (i.e. /Root/Node).<br>
     * @param path
     * @param newNode
     */
    private void setNode(String path, Node newNode) {
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            // A null node leaves the document unchanged.
            if (newNode == null)
                return;

            Node oldNode = (Node) xpath.evaluate(path, dom, XPathConstants.NODE);
            // A deep import is needed because the given node may belong to another document;
            // appending it directly would be rejected by the DOM.
            Node nNode = dom.importNode(newNode, true);

            /*
             * If the node doesn't exist it should be appended normally.
             * If it's there it should be replaced rather than just letting the
             * new one be appended along side it or requiring that the
             * CheckToolConfiguration object be concerned about 
             * whether the new value is different from the old value before
             * trying to set it. 
             */
            if (oldNode == null) {
                dom.getDocumentElement().appendChild(nNode);
            }
            else {
                // replaceChild needs oldNode to be a direct child of the document element, so the
                // path must name an element one level below /CheckTool.
                dom.getDocumentElement().replaceChild(nNode, oldNode);
            }

        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }
    
    /**
     * Take a fully qualified file name, create a DOM parser instance
     * and return the document representation of that file.
     * A new empty document is returned when the file is missing or empty.
     * 
     * @param file - fully qualified file name to generate a Document object
     * @return Document object representation of the file
     * @throws ParserConfigurationException
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     */
    public Document getDocument(String file) throws ParserConfigurationException, FileNotFoundException, SAXException,
        IOException {

        FileInputStream fis = null;
        FileLock fileLock = null;
        FileChannel channel = null;
        Document dom = null;
        try {
            // The lock is taken on a separate .lck file, not on ct.xml itself. lock() blocks while
            // another process holds it, but within one JVM a second overlapping lock throws
            // instead of waiting.
            channel = acquireStatusFileAccess();
            fileLock = channel.lock();

            File ctFile = new File(file);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            if (!ctFile.exists())
                dom = db.newDocument();
            else {
                fis = new FileInputStream(ctFile);
                // A zero-length file cannot be parsed, so it is treated like a missing file and
                // gives an empty document.
                if (fis.available() > 0) {
                    dom = db.parse(fis);
                }
                else
                    dom = db.newDocument();
            }

        } catch (Exception e) {
            // Errors are logged and null is returned. The declared exceptions can only come from
            // closing the stream in the finally block.
            IBMLogger.printStackTrace(e);
        } finally {
            if (fis != null) {
                fis.close();
            }

            // Runs even when opening or locking failed. A null channel then raises inside
            // releaseStatusFileAccess, where it is only logged.
            releaseStatusFileAccess(channel, fileLock);
            fileLock = null;
        }

        return dom;
    }

    /**
     * Create a simple element with text passed in. ie: <name>text</name>
     * 
     * @param dom
     * @param name
     * @param text
     * @return Element
     */
    public static Element createElementWithText(Document dom, String name, String text) {
        Element element = dom.createElement(name);
        Text srcStr = dom.createTextNode(text);
        element.appendChild(srcStr);
        return element;
    }

    /**
     * Will print CheckToolConfiguration Document object to the configuration file
     * name that was used to generate the CheckToolConfiguration object.
     */
    protected void printToFile() {
        FileLock fileLock = null;
        FileChannel channel = null;
        try {
            channel = acquireStatusFileAccess();
            // This takes the same lock as getDocument, so a write does not overlap a read of
            // ct.xml by another process.
            fileLock = channel.lock();

            // OutputFormat - for pretty printing
            OutputFormat format = new OutputFormat(dom);
            format.setEncoding("UTF-8");
            format.setIndenting(true);

            // setup the file and write to it
            FileOutputStream fos = new FileOutputStream(new File(outFile));
            XMLSerializer serializer = new XMLSerializer(fos, format);
            serializer.serialize(dom);
            fos.close();

            System.gc();

            IBMLogger log = new IBMLogger("SRARunner");
            log.printDebug("Write to check tool configuration file [" + outFile + "] complete.", "info");
        } catch (IOException ie) {
            IBMLogger.printStackTrace(ie);
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        } finally {
            releaseStatusFileAccess(channel, fileLock);
            fileLock = null;
        }
    }

    /**
     * The lock file is always derived from the outFile field, not from the outFile parameter that
     * shadows it here.
     */
    public void printToFile(Document dom, String outFile) {
        FileLock fileLock = null;
        FileChannel channel = null;
        try {
            channel = acquireStatusFileAccess();
            fileLock = channel.lock();

            // OutputFormat - for pretty printing
            OutputFormat format = new OutputFormat(dom);
            format.setEncoding("UTF-8");
            format.setIndenting(true);

            // setup the file and write to it
            FileOutputStream fos = new FileOutputStream(new File(outFile));
            XMLSerializer serializer = new XMLSerializer(fos, format);
            serializer.serialize(dom);
            fos.close();

            System.gc();
        } catch (IOException ie) {
            IBMLogger.printStackTrace(ie);
        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        } finally {
            releaseStatusFileAccess(channel, fileLock);
            fileLock = null;
        }
    }

    /**
     * Creates the lock file next to the configuration file if it does not exist yet.
     * 
     * @return the lock file.
     * @throws Exception
     */
    private File createLockFileIfNotExists() throws Exception {
        // The lock file is the configuration path plus ".lck", in the same directory.
        File file = new File(outFile + ".lck");
        if (file.exists() == false) {
            // createNewFile returns false, without error, if the file appeared in the meantime.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Opens a channel on the lock file, to be locked before the operation.
     * Make sure releaseStatusFileAccess is called afterwards.
     * 
     * @return File channel.
     * @throws Exception
     */
    private synchronized FileChannel acquireStatusFileAccess() throws Exception {
        File file = createLockFileIfNotExists();
        return new RandomAccessFile(file, "rw").getChannel();
    }

    /**
     * To release the file lock after operation.
     * <p/>
     * 
     * @param channel
     *            The channel returned from acquireStatusFileAccess()
     */
    private synchronized void releaseStatusFileAccess(FileChannel channel, FileLock fileLock) {
        try {
            if (null != fileLock) {
                fileLock.release();
            }
            // This only clears the local parameter; callers clear their own reference.
            fileLock = null;

            // Close the file
            channel.close();

            // The lock file is deleted after every operation, so createLockFileIfNotExists
            // recreates it on the next call.
            File file = new File(outFile + ".lck");
            file.delete();

        } catch (Exception e) {
            IBMLogger.printStackTrace(e);
        }
    }

    /**
     * Loads the configuration file and writes it back.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Construction reads ct.xml, creating an empty CheckTool root if needed. printToFile then
        // writes it straight back as indented UTF-8.
        CheckToolConfiguration ctc = new CheckToolConfiguration();
        ctc.printToFile();
    }
}
