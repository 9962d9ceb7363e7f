/*
 * Part of the stand-in for the storage clusters' CIM agents (see ClusterAgent).
 */
package clusteragent;

import org.w3c.dom.Element;

/**
 * A remote copy relationship between a master volume and an auxiliary volume. Both clusters
 * report this one object; a member of a consistency group takes the group's state.
 */
class Relationship extends Replication {
	final Cluster.Volume masterVolume;
	final Cluster.Volume auxVolume;
	final ConsistencyGroup group;

	Relationship(Element e, Cluster master, Cluster.Volume masterVolume, Cluster aux, Cluster.Volume auxVolume,
			ConsistencyGroup group) {
		super(e, master, aux);
		this.masterVolume = masterVolume;
		this.auxVolume = auxVolume;
		this.group = group;
	}

	/**
	 * The object whose state this relationship reports and changes.
	 */
	Replication copy() {
		return group == null ? this : group;
	}
}
