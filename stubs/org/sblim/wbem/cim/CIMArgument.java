/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;

public class CIMArgument implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final CIMValue value;

	public CIMArgument(String name, CIMValue value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public CIMValue getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
