/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

/**
 * Unchecked. The message is the ID, e.g. CIM_ERR_NOT_FOUND or EXT_ERR_UNABLE_TO_CONNECT.
 */
public class CIMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CIMException(String id) {
		super(id);
	}

	public String getID() {
		return getMessage();
	}
}
