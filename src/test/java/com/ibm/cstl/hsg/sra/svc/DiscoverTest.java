/*
 * Checks array and device discovery from both sides of the A and B pair, the volume name filter,
 * and the error codes for a wrong password, an address with no cluster and an unknown array id.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * discoverArrays and discoverDevices against the agent.
 */
public class DiscoverTest extends AgentTestCase {

	private static Document discoverDevices(String spA, String spB, String arrayId, String peerArrayId,
			String filter, String password) throws Exception {
		// The password is swapped in by replacing passw0rd in the connection text, so passing
		// passw0rd leaves it unchanged; the filter goes in the volumeNameFilter opaque, empty for
		// no filter.
		return SRM.run("discoverDevices", SRM.connection(spA, spB, "<Opaque id=\"volumeNameFilter\">" + filter
				+ "</Opaque>").replace("passw0rd", password), "<DiscoverDevicesParameters><ArrayId>" + arrayId
				+ "</ArrayId><PeerArrayId>" + peerArrayId + "</PeerArrayId></DiscoverDevicesParameters>");
	}

	@Test
	public void discoverArraysNamesTheArrayAndItsPeer() throws Exception {
		Document doc = run("discoverArrays", SP_A, SP_B, "", "");
		assertEquals("svcA", SRM.text(doc, "/Response/Arrays/Array[@id='" + A + "']/Name"));
		assertEquals(B, SRM.text(doc, "/Response/Arrays/Array/PeerArrays/PeerArray/@id"));
		// The same check with the two addresses swapped, from B's side.
		doc = run("discoverArrays", SP_B, SP_A, "", "");
		assertEquals("svcB", SRM.text(doc, "/Response/Arrays/Array[@id='" + B + "']/Name"));
		assertEquals(A, SRM.text(doc, "/Response/Arrays/Array/PeerArrays/PeerArray/@id"));
	}

	@Test
	public void discoverDevicesListsTheReplicatedDevicesOfEachSide() throws Exception {
		Document doc = discoverDevices(SP_A, SP_B, A, B, "", "passw0rd");
		String group = "/Response/ReplicatedDevices/ConsistencyGroups/ConsistencyGroup[@id='rccg_win']";
		// Source 2 in rccg_win pairs with target 12, and source 3 with 13.
		assertEquals("12", SRM.text(doc, group + "/SourceDevices/SourceDevice[@id='2']/TargetDevice/@key"));
		assertEquals("13", SRM.text(doc, group + "/SourceDevices/SourceDevice[@id='3']/TargetDevice/@key"));
		String devices = "/Response/ReplicatedDevices/SourceDevices/SourceDevice";
		// Four standalone source devices, and volume 5 appears nowhere in the answer.
		assertEquals(4, SRM.count(doc, devices));
		assertEquals("10", SRM.text(doc, devices + "[@id='0']/TargetDevice/@key"));
		assertEquals("14", SRM.text(doc, devices + "[@id='4']/TargetDevice/@key"));
		assertEquals(0, SRM.count(doc, "//*[@id='5']"));

		doc = discoverDevices(SP_B, SP_A, B, A, "", "passw0rd");
		// From B the same pairs come back as targets only: two in rccg_win, four standalone, and
		// no source devices.
		assertEquals(2, SRM.count(doc, "/Response/ReplicatedDevices/TargetGroups/TargetGroup[@key='rccg_win']"
				+ "/TargetDevices/TargetDevice"));
		assertEquals(4, SRM.count(doc, "/Response/ReplicatedDevices/TargetDevices/TargetDevice"));
		assertEquals("Sec_Lnx_mm", SRM.text(doc, "//TargetDevice[@key='10']/Name"));
		assertEquals(0, SRM.count(doc, "//SourceDevice"));
	}

	@Test
	public void volumeNameFilterKeepsNamesWithAPrefix() throws Exception {
		// Only volumes whose names start with Pri_Lnx_g are kept, 1 and 4, and no group.
		Document doc = discoverDevices(SP_A, SP_B, A, B, "Pri_Lnx_g", "passw0rd");
		assertEquals(0, SRM.count(doc, "//ConsistencyGroup"));
		assertEquals(2, SRM.count(doc, "//SourceDevice[@id='1' or @id='4']"));
		assertEquals(2, SRM.count(doc, "//SourceDevice"));
	}

	@Test
	public void discoverDevicesAnswersConnectionAndArrayErrors() throws Exception {
		assertEquals("3", SRM.text(discoverDevices(SP_A, SP_B, A, B, "", "wrong"), "/Response/Error/@code"));
		assertEquals("2", SRM.text(discoverDevices("127.0.0.9:5989", SP_B, A, B, "", "passw0rd"),
				"/Response/Error/@code"));
		assertEquals("4", SRM.text(discoverDevices(SP_A, SP_B, "00000200600000FF", B, "", "passw0rd"),
				"/Response/Error/@code"));
	}
}
