package com.ibm.cstl.hsg.sra.svc;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;

import clusteragent.ClusterAgent;

/**
 * Starts the stand-in cluster agent on the README's data before each test, with no SRA-STATUS left
 * from an earlier one, and stops it afterwards.
 */
public abstract class AgentTestCase {
	public static final String A = "0000020060A0A0A0";
	public static final String B = "0000020060B0B0B0";
	public static final String SP_A = "127.0.0.1:5989";
	public static final String SP_B = "127.0.0.2:5989";

	private ClusterAgent agent;

	@Before
	public void startAgent() throws Exception {
		new File(Constant.SRA_STATUS_FILE).delete();
		startAgent("stubs/clusters.xml");
	}

	/**
	 * Serves the clusters of another data file, a path from the project root, from now on.
	 */
	protected void startAgent(String data) throws Exception {
		if (agent != null)
			agent.stop();
		agent = ClusterAgent.start(new File(data));
	}

	@After
	public void stopAgent() throws Exception {
		agent.stop();
	}

	/**
	 * Runs a command at spA, spB with the cluster's credentials.
	 */
	protected static org.w3c.dom.Document run(String name, String spA, String spB, String opaques, String body)
			throws Exception {
		return SRM.run(name, SRM.connection(spA, spB, opaques), body);
	}

	/**
	 * Access groups of B's hosts: esxB_fc (FC, written with colons as SRM does) and esxB_iscsi.
	 */
	protected static final String ACCESS_GROUPS_B = "<AccessGroups><AccessGroup id=\"esxB_fc\">"
			+ "<Initiator id=\"21:00:00:0E:1E:1B:00:01\" type=\"FC\"/></AccessGroup><AccessGroup id=\"esxB_iscsi\">"
			+ "<Initiator id=\"iqn.1998-01.com.vmware:esxb-iscsi\" type=\"iSCSI\"/></AccessGroup></AccessGroups>";

	/**
	 * A TargetDevice with its access group.
	 */
	protected static String targetDevice(String key, String accessGroup) {
		return "<TargetDevice key=\"" + key + "\"><AccessGroups><AccessGroup id=\"" + accessGroup
				+ "\"/></AccessGroups></TargetDevice>";
	}

	/**
	 * Target groups and devices of B as SRM sends them for a failover or a test failover: the
	 * group rccg_win (12, 13) and the standalone 10, 11, 14.
	 */
	protected static String targets(String arrayId) {
		return "<ArrayId>" + arrayId + "</ArrayId>" + ACCESS_GROUPS_B + "<TargetGroups><TargetGroup key=\"rccg_win\">"
				+ "<TargetDevices>" + targetDevice("12", "esxB_fc") + targetDevice("13", "esxB_fc")
				+ "</TargetDevices></TargetGroup></TargetGroups><TargetDevices>" + targetDevice("10", "esxB_fc")
				+ targetDevice("11", "esxB_iscsi") + targetDevice("14", "esxB_fc") + "</TargetDevices>";
	}

	/**
	 * The relationships of these local devices as the cluster at the address reports them.
	 */
	protected static Map<String, RemoteCopy> relationships(String address, String arrayId, String... devices)
			throws SRAException {
		Map<String, RemoteCopy> map = new HashMap<String, RemoteCopy>();
		for (RemoteCopy rc : cluster(address).getRemoteCopies(arrayId, 0, Arrays.asList(devices), null))
			map.put(rc.getId(), rc);
		return map;
	}

	/**
	 * The relationships of these devices run (Global Mirror with change volumes keeps copying)
	 * with this primary.
	 */
	protected static void assertStates(String address, String arrayId, int primary, String... devices) throws Exception {
		for (RemoteCopy rc : relationships(address, arrayId, devices).values()) {
			org.junit.Assert.assertEquals(rc.getId(), rc.isCyclingMode() ? Constant.RC_STATE_CONSISTENT_COPYING
					: Constant.RC_STATE_CONSISTENT_SYNCHRONIZED, rc.getNativeState());
			org.junit.Assert.assertEquals(rc.getId(), primary, rc.getPrimary());
		}
	}

	/**
	 * Host ids each volume (by DeviceID) of the cluster at the address is mapped to.
	 */
	protected static Map<String, Set<String>> hostMappings(String address) throws SRAException {
		return cluster(address).queryLunHostMap(true);
	}

	/**
	 * A session with the agent of the cluster at that address, to read its state.
	 */
	protected static CIMService cluster(String address) throws SRAException {
		return new CIMService(address.split(":")[0], address.split(":")[1], "superuser", "passw0rd");
	}
}
