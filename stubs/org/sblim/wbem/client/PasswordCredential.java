/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls.
 */
package org.sblim.wbem.client;

public class PasswordCredential {
	final String password;

	public PasswordCredential(String password) {
		this.password = password;
	}

	public PasswordCredential(char[] password) {
		this(new String(password));
	}
}
