package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implementation of the administration interface for a channel
 */
public class nTopicNode extends nLeafNode
{
    /**
     * true once the durable object is gathered from the server
     */
    protected boolean gotDurables = false;

    /**
     * The client channel this node represents
     */
    private nChannel myClientChannel;

    /**
     * Dynamic internal list of node durables
     */
    private final LinkedHashMap<Long, nDurableNode> myDurableList =
            new LinkedHashMap<Long, nDurableNode>();

    /**
     * Walks up the parent chain to the enclosing realm node and asks it to remove this channel.
     * The includingDurables flag is not consulted here.
     */
    @Override
    public void remove(boolean includingDurables) throws nUnsupportedRemoveException,
            nNodeException
    {
        nNode root = getParent();
        // Assumes every topic node has a realm node above it; with none, getParent eventually
        // returns null and the loop throws a NullPointerException.
        while (!(root instanceof nRealmNode))
            root = root.getParent();

        nRealmNode rn = (nRealmNode) root;
        try
        {
            rn.delLeafNode(this);
        }
        catch (nBaseClientException e)
        {
            // Only the message is carried over; the client exception's cause and type are dropped.
            throw new nNodeException(e.getMessage());
        }
    }

    /**
     * Add a channel event listener to this channel
     * 
     * @param l the listener to add
     * @throws nBaseAdminException
     */
    @Override
    public void addListener(nConnectionListener l) throws nBaseAdminException
    {
        // At most one listener is wrapped per node, so a second call while one is registered is
        // silently ignored.
        if (myListener == null)
        {
            // Only add the listener if there isn't one already added
            myListener = new nChannelListener(l);
            try
            {
                myRealm.addConnectionListener(myListener);
                // The same wrapper is registered with both the realm and the client channel, and
                // delListener removes it from both.
                myClientChannel.addConnectionListener(myListener);
            }
            catch (nBaseClientException e)
            {
                throw new nBaseAdminException("Failed adding connection listener to channel "
                        + getAttributes().getName(), e);
            }
        }
    }

