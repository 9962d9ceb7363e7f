/*
 * Runs discovery, failover and test failover against a stretched cluster at SP_C and a hyperswap
 * cluster at SP_D. It then reads the clusters' state back through the AgentTestCase helpers to see
 * which volumes are listed, which hosts they are mapped to and which volumes FlashCopy started
 * from. The last test checks that a standard cluster is refused.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Active-active clusters, addressed with no spB: stretched svcC and HyperSwap svcD.
 */
public class ActiveActiveTest extends AgentTestCase {
	private static final String C = "0000020060C0C0C0";
	private static final String D = "0000020060D0D0D0";
	private static final String SP_C = "127.0.0.3:5989";
	private static final String SP_D = "127.0.0.4:5989";

	/**
	 * The cluster's own id goes in both ArrayId and PeerArrayId, with an empty spB and no opaques.
	 */
	private static Document discoverDevices(String sp, String arrayId) throws Exception {
		return run("discoverDevices", sp, "", "", "<DiscoverDevicesParameters><ArrayId>" + arrayId
				+ "</ArrayId><PeerArrayId>" + arrayId + "</PeerArrayId></DiscoverDevicesParameters>");
	}

	/**
	 * The access group of the site 1 host, whose WWPN ends in the cluster's letter and 0001.
	 */
	private static String site1(String letter) {
		// For example site1("C") gives the initiator 21:00:00:0E:1E:1C:00:01 in access group
		// site1.
		return "<AccessGroups><AccessGroup id=\"site1\"><Initiator id=\"21:00:00:0E:1E:1" + letter
				+ ":00:01\" type=\"FC\"/></AccessGroup></AccessGroups>";
	}

	@Test
	public void discoverDevicesListsStretchedVolumes() throws Exception {
		Document doc = discoverDevices(SP_C, C);
		String devices = "/Response/ReplicatedDevices/SourceDevices/SourceDevice[@stretchedStorage='true']";
		// Two stretched source devices: device 0's target key is 0, the same id, and device 2 is
		// not listed at all.
		assertEquals(2, SRM.count(doc, devices));
		assertEquals("0", SRM.text(doc, devices + "[@id='0']/TargetDevice/@key"));
		assertEquals(0, SRM.count(doc, "//SourceDevice[@id='2']"));
	}

	@Test
	public void discoverDevicesListsHyperSwapVolumesAndGroups() throws Exception {
		Document doc = discoverDevices(SP_D, D);
		String group = "/Response/ReplicatedDevices/ConsistencyGroups/ConsistencyGroup[@id='hsgrp0']";
		// Devices 0 and 2 are inside group hsgrp0 while 4 is standalone, and the total of three
		// shows nothing else is listed.
		assertEquals(2, SRM.count(doc, group + "/SourceDevices/SourceDevice[@id='0' or @id='2']"));
		assertEquals(1, SRM.count(doc, "/Response/ReplicatedDevices/SourceDevices/SourceDevice[@id='4']"));
		// aux copies and volumes that are no HyperSwap volume are not listed
		assertEquals(3, SRM.count(doc, "//SourceDevice"));
	}

	@Test
	public void failoverIsolatesAndMapsStretchedVolumes() throws Exception {
		Document doc = run("failover", SP_C, "", "", "<FailoverParameters><ArrayId>" + C + "</ArrayId>" + site1("C")
				+ "<TargetDevices><TargetDevice key=\"0\" isolationRequired=\"true\"><AccessGroups><AccessGroup id=\"site1\"/>"
				+ "</AccessGroups></TargetDevice><TargetDevice key=\"1\"><AccessGroups><AccessGroup id=\"site1\"/>"
				+ "</AccessGroups></TargetDevice></TargetDevices></FailoverParameters>");
		// Both requested devices come back read-write with a WWN.
		assertEquals(2, SRM.count(doc, "/Response/FailoverResults/TargetDevices/TargetDevice[@state='read-write']/Identity/Wwn"));
		Map<String, Set<String>> mappings = hostMappings(SP_C);
		// Host mappings are keyed by volume id: the isolated volume 0 is mapped to host 0 only,
		// while volume 1, not isolated, is mapped to hosts 0 and 1.
		assertEquals(Set.of("0"), mappings.get("0"));
		assertEquals(Set.of("0", "1"), mappings.get("1"));
	}

	@Test
	public void failoverIsolatesAndMapsAHyperSwapGroup() throws Exception {
		Document doc = run("failover", SP_D, "", "", "<FailoverParameters><ArrayId>" + D + "</ArrayId>" + site1("D")
				+ "<TargetGroups><TargetGroup key=\"hsgrp0\" isolationRequired=\"true\"><TargetDevices>"
				+ targetDevice("0", "site1") + targetDevice("2", "site1") + "</TargetDevices></TargetGroup></TargetGroups>"
				+ "</FailoverParameters>");
		assertEquals(2, SRM.count(doc, "/Response/FailoverResults/TargetGroups/TargetGroup[@key='hsgrp0']"
				+ "/TargetDevices/TargetDevice[@state='read-write']/Identity/Wwn"));
		Map<String, Set<String>> mappings = hostMappings(SP_D);
		// Both grouped volumes are mapped to host 0 only; volume 4, outside the request, is mapped
		// to hosts 0 and 1.
		assertEquals(Set.of("0"), mappings.get("0"));
		assertEquals(Set.of("0"), mappings.get("2"));
		assertEquals(Set.of("0", "1"), mappings.get("4"));
	}

	@Test
	public void testFailoverStartTakesEachHyperSwapVolumesCopyAtTheTestPoolsSite() throws Exception {
		// Restarts the agent on another data file; the agent started before the test is stopped
		// first.
		startAgent("src/test/resources/hyperswap-sites.xml");
		Document doc = run("testFailoverStart", SP_D, "", "<Opaque id=\"testMdiskgrp\">0</Opaque>",
				"<TestFailoverStartParameters><ArrayId>" + D + "</ArrayId>" + site1("D") + "<TargetDevices>"
						+ targetDevice("4", "site1") + targetDevice("7", "site1") + "</TargetDevices></TestFailoverStartParameters>");
		String devices = "/Response/TestFailoverStartResults/TargetDevices/TargetDevice";
		assertEquals(1, SRM.count(doc, devices + "[@key='4']/Snapshot/Identity/Wwn"));
		assertEquals(1, SRM.count(doc, devices + "[@key='7']/Snapshot/Identity/Wwn"));
		// The requested device 7 is never a FlashCopy source; only volumes 4 and 8 may be.
		for (FlashCopy fc : cluster(SP_D).queryFlashCopies(null))
			assertTrue(fc.getSourceLun().getDevid(), Set.of("4", "8").contains(fc.getSourceLun().getDevid()));
	}

	@Test
	public void aStandardClusterHasNoActiveActiveDevices() throws Exception {
		// Discovering A with A as its own peer answers error code 11.
		assertEquals("11", SRM.text(discoverDevices(SP_A, A), "/Response/Error/@code"));
	}
}
