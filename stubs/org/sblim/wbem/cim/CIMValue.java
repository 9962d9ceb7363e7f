/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Java array given to the constructor is kept as a java.util.List, which getValue returns.
 * toString is the bare value, as the callers parse it.
 */
public class CIMValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object value;

	public CIMValue(Object value) {
		this(value, new CIMDataType(CIMDataType.STRING));
	}

	public CIMValue(Object value, CIMDataType type) {
		this.value = value instanceof Object[] ? new ArrayList<Object>(Arrays.asList((Object[]) value)) : value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isArrayValue() {
		return value instanceof List;
	}

	public boolean isEmpty() {
		return value == null || (value instanceof List && ((List<?>) value).isEmpty());
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isNullValue() {
		return value == null;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
