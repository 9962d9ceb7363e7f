/*
 * Exercises the replication commands end to end. Each test sends a command through run, reads
 * fields of the response Document with the XPath helpers of SRM, and then checks the clusters
 * through cluster, relationships, hostMappings and assertStates. The syncOnce test must run its
 * two commands in order, with a pause between them: syncOnce leaves an entry for device 4 in the
 * SRA status file, and querySyncStatus has to see that device complete and clear the entry. The
 * reprotect and restore tests both start with failoverToB. Each then runs a prepare command with
 * SP_A named first, followed by the matching command with SP_B first and the two arguments of
 * arrays swapped.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * syncOnce and querySyncStatus at A; reprotect and restore after a failover to B.
 */
public class ReplicationTest extends AgentTestCase {

	/**
	 * The one consistency group that the syncOnce and prepare commands name; responses are
	 * searched for it by the id rccg_win.
	 */
	private static final String GROUP = "<ConsistencyGroups><ConsistencyGroup id=\"rccg_win\"/></ConsistencyGroups>";

	/**
	 * The array pair of a command. The reverse and restore steps call it as arrays(B, A), because
	 * those commands run with SP_B named first.
	 */
	private static String arrays(String arrayId, String peerArrayId) {
		return "<ArrayId>" + arrayId + "</ArrayId><PeerArrayId>" + peerArrayId + "</PeerArrayId>";
	}

	/**
	 * Devices 0, 1 and 4, outside the group. Together with GROUP they make four items, which is
	 * why the prepare commands expect exactly 4 Success elements.
	 */
	private static String devicesOfA() {
		return "<Devices><Device id=\"0\"/><Device id=\"1\"/><Device id=\"4\"/></Devices>";
	}

	/**
	 * The target-side parameters: the access groups in ACCESS_GROUPS_B, rccg_win holding 12 and
	 * 13, and 10, 11 and 14 on their own. One group plus three devices again gives the 4 Successes
	 * expected.
	 */
	private static String devicesOfB() {
		return ACCESS_GROUPS_B + "<ConsistencyGroups><ConsistencyGroup id=\"rccg_win\"><Devices><Device id=\"12\"/>"
				+ "<Device id=\"13\"/></Devices></ConsistencyGroup></ConsistencyGroups><Devices><Device id=\"10\"/>"
				+ "<Device id=\"11\"/><Device id=\"14\"/></Devices>";
	}

	/**
	 * Raw text of the SRA status file. After syncOnce it starts with the array id followed by
	 * '|4=SYNC@'; the empty string means querySyncStatus has removed the entry.
	 */
	private static String status() throws Exception {
		return new String(Files.readAllBytes(Paths.get(Constant.SRA_STATUS_FILE)));
	}

	/**
	 * Common first step of the reprotect and restore tests: failover with SP_B named first and the
	 * target list from targets(B).
	 */
	private void failoverToB() throws Exception {
		run("failover", SP_B, SP_A, "", "<FailoverParameters>" + targets(B) + "</FailoverParameters>");
	}

	@Test
	public void syncOnceStartsCopiesAndQuerySyncStatusSeesTheCycleEnd() throws Exception {
		CIMService a = cluster(SP_A);
		// Stops the relationship of device 0 first, so that syncOnce has a stopped copy to start
		// again.
		a.stopRemoteCopy(relationships(SP_A, A, "0").get("0").getCIMObjectPath(), false, false);
		// Three source devices plus GROUP; each gets its own DeviceSync result in the response.
		String devices = "<SourceDevices><SourceDevice id=\"0\"/><SourceDevice id=\"1\"/><SourceDevice id=\"4\"/></SourceDevices>";
		Document doc = run("syncOnce", SP_A, SP_B, "", "<SyncOnceParameters>" + arrays(A, B)
				+ GROUP + devices + "</SyncOnceParameters>");
		String results = "/Response/SyncOnceResults";
		// The group and device 0 finish within the syncOnce call itself: status complete and
		// Progress 100.
		assertEquals("complete", SRM.text(doc, results + "/ConsistencyGroups/ConsistencyGroup[@id='rccg_win']/DeviceSync/@status"));
		assertEquals("100", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='0']/DeviceSync/Progress"));
		// Global Mirror with change volumes: restarted, complete once a new cycle has frozen an image
		assertEquals("inProgress", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='4']/DeviceSync/@status"));
		assertEquals("55555", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='4']/Warnings/Warning/@code"));
		// The still-running sync of device 4 is recorded in the status file, where querySyncStatus
		// picks it up later.
		assertTrue(status(), status().startsWith(A + "|4=SYNC@"));
		// All five relationships, including 0 stopped above, must pass the same assertStates check
		// afterwards.
		assertStates(SP_A, A, 0, "0", "1", "2", "3", "4");

		// Gives device 4 time for a new cycle, so that querySyncStatus can report it complete.
		Thread.sleep(5000);
		// Device 1 is queried with syncId x, which does not match its id, and must fail with error
		// 77777. The group and devices 0 and 4 use their own ids as syncId.
		doc = run("querySyncStatus", SP_A, SP_B, "", "<QuerySyncStatusParameters>" + arrays(A, B)
				+ "<ConsistencyGroups><ConsistencyGroup id=\"rccg_win\" syncId=\"rccg_win\"/></ConsistencyGroups>"
				+ "<SourceDevices><SourceDevice id=\"0\" syncId=\"0\"/><SourceDevice id=\"1\" syncId=\"x\"/>"
				+ "<SourceDevice id=\"4\" syncId=\"4\"/></SourceDevices></QuerySyncStatusParameters>");
		results = "/Response/QuerySyncStatusResults";
		assertEquals(1, SRM.count(doc, results + "/ConsistencyGroups/ConsistencyGroup/DeviceSync[@status='complete']"));
		assertEquals("complete", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='4']/DeviceSync/@status"));
		assertEquals("77777", SRM.text(doc, results + "/SourceDevices/SourceDevice[@id='1']/Error/@code"));
		// Once device 4 is complete its entry is dropped, so the status file is left empty.
		assertEquals("", status());
	}

