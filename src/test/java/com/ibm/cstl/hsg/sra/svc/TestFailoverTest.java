/*
 * Runs the test failover commands with SP_B named first, then compares the snapshots they report
 * with the FlashCopy mappings, volumes and host mappings the cluster holds afterwards. The main
 * test goes through start, then discoverDevices, then stop. Start must take the volume count from
 * 7 to 12, and stop must bring it back to 7 with no FlashCopy mapping left. The remaining tests
 * check the error codes for an unknown device, a device already started, a group without
 * relationships and a test pool opaque that is not a number.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Test failover at B: testFailoverStart, testFailoverStop and checkTestFailoverStart.
 */
public class TestFailoverTest extends AgentTestCase {

	@Test
	public void startMakesMappedSnapshotsAndStopRemovesThem() throws Exception {
		Document doc = run("testFailoverStart", SP_B, SP_A, "", "<TestFailoverStartParameters>" + targets(B)
				+ "</TestFailoverStartParameters>");
		String results = "/Response/TestFailoverStartResults";
		// The group snapshot id is reused as the RecoveryPoint id with a 'snap-' prefix, and
		// discoverDevices must report the same id later.
		String groupSnapshot = SRM.text(doc, results + "/TargetGroups/TargetGroup[@key='rccg_win']/Snapshot/@id");
		assertEquals("snap-" + groupSnapshot, SRM.text(doc, results + "/TargetGroups/TargetGroup/Snapshot/RecoveryPoint/@id"));
		// Two member snapshots with a Wwn inside the group, and three device snapshots with a
		// RecoveryPoint outside it.
		assertEquals(2, SRM.count(doc, results + "/TargetGroups/TargetGroup/Snapshot/TargetDevices/TargetDevice/Snapshot/Identity/Wwn"));
		assertEquals(3, SRM.count(doc, results + "/TargetDevices/TargetDevice/Snapshot/RecoveryPoint"));

		CIMService b = cluster(SP_B);
		Map<String, Lun> volumes = b.queryVolumes(0);
		// Start adds one target volume per snapshot. The count is 12 against 7 before the start,
		// and 12 - 7 = 5 matches the 5 FlashCopy mappings: 2 for the group members and 3 for the
		// single devices.
		assertEquals(12, volumes.size());
		List<FlashCopy> flashCopies = b.queryFlashCopies(volumes);
		assertEquals(5, flashCopies.size());
		Map<String, Set<String>> mappings = hostMappings(SP_B);
		// Each mapping must be in state 5 with its target in pool 0. The target must be mapped to
		// host [1] when the source is volume 11 and to [0] otherwise. Only sources 12 and 13 may
		// be in a consistency group.
		for (FlashCopy fc : flashCopies) {
			assertEquals(5, fc.getState());
			assertEquals("0", fc.getTargetLun().getMdiskgrpIds());
			String source = fc.getSourceLun().getDevid();
			assertEquals(source, source.equals("11") ? "[1]" : "[0]", mappings.get(fc.getTargetLun().getDevid()).toString());
			assertEquals(source, source.equals("12") || source.equals("13"), fc.isInConsistencyGroup());
		}
		// Discovery must still see the group snapshot under the same id, and three device
		// snapshots with a Wwn.
		doc = run("discoverDevices", SP_B, SP_A, "", "<DiscoverDevicesParameters><ArrayId>" + B
				+ "</ArrayId><PeerArrayId>" + A + "</PeerArrayId></DiscoverDevicesParameters>");
		assertEquals(groupSnapshot, SRM.text(doc, "//TargetGroup[@key='rccg_win']/Snapshot/@id"));
		assertEquals(3, SRM.count(doc, "/Response/ReplicatedDevices/TargetDevices/TargetDevice/Snapshot/Identity/Wwn"));

		doc = run("testFailoverStop", SP_B, SP_A, "", "<TestFailoverStopParameters>" + targets(B)
				+ "</TestFailoverStopParameters>");
		// Four successes: the group and the three devices of targets(B).
		assertEquals(4, SRM.count(doc, "/Response/TestFailoverStopResults//Success"));
		volumes = b.queryVolumes(0);
		// The five snapshot volumes are gone, leaving the 7 present before the start, and no
		// FlashCopy mapping remains.
		assertEquals(7, volumes.size());
		assertEquals(0, b.queryFlashCopies(null).size());
		assertEquals(Set.of("15", "600507680000020060B0B0B00000000F"), hostMappings(SP_B).keySet());
		assertStates(SP_B, B, 0, "10", "11", "12", "13", "14");
	}

