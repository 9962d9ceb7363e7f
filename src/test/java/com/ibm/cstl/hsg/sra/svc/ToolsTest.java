/*
 * Runs each tool program in a JVM of its own and checks what it prints or, for
 * CheckToolConfiguration, the file it leaves behind. runMain builds the class path from
 * target/classes and target/lib of the install folder and puts the stubs folder ahead of the
 * inherited PATH. It merges stderr into stdout and returns all of that output once the process
 * ends.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The tools with a main: SRATester, SimpleTestClient and CheckToolConfiguration.
 */
public class ToolsTest extends AgentTestCase {

	/**
	 * Runs a main class in its own JVM in the folder, with stubs/ first on the PATH, and returns
	 * what it printed.
	 */
	private static String runMain(File dir, String... args) throws Exception {
		// The ':' separators make this class path valid only on Unix-like systems. Arguments
		// follow -cp, so JVM options such as -D must come before the main class name.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				Constant.INSTALL_PATH + "/target/classes:" + Constant.INSTALL_PATH + "/target/lib/*"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// Programs the tool starts by name are looked up in stubs before anything else on the
		// PATH.
		pb.environment().put("PATH", Constant.INSTALL_PATH + "/stubs:" + System.getenv("PATH"));
		Process p = pb.start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe
		// while the test waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void sraTesterPairsTheArraysAndDevicesAndPreparesFailover() throws Exception {
		Path dir = Files.createTempDirectory("sratester");
		// The tester runs in a fresh temp folder, and command.pl is linked into it.
		Files.createSymbolicLink(dir.resolve("command.pl"), Paths.get(Constant.INSTALL_PATH, "command.pl"));
		// A link whose name is a Windows-style folder points at '.', meaning the temp folder
		// itself, so paths built from that name lead back into the folder.
		Files.createSymbolicLink(dir.resolve("C:\\SVCSRA2.1-TEST\\"), Paths.get("."));
		String out = runMain(dir.toFile(), "com.ibm.cstl.hsg.test.sra.SRATester", SP_A, SP_B, "superuser", "passw0rd");
		// The tester must pair arrays, groups and devices; for example Pri_Lnx_mm-0 pairs with
		// Sec_Lnx_mm-10.
		assertTrue(out, out.contains("ArrayPair [svcA-" + A + "] <=> [svcB-" + B + "]"));
		assertTrue(out, out.contains("Found consistency group pair: [rccg_win] => [rccg_win]"));
		assertTrue(out, out.contains("Found device pair: [Pri_WinXP_7_a-2] => [Sec_WinXP_7_a-12]"));
		assertTrue(out, out.contains("Found device pair: [Pri_Lnx_mm-0] => [Sec_Lnx_mm-10]"));
		assertTrue(out, out.contains("Consistency Group [rccg_win] success"));
		assertTrue(out, out.contains("Device [3] success"));
	}

	@Test
	public void simpleTestClientPrintsTheGroupMatesOfItsFilter() throws Exception {
		// The -D options sit before the class name, so they become system properties rather than
		// program arguments.
		String out = runMain(new File(Constant.INSTALL_PATH), "-DcimAgentAddress=https://" + SP_A,
				"-DcimPassword=passw0rd", "com.ibm.cstl.hsg.sra.svc.SimpleTestClient");
		assertTrue(out, out.contains("opaquelist contains Pri_WinXP_7_a"));
		assertTrue(out, out.contains("opaquelist contains Pri_Win2k8_b"));
	}

	@Test
	public void checkToolKeepsTheTargetGroupsAndTargetDevicesOfAFailover() throws Exception {
		Path ct = Paths.get(Constant.INSTALL_PATH, "log", "ct.xml");
		// ct.xml is seeded with empty TargetGroups and TargetDevices before the failover and the
		// tool run.
		Files.write(ct, "<CheckTool><TargetGroups/><TargetDevices/></CheckTool>".getBytes(StandardCharsets.UTF_8));
		run("failover", SP_B, SP_A, "", "<FailoverParameters>" + targets(B) + "</FailoverParameters>");
		runMain(new File(Constant.INSTALL_PATH), "com.ibm.cstl.hsg.sra.svc.CheckToolConfiguration");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ct.toFile());
		assertEquals("failover", SRM.text(doc, "/CheckTool/LastCommand"));
		// Each section must exist exactly once after the run, so the seeded elements are not
		// duplicated. They must hold rccg_win and three devices.
		assertEquals(1, SRM.count(doc, "/CheckTool/TargetGroups"));
		assertEquals(1, SRM.count(doc, "/CheckTool/TargetGroups/TargetGroup[@key='rccg_win']"));
		assertEquals(1, SRM.count(doc, "/CheckTool/TargetDevices"));
		assertEquals(3, SRM.count(doc, "/CheckTool/TargetDevices/TargetDevice"));
	}
}
