/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;

public class UnsignedInt32 implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int value;

	public UnsignedInt32(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public String toString() {
		return Integer.toString(value);
	}
}
