/*
 * Replacement for the SBLIM CIM client 1.x, which no registry serves: only the members this
 * project calls.
 */
package org.sblim.wbem.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.sblim.wbem.cim.CIMArgument;
import org.sblim.wbem.cim.CIMException;
import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMNameSpace;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMValue;

/**
 * Talks to the agent over TCP at the host and port of its CIMNameSpace, connecting on the first
 * call. Each request is a Java-serialized Object[] {user, password, operation, arguments...}; the
 * reply is the result, or the CIMException the agent raised. Nothing listening gives
 * EXT_ERR_UNABLE_TO_CONNECT.
 */
public class CIMClient {
	private final CIMNameSpace nameSpace;
	private final String user;
	private final String password;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	public CIMClient(CIMNameSpace nameSpace, UserPrincipal principal, PasswordCredential credential) {
		this.nameSpace = nameSpace;
		this.user = principal.userName;
		this.password = credential.password;
	}

	private synchronized Object call(String operation, Object... args) {
		Object reply;
		try {
			if (socket == null) {
				socket = new Socket(nameSpace.getHost(), nameSpace.getPort());
				out = new ObjectOutputStream(socket.getOutputStream());
				in = new ObjectInputStream(socket.getInputStream());
			}
			Object[] request = new Object[args.length + 3];
			request[0] = user;
			request[1] = password;
			request[2] = operation;
			System.arraycopy(args, 0, request, 3, args.length);
			out.writeObject(request);
			out.reset();
			out.flush();
			reply = in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			close();
			throw new CIMException("EXT_ERR_UNABLE_TO_CONNECT");
		}
		if (reply instanceof CIMException)
			throw (CIMException) reply;
		return reply;
	}

	@SuppressWarnings("unchecked")
	public Enumeration<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep) {
		return ((Vector<CIMInstance>) call("enumerateInstances", path)).elements();
	}

	public Enumeration<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
			boolean includeQualifiers, boolean includeClassOrigin) {
		return enumerateInstances(path, deep);
	}

	/**
	 * Every property is returned, whatever the list names.
	 */
	public Enumeration<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
			boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) {
		return enumerateInstances(path, deep);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration enumerateInstanceNames(CIMObjectPath path) {
		Vector<CIMObjectPath> names = new Vector<CIMObjectPath>();
		for (Enumeration<CIMInstance> e = enumerateInstances(path, false); e.hasMoreElements();)
			names.add(e.nextElement().getObjectPath());
		return names.elements();
	}

	public CIMInstance getInstance(CIMObjectPath path) {
		return (CIMInstance) call("getInstance", path);
	}

	/**
	 * The agent's out-arguments are appended to outArgs in its order.
	 */
	@SuppressWarnings("unchecked")
	public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector<CIMArgument> inArgs,
			Vector<CIMArgument> outArgs) {
		Object[] reply = (Object[]) call("invokeMethod", path, methodName, inArgs);
		outArgs.addAll((List<CIMArgument>) reply[1]);
		return (CIMValue) reply[0];
	}

	public synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	public String toString() {
		return "CIMClient[" + user + "@" + nameSpace.getHost() + ":" + nameSpace.getPort() + "]";
	}
}
