/*
 * Stand-in for the storage clusters' CIM agents, which are devices this machine lacks. It reads
 * the clusters from an XML data file, listens for each cluster on that cluster's address, keeps
 * the model in memory while it runs and builds every CIM instance from the model when asked.
 * Requests arrive from the replacement CIM client (stubs/org/sblim/wbem/client/CIMClient).
 *
 * Start: java -cp target/classes:target/lib/* clusteragent.ClusterAgent stubs/clusters.xml
 */
package clusteragent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sblim.wbem.cim.CIMArgument;
import org.sblim.wbem.cim.CIMException;
import org.sblim.wbem.cim.CIMObjectPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClusterAgent {
	final Map<String, Cluster> clusters = new LinkedHashMap<String, Cluster>();
	final Map<String, ConsistencyGroup> groups = new LinkedHashMap<String, ConsistencyGroup>();
	final List<Relationship> relationships = new ArrayList<Relationship>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Thread> listeners = new ArrayList<Thread>();

	/**
	 * Loads the data file and starts listening for every cluster.
	 */
	public static ClusterAgent start(File data) throws Exception {
		ClusterAgent agent = new ClusterAgent();
		agent.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data));
		for (Cluster cluster : agent.clusters.values()) {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new java.net.InetSocketAddress(InetAddress.getByName(cluster.host), cluster.port));
			agent.servers.add(server);
			Thread listener = new Thread(() -> agent.accept(cluster, server), "agent " + cluster.name);
			agent.listeners.add(listener);
			listener.start();
		}
		return agent;
	}

	/**
	 * Closes the listening sockets; they are free once their listener threads have ended.
	 */
	public void stop() throws IOException, InterruptedException {
		for (ServerSocket server : servers)
			server.close();
		for (Thread listener : listeners)
			listener.join();
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("Cluster agent started with " + args[0]);
	}

	private void load(Document doc) {
		NodeList list = doc.getElementsByTagName("Cluster");
		for (int i = 0; i < list.getLength(); i++) {
			Cluster cluster = new Cluster(this, (Element) list.item(i));
			clusters.put(cluster.name, cluster);
		}
		list = doc.getElementsByTagName("Partnership");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String[] names = e.getAttribute("clusters").split(" ");
			clusters.get(names[0]).partners.put(clusters.get(names[1]), e.getAttribute("status"));
			clusters.get(names[1]).partners.put(clusters.get(names[0]), e.getAttribute("status"));
		}
		list = doc.getElementsByTagName("ConsistencyGroup");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			ConsistencyGroup group = new ConsistencyGroup(e, clusters.get(e.getAttribute("master")),
					clusters.get(e.getAttribute("aux")), Integer.toString(i));
			groups.put(group.name, group);
		}
		list = doc.getElementsByTagName("Relationship");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String[] master = e.getAttribute("master").split(":");
			String[] aux = e.getAttribute("aux").split(":");
			relationships.add(new Relationship(e, clusters.get(master[0]), clusters.get(master[0]).volumes.get(master[1]),
					clusters.get(aux[0]), clusters.get(aux[0]).volumes.get(aux[1]), groups.get(e.getAttribute("group"))));
		}
	}

	private void accept(Cluster cluster, ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(cluster, socket), "agent " + cluster.name + " session").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Answers one client's requests, Object[] {user, password, operation, arguments...}, until it
	 * closes the connection. Requests of all clusters are served one at a time.
	 */
	@SuppressWarnings("unchecked")
	private void serve(Cluster cluster, Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object reply;
				try {
					synchronized (this) {
						if (!cluster.user.equals(request[0]) || !cluster.password.equals(request[1]))
							throw new CIMException("EXT_ERR_AUTHENTICATION");
						String operation = (String) request[2];
						if (operation.equals("enumerateInstances"))
							reply = new Vector<Object>(cluster.enumerate(((CIMObjectPath) request[3]).getObjectName()));
						else if (operation.equals("getInstance"))
							reply = cluster.getInstance((CIMObjectPath) request[3]);
						else
							reply = cluster.invoke((CIMObjectPath) request[3], (String) request[4],
									(List<CIMArgument>) request[5]);
					}
				} catch (CIMException e) {
					reply = e;
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new CIMException("CIM_ERR_FAILED");
				}
				out.writeObject(reply);
				out.reset();
				out.flush();
			}
		} catch (IOException | ClassNotFoundException e) {
			// the client closed the session or went away
		}
	}
}