	@Test
	public void reprotectReplicatesFromBToA() throws Exception {
		failoverToB();
		// The prepare step keeps the original order: SP_A first and arrays(A, B).
		Document doc = run("prepareReverseReplication", SP_A, SP_B, "", "<PrepareReverseReplicationParameters>"
				+ arrays(A, B) + GROUP + devicesOfA() + "</PrepareReverseReplicationParameters>");
		assertEquals(4, SRM.count(doc, "/Response/PrepareReverseReplicationResults//Success"));
		// After the prepare step, volumes 0 to 4 have no host mapping on SP_A, and volume 5 stays
		// mapped to [0].
		Map<String, Set<String>> mappingsA = hostMappings(SP_A);
		for (String id : new String[] { "0", "1", "2", "3", "4" })
			assertNull(id, mappingsA.get(id));
		assertEquals("[0]", mappingsA.get("5").toString());
		// After the failover and prepare steps, relationship 0 reports primary 1.
		assertEquals(1, relationships(SP_A, A, "0").get("0").getPrimary());

		// The reverse step runs from the other side, with SP_B first and arrays(B, A).
		doc = run("reverseReplication", SP_B, SP_A, "", "<ReverseReplicationParameters>" + arrays(B, A)
				+ devicesOfB() + "</ReverseReplicationParameters>");
		assertEquals(4, SRM.count(doc, "/Response/ReverseReplicationResults//Success"));
		assertStates(SP_B, B, 1, "10", "11", "12", "13", "14");
		// Set equality ignores order, so only which volume ids and uid-like keys remain mapped on
		// SP_A matters.
		assertEquals(Set.of("5", "6", "600507680000020060A0A0A000000005", "600507680000020060A0A0A000000006"),
				hostMappings(SP_A).keySet());
		assertEquals("[0]", hostMappings(SP_B).get("10").toString());
	}

	@Test
	public void restoreBringsTheOriginalDirectionBack() throws Exception {
		failoverToB();
		Document doc = run("prepareRestoreReplication", SP_A, SP_B, "", "<PrepareRestoreReplicationParameters>"
				+ arrays(A, B) + GROUP + devicesOfA() + "</PrepareRestoreReplicationParameters>");
		assertEquals(4, SRM.count(doc, "/Response/PrepareRestoreReplicationResults//Success"));
		// Unlike reprotect, preparing a restore leaves relationships 0 to 4 passing the same check
		// as after syncOnce, and volume 12 on SP_B keeps its mapping [0].
		assertStates(SP_A, A, 0, "0", "1", "2", "3", "4");
		assertEquals("[0]", hostMappings(SP_B).get("12").toString());

		// The restore step runs from SP_B with the array ids swapped, as the reverse step does.
		doc = run("restoreReplication", SP_B, SP_A, "", "<RestoreReplicationParameters>" + arrays(B, A)
				+ devicesOfB() + "</RestoreReplicationParameters>");
		assertEquals(4, SRM.count(doc, "/Response/RestoreReplicationResults//Success"));
		assertStates(SP_B, B, 0, "10", "11", "12", "13", "14");
		// Afterwards only volume 15 and one uid-like key stay mapped on SP_B, the same set the
		// test failover stop test expects.
		assertEquals(Set.of("15", "600507680000020060B0B0B00000000F"), hostMappings(SP_B).keySet());
		// A restore leaves no pending sync entry in the status file.
		assertEquals("", status());
	}
}
