/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

import java.io.Serializable;

public class CIMDataType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int BOOLEAN = 1;
	public static final int UINT16 = 2;
	public static final int UINT32 = 3;
	public static final int UINT64 = 4;
	public static final int STRING = 5;
	public static final int REFERENCE = 6;
	public static final int UINT16_ARRAY = 7;
	public static final int STRING_ARRAY = 8;
	public static final int REFERENCE_ARRAY = 9;

	public CIMDataType(int type) {
	}
}
