package com.ibm.cstl.hsg.sra.svc;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import clusteragent.ClusterAgent;

/**
 * Starts the stand-in cluster agent on the test data before each test, with no SRA-STATUS left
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
		agent = ClusterAgent.start(new File(getClass().getResource("/clusters.xml").toURI()));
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
	 * A session with the agent of the cluster at that address, to read its state.
	 */
	protected static CIMService cluster(String address) throws SRAException {
		return new CIMService(address.split(":")[0], address.split(":")[1], "superuser", "passw0rd");
	}
}
