/*
 * Part of the stand-in for the storage clusters' CIM agents (see ClusterAgent).
 */
package clusteragent;

import org.w3c.dom.Element;

/**
 * A remote copy consistency group. Its members take its state: a change to the group is a
 * change to all of them.
 */
class ConsistencyGroup extends Replication {
	final String id;

	ConsistencyGroup(Element e, Cluster master, Cluster aux, String id) {
		super(e, master, aux);
		this.id = id;
	}
}
