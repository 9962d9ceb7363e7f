/*
 * Checks a two-site replicated storage setup and prepares failover. One SRAInvoker is built per
 * site, with the two addresses swapped. Each site's array must appear in the other's discovery
 * result. Consistency groups and devices are then paired across sites by matching each source
 * item's target id against the peer's ids. The eight vectors are state filled by the matching
 * methods and read by prepareFailover, so calls must follow the order used in main.
 */
package com.ibm.cstl.hsg.test.sra;

import com.ibm.cstl.hsg.sra.svc.SRAException;

import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class SRATester {
	/**
	 * siteA uses the first address as local and the second as peer; siteB is built with the
	 * reverse order.
	 */
	private SRAInvoker siteA = null;
	private SRAInvoker siteB = null;

	/**
	 * Holds only matched items. The A or B suffix names the site the item belongs to, and source
	 * or target names its replication role.
	 */
	private Vector<ConsistGroup> sourceGroupsA = new Vector<ConsistGroup>();
	private Vector<ConsistGroup> sourceGroupsB = new Vector<ConsistGroup>();
	private Vector<ConsistGroup> targetGroupsA = new Vector<ConsistGroup>();
	private Vector<ConsistGroup> targetGroupsB = new Vector<ConsistGroup>();

	private Vector<Device> sourceDevicesA = new Vector<Device>();
	private Vector<Device> sourceDevicesB = new Vector<Device>();
	private Vector<Device> targetDevicesA = new Vector<Device>();
	private Vector<Device> targetDevicesB = new Vector<Device>();

	public SRATester(String siteAIP, String siteBIP, String userName,
			String password) {
		siteA = new SRAInvoker(siteAIP, siteBIP, userName, password);
		siteB = new SRAInvoker(siteBIP, siteAIP, userName, password);
	}

	public void discoverArrays() throws XPathExpressionException,
			ParserConfigurationException, IOException, InterruptedException,
			SAXException, SRAException {
		// The first two entries of each result are read as array id and array name, so a result
		// with fewer than two entries makes get throw.
		Vector<String> siteAArrayIds = siteA.discoverArray();
		Vector<String> siteBArrayIds = siteB.discoverArray();

		String siteAArrayId = siteAArrayIds.get(0);
		String siteAArrayName = siteAArrayIds.get(1);
		String siteBArrayId = siteBArrayIds.get(0);
		String siteBArrayName = siteBArrayIds.get(1);

		// contains scans the whole peer list, so the local id may sit at any position in it.
		if (!siteBArrayIds.contains(siteAArrayId)) {
			throw new SRAException(4,
					"Local Array not found in peer Array.");
		}
		System.out.println("Local Array found in peer Array.");

		// This runs before the second check, so siteB already has its peer info set even when the
		// next check throws.
		siteB.setPeerArrayInfo(siteAArrayId, siteAArrayName);

		if (!siteAArrayIds.contains(siteBArrayId)) {
			throw new SRAException(4,
					"Peer Array not found in local Array.");
		}
		System.out.println("Peer Array found in local Array.");

		siteA.setPeerArrayInfo(siteBArrayId, siteBArrayName);

		System.out.println("ArrayPair [" + siteAArrayName + "-" + siteAArrayId
				+ "] <=> [" + siteBArrayName + "-" + siteBArrayId + "]");
	}

	public void discoverDevices() throws ParserConfigurationException,
			IOException, InterruptedException, XPathExpressionException,
			SAXException {
		// Each result is read as four slots: source groups, target groups, source devices, target
		// devices. The casts below are unchecked.
		Vector<?>[] devicesA = siteA.discoverDevices();
		Vector<?>[] devicesB = siteB.discoverDevices();

		// Match what A sees
		Vector<ConsistGroup> sourceGroupA = (Vector<ConsistGroup>) devicesA[0];
		// A's source items pair with B's target items, because a source's target id names an item
		// on the peer.
		Vector<ConsistGroup> targetGroupB = (Vector<ConsistGroup>) devicesB[1];
		Vector<Device> sourceDeviceA = (Vector<Device>) devicesA[2];
		Vector<Device> targetDeviceB = (Vector<Device>) devicesB[3];

		// Match what B sees
		Vector<ConsistGroup> sourceGroupB = (Vector<ConsistGroup>) devicesB[0];
		Vector<ConsistGroup> targetGroupA = (Vector<ConsistGroup>) devicesA[1];
		Vector<Device> sourceDeviceB = (Vector<Device>) devicesB[2];
		Vector<Device> targetDeviceA = (Vector<Device>) devicesA[3];

		System.out.println("Maching groups and device from ["
				+ siteA.getArrayName() + "-" + siteA.getArrayId() + "]=>["
				+ siteB.getArrayName() + "-" + siteB.getArrayId() + "]");

		// Clearing first makes a repeated call replace the earlier results instead of appending to
		// them.
		sourceGroupsA.clear();
		sourceGroupsB.clear();
		targetGroupsA.clear();
		targetGroupsB.clear();

		sourceDevicesA.clear();
		sourceDevicesB.clear();
		targetDevicesA.clear();
		targetDevicesB.clear();

		// Matching seen from site A
		matchGroups(sourceGroupA, targetGroupB, true);
		// isInGroup is false, so matched device pairs land in the device vectors. Both boolean
		// results are ignored here.
		matchDevices(sourceDeviceA, targetDeviceB, true, false);

		System.out.println("Maching groups and device from ["
				+ siteB.getArrayName() + "-" + siteB.getArrayId() + "]=>["
				+ siteA.getArrayName() + "-" + siteA.getArrayId() + "]");

		// Matching seen from site B
		matchGroups(sourceGroupB, targetGroupA, false);
		matchDevices(sourceDeviceB, targetDeviceA, false, false);
	}

	// Make sure that you first call discoverArrays() and discoverDevices()
	// before you call prepareFailover()
	public void prepareFailover() throws ParserConfigurationException,
			IOException, InterruptedException, XPathExpressionException,
			SAXException, SRAException {
		// siteA receives only its matched source groups and siteB only its matched source devices,
		// with null for the other list.
		siteA.prepareFailover(sourceGroupsA, null);
		siteB.prepareFailover(null, sourceDevicesB);
	}

	/**
	 * Returns false if any source group has no target or any found pair has unmatched member
	 * devices. An empty source returns true. A source that matches several targets records every
	 * pair.
	 */
	public boolean matchGroups(Vector<ConsistGroup> source,
			Vector<ConsistGroup> target, boolean isSiteASource) {
		boolean matched = true;
		for (int i = 0; i < source.size(); i++) {
			ConsistGroup cgA = source.get(i);

			boolean found = false;
			for (int j = 0; j < target.size(); j++) {
				ConsistGroup cgB = target.get(j);
				if (cgA.getTargetId().equalsIgnoreCase(cgB.getId())) {
					System.out.println("Found consistency group pair: ["
							+ cgA.getId() + "] => [" + cgB.getId() + "]");

					// A pair with unmatched devices is still recorded and counts as found, but
					// the groups are then not matched.
					if (!matchDevices(cgA.getDevices(), cgB.getDevices(),
							isSiteASource, true))
						matched = false;
					found = true;

					// The flag picks which site's vectors receive the pair, so the same fields
					// serve both matching directions.
					if (isSiteASource) {
						sourceGroupsA.add(cgA);
						targetGroupsB.add(cgB);
					} else {
						targetGroupsA.add(cgB);
						sourceGroupsB.add(cgA);
					}
				}
			}

			if (!found) {
				System.out.println("Target Group not found on peer site: ["
						+ cgA.getId() + "]");
				matched = false;
			}
		}

		return matched;
	}

	/**
	 * Matching is case-insensitive. For example, a target id of "ab" pairs with a peer device id
	 * of "AB". Returns true only when every source device found at least one peer.
	 */
	public boolean matchDevices(Vector<Device> source, Vector<Device> target,
			boolean isSiteASource, boolean isInGroup) {
		boolean matched = true;

		for (int i = 0; i < source.size(); i++) {
			Device srcDevice = source.get(i);
			boolean found = false;
			for (int j = 0; j < target.size(); j++) {
				Device tgtDevice = target.get(j);
				if (srcDevice.getTargetId().equalsIgnoreCase(tgtDevice.getId())) {
					System.out.println("Found device pair: ["
							+ srcDevice.getName() + "-" + srcDevice.getId()
							+ "] => [" + tgtDevice.getName() + "-"
							+ tgtDevice.getId() + "]");
					found = true;

					// Member devices of a group are checked but not recorded, so the device
					// vectors hold only pairs matched with isInGroup false.
					if (!isInGroup) {
						if (isSiteASource) {
							sourceDevicesA.add(srcDevice);
							targetDevicesB.add(tgtDevice);
						} else {
							targetDevicesA.add(tgtDevice);
							sourceDevicesB.add(srcDevice);
						}
					}
				}
			}
			if (!found) {
				System.out.println("Target Deivce not found on peer site: ["
						+ srcDevice.getName() + "-" + srcDevice.getId()
						+ "] => [" + srcDevice.getTargetId() + "]");
				matched = false;
			}
		}

		return matched;
	}

	/**
	 * Arguments: site A address, site B address (host:port), CIM user and password.
	 */
	public static void main(String[] args) throws Exception {
		// Fewer than four arguments throws ArrayIndexOutOfBoundsException before any site is
		// contacted.
		SRATester tester = new SRATester(args[0], args[1], args[2], args[3]);
		tester.discoverArrays();
		tester.discoverDevices();
		tester.prepareFailover();
	}
}
