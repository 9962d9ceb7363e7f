/*
 * Part of the stand-in for the storage clusters' CIM agents (see ClusterAgent).
 */
package clusteragent;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.sblim.wbem.cim.CIMArgument;
import org.sblim.wbem.cim.CIMDataType;
import org.sblim.wbem.cim.CIMException;
import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMValue;
import org.sblim.wbem.cim.UnsignedInt16;
import org.sblim.wbem.cim.UnsignedInt32;
import org.sblim.wbem.cim.UnsignedInt64;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One storage cluster: its pools, I/O groups, hosts, volumes, host mappings, partnerships and
 * FlashCopy mappings. Every CIM instance is built from this model when it is asked for.
 */
class Cluster {
	static class Pool {
		String id, site;
		boolean dataReduction;
	}

	static class IOGroup {
		String id;
		boolean compression;
	}

	static class Host {
		String id;
		List<String> wwpns = new ArrayList<String>();
		List<String> iqns = new ArrayList<String>();
	}

	static class Volume {
		String id, name, uid, ioGroup, preferredNode;
		BigInteger blocks;
		/** One pool per copy; two copies make a mirrored volume. */
		List<String> pools = new ArrayList<String>();
		/** HyperSwap: HAType 1, the master's VolumeId, Function "master" or "aux", RCGroupId. */
		Integer haType;
		String volumeId, function, rcGroup;
		/** Ids of the hosts the volume is mapped to. */
		Set<String> hosts = new LinkedHashSet<String>();
	}

	/**
	 * A FlashCopy mapping; SyncState 11 idle or stopped, 4 prepared, 5 copying, 6 copied.
	 */
	static class FlashCopyMap {
		String id, name, startTime;
		Volume source, target;
		FlashCopySet set;
		int copyRate, state = 11;
	}

	static class FlashCopySet {
		String id, name;
		int state = 11;
	}

	final ClusterAgent agent;
	final String id, name, host, user, password, codeLevel, agentName, agentVersion, topology;
	final int port;
	final Set<String> features = new LinkedHashSet<String>();
	final Map<String, Pool> pools = new LinkedHashMap<String, Pool>();
	final Map<String, IOGroup> ioGroups = new LinkedHashMap<String, IOGroup>();
	final Map<String, Host> hosts = new LinkedHashMap<String, Host>();
	final Map<String, Volume> volumes = new LinkedHashMap<String, Volume>();
	/** Partner cluster and PartnershipStatus. */
	final Map<Cluster, String> partners = new LinkedHashMap<Cluster, String>();
	final Map<String, FlashCopyMap> flashCopies = new LinkedHashMap<String, FlashCopyMap>();
	final Map<String, FlashCopySet> flashCopySets = new LinkedHashMap<String, FlashCopySet>();
	private int lastObjectId = 0;

