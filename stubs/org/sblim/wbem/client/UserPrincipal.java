/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls.
 */
package org.sblim.wbem.client;

public class UserPrincipal {
	final String userName;

	public UserPrincipal(String userName) {
		this.userName = userName;
	}
}
