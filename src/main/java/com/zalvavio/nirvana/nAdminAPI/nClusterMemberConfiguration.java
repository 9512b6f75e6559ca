/*
 * Pairs a cluster member node with a flag saying whether that member may become master, defaulting
 * to true when only a node is given. Every constructor ends in the one that stores the node and
 * registers this object as the node's close listener. Constructors that build the node themselves
 * from session attributes or an attribute string mark it as created, and only such a node is
 * closed by close(). When the node reports it has closed, closed() drops the listener and the
 * reference.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;

public class nClusterMemberConfiguration implements nPkgCloseListener
{
    private nRealmNode myNode;
    private boolean canBeMaster;
    private boolean created = false;

    public nClusterMemberConfiguration(nSessionAttributes aNodeAttributes) throws nBaseAdminException
    {
        this(new nRealmNode(aNodeAttributes));
        // Set after delegation, so a node passed in by the caller stays unmarked and close() will
        // not close it.
        created=true;
    }

    public nClusterMemberConfiguration(String aNodeAttributes) throws nIllegalArgumentException, nBaseAdminException
    {
        this(new nSessionAttributes(aNodeAttributes));
    }

    public nClusterMemberConfiguration(nRealmNode aNode)
    {
        this(aNode, true);
    }

    public nClusterMemberConfiguration(nSessionAttributes aNodeAttributes, boolean aCanBeMaster) throws nBaseAdminException
    {
        this(new nRealmNode(aNodeAttributes), aCanBeMaster);
        created=true;
    }

    public nClusterMemberConfiguration(String aNodeAttributes, boolean aCanBeMaster) throws nIllegalArgumentException, nBaseAdminException
    {
        this(new nSessionAttributes(aNodeAttributes),aCanBeMaster);
    }

    public nClusterMemberConfiguration(nSessionAttributes aNodeAttributes, boolean aCanBeMaster, String name) throws nBaseAdminException
    {
        this(new nRealmNode(aNodeAttributes, name), aCanBeMaster);
        created=true;
    }

    public nClusterMemberConfiguration(String aNodeAttributes, boolean aCanBeMaster, String name) throws nIllegalArgumentException, nBaseAdminException
    {
        this(new nSessionAttributes(aNodeAttributes),aCanBeMaster, name);
    }

    public nClusterMemberConfiguration(nRealmNode aNode, boolean aCanBeMaster)
    {
            myNode=aNode;
            myNode.addCloseListener(this);
            canBeMaster=aCanBeMaster;
    }

    protected nRealmNode getNode()
    {
        return myNode;
    }

    protected boolean canBeMaster()
    {
        return canBeMaster;
    }

    /**
     * The field is cleared before any close call, so getNode returns null afterwards and a second
     * close() does nothing.
     */
    public void close()
    {
        nRealmNode nmyNode= myNode;
        myNode=null;
        if (nmyNode!=null )
        	if( created==true )
        		nmyNode.close();		
    }

    /**
     * Only reacts to the node currently held; a close notice for any other node is ignored.
     */
    public void closed(nRealmNode aClosed)
    {
        if (aClosed.equals(myNode))
        {
            myNode.delCloseListener(this);
            myNode=null;
        }
    }
}
