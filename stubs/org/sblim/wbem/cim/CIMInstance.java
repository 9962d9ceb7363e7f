/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Property names match ignoring case; getProperty gives null for an absent property.
 */
public class CIMInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CIMObjectPath objectPath;
	private final Map<String, CIMProperty> properties = new TreeMap<String, CIMProperty>(
			String.CASE_INSENSITIVE_ORDER);

	public CIMInstance(CIMObjectPath objectPath) {
		this.objectPath = objectPath;
	}

	public void setProperty(String name, CIMValue value) {
		properties.put(name, new CIMProperty(value));
	}

	public CIMProperty getProperty(String name) {
		return properties.get(name);
	}

	public CIMObjectPath getObjectPath() {
		return objectPath;
	}

	public String getClassName() {
		return objectPath.getObjectName();
	}
}
