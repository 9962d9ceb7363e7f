/*
 * Runs the commands of a planned migration against the A and B clusters. It checks both the XML
 * answers and the clusters' state afterwards: relationship states and primaries, host mappings and
 * the states a new discovery reports. The partnership-down data covers failover without a switch,
 * and checkFailover must leave the relationship as it was.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Planned migration from A to B: prepareFailover at A, failover at B; checkFailover at B.
 */
public class FailoverTest extends AgentTestCase {

	@Test
	public void prepareFailoverChecksTheSourceDevices() throws Exception {
		// Group rccg_win and device 0 pass, device 7 is reported with error 77777, and
		// relationship 0 is then read back from A itself.
		Document doc = run("prepareFailover", SP_A, SP_B, "", "<PrepareFailoverParameters><ArrayId>" + A
				+ "</ArrayId><ConsistencyGroups><ConsistencyGroup id=\"rccg_win\"/></ConsistencyGroups>"
				+ "<SourceDevices><SourceDevice id=\"0\"/><SourceDevice id=\"2\"/><SourceDevice id=\"7\"/>"
				+ "</SourceDevices></PrepareFailoverParameters>");
		String results = "/Response/PrepareFailoverResults";
		assertEquals(1, SRM.count(doc, results + "/ConsistencyGroups/ConsistencyGroup[@id='rccg_win']/Success"));
		assertEquals(1, SRM.count(doc, results + "/SourceDevices/SourceDevice[@id='0']/Success"));
		assertEquals("77777", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='7']/Error/@code"));
		assertEquals(2, relationships(SP_A, A, "0").get("0").getNativeState());
	}

	@Test
	public void failoverStopsReplicationWithBPrimaryAndMapsTheTargets() throws Exception {
		// targets(B) sends group rccg_win with 12 and 13, and standalone 10, 11 and 14.
		Document doc = run("failover", SP_B, SP_A, "", "<FailoverParameters>" + targets(B) + "</FailoverParameters>");
		String group = "/Response/FailoverResults/TargetGroups/TargetGroup[@key='rccg_win'][@state='read-write']";
		assertEquals(2, SRM.count(doc, group + "/TargetDevices/TargetDevice[@state='read-write']/Identity/Wwn"));
		// The WWN is compared as the exact colon-separated string.
		assertEquals("60:05:07:68:00:00:02:00:60:B0:B0:B0:00:00:00:0A", SRM.text(doc,
				"/Response/FailoverResults/TargetDevices/TargetDevice[@key='10'][@state='read-write']/Identity/Wwn"));
		// No Error element anywhere in the answer.
		assertEquals(0, SRM.count(doc, "//Error"));

		Map<String, RemoteCopy> rcs = relationships(SP_B, B, "10", "11", "12", "13", "14");
		// Devices 10 to 13 end stopped with primary 1.
		for (String id : new String[] { "10", "11", "12", "13" }) {
			assertEquals(id, Constant.RC_STATE_CONSISTENT_STOPPED, rcs.get(id).getNativeState());
			assertEquals(id, 1, rcs.get(id).getPrimary());
		}
		// Global Mirror with change volumes is stopped with access, without a switch
		assertEquals(Constant.RC_STATE_IDLING, rcs.get("14").getNativeState());
		Map<String, java.util.Set<String>> mappings = hostMappings(SP_B);
		// Volumes 10 and 12, requested with esxB_fc, are mapped to host 0; volume 11, requested
		// with esxB_iscsi, is mapped to host 1 alone.
		assertTrue(mappings.get("12").contains("0") && mappings.get("10").contains("0"));
		assertEquals("[1]", mappings.get("11").toString());

		doc = run("discoverDevices", SP_B, SP_A, "", "<DiscoverDevicesParameters><ArrayId>" + B
				+ "</ArrayId><PeerArrayId>" + A + "</PeerArrayId></DiscoverDevicesParameters>");
		// Discovering again from B shows the new read-write state on a standalone device and on
		// the group.
		assertEquals("read-write", SRM.text(doc, "//TargetDevices/TargetDevice[@key='10']/@state"));
		assertEquals("read-write", SRM.text(doc, "//TargetGroup[@key='rccg_win']/@state"));
	}

	@Test
	public void failoverWithThePartnershipDownStopsWithAccessAndNoSwitch() throws Exception {
		// Restarts the agent on the partnership-down data.
		startAgent("src/test/resources/partnership-down.xml");
		Document doc = run("failover", SP_B, SP_A, "", "<FailoverParameters><ArrayId>" + B + "</ArrayId>"
				+ ACCESS_GROUPS_B + "<TargetDevices>" + targetDevice("10", "esxB_fc") + "</TargetDevices></FailoverParameters>");
		assertEquals(1, SRM.count(doc, "//TargetDevice[@key='10'][@state='read-write']/Identity/Wwn"));
		RemoteCopy rc = relationships(SP_B, B, "10").get("10");
		assertEquals(Constant.RC_STATE_IDLING, rc.getNativeState());
		// Primary -1 and idling, with volume 10 mapped to host 0 alone.
		assertEquals(-1, rc.getPrimary());
		assertEquals("[0]", hostMappings(SP_B).get("10").toString());
	}

	@Test
	public void checkFailoverReportsKnownAndUnknownKeysAndChangesNothing() throws Exception {
		Document doc = run("checkFailover", SP_B, SP_A, "", "<CheckFailoverParameters><ArrayId>" + B
				+ "</ArrayId><TargetDevices><TargetDevice key=\"10\"/><TargetDevice key=\"99\"/></TargetDevices>"
				+ "</CheckFailoverParameters>");
		// Known key 10 passes and unknown key 99 gets 77777; relationship 10 is still synchronized
		// afterwards.
		assertEquals(1, SRM.count(doc, "/Response/CheckFailoverResults/TargetDevices/TargetDevice[@key='10']/Success"));
		assertEquals("77777",
				SRM.text(doc, "/Response/CheckFailoverResults/TargetDevices/TargetDevice[@key='99']/Error/@code"));
		assertEquals(Constant.RC_STATE_CONSISTENT_SYNCHRONIZED, relationships(SP_B, B, "10").get("10").getNativeState());
	}
}
