/*
 * Tree node named after an nZone that groups either realm nodes or cluster nodes under it. Each
 * constructor fixes whether the members are clusters, and getNumberOfClusters relies on that flag.
 * The add and delete methods change the membership and tell observers which kind of change
 * happened.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;

import java.util.ArrayList;

/**
 *Zone node
 */
 public final class nZoneNode extends nContainer 
 {
 	 
	public static final String ZONE_ADD_NODE = "ZONE_ADD_NODE";
	public static final String ZONE_DELETE_NODE = "ZONE_DELETE_NODE";
 	private final nZone zone;
 	/**
 	 * Fixed at construction: true for the cluster-list constructor, false for the realm-list one,
 	 * and taken from the element's type in the single-element one.
 	 */
 	private final boolean clusterNode;
 	
 	/**
     *Constructor for the zone node
     *
     */
    public nZoneNode(nZone zone, nNode parent,ArrayList<nRealmNode> nodes) throws nBaseAdminException
    {
        super(zone.getName(), parent);
        this.zone = zone;
        this.clusterNode = false;
        
        for (nNode n : nodes)
        {
        	super.addNode(n);
        }
    }   

    /**
     *Constructor for the zone node
     *
     */
    public nZoneNode(ArrayList<nClusterNode> nodes, nZone zone, nNode parent) throws nBaseAdminException
    {
    	super(zone.getName(), parent);
        this.zone = zone;
        this.clusterNode = true;
        
        for (nNode n : nodes)
        {
        	super.addNode(n);
        }
    }
    
    public nZoneNode(nZone zone, nNode parent,nNode element) throws nBaseAdminException
    {
    	super(zone.getName(), parent);
        this.zone = zone;
        this.clusterNode = element instanceof nClusterNode;
        super.addNode(element);
    }

	public void add(nNode node) throws nBaseAdminException, nBaseClientException
	{
		super.addNode(node);
		this.setHasChanged(true);
		// The notification argument is this class's string constant, not an nZoneUpdate, and
		// delete passes ZONE_DELETE_NODE the same way.
		this.notifyObservers(ZONE_ADD_NODE);
	}

	public void delete(nNode node) throws nBaseAdminException, nBaseClientException
	{
        super.delNode(node);
        this.setHasChanged(true);
        this.notifyObservers(ZONE_DELETE_NODE);
	}

	/**
	 * Determine if the object specified is a member of this node
	 *
	 * @param name the object to check
	 * @return true if the object is a member of this node<br>
	 */
	public boolean hasMember(Object name)
	{
		// Any object may be passed; it counts as a member when indexOf finds it in myNodes.
		return this.myNodes.indexOf(name) != -1;
	}

	public nZone getZone()
	{
		return this.zone;
	}

	public boolean isClusterNode()
	{
		return this.clusterNode;
	}

	public int getNumberOfClusters()
	{
		// A zone node built from realm nodes reports 0 here, whatever its size.
		if (this.clusterNode)
		{
			return this.getSize();
		}
		return 0;
	}
}