    /**
     * Delete the channel listener from this channel
     * 
     * @throws nBaseAdminException
     */
    @Override
    public void delListener() throws nBaseAdminException
    {
        try
        {
            myClientChannel.removeConnectionListener();
            myRealm.delConnectionListener(myListener);
            // Cleared only after both removals succeed, so a failed removal leaves the node
            // believing a listener is still attached.
            myListener = null;
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Unknown exception : "
                    + "removing connection listener from channel " + getAttributes().getName(), e);
        }
    }

    /**
     * Return an iterator of the durables associated with this channel
     * 
     * @return iterator of the durables
     */
    @Deprecated
    public Iterator<nDurableNode> getDurables()
    {
        return myDurableList.values().iterator();
    }

    /**
     * Return the list of durable nodes associated with the channel
     * 
     * @return the List of durable nodes
     */
    public List<nDurableNode> getDurableList()
    {
        // Returns a snapshot copy, so callers may iterate while durables are added or removed by
        // updates.
        return new ArrayList<nDurableNode>(myDurableList.values());
    }

    /**
     * Get the durable node associated with a particular node name.
     * 
     * @param name the name of the durable
     * @return The nDurableNode, or <code>null</code> if no durable of that name exists on the
     *         channel.
     */
    public nDurableNode getDurable(String name)
    {
        // Linear scan by name; the map is keyed by unique id, not name. A null name matches
        // nothing rather than throwing, provided durable names are non-null.
        for (nDurableNode dn : getDurableList())
        {
            if (dn.getName().equals(name))
                return dn;
        }
        return null;
    }

    /**
     * Is this node a channel ? true always
     * 
     * @return true
     */
    public boolean isChannel()
    {
        return true;
    }

    /**
     * Is this node a queue ? false always
     * 
     * @return false
     */
    public boolean isQueue()
    {
        return false;
    }

    /**
     * Get join information from the server and construct join entries
     * 
     * @throws nBaseAdminException on unknown exception
     */
    @Override
    protected void getJoinDetailsFromServer() throws nBaseAdminException
    {
        // With no channel, or one whose store object is invalid, this quietly returns, and
        // gotJoins stays false so a later call retries.
        if (null == myClientChannel || myClientChannel.isStoreObjectInvalid())
        {
            nConstants.logger.debug("No client channel object found, "
                    + "unable to obtain join info");
            return;
        }
        if (nRuntime.sSupportJoins)
        {
            if (!gotJoins && myRealm != null)
            {
                try
                {
                    if (myClientChannel != null)
                    {
                        nJoinInformation[] joins = myClientChannel.getJoinInformation();
                        for (nJoinInformation ji : joins)
                        {
                            constructJoinInfo(ji);
                        }
                        // Set only after every join was processed, so an exception part way leaves
                        // gotJoins false and the next call fetches again.
                        gotJoins = true;
                    }
                    else
                    {
                        gotJoins = false;
                    }
                }
                catch (nBaseClientException e)
                {
                    throw new nBaseAdminException("Unknown exception : "
                            + "Obtaining join info " + getAttributes().getName(), e);
                }
            }
        }
    }

    /**
     * Update a node with a durable object
     * 
     * @param nd the durable to update the node with
     * @return the new or updated durable node
     */
    protected nDurableNode updateDurable(nDurable nd)
    {
        nDurableNode dn = null;
        // Keyed by durable id; the key stored is the node's unique id, so lookups rely on the two
        // being equal.
        if (!myDurableList.containsKey(nd.getID()))
        {
            dn = new nDurableNode(nd, this);
            myDurableList.put(Long.valueOf(dn.getUniqueId()), dn);
        }
        else
        {
            dn = myDurableList.get(nd.getID());
            // Existing nodes are updated in place without notifying observers; the bulk load path
            // stays quiet.
            dn.update(nd);
        }
        return dn;
    }

    /**
     * Get the durable objects from the server and update all durable nodes
     * 
     * @throws nBaseAdminException on unknown exception
     */
    protected void getDurableFromServer() throws nBaseAdminException
    {
        if (null == myClientChannel || myClientChannel.isStoreObjectInvalid())
        {
            nConstants.logger.debug("No client channel object found, "
                    + "unable to obtain durable info");
            return;
        }
        // Durables are fetched from the server once; later changes arrive through updateDurable
        // and removeDurable.
        if (!gotDurables)
        {
            try
            {
                nDurable[] durables = myClientChannel.getDurableManager().getAll();
                for (nDurable d : durables)
                {
                    updateDurable(d);
                }
                // Not set if getAll throws, so a failed fetch is retried on the next call.
                gotDurables = true;
            }
            catch (nBaseClientException e)
            {
                throw new nBaseAdminException("Unknown exception : "
                        + "Obtaining Durable info " + getAttributes().getName(), e);
            }
        }
    }

    /**
     * Helper to strongly type the get channel function
     */
    @Override
    protected nAbstractChannel getBase()
    {
        return myClientChannel;
    }

    /**
     * Helper to strongly type the set channel function
     */
    @Override
    protected void setBase(nAbstractChannel obj)
    {
        // Throws ClassCastException if given a channel that is not an nChannel.
        myClientChannel = (nChannel) obj;
    }

    /**
     * Channel node Constructor
     * 
     * @param name the name of the node
     * @param channel the channel information structure
     * @param parent the parent of the node
     */
    protected nTopicNode(String name, nSecureChannel channel, nNode parent)
    {
        super(name, channel, parent);

        try
        {
            // Any failure is swallowed, leaving myClientChannel null; the server fetch methods
            // check for null and return early.
            myClientChannel = this.myRealm.mySession
                    .getOrCreateChannel(this.myChannel.getAttributes());
            if (nRealmNode.enabledUpdates())
            {
                // Join details are queued for fetching only when realm updates are enabled.
                this.myRealm.addGetJoin(this);
            }
        }
        catch (Exception e)
        {
            // No client channel connection can be made
        }
    }

    /**
     * Update a durable nodes status
     * 
     * @param stat the status to update the node with
     */
    protected void statusUpdate(nDurableStatus stat)
    {
        // Status for a durable not yet loaded is dropped, not buffered.
        nDurableNode dn = myDurableList.get(stat.getUniqueID());
        if (dn != null)
            dn.updateStatus(stat);
    }

    /**
     * Remove a durable from the node and notify all observers
     * 
     * @param durableId the unique id of the durable to delete
     */
    protected void removeDurable(long durableId)
    {
        nDurableNode d = myDurableList.remove(Long.valueOf(durableId));
        if (d != null)
        {
            // Observers are notified with the removed node, and only when something was actually
            // removed.
            setHasChanged(true);
            notifyObservers(d);
        }
    }

    /**
     * Update a durable in the node or add if it does not exits
     * 
     * @param d The durable information structure
     */
    protected void updateDurable(nBaseNamedObject d)
    {
        // Converts the raw named object into a client durable bound to this channel before
        // comparing ids.
        nDurable dur = myRealm.mySession.getDurableHelper().convert(myClientChannel, d);

        // Unlike updateDurable(nDurable), a newly added durable here notifies observers with the
        // new node.
        if (!myDurableList.containsKey(dur.getID()))
        {
            nDurableNode dn = new nDurableNode(dur, this);
            myDurableList.put(Long.valueOf(dn.getUniqueId()), dn);
            setHasChanged(true);
            notifyObservers(dn);
        }
        else
        {
            myDurableList.get(dur.getID()).update(dur);
        }
    }

    /**
     * Delete a durable from the server
     * 
     * @param dur the durable node to delete
     * @throws nNameDoesNotExistException
     * @throws nIllegalArgumentException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     */
    public void deleteDurable(nDurableNode dur) throws nChannelNotFoundException,
            nSecurityException, nSessionNotConnectedException, nSessionPausedException,
            nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException,
            nNameDoesNotExistException
    {
        // Only asks the server to delete; the local map entry is dropped later when removeDurable
        // is called.
        myClientChannel.getDurableManager().delete(dur.getDurable());
    }
}
