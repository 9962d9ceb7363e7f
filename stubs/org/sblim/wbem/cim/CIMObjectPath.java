/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Two paths are equal when their class names and keys match, ignoring the case of the names and
 * comparing key values as strings; the name space is not compared.
 */
public class CIMObjectPath implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String objectName;
	private final Map<String, CIMValue> keys = new TreeMap<String, CIMValue>(String.CASE_INSENSITIVE_ORDER);
	private String nameSpace = "root/ibm";

	public CIMObjectPath(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * Null when the path has no such key.
	 */
	public CIMProperty getKey(String name) {
		CIMValue value = keys.get(name);
		return value == null ? null : new CIMProperty(value);
	}

	public void addKey(String name, CIMValue value) {
		keys.put(name, value);
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	private String keyString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, CIMValue> key : keys.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ",").append(key.getKey().toLowerCase()).append("=\"")
					.append(key.getValue()).append('"');
		}
		return sb.toString();
	}

	public boolean equals(Object o) {
		return o instanceof CIMObjectPath && objectName.equalsIgnoreCase(((CIMObjectPath) o).objectName)
				&& keyString().equals(((CIMObjectPath) o).keyString());
	}

	public int hashCode() {
		return (objectName.toLowerCase() + "." + keyString()).hashCode();
	}

	public String toString() {
		return nameSpace + ":" + objectName + "." + keyString();
	}
}
