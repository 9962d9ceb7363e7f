/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;

/**
 * A NULL property value is a null CIMValue.
 */
public class CIMProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CIMValue value;

	public CIMProperty(CIMValue value) {
		this.value = value;
	}

	public CIMValue getValue() {
		return value;
	}
}
