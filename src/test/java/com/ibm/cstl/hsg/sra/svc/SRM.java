package com.ibm.cstl.hsg.sra.svc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs a command as SRM does: the command XML piped into "perl command.pl" in the install folder,
 * then the response read back from the OutputFile it names.
 */
public class SRM {
	public static final File INSTALL = new File(Constant.INSTALL_PATH);

	/**
	 * connection: the content of Connection[@id='primary'], or null for none; body: the rest of
	 * the command, e.g. its Parameters element.
	 */
	public static Document run(String name, String connection, String body) throws Exception {
		File dir = Files.createTempDirectory("srm").toFile();
		File out = new File(dir, name + "-out.xml");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Command xmlns=\"http://www.vmware.com/srm/sra/v2\">\n"
				+ "<Name>" + name + "</Name>\n"
				+ "<OutputFile>" + out + "</OutputFile>\n"
				+ "<StatusFile>" + new File(dir, "status.xml") + "</StatusFile>\n"
				+ "<LogLevel>verbose</LogLevel>\n"
				+ "<LogDirectory>" + dir + "</LogDirectory>\n"
				+ (connection == null ? "" : "<Connections><Connection id=\"primary\">" + connection
						+ "</Connection></Connections>\n")
				+ body + "\n</Command>\n";
		File in = new File(dir, name + ".xml");
		Files.write(in.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder("perl", "command.pl").directory(INSTALL).redirectInput(in)
				.redirectErrorStream(true).redirectOutput(new File(dir, "console.txt")).start();
		if (!p.waitFor(10, TimeUnit.MINUTES))
			p.destroyForcibly();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
	}

	/**
	 * spA and spB addresses, with the agent's user and password.
	 */
	public static String connection(String spA, String spB, String opaques) {
		return "<Addresses><Address id=\"spA\">" + spA + "</Address><Address id=\"spB\">" + spB
				+ "</Address></Addresses><Username>superuser</Username><Password>passw0rd</Password>"
				+ "<Opaques>" + opaques + "</Opaques>";
	}

	public static String text(Document doc, String xpath) throws Exception {
		return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
	}

	public static int count(Document doc, String xpath) throws Exception {
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET))
				.getLength();
	}
}
