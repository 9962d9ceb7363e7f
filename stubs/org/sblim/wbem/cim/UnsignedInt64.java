/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;
import java.math.BigInteger;

public class UnsignedInt64 implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BigInteger value;

	public UnsignedInt64(String value) {
		this.value = new BigInteger(value);
	}

	public BigInteger bigIntValue() {
		return value;
	}
}
