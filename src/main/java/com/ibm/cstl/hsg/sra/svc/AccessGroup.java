package com.ibm.cstl.hsg.sra.svc;

import java.util.Vector;

/**
 * Contains information describing an access group (host)
 * 
 * The name of the host, along with a list of Initiators set on this host
 * can be held in this object.
 */
public class AccessGroup {
    private String name;
    
    /**
     * Initiators keep insertion order and duplicates are not filtered out.
     */
    private Vector<Initiator> initiators = new Vector<Initiator>();
    
    public AccessGroup(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void addInitiator(int type, String initiator) {
        initiators.add(new Initiator(type, initiator));
    }
    
    public void addInitiator(String type, String initiator) {
        initiators.add(new Initiator(type, initiator));
    }
    
    /**
     * Returns the live Vector rather than a copy, so a caller's changes alter this group's list.
     */
    public Vector<Initiator> getInitiators() {
        return initiators;
    }
}
