/*
 * Part of the stand-in for the storage clusters' CIM agents (see ClusterAgent).
 */
package clusteragent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The state of a remote copy relationship or consistency group, and the changes that
 * ModifySynchronization / ModifySynchronizedSet make to it. NativeState: 0 idling,
 * 1 idling_disconnected, 2 consistent_synchronized, 3 consistent_disconnected, 4 consistent_stopped,
 * 5 inconsistent_copying, 6 inconsistent_disconnected, 7 inconsistent_stopped, 8 consistent_copying.
 * Primary: 0 master, 1 auxiliary, null none. CopyType: 3 Metro Mirror, 2 Global Mirror.
 */
abstract class Replication {
	/** Returned for an operation the current state does not allow. */
	static final int FAILED = 4;
	static final long CYCLE_MILLIS = 5000;
	private static final SimpleDateFormat FREEZE_TIME = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");

	final String name;
	final Cluster master;
	final Cluster aux;
	int copyType;
	int state;
	Integer primary;
	int cycling;
	private String freezeTime;
	/** End of the running cycle of a Global Mirror with change volumes, 0 for none. */
	private long cycleEnd;

	Replication(Element e, Cluster master, Cluster aux) {
		this.name = e.getAttribute("name");
		this.master = master;
		this.aux = aux;
		copyType = e.getAttribute("copyType").isEmpty() ? 3 : Integer.parseInt(e.getAttribute("copyType"));
		state = e.getAttribute("state").isEmpty() ? 2 : Integer.parseInt(e.getAttribute("state"));
		primary = e.getAttribute("primary").isEmpty() ? null : Integer.valueOf(e.getAttribute("primary"));
		cycling = e.getAttribute("cycling").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("cycling"));
		freezeTime = FREEZE_TIME.format(new Date());
	}

	boolean changeVolumes() {
		return copyType == 2 && cycling == 1;
	}

	/**
	 * FreezeTime of a Global Mirror with change volumes: the time of its last consistent image. A
	 * cycle that was started completes CYCLE_MILLIS later and moves it.
	 */
	String freezeTime() {
		if (cycleEnd != 0 && System.currentTimeMillis() >= cycleEnd) {
			freezeTime = FREEZE_TIME.format(new Date(cycleEnd));
			cycleEnd = 0;
		}
		return changeVolumes() ? freezeTime : null;
	}

	boolean disconnected() {
		return state == 1 || state == 3 || state == 6;
	}

	/**
	 * Operation 4. Direction true makes the master primary, false the auxiliary; it is honoured
	 * only for an idling copy. A running copy is left as it is.
	 */
	int start(Boolean direction) {
		if (disconnected())
			return FAILED;
		if (state == 2 || state == 5 || state == 8)
			return 0;
		if (state == 0 && direction != null)
			primary = direction ? 0 : 1;
		if (primary == null)
			primary = 0;
		// a Global Mirror with change volumes keeps copying, cycle after cycle
		state = changeVolumes() ? 8 : 2;
		if (changeVolumes())
			cycleEnd = System.currentTimeMillis() + CYCLE_MILLIS;
		return 0;
	}

	/**
	 * Operation 3. With access the copy goes idling, without a primary.
	 */
	int stop(boolean allowAccess) {
		if (allowAccess) {
			state = 0;
			primary = null;
		} else if (state == 2 || state == 8)
			state = 4;
		else if (state == 5)
			state = 7;
		return 0;
	}

	/**
	 * Operation 32768: the other side becomes primary.
	 */
	int switchPrimary() {
		if ((state != 2 && state != 4) || primary == null)
			return FAILED;
		primary = 1 - primary;
		return 0;
	}

	int progress() {
		return state == 2 || state == 4 || state == 8 || state == 3 ? 100 : 0;
	}
}
