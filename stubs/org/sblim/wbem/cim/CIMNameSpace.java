/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls, exchanged with the agent by CIMClient (org.sblim.wbem.client).
 */
package org.sblim.wbem.cim;

/**
 * Holds the agent's host and port, taken from a URL such as "https://host:port"; the scheme is
 * only a prefix.
 */
public class CIMNameSpace {
	private String host;
	private int port = 5989;

	public CIMNameSpace(String hostUrl, String nameSpace) {
		int scheme = hostUrl.indexOf("://");
		host = scheme < 0 ? hostUrl : hostUrl.substring(scheme + 3);
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