	@Test
	public void checkTestFailoverStartReportsUnknownAndStartedDevices() throws Exception {
		// The check names the group with both members, device 10, and device 99, which the test
		// expects to be unknown.
		String check = "<CheckTestFailoverStartParameters><ArrayId>" + B + "</ArrayId><TargetGroups>"
				+ "<TargetGroup key=\"rccg_win\"><TargetDevices><TargetDevice key=\"12\"/><TargetDevice key=\"13\"/>"
				+ "</TargetDevices></TargetGroup></TargetGroups><TargetDevices><TargetDevice key=\"10\"/>"
				+ "<TargetDevice key=\"99\"/></TargetDevices></CheckTestFailoverStartParameters>";
		Document doc = run("checkTestFailoverStart", SP_B, SP_A, "", check);
		String results = "/Response/CheckTestFailoverStartResults";
		assertEquals(1, SRM.count(doc, results + "/TargetGroups/TargetGroup[@key='rccg_win']/Success"));
		assertEquals(1, SRM.count(doc, results + "/TargetDevices/TargetDevice[@key='10']/Success"));
		// An unknown key gives error 77777, the same code querySyncStatus gives for a mismatched
		// syncId.
		assertEquals("77777", SRM.text(doc, results + "/TargetDevices/TargetDevice[@key='99']/Error/@code"));
		// The check itself creates nothing: the count stays at 7 volumes.
		assertEquals(7, cluster(SP_B).queryVolumes(0).size());

		// Starts a test failover for device 10 alone, so that the second check finds that device
		// already started.
		run("testFailoverStart", SP_B, SP_A, "", "<TestFailoverStartParameters><ArrayId>" + B + "</ArrayId>"
				+ ACCESS_GROUPS_B + "<TargetDevices>" + targetDevice("10", "esxB_fc") + "</TargetDevices>"
				+ "</TestFailoverStartParameters>");
		doc = run("checkTestFailoverStart", SP_B, SP_A, "", check);
		// Device 10 now fails with 99999, while the group, which was not started, still succeeds.
		assertEquals("99999", SRM.text(doc, results + "/TargetDevices/TargetDevice[@key='10']/Error/@code"));
		assertEquals(1, SRM.count(doc, results + "/TargetGroups/TargetGroup[@key='rccg_win']/Success"));
	}

	@Test
	public void testFailoverStopSkipsADeviceOfAGroupItWasNotGiven() throws Exception {
		// Device 12 belongs to rccg_win, but the group is not among the parameters. The test
		// requires a Success for device 10 only and checks nothing for 12.
		Document doc = run("testFailoverStop", SP_B, SP_A, "", "<TestFailoverStopParameters><ArrayId>" + B
				+ "</ArrayId>" + ACCESS_GROUPS_B + "<TargetDevices>" + targetDevice("12", "esxB_fc")
				+ targetDevice("10", "esxB_fc") + "</TargetDevices></TestFailoverStopParameters>");
		assertEquals(1, SRM.count(doc, "/Response/TestFailoverStopResults/TargetDevices/TargetDevice[@key='10']/Success"));
	}

	@Test
	public void testFailoverStartGivesAGroupWithoutRelationshipsNoSnapshot() throws Exception {
		// Restarts the agent with another configuration; the test expects its group rccg_empty to
		// get error 15 instead of a snapshot.
		startAgent("src/test/resources/empty-group.xml");
		Document doc = run("testFailoverStart", SP_B, SP_A, "", "<TestFailoverStartParameters><ArrayId>" + B
				+ "</ArrayId><TargetGroups><TargetGroup key=\"rccg_empty\"/></TargetGroups></TestFailoverStartParameters>");
		assertEquals("15", SRM.text(doc, "/Response/TestFailoverStartResults/TargetGroups/TargetGroup[@key='rccg_empty']/Error/@code"));
	}

	@Test
	public void testFailoverStartRefusesATestPoolThatIsNoNumber() throws Exception {
		// The testMdiskgrp opaque is pool0 instead of a number. The whole command must fail with
		// top-level error 7, and no volume may be created, so the count stays at 7.
		Document doc = run("testFailoverStart", SP_B, SP_A, "<Opaque id=\"testMdiskgrp\">pool0</Opaque>",
				"<TestFailoverStartParameters>" + targets(B) + "</TestFailoverStartParameters>");
		assertEquals("7", SRM.text(doc, "/Response/Error/@code"));
		assertEquals(7, cluster(SP_B).queryVolumes(0).size());
	}
}