	Cluster(ClusterAgent agent, Element e) {
		this.agent = agent;
		id = e.getAttribute("id");
		name = e.getAttribute("name");
		String[] address = e.getAttribute("address").split(":");
		host = address[0];
		port = Integer.parseInt(address[1]);
		user = e.getAttribute("user");
		password = e.getAttribute("password");
		codeLevel = e.getAttribute("codeLevel");
		agentName = e.getAttribute("agentName");
		agentVersion = e.getAttribute("agentVersion");
		topology = e.getAttribute("topology");
		features.addAll(Arrays.asList(e.getAttribute("features").split(" ")));
		for (Element p : children(e, "Pool")) {
			Pool pool = new Pool();
			pool.id = p.getAttribute("id");
			pool.site = p.hasAttribute("site") ? p.getAttribute("site") : null;
			pool.dataReduction = Boolean.parseBoolean(p.getAttribute("dataReduction"));
			pools.put(pool.id, pool);
		}
		for (Element g : children(e, "IOGroup")) {
			IOGroup group = new IOGroup();
			group.id = g.getAttribute("id");
			group.compression = Boolean.parseBoolean(g.getAttribute("compression"));
			ioGroups.put(group.id, group);
		}
		for (Element h : children(e, "Host")) {
			Host host = new Host();
			host.id = h.getAttribute("id");
			host.wwpns.addAll(words(h.getAttribute("wwpns")));
			host.iqns.addAll(words(h.getAttribute("iqns")));
			hosts.put(host.id, host);
		}
		for (Element v : children(e, "Volume")) {
			Volume volume = new Volume();
			volume.id = v.getAttribute("id");
			volume.name = v.getAttribute("name");
			volume.blocks = new BigInteger(v.getAttribute("blocks"));
			volume.pools.addAll(words(v.getAttribute("pools")));
			volume.ioGroup = v.getAttribute("ioGroup");
			volume.preferredNode = v.getAttribute("preferredNode");
			volume.haType = v.hasAttribute("haType") ? Integer.valueOf(v.getAttribute("haType")) : null;
			volume.volumeId = v.hasAttribute("volumeId") ? v.getAttribute("volumeId") : null;
			volume.function = v.hasAttribute("function") ? v.getAttribute("function") : null;
			volume.rcGroup = v.hasAttribute("rcGroup") ? v.getAttribute("rcGroup") : null;
			volume.hosts.addAll(words(v.getAttribute("hosts")));
			addVolume(volume);
		}
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static List<String> words(String s) {
		return s.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(s.trim().split("\\s+"));
	}

	/**
	 * Ids of volumes, FlashCopy mappings and sets are numbers, each new one above all others.
	 */
	private String nextId() {
		return Integer.toString(++lastObjectId);
	}

	private void addVolume(Volume volume) {
		lastObjectId = Math.max(lastObjectId, Integer.parseInt(volume.id));
		// 32 hex digits, unique over the clusters: a prefix, the cluster id and the volume id
		volume.uid = String.format("60050768%s%08X", id, Integer.parseInt(volume.id));
		volumes.put(volume.id, volume);
	}

	// ---------------------------------------------------------------- paths and instances

	static CIMValue value(Object v) {
		if (v == null)
			return null;
		if (v instanceof Boolean)
			return new CIMValue(v, new CIMDataType(CIMDataType.BOOLEAN));
		if (v instanceof Integer)
			return new CIMValue(new UnsignedInt16((Integer) v), new CIMDataType(CIMDataType.UINT16));
		if (v instanceof BigInteger)
			return new CIMValue(new UnsignedInt64(v.toString()), new CIMDataType(CIMDataType.UINT64));
		if (v instanceof CIMObjectPath)
			return new CIMValue(v, new CIMDataType(CIMDataType.REFERENCE));
		if (v instanceof List)
			return new CIMValue(((List<?>) v).toArray(new String[0]), new CIMDataType(CIMDataType.STRING_ARRAY));
		return new CIMValue(v, new CIMDataType(CIMDataType.STRING));
	}

	/**
	 * A path of the class with key name / value pairs.
	 */
	static CIMObjectPath path(String className, String... keys) {
		CIMObjectPath path = new CIMObjectPath(className);
		for (int i = 0; i < keys.length; i += 2)
			path.addKey(keys[i], value(keys[i + 1]));
		return path;
	}

	/**
	 * An instance with property name / value pairs; a null value is a NULL property.
	 */
	static CIMInstance instance(CIMObjectPath path, Object... properties) {
		CIMInstance instance = new CIMInstance(path);
		for (int i = 0; i < properties.length; i += 2)
			instance.setProperty((String) properties[i], value(properties[i + 1]));
		return instance;
	}

	CIMObjectPath storageConfigurationService() {
		return path("IBMTSSVC_StorageConfigurationService", "Name", "StorageConfigurationService", "SystemName", id);
	}

	CIMObjectPath volumePath(Volume v) {
		return path("IBMTSSVC_StorageVolume", "CreationClassName", "IBMTSSVC_StorageVolume", "DeviceID", v.id,
				"SystemCreationClassName", "IBMTSSVC_IOGroup", "SystemName", id);
	}

	String hardwareId(Host h) {
		return "IBMTSSVC:" + id + "-" + h.id;
	}

	CIMObjectPath protocolController(Host h) {
		return path("IBMTSSVC_SCSIProtocolController", "DeviceID", h.id, "SystemName", id);
	}

	CIMObjectPath flashCopySetPath(FlashCopySet s) {
		return path("IBMTSSVC_FlashCopyStorageSynchronizedSet", "InstanceID", s.id);
	}

	private CIMInstance volume(Volume v, String className) {
		CIMObjectPath path = className.equals("IBMTSSVC_StorageVolume") ? volumePath(v)
				: path(className, "DeviceID", v.id, "SystemName", id);
		return instance(path, "SystemName", id, "DeviceID", v.id, "UniqueID", v.uid, "ElementName", v.name,
				"NumberOfBlocks", v.blocks, "GroupID", v.ioGroup, "PreferredNode", v.preferredNode,
				"CopyCount", v.pools.size(), "PoolID", v.pools.size() == 1 ? v.pools.get(0) : "many",
				"HAType", v.haType, "VolumeId", v.volumeId, "Function", v.function, "RCGroupId", v.rcGroup);
	}

	private boolean connected(Replication r) {
		return "fully_configured".equalsIgnoreCase(r.master.partners.get(r.aux))
				|| r.master == r.aux;
	}

	private CIMInstance relationship(Relationship r) {
		Replication copy = r.copy();
		return instance(path("IBMTSSVC_RemoteStorageSynchronized", "InstanceID", r.name),
				"Name", r.master == this ? r.masterVolume.id : r.auxVolume.id, "ElementName", r.name,
				"SystemElementClusterID", r.master.id, "SystemElementClusterName", r.master.name,
				"SyncedElementClusterID", r.aux.id, "SyncedElementClusterName", r.aux.name,
				"SystemElementID", r.masterVolume.id, "SystemElementName", r.masterVolume.name,
				"SyncedElementID", r.auxVolume.id, "SyncedElementName", r.auxVolume.name,
				"SystemElement", r.master.volumePath(r.masterVolume), "SyncedElement", r.aux.volumePath(r.auxVolume),
				"Primary", copy.primary, "NativeState", copy.state, "CopyType", copy.copyType,
				"CyclingMode", copy.cycling, "FreezeTime", copy.freezeTime(), "Progress", copy.progress(),
				"Connected", connected(copy), "SynchronizedSetName", r.group == null ? null : r.group.name,
				"SynchronizedSetID", r.group == null ? null : r.group.id);
	}

	private CIMInstance consistencyGroup(ConsistencyGroup g, String className) {
		return instance(path(className, "InstanceID", g.name), "ElementName", g.name,
				"MasterID", g.master.id, "MasterName", g.master.name, "AuxiliaryID", g.aux.id,
				"AuxiliaryName", g.aux.name, "Primary", g.primary, "NativeState", g.state, "CopyType", g.copyType,
				"CyclingMode", g.cycling, "FreezeTime", g.freezeTime(), "Connected", connected(g));
	}

	private CIMInstance flashCopy(FlashCopyMap m) {
		return instance(path("IBMTSSVC_LocalStorageSynchronized", "InstanceID", id + ":" + m.id), "Name", m.id,
				"ElementName", m.name, "SystemElement", volumePath(m.source),
				"SyncedElement", volumePath(m.target), "SyncState", m.state,
				"SynchronizedSetID", m.set == null ? null : m.set.id,
				"SynchronizedSetName", m.set == null ? null : m.set.name,
				"SynchronizedSet", m.set == null ? null : flashCopySetPath(m.set), "RCControlled", false,
				"AutoDelete", false, "StartTime", m.startTime, "WhenSynced", null);
	}

	/**
	 * All instances of the class, built from the model.
	 */
	List<CIMInstance> enumerate(String className) {
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		switch (className) {
		case "IBMTSSVC_HostedStorageConfigurationService":
			list.add(instance(path(className, "InstanceID", id), "Dependent", storageConfigurationService()));
			break;
		case "IBMTSSVC_ControllerConfigurationService":
			list.add(instance(path(className, "Name", "ControllerConfigurationService", "SystemName", id)));
			break;
		case "CIM_ObjectManager":
			list.add(instance(path(className, "Name", agentName), "ElementName", agentName, "Version", agentVersion));
			break;
		case "IBMTSSVC_Cluster":
			list.add(instance(path(className, "Name", id), "ID", id, "ElementName", name, "CodeLevel", codeLevel,
					"Topology", topology));
			break;
		case "IBMTSSVC_RemoteCluster":
			for (Map.Entry<Cluster, String> p : partners.entrySet())
				list.add(instance(path(className, "ID", p.getKey().id), "ID", p.getKey().id, "ElementName",
						p.getKey().name, "IP", p.getKey().host, "PartnershipStatus", p.getValue()));
			break;
		case "IBMTSSVC_Features":
			CIMInstance flags = instance(path(className, "InstanceID", id));
			for (String feature : new String[] { "RemoteCopy", "GlobalMirror", "FlashCopy", "ISCSISupport",
					"SpaceEfficientVDisks", "CompressedVDisk" })
				flags.setProperty(feature, value(features.contains(feature)));
			list.add(flags);
			break;
		case "IBMTSSVC_IOGroup":
			for (IOGroup g : ioGroups.values())
				list.add(instance(path(className, "InstanceID", id + ":" + g.id), "Name", id + ":" + g.id,
						"CompressionSupported", g.compression));
			break;
		case "IBMTSSVC_ConcreteStoragePool":
			for (Pool p : pools.values())
				list.add(instance(path(className, "InstanceID", id + ":" + p.id), "InstanceID", id + ":" + p.id,
						"PoolID", p.id, "SiteId", p.site, "DataReduction", p.dataReduction));
			break;
		case "IBMTSSVC_StorageVolumeSetting":
			list.add(instance(path(className, "InstanceID", id + ":Standard"), "InstanceID", id + ":Standard"));
			break;
		case "IBMTSSVC_ConciseVolume":
		case "IBMTSSVC_StorageVolume":
			for (Volume v : volumes.values())
				list.add(volume(v, className));
			break;
		case "IBMTSSVC_MirrorExtent":
			for (Volume v : volumes.values())
				for (int copy = 0; v.pools.size() > 1 && copy < v.pools.size(); copy++)
					list.add(instance(path(className, "StorageVolumeID", v.id, "CopyID", Integer.toString(copy)),
							"StorageVolumeID", v.id, "CopyID", Integer.toString(copy),
							"PoolID", v.pools.get(copy)));
			break;
		case "IBMTSSVC_StorageHardwareID":
			for (Host h : hosts.values())
				list.add(instance(path(className, "InstanceID", hardwareId(h)), "InstanceID", hardwareId(h),
						"StorageID", id + ":" + h.id, "PortWWN", h.wwpns, "iSCSIName", h.iqns));
			break;
		case "IBMTSSVC_StorageHardwareIDToSPC":
			for (Host h : hosts.values())
				list.add(instance(path(className, "Antecedent", hardwareId(h)), "Antecedent",
						path("IBMTSSVC_StorageHardwareID", "InstanceID", hardwareId(h)), "Dependent",
						protocolController(h)));
			break;
		case "IBMTSSVC_HardwareIdStorageVolumeView":
			for (Volume v : volumes.values())
				for (String h : v.hosts)
					list.add(instance(path(className, "VolumeOID", v.id, "HostOID", h), "VolumeUniqueID", v.uid,
							"VolumeOID", v.id, "HostOID", h));
			break;
		case "IBMTSSVC_RemoteStorageSynchronized":
			for (Relationship r : agent.relationships)
				if (r.master == this || r.aux == this)
					list.add(relationship(r));
			break;
		case "IBMTSSVC_SyncCopyStorageSynchronizedSet":
		case "IBMTSSVC_AsyncCopyStorageSynchronizedSet":
			for (ConsistencyGroup g : agent.groups.values())
				if ((g.master == this || g.aux == this) && (g.copyType == 3) == className.startsWith("IBMTSSVC_Sync"))
					list.add(consistencyGroup(g, className));
			break;
		case "IBMTSSVC_LocalStorageSynchronized":
			for (FlashCopyMap m : flashCopies.values())
				list.add(flashCopy(m));
			break;
		case "IBMTSSVC_FlashCopyStorageSynchronizedSet":
			for (FlashCopySet s : flashCopySets.values())
				list.add(instance(flashCopySetPath(s), "InstanceID", s.id, "ElementName", s.name, "Name", s.id,
						"SyncState", s.state));
			break;
		default:
			throw new CIMException("CIM_ERR_INVALID_CLASS");
		}
		return list;
	}

	/**
	 * The instance with this path, found among all instances of its class.
	 */
	CIMInstance getInstance(CIMObjectPath path) {
		for (CIMInstance instance : enumerate(path.getObjectName()))
			if (instance.getObjectPath().equals(path))
				return instance;
		throw new CIMException("CIM_ERR_NOT_FOUND");
	}

	/**
	 * Runs a method of the storage or controller configuration service; the reply is the return
	 * code and the out-arguments in order.
	 */
	Object[] invoke(CIMObjectPath target, String method, List<CIMArgument> in) {
		Map<String, Object> args = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		for (CIMArgument arg : in)
			args.put(arg.getName(), arg.getValue() == null ? null : arg.getValue().getValue());
		List<CIMArgument> out = new ArrayList<CIMArgument>();
		int result;
		switch (method.toLowerCase()) {
		case "modifysynchronization":
		case "modifysynchronizedset":
			CIMObjectPath ref = (CIMObjectPath) (args.containsKey("Synchronization") ? args.get("Synchronization")
					: args.get("SynchronizedSet"));
			result = ref.getObjectName().equals("IBMTSSVC_LocalStorageSynchronized")
					|| ref.getObjectName().equals("IBMTSSVC_FlashCopyStorageSynchronizedSet") ? modifyFlashCopy(ref, args)
							: modifyReplication(ref, args);
			break;
		case "exposepaths":
		case "hidepaths":
			result = mapVolumes(args, method.equalsIgnoreCase("exposePaths"));
			break;
		case "createormodifyelementfromstoragepool":
			result = createVolume(args, out);
			break;
		case "returntostoragepool":
			result = deleteVolume(volume((CIMObjectPath) args.get("TheElement")));
			break;
		case "createsynchronizedset":
			FlashCopySet set = new FlashCopySet();
			set.id = nextId();
			set.name = "fccstgrp" + set.id;
			flashCopySets.put(set.id, set);
			out.add(new CIMArgument("SynchronizedSet", value(flashCopySetPath(set))));
			result = 0;
			break;
		case "attachreplicas":
			result = createFlashCopy(args);
			break;
		case "deletesynchronizedset":
			set = flashCopySet((CIMObjectPath) args.get("Set"));
			for (FlashCopyMap m : flashCopies.values())
				if (m.set == set)
					m.set = null;
			flashCopySets.remove(set.id);
			result = 0;
			break;
		default:
			throw new CIMException("CIM_ERR_METHOD_NOT_AVAILABLE");
		}
		return new Object[] { new CIMValue(new UnsignedInt32(result), new CIMDataType(CIMDataType.UINT32)), out };
	}

	/**
	 * The value of a key of the path.
	 */
	private static String key(CIMObjectPath ref, String name) {
		return (String) ref.getKey(name).getValue().getValue();
	}

	private static int intArg(Map<String, Object> args, String name) {
		Object v = args.get(name);
		return v instanceof UnsignedInt16 ? ((UnsignedInt16) v).intValue() : ((UnsignedInt32) v).intValue();
	}

	/**
	 * The relationship or consistency group of the path, as this cluster reports it.
	 */
	private Replication replication(CIMObjectPath ref) {
		String name = key(ref, "InstanceID");
		if (ref.getObjectName().equals("IBMTSSVC_RemoteStorageSynchronized")) {
			for (Relationship r : agent.relationships)
				if ((r.master == this || r.aux == this) && r.name.equals(name))
					return r.copy();
		} else {
			ConsistencyGroup g = agent.groups.get(name);
			if (g != null && (g.master == this || g.aux == this))
				return g;
		}
		throw new CIMException("CIM_ERR_NOT_FOUND");
	}

	/**
	 * Operation 3 stop, 4 start, 32768 switch; without an Operation, a new CyclingMode.
	 */
	private int modifyReplication(CIMObjectPath ref, Map<String, Object> args) {
		Replication r = replication(ref);
		if (!args.containsKey("Operation")) {
			r.cycling = intArg(args, "CyclingMode");
			return 0;
		}
		switch (intArg(args, "Operation")) {
		case 3:
			return r.stop(Boolean.TRUE.equals(args.get("AllowAccess")));
		case 4:
			return r.start((Boolean) args.get("Direction"));
		case 32768:
			return r.switchPrimary();
		default:
			return Replication.FAILED;
		}
	}

	/**
	 * The volume of a StorageVolume path, by its DeviceID key.
	 */
	private Volume volume(CIMObjectPath ref) {
		Volume v = volumes.get(key(ref, "DeviceID"));
		if (v == null)
			throw new CIMException("CIM_ERR_NOT_FOUND");
		return v;
	}

	private FlashCopySet flashCopySet(CIMObjectPath ref) {
		FlashCopySet set = flashCopySets.get(key(ref, "InstanceID"));
		if (set == null)
			throw new CIMException("CIM_ERR_NOT_FOUND");
		return set;
	}

	/**
	 * The text after the first ':' of a key, as in "cluster:pool".
	 */
	private static String suffix(CIMObjectPath ref, String name) {
		String value = key(ref, name);
		return value.substring(value.indexOf(':') + 1);
	}

	/**
	 * CreateOrModifyElementFromStoragePool: a new volume of Size blocks in InPool and IOGroup.
	 * Out-arguments: Job (none), then TheElement.
	 */
	private int createVolume(Map<String, Object> args, List<CIMArgument> out) {
		CIMObjectPath pool = (CIMObjectPath) args.get("InPool");
		CIMObjectPath ioGroup = (CIMObjectPath) args.get("IOGroup");
		if (pool == null || ioGroup == null || !pools.containsKey(suffix(pool, "InstanceID"))
				|| !ioGroups.containsKey(suffix(ioGroup, "InstanceID")))
			return Replication.FAILED;
		Volume v = new Volume();
		v.id = nextId();
		v.name = "vdisk" + v.id;
		v.blocks = ((UnsignedInt64) args.get("Size")).bigIntValue();
		v.pools.add(suffix(pool, "InstanceID"));
		v.ioGroup = suffix(ioGroup, "InstanceID");
		addVolume(v);
		out.add(new CIMArgument("Job", null));
		out.add(new CIMArgument("TheElement", value(volumePath(v))));
		return 0;
	}

	/**
	 * ReturnToStoragePool: the volume goes, with its host mappings and FlashCopy mappings.
	 */
	private int deleteVolume(Volume v) {
		flashCopies.values().removeIf(m -> m.source == v || m.target == v);
		volumes.remove(v.id);
		return 0;
	}

	/**
	 * AttachReplicas: a FlashCopy mapping from the source to the target volume, in the set if one
	 * is given.
	 */
	private int createFlashCopy(Map<String, Object> args) {
		FlashCopyMap m = new FlashCopyMap();
		m.source = volume((CIMObjectPath) ((List<?>) args.get("SourceElements")).get(0));
		m.target = volume((CIMObjectPath) ((List<?>) args.get("TargetElements")).get(0));
		m.set = args.get("Set") == null ? null : flashCopySet((CIMObjectPath) args.get("Set"));
		m.copyRate = args.get("BackgroundCopyRate") == null ? 50 : intArg(args, "BackgroundCopyRate");
		m.id = nextId();
		m.name = "fcmap" + m.id;
		flashCopies.put(m.id, m);
		return 0;
	}

	/**
	 * Operation 6 prepare, 4 start, 7 and 8 stop, 2 delete, on a mapping or on a set and all its
	 * mappings.
	 */
	private int modifyFlashCopy(CIMObjectPath ref, Map<String, Object> args) {
		List<FlashCopyMap> maps = new ArrayList<FlashCopyMap>();
		FlashCopySet set = null;
		if (ref.getObjectName().equals("IBMTSSVC_LocalStorageSynchronized")) {
			FlashCopyMap m = flashCopies.get(suffix(ref, "InstanceID"));
			if (m == null)
				throw new CIMException("CIM_ERR_NOT_FOUND");
			maps.add(m);
		} else {
			set = flashCopySet(ref);
			for (FlashCopyMap m : flashCopies.values())
				if (m.set == set)
					maps.add(m);
		}
		int operation = intArg(args, "Operation");
		if (operation == 2) {
			for (FlashCopyMap m : maps)
				flashCopies.remove(m.id);
			return 0;
		}
		int state;
		switch (operation) {
		case 6:
			state = 4;
			break;
		case 4:
			state = 5;
			break;
		case 7:
		case 8:
			state = 11;
			break;
		default:
			return Replication.FAILED;
		}
		String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		// Unlike a real cluster, where a started mapping with a background copy stays copying
		// until its data is copied, this stub reports state 6 at once.
		for (FlashCopyMap m : maps) {
			// with a background copy rate, the copy completes
			m.state = state == 5 && m.copyRate > 0 ? 6 : state;
			if (state == 5)
				m.startTime = now;
		}
		if (set != null)
			set.state = state;
		return 0;
	}

	private Volume volumeByUid(String uid) {
		for (Volume v : volumes.values())
			if (v.uid.equalsIgnoreCase(uid))
				return v;
		return null;
	}

	/**
	 * exposePaths / hidePaths: maps the volumes named by LuNames to, or unmaps them from, the
	 * hosts of ProtocolControllers (SPC paths) or of InitiatorPortIDs (StorageIDs).
	 */
	private int mapVolumes(Map<String, Object> args, boolean expose) {
		List<String> hostIds = new ArrayList<String>();
		if (args.get("ProtocolControllers") != null)
			for (Object spc : (List<?>) args.get("ProtocolControllers"))
				hostIds.add(key((CIMObjectPath) spc, "DeviceID"));
		if (args.get("InitiatorPortIDs") != null)
			for (Object storageId : (List<?>) args.get("InitiatorPortIDs"))
				hostIds.add(((String) storageId).substring(((String) storageId).indexOf(':') + 1));
		for (Object uid : (List<?>) args.get("LuNames")) {
			Volume v = volumeByUid((String) uid);
			if (v == null)
				return Replication.FAILED;
			for (String hostId : hostIds) {
				if (!hosts.containsKey(hostId))
					return Replication.FAILED;
				if (expose)
					v.hosts.add(hostId);
				else
					v.hosts.remove(hostId);
			}
		}
		return 0;
	}
}
