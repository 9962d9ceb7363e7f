/*
 * Connects to a CIM agent with CIMClient and enumerates IBMTSSVC_RemoteStorageSynchronized
 * instances in root/ibm. The enumeration loop records each relationship's consistency group in a
 * map and collects the groups of relationships whose names start with a listed name. A second pass
 * over the map adds every relationship in a collected group to the output list, which also keeps
 * the listed names, then prints it with the elapsed time.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.sblim.wbem.cim.CIMException;
import org.sblim.wbem.cim.CIMInstance;
import org.sblim.wbem.cim.CIMNameSpace;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.client.CIMClient;
import org.sblim.wbem.client.PasswordCredential;
import org.sblim.wbem.client.UserPrincipal;

/**
 * A standalone manual check. It lists remote copy relationships from a CIM agent and prints the
 * names of volumes that share a consistency group with the names in opaquelist. The system
 * properties cimAgentAddress, cimUser and cimPassword name the agent and its credentials.
 */
public class SimpleTestClient {
	private static IBMLogger log = new IBMLogger("SimpleTestClient");
	private void test() {
 
	    try {
	 
	      // Each system property overrides its default when set on the command line.
	      final String cimAgentAddress = System.getProperty("cimAgentAddress", "https://203.0.113.4:5989");
	      final String namespace = "root/ibm";
	 
	      final String user = System.getProperty("cimUser", "superuser");
	      final String pw = System.getProperty("cimPassword", "<password>");
	 
	      System.out.println("===============================================");
	      System.out.println("= Starting: " + getClass().getName());
	      System.out.println("= CIM Agent: " + cimAgentAddress);
	      System.out.println("= Namespace: " + namespace);
	      System.out.println("===============================================");
	      System.out.println();
	 
	      final UserPrincipal userPr = new UserPrincipal(user);
	      final PasswordCredential pwCred = new PasswordCredential(pw.toCharArray());
	 
	      final CIMNameSpace ns = new CIMNameSpace(cimAgentAddress,
	        namespace);
	 
	      final CIMClient cimClient = new CIMClient(ns,
	        userPr, pwCred);
	 
	      final long enumerationStart = System.currentTimeMillis();
	 
	      System.out.println(cimClient.toString());
	      CIMObjectPath remClusCOP = new CIMObjectPath("IBMTSSVC_RemoteStorageSynchronized");
		  Enumeration remClusEn = cimClient.enumerateInstances(remClusCOP,false);
	      String opaquelist[] = {"Pri_WinXP_7"};
	      final ArrayList<String> opaquelistwithCG = new ArrayList<String>(Arrays.asList(opaquelist));
	      final Map <String,String>cgMap = new HashMap<String,String>();
	      List <String>cgList = new ArrayList<String>();
	      // Map each relationship to its consistency group and collect
	      // the consistency groups of the listed volumes
	      while (remClusEn.hasMoreElements()) {
	    	  CIMInstance cin = (CIMInstance)remClusEn.nextElement();
	    	  // Keyed by relationship name, so a later instance with the same name replaces the
	    	  // earlier group; the group value may be null.
	    	  cgMap.put(CIMService.getStringValue(cin,"SystemElementName"), CIMService.getStringValue(cin,"SynchronizedSetName"));
	    	  
	    	 
			  // Matching is by prefix, so "Pri_WinXP_7" also selects "Pri_WinXP_70"; cgList can
			  // hold the same group several times when several matching relationships share it.
			  for(int i=0;i<opaquelist.length;i++)
			  {
				  // Printed once per listed name for every enumerated instance, whether or not it
				  // matches.
				  System.out.println("---------CGList contain-----------");
				  if(CIMService.getStringValue(cin,"SystemElementName").startsWith(opaquelist[i]) && CIMService.getStringValue(cin,"SynchronizedSetName")!= null)
				  {
					  
					  cgList.add(CIMService.getStringValue(cin,"SynchronizedSetName"));
					  System.out.println(CIMService.getStringValue(cin,"SynchronizedSetName"));
				  }
	        
			  }
	      }
	      // The measured time covers the enumeration and the matching loop, not the later map
	      // scan.
	      final long enumerationStop = System.currentTimeMillis();
		   
		   Iterator it = cgMap.entrySet().iterator();
		   while (it.hasNext()) {
		       Map.Entry pairs = (Map.Entry)it.next();
		       
		       // A relationship with a null group never matches; a group listed twice in cgList
		       // adds the same relationship twice.
		       for( int j = 0; j < cgList.size(); j++)
		   		{
		   			if(pairs.getValue() != null && pairs.getValue().equals(cgList.get(j)))
		   			{
		   			   opaquelistwithCG.add(pairs.getKey().toString());
					}
		   		   
		   		}
		       it.remove(); // avoids a ConcurrentModificationException
		   }	    
		   String newopalistarray[] = opaquelistwithCG.toArray(new String[opaquelistwithCG.size()]);
		   System.out.println("--------- contain-----------");
		   
		   for(int i=0;i<newopalistarray.length;i++)
		   {
			   System.out.println("opaquelist contains "+newopalistarray[i]);
		   }
	      // Integer division truncates, so 1999 ms prints as 1 sec.
	      System.out.println("Enumeration completed in: " +
	        (enumerationStop - enumerationStart) / 1000
	        + " sec.");
	      System.out.println();
	 
	      System.out.println("============= DONE ================");
	 
	      // Reached only when no CIMException was thrown; other exceptions are not caught here.
	      cimClient.close();
	    } catch (CIMException e) {
	    	IBMLogger.printStackTrace(e);  
	    }
	  }
	 
	  public static void main(final String[] args) {
	 
	    final SimpleTestClient stc = new SimpleTestClient();
	    stc.test();
	 
	  }
}
