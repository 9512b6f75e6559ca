/*
 * Admin-side model of a single channel or queue in a realm's namespace tree, backed by a secure
 * channel handle. The constructor finds the nearest realm ancestor and registers for its close
 * event, and closed() later detaches the node from that realm. Periodic statusUpdate calls copy
 * counter snapshots, derive per-second rates, update progress on outbound joins and notify
 * observers; the rate getters report zero once updates go stale. ACL changes go through the realm
 * session and then block for up to ten seconds waiting for a notify. Join, delete-join and copy
 * calls resolve each node's owning realm, then hand off to client channel calls or copy package
 * objects, while constructJoinInfo fills the inbound and outbound join maps with path-string keys
 * that statusUpdate later matches.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses decide whether the node is a channel or a queue, supply remove, base-channel access
 * and fetching joins from the server; every join operation here rejects nodes for which
 * isChannel() is false.
 */
public abstract class nLeafNode extends nNode implements nRemovable, nCopyable, nJoinable, nPkgCloseListener
{
    /**
     * Bridges channel connection events into this node's connection map and forwards per-channel
     * details to a wrapped admin listener.
     */
    class nChannelListener implements nChannelConnectionListener, nConnectionListener
    {
        private nConnectionListener myListener;
        
        public nChannelListener(nConnectionListener listener)
        {
            myListener = listener;
        }
        
        /**
         * Only sessions already tracked in the realm's connection map are handled; others are
         * dropped silently. The shared details object is updated in place, so the realm map and
         * this node's map refer to the same object.
         */
        public synchronized void newConnection(String sessionId, String[] remoteAddresses, String user, String name, String address, String javaVersion, String os, String osName, String buildName,String buildDate, boolean isMCastEnabled, boolean isPriorityConnection)
        {
            nConnectionDetails nc = myRealm.myConnections.get(sessionId);
            if(nc == null)
            {
                return;
            }
            // myUsers is keyed by leaf node, so one connection's data can hold a different user
            // name for each node it is attached to.
            nc.myData.myUsers.put(nLeafNode.this, user);
            nc.myData.myJavaVersion = javaVersion;
            nc.myData.myOSVersion = os;
            nc.myData.myOSName = osName;
            nc.myData.myBuildName = buildName;
            nc.myData.myBuildDate = buildDate;
            nc.myData.isMulticastEnabled = isMCastEnabled;
            nc.myData.requirePriorityConnection = isPriorityConnection;
            nChannelConnectionDetails info = new nChannelConnectionDetails(nc.myData, user, address, getAbsolutePath());
            myConnections.put(sessionId, nc);
            myListener.add(info);
        }
        
        /**
         * Looks the session up in this node's map, not the realm's, and detaches this node's user
         * entry only when the whole chain of objects is present.
         */
        public synchronized void delConnection(String sessionId)
        {
            nConnectionDetails nc = myConnections.get(sessionId);
            if(nc != null && nc.myData != null && nc.myData.myUsers != null)
            {
                nc.myData.myUsers.remove(nLeafNode.this);
            }
            myConnections.remove(sessionId);
            myListener.del(nc);
        }

        /**
         * Left empty: this class changes state through newConnection and delConnection instead.
         */
        public void add(nConnectionDetails data)
        {
        }

        public void del(nConnectionDetails data)
        {
        }
        
    }

    /**
     * Reacts only when the closing realm matches this node's realm. isClosed is set first so that
     * statusUpdate and constructJoinInfo stop working. After this, getRealm returns null, which
     * makes the rate getters return zero.
     */
    public synchronized void  closed( nRealmNode realm )
    {
      if(realm.isMatch(myRealm))
      {
        isClosed = true;
        myRealm = null;
        myACLs = null;
      }
    }
    
    /**
     * Server channel handle whose attributes and ACL back getAttributes, getACLs and setACLs.
     */
    protected final nSecureChannel myChannel;
    /**
     * Nearest realm ancestor, set in the constructor and cleared by closed().
     */
    protected nRealmNode myRealm;
    /**
     * Indicating the Leaf Node  listeners on the channel
     */
    protected nChannelListener myListener;
    /**
     * Indicating the Leaf Node  ACLs
     */
    private nACL myACLs = null;
    /**
     * Volatile because constructJoinInfo reads it without holding this object's monitor.
     */
    protected volatile boolean isClosed = false;
	/**
	 * Snapshot values copied from the latest non-null nChannelStatus in statusUpdate; the plain
	 * getters return them unchanged.
	 */
	private float myCacheHitRatio;
	private long myTotalNoOfConnections;
	private long myCurrentNoOfConnections;
	protected long myCurrentNumberOfEvents;
	private long myLastEID;
	private long myTotalConsumed;
	private long myTotalPublished;
	private long myFanoutLatency;
	private long myMemoryUsage;
	/**
	 * Per-second rates derived in statusUpdate from the change in totals between updates.
	 */
	private float myPublishRate;
	private float myConsumedRate;
	private float myConnectionRate;
	/**
	 * Time of the last non-null status; the rate getters compare it against the realm's update
	 * interval.
	 */
	private long myLastUpdate;
	/**
	 * Used to throttle observer notifications for null status updates to at most one per second.
	 */
	private long myLastNullUpdate;
	private long myUsedSpace;
    private int myPercentageFreeInStore;
    protected boolean gotJoins = false;
    /**
     * Keyed by session id; filled by newConnection and emptied by delConnection and
     * disconnected().
     */
    protected ConcurrentHashMap<String,nConnectionDetails> myConnections = new ConcurrentHashMap<String,nConnectionDetails>();
	/**
	 * Keyed by the node whose join feeds into this one; filled on both sides by constructJoinInfo.
	 */
	protected ConcurrentHashMap<nLeafNode,nJoinDetails> myInbound = new ConcurrentHashMap<nLeafNode,nJoinDetails>();
	/**
	 * Keyed by "relativePath:targetPath@realm" strings, with leading slashes stripped, so
	 * statusUpdate can rebuild the same key to find a join.
	 */
	protected  ConcurrentHashMap<String,nJoinDetails> myOutbound = new ConcurrentHashMap<String,nJoinDetails>();
	/**
	 * Totals seen one update earlier, used as the base of each rate; zero means no base exists
	 * yet.
	 */
	private long myLastPub=0;
	private long myLastCon=0;
	private long myLastConnection = 0;

    /**
     * Walks up the parents until the first nRealmNode. The loop stops as soon as myRealm is set,
     * so only the nearest realm gets this node as a close listener. With no realm ancestor,
     * myRealm stays null.
     */
    protected nLeafNode(String name, nSecureChannel channel, nNode parent)
    {
        super(name, parent);
        myChannel = channel;
        nNode ancestor = parent;
        while (ancestor != null && myRealm == null )
        {
            if (ancestor instanceof nRealmNode)
            {
                myRealm  = ((nRealmNode)ancestor);
                myRealm.addCloseListener(this);
            }
            ancestor = ancestor.myParent;
        }
    }
    
    public float getCacheHitRatio()
	{
		return myCacheHitRatio;
	}

	public long getCurrentNoOfConnections()
	{
		return myCurrentNoOfConnections;
	}
	
	public long getCurrentNumberOfEvents()
	{
		return myCurrentNumberOfEvents;
	}

	public long getLastEID()
	{
		return myLastEID;
	}

	public int getPercentageFreeInStore()
	{
		return myPercentageFreeInStore;
	}

	public long getTotalConsumed()
	{
		return myTotalConsumed;
	}

	public long getTotalNoOfConnections()
	{
		return myTotalNoOfConnections;
	}

	public long getTotalPublished()
	{
		return myTotalPublished;
	}
	
	public long getMemoryUsage()
	{
		return myMemoryUsage;
	}
    
	/**
	 * Writes zero into the field when the realm is gone or the last update is older than
	 * updateInterval plus 2000 ms. For example, with a 5000 ms interval and an update at t=0, any
	 * call after t=7000 returns 0. The zero remains until the next statusUpdate recomputes the
	 * rate.
	 */
	public float getPublishRate()
	{
	    nRealmNode r = getRealm();
        if(r == null || (myLastUpdate+r.updateInterval+2000) < System.currentTimeMillis())
        {
            myPublishRate = 0;
        }
	    
	    return myPublishRate;
	}

    /**
     * Scales the stored latency down by ten; a stored 25 yields 2.5.
     */
    public float getFanoutTime()
   	{
        return (myFanoutLatency/10f);
   	}
    
    /**
     * Same staleness rule as getPublishRate, but with a 1000 ms grace period.
     */
    public float getConsumedRate()
    {
        nRealmNode r = getRealm();
        if(r == null || (myLastUpdate+r.updateInterval+1000) < System.currentTimeMillis())
        {
            myConsumedRate = 0;
        }
        
        return myConsumedRate;
    }

    public float getConnectionRate()
    {
        nRealmNode r = getRealm();
        if(r == null || (myLastUpdate+r.updateInterval+1000) < System.currentTimeMillis())
        {
            myConnectionRate = 0;
        }
        return myConnectionRate;
    }

    public long getUsedSpace()
    {
        return myUsedSpace;
    }

    /**
     * Asks the realm session to defragment the storage named after this channel.
     */
    public void freeUnusedSpace() throws nBaseClientException
    {
        myRealm.mySession.defragStorage(myChannel.getName());
    }
    
	/**
	 * Builds a new nChannelAttributes from the channel's attributes on each call.
	 */
	public nChannelAttributes getAttributes()
	{
		return new nChannelAttributes(myChannel.getAttributes());
	}

    public nLeafNode findDeadEventStore()
    {
        // A handler id of zero means no dead-event store is configured.
        long id = myChannel.getAttributes().getDeadEventHandler();
        if (id != 0)
        {
            return myRealm.findNodeById(id);
        }
        else
        {
            return null;
        }
    }

    /**
     * ConcurrentHashMap enumerations are weakly consistent, so joins added or removed while the
     * caller iterates do not cause an exception.
     */
    public Enumeration<nJoinDetails> getInboundJoins()
    {
        return myInbound.elements();
    }
    
    public Enumeration<nJoinDetails> getOutboundJoins()
    {
        return myOutbound.elements();
    }


    public int getOutboundJoinCount()
    {
        return myOutbound.size();
    }

    public int getInboundJoinCount()
    {
        return myInbound.size();
    }

    /**
     * Indicating the Leaf Node is channel 
     */
    public abstract boolean isChannel();

    /**
     * Indicating the Leaf Node is Queue 
     */
    public abstract boolean isQueue();
    
    /**
     * Indicating the Leaf Node is ClusterWide 
     */
    public boolean isClusterWide()
    {
        if (isChannel())
        {
            return getAttributes().isClusterWide();
        }
        return getAttributes().isClusterWide();
    }

    /**
     * Wraps the single entry in a one-element nACL so it follows the same lock-and-wait path as
     * addACLEntries.
     */
    public void addACLEntry(nACLEntry entry)
        throws nInsufficientPrivilegesException, nNodeException,nBaseAdminException
    {
        nACL acls = new nACL();
        acls.add(entry);
        addACLEntries(acls);
    }

    /**
     * Add the entries of an nACL to this node's current collection
     * of ACLs. 
     * @param acls the ACL entries to add
     */
    public void addACLEntries(nACL acls)
        throws nBaseAdminException
    {
        try
        {
            synchronized (myRealm.myNamespaceLock)
            {
                fAclEntry[] aclList = new fAclEntry[acls.size()];
                for (int i=0;i<aclList.length;i++)
                {
                    aclList[i] = convertTofAclList(acls.get(i));
                }
                myRealm.mySession.addACLs(aclList, new String[] {getAbsolutePath()});
                // getRealm() returns myRealm, so this is the monitor already held; wait() releases
                // it while blocked, which lets another thread acquire the lock and notify.
                getRealm().myNamespaceLock.wait(10000L);
            }
        }
        catch (Throwable t)
        {
            throw new nBaseAdminException("Failed to add ACLs",t);
        }
    }

    public void removeACLEntry(nACLEntry entry)
        throws nInsufficientPrivilegesException, nNodeException,nBaseAdminException
    {
        nACL acls = new nACL();
        acls.add(entry);
        removeACLEntries(acls);
    }
    
    /**
     * Remove the entries of an nACL from this node's current collection
     * of ACLs. 
     * @param acls the ACL entries to remove
     */
    public void removeACLEntries(nACL acls)
        throws nBaseAdminException
    {
        try
        {
            synchronized (myRealm.myNamespaceLock)
            {
                fAclEntry[] aclList = new fAclEntry[acls.size()];
                for (int i=0;i<aclList.length;i++)
                {
                    aclList[i] = convertTofAclList(acls.get(i));
                }
                myRealm.mySession.delACLs(aclList, new String[] {getAbsolutePath()});
                getRealm().myNamespaceLock.wait(10000L);
            }
        }
        catch (Throwable t)
        {
            throw new nBaseAdminException("Failed to remove ACLs",t);
        }
    }

    public void modACLEntry(nACLEntry entry)
        throws nInsufficientPrivilegesException, nNodeException,nBaseAdminException
    {
        nACL acls = new nACL();
        acls.add(entry);
        modACLEntries(acls);
    }
    
    /**
     * Modify the entries of an nACL in this node's current set
     * of ACLs. 
     * @param acls the ACL entries to modify
     */
    public void modACLEntries(nACL acls)
        throws nInsufficientPrivilegesException,
        nNodeException,  nBaseAdminException
    {
        addACLEntries(acls);
    }

    /**
     * Set all the ACLs for the node. This method will overwrite any existing ACLs
     * @param acls the ACL entries to set
     */
    public void setACLs(nACL acls) throws nInsufficientPrivilegesException, nBaseAdminException
    {
        try
        {
            boolean wait = true;
            synchronized(this)
            {
                // Initialised under the same monitor that getACLs uses. When the cache did not
                // exist yet, the final wait is skipped.
                if (myACLs == null)
                {
                    myACLs = new nACL();
                    wait = false;
                }
            }
            synchronized(myACLs)
            {
                // Skips the copy when the caller passes back the object that getACLs returned,
                // because that object already holds the new entries.
                if (myACLs != acls)
                {
                    myACLs.copy(acls);
                }
                // Clearing before refilling drops any entry that is absent from the new ACL.
                myChannel.getACL().clear();
                convertTofAclList(myACLs,myChannel.getACL());
                boolean toNotify = false;
                // Cluster-wide channels are sent through the cluster master's session when both a
                // cluster and a master exist; otherwise, and for local channels, the local realm
                // session is used.
                if (myChannel.getAttributes().isClusterWide())
                {
                    if (myRealm.getCluster() != null)
                    {
                        if (myRealm.getCluster().getMaster() != null)
                        {
                            myRealm.getCluster().getMaster().mySession.setChannelACL(myChannel);
                            toNotify = true;
                        }
                    }
                    if (!toNotify)
                    {
                        myRealm.mySession.setChannelACL(myChannel);
                    }                    
                }
                else
                {
                    myRealm.mySession.setChannelACL(myChannel);
                }
                myACLs.resetChange();
                if (wait)
                {
                    // Blocks on the cached ACL's monitor for up to ten seconds; wait() releases
                    // that monitor meanwhile.
                    myACLs.wait(10000L);
                }
            }
        }
        catch (Throwable t)
        {
            if (t.getMessage() != null && t.getMessage().contains("SECURITY"))
            {
                throw new nInsufficientPrivilegesException("Realm  :" + getName()+ " failed to set ACLs - " + t);
            }
            throw new nBaseAdminException("Realm:" + getName()+ " failed to set ACLs" ,t);
        }
    }

    /**
     * Get all the ACL entries for the node
     * @return the nACL of this node
     * @throws nBaseAdminException 
     */
    public nACL getACLs() throws nBaseAdminException
    {
        synchronized(this)
        {
            if (myACLs == null)
            {
                myACLs = convertToAdminAPI(myChannel.getACL());
            }
        }
        return myACLs;
    }
    
    /**
     * Empty in this class; nothing is registered.
     */
    public void addListener(nConnectionListener listener) throws nBaseAdminException
    {
    }

    public void delListener() throws nBaseAdminException
    {
    }

    /**
     * Sends each tracked session through the listener's delConnection so the wrapped listener sees
     * a removal for every one. delConnection also removes entries from this map during the loop,
     * which ConcurrentHashMap iteration tolerates.
     */
    protected void disconnected()
    {
        for(Map.Entry<String, nConnectionDetails> e : myConnections.entrySet())
        {
            nConnectionDetails nc =  e.getValue();
            if (myListener != null)
            {
                myListener.delConnection(nc.getId());
            }
        }
        myConnections.clear();
    }
    
    protected void reconnected()
    {
    }
    
    protected abstract nAbstractChannel getBase();
    
    protected abstract void setBase(nAbstractChannel base);

    /**
     * Get the parent realm of this leaf node
     * @return realm node
     */
    public nRealmNode getRealm()
    {
    	return myRealm;
    }
    
    /**
     * Get the fully qualified path to this node in nSpace
     * @return absolute namespace path to this node
     */
    public String getAbsolutePath()
    {
        if (myAbsolutePath == null)
        {
            nNode ancestor = myParent;
            Stack<nNode> nodes = new Stack<nNode>();
            while (ancestor != null)
            {
                if (ancestor instanceof nRealmNode)
                {
                    if (ancestor.myParent != null)
                    {
                        if (!((nRealmNode) ancestor).isClustered())
                        {
                            nodes.push(ancestor);
                        }
                    }
                }
                else
                {
                    if (ancestor.myParent != null)
                    {
                        nodes.push(ancestor);
                    }
                }
                ancestor = ancestor.myParent;
            }
            myAbsolutePath = "";
            while (!nodes.isEmpty())
            {
                ancestor = (nNode) nodes.pop();
                myAbsolutePath = myAbsolutePath + "/" + ancestor.getName();
            }
            if (myParent != null)
            {
                myAbsolutePath = myAbsolutePath + "/" + myName;
            }
            else
            {
                myAbsolutePath = "/";
            }
        }
        return myAbsolutePath;
    }

    /**
     * Override this method in subclasses to add instance specific ACL entries for this object
     * @param groupName the name of the group that will be added to the ACL
     * @param aclTypes a BitSet indicating the aclTypes that will be added
     * @return nACLEntry an instance specific nACLEntry object
     * @throws nAdminIllegalArgumentException if an ACL entry could not be created
     */
    protected nACLEntry createACLEntry(String groupName, BitSet aclTypes) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(groupName, aclTypes);
    }

    /**
     * Override this method in subclasses to add instance specific ACL entries for this object
     * @param group the group that will be added to the ACL
     * @param aclTypes a BitSet indicating the aclTypes that will be added
     * @return nACLEntry an instance specific nACLEntry object
     * @throws nAdminIllegalArgumentException if an ACL entry could not be created
     */
    protected nACLEntry createACLEntry(nSecurityGroup group, BitSet aclTypes) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(group, aclTypes);
    }
    
    /**
     * Override this method in subclasses to add instance specific ACL entries for this object
     * @param group the group that will be added to the ACL
     * @param aclTypes a BitSet indicating the aclTypes that will be added
     * @return nACLEntry an instance specific nACLEntry object
     * @throws nAdminIllegalArgumentException if an ACL entry could not be created
     */
    protected nACLEntry createACLEntry(fAclGroup group, BitSet aclTypes) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(group, aclTypes);
    }
    
    /**
     * Return a new instance of an nACL object
     * @return new nACL instance
     */
    public static nACL createACL()
    {
        return new nACL();
    }

    /**
     * Ignored once the node is closed. A null status only triggers a throttled notification. Rates
     * are computed before the totals are overwritten, so each rate divides the change between the
     * two previously stored totals by the time since the last update. Example for publishing:
     * totals 100, 160, 250 arrive five seconds apart. The second update sets the rate to 0 and the
     * base to 100. The third gives (160-100)/5 = 12.
     */
    protected synchronized void statusUpdate(nChannelStatus status)
	{
    	if( isClosed ) return;
    	
        if (status != null)
        {
            myCacheHitRatio = status.getCacheHitRatio();
            myCurrentNoOfConnections = status.getCurrentNoOfConnections();
    		myCurrentNumberOfEvents = status.getCurrentNumberOfEvents();
    		myLastEID = status.getLastEID();
    		myPercentageFreeInStore = status.getPercentageFreeInStore();
    		myUsedSpace = status.getUsedSpace();
    		myFanoutLatency = status.getFanoutLatency();
    		myMemoryUsage = status.getMemoryUsage();
    		
    		// Measured before myLastUpdate is reset further down. On the first update all totals
    		// are still zero, so the rate blocks are skipped.
    		float secsPassed = (float) (System.currentTimeMillis() - myLastUpdate) / 1000;
            if (myTotalNoOfConnections != 0)
            {
                if (myLastConnection == 0)
                {
                    myConnectionRate = 0;
                }
                else
                {
                    myConnectionRate = (myTotalNoOfConnections - myLastConnection)/ secsPassed;
                }
                myLastConnection = myTotalNoOfConnections;
                // A negative rate, caused by a total that dropped between updates, is clamped to
                // zero.
                if (myConnectionRate < 0)
                {
                    myConnectionRate = 0;
                }
            }
            if(myTotalPublished != 0)
            {
                if( myLastPub == 0 ) myPublishRate = 0;
                else
                {
                    myPublishRate = (myTotalPublished-myLastPub) / secsPassed;
                }
                myLastPub = myTotalPublished;
                if (myPublishRate < 0)
                {
                    myPublishRate = 0;
                }
            }
            if(myTotalConsumed != 0)
            {
                if( myLastCon == 0 )myConsumedRate = 0;
                else
                {
                    myConsumedRate = (myTotalConsumed-myLastCon) / secsPassed;
                }
                myLastCon = myTotalConsumed;
                if (myConsumedRate < 0)
                {
                    myConsumedRate = 0;
                }
            }
    		myTotalNoOfConnections = status.getTotalNoOfConnections();
    		myTotalPublished = status.getTotalPublished();
    		myTotalConsumed = status.getTotalConsumed();
    		myLastUpdate = System.currentTimeMillis();
    		
    		// Each entry string is parsed around '>', ':' and '@'. Example: "src:dst@R>42" gives
    		// key "src:dst@R" and n "dst@R", and the first four tokens are src, dst, R and 42. The
    		// second and third tokens are used as node path and realm name, and the fourth is
    		// parsed as a long and passed to the matching join.
    		Vector<String> joins = status.getJoins();
    		for( int c=0;c<joins.size();c++)
    		{
    			String[] temp = new String[4];
    			String it = joins.elementAt(c);
    			String key = it.substring(0, it.indexOf('>'));
    			String n =  key.substring(key.indexOf(":")+1);
    			if (n.startsWith("/"))
                {
                    n = n.substring(1);
                }
    			StringTokenizer tk = new StringTokenizer(it,":@>");
    			int pos = 0;
    			while(tk.hasMoreElements())
    			{
    				String token = tk.nextElement().toString();
    				if(pos<temp.length)
    					temp[pos++]=token;
    			}
    			
    			// For a realm other than this node's own, it tries to rebuild the key in the same
    			// form constructJoinInfo uses for remote joins.
    			if( !getRealm().getName().equals(temp[2]) )
    			{
    				try
    				{
    					//remote join to node in same cluster
    					nRealmNode remoteRealm = getRealm().findRealm(temp[2]);
                        // A failed lookup or cast here throws, and the catch leaves the key as it
                        // was parsed.
                        nLeafNode remoteNode = (nLeafNode) remoteRealm.findNode(temp[1]);
                        
                        String remPath = remoteNode.getRelativePath(getRealm()) + "@" + remoteRealm.getName();
                        if (remPath.startsWith("/"))
                        {
                            remPath = remPath.substring(1);
                        }
                        key = getRelativePath(getRealm()) + ":" + remPath;
                        if (key.startsWith("/"))
                        {
                            key = key.substring(1);
                        }
    				}
                    catch (Exception e)
                    {
    					//remote join to node in remote cluster
    				}
    			}
                else
                {
                    // For the node's own realm, the key becomes this node's absolute path plus the
                    // parsed target, with a leading slash stripped.
                    key = getAbsolutePath() + ":" + n;
                    if (key.startsWith("/"))
                    {
                        key = key.substring(1);
                    }
                }

    			// fall back to the key without the realm name prefix
    			nJoinDetails join = myOutbound.get(key);
                // If there is no exact match, it retries without the realm name and one separator
                // character. Example: key "R/a/x:b@R" with realm R becomes "a/x:b@R".
                if (join == null && key.length() > getRealm().getName().length())
                {
                    String tmpKey = key.substring(getRealm().getName().length()+1);
                    join = myOutbound.get(tmpKey);
                }
    			if(join != null)
    			{
    				// A fourth token that is missing or not numeric makes parseLong throw out of
    				// statusUpdate.
    				join.update(Long.parseLong(temp[3]));
    			}
    		}
    		// Empties the status object's own join vector, which changes the caller's object.
    		joins.removeAllElements();
    		setChanged();
    		// Observer failures are logged, so myLastNullUpdate is still refreshed afterwards.
    		try
            {
                notifyObservers();
            }
            catch (Throwable t)
            {
                nConstants.logger.error(t);
            }
    		myLastNullUpdate = System.currentTimeMillis();
        }
        else
        {
            // Notifies only when more than 1000 ms have passed since the last update of either
            // kind. The timestamp is refreshed every time, so null updates at 0, 600 and 1200 ms
            // never notify.
            if ((System.currentTimeMillis() - myLastNullUpdate) > 1000)
            {
                setChanged();
                try
                {
                    notifyObservers();
                }
                catch (Throwable t)
                {
                    nConstants.logger.error(t);
                }
            }
            myLastNullUpdate = System.currentTimeMillis();
        }
	}

    public abstract void remove(boolean recursive) throws nUnsupportedRemoveException,nNodeException;

    /**
     * Channels are copied by an nPkgLeafCopy into target, which must be a realm node. Queues go to
     * nPkgQLeafCopy without the target. A node that is neither does nothing.
     */
    public void copy(nNode target, String source, boolean force,nACL acl,nCommandStatus commandStatus) throws nUnsupportedCopyException
    {
        if (isChannel())
        {
            new nPkgLeafCopy((nRealmNode) target, this, source, force,acl,commandStatus);
        }
        else
        {
            if (isQueue())
            {
                new nPkgQLeafCopy(this, source, force,acl,commandStatus);
            }
        }
    }
    
    /**
     * Same dispatch as above, but the destination is this node's own realm, found by walking up
     * the parents.
     */
    public void copy(String source, boolean force,nACL acl,nCommandStatus commandStatus) throws nUnsupportedCopyException
    {
        nNode parent = getParent();
        while (!(parent instanceof nRealmNode))
        {
            parent = parent.getParent();
        }
        nRealmNode targetRealm = (nRealmNode) parent;
        if (isChannel())
        {
            new nPkgLeafCopy(targetRealm, this, source, force,acl,commandStatus);
        }
        else
        {
            if (isQueue())
            {
                new nPkgQLeafCopy(this, source, force,acl,commandStatus);
            }
        }
    }

    /**
     * The new node is named after attributes.getName(), and both kinds receive the cast target
     * realm.
     */
    public void copy(nNode target, boolean force,nChannelAttributes attributes,nACL acl,nCommandStatus commandStatus) throws nUnsupportedCopyException
    {
        if (isChannel())
        {
            new nPkgLeafCopy((nRealmNode) target, this, attributes.getName(), attributes, force,acl,commandStatus);
        }
        else
        {
            if (isQueue())
            {
                new nPkgQLeafCopy((nRealmNode) target, this, attributes.getName(), attributes, force,acl,commandStatus);
            }
        }
    }

    /**
     * Same as the previous overload, but passes a null ACL.
     */
    public void copy(nNode target, boolean force,nChannelAttributes attributes,nCommandStatus commandStatus) throws nUnsupportedCopyException
    {
        if (isChannel())
        {
            new nPkgLeafCopy((nRealmNode) target, this, attributes.getName(), attributes, force, null,commandStatus);
        }
        else
        {
            if (isQueue())
            {
                new nPkgQLeafCopy((nRealmNode) target, this, attributes.getName(), attributes, force, null,commandStatus);
            }
        }
    }

    /**
     * Copies within this node's own realm, using the attributes' name and the given ACL.
     */
    public void copy(boolean force,nChannelAttributes attributes,nACL acl,nCommandStatus commandStatus) throws nUnsupportedCopyException
    {
        nNode parent = getParent();
        while (!(parent instanceof nRealmNode))
        {
            parent = parent.getParent();
        }
        nRealmNode targetRealm = (nRealmNode) parent;
        if (isChannel())
        {
            new nPkgLeafCopy(targetRealm, this, attributes.getName(), attributes, force,acl,commandStatus);
        }
        else
        {
            if (isQueue())
            {
                new nPkgQLeafCopy(targetRealm, this, attributes.getName(), attributes, force, acl,commandStatus);
            }
        }
    }

    /**
     * Finds this channel through its own realm's session and the source through the source's realm
     * session, as a queue or a channel, then asks the local channel to remove the join. source
     * must be an nLeafNode. Client exceptions are wrapped in nBaseAdminException.
     */
    public void deleteJoin(nNode source) throws nUnsupportedJoinException,nBaseAdminException
    {
        if (!isChannel())
        {
            throw new nUnsupportedJoinException(getAttributes().getName() + " is a not a channel");
        }
        nChannel local = null;
        nChannel remote = null;
        nQueue qremote = null;
        nNode parent = getParent();
        while (!(parent instanceof nRealmNode))
        {
            parent = parent.getParent();
        }
        
        nRealmNode sourceRealm = (nRealmNode) parent;
        try
        {
            local = sourceRealm.getSession().findChannel(getAttributes());
            parent = ((nLeafNode) source).getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            
            nRealmNode targetRealm = (nRealmNode) parent;
            
            if (((nLeafNode) source).isQueue())
            {
                qremote = targetRealm.getSession().findQueue(((nLeafNode) source).getAttributes());
            }
            else
            {
                remote = targetRealm.getSession().findChannel(((nLeafNode) source).getAttributes());
            }
            
            if (((nLeafNode) source).isQueue())
            {
                local.deleteJoin(qremote);
            }
            else
            {
                local.deleteJoin(remote);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }
    
    
    /**
     * Delegates with reliable set to true.
     */
    public void join(nNode source, boolean force,int hopCount,String filter)throws nUnsupportedJoinException,nBaseAdminException 
    {
        join(source,force,hopCount,filter,true);
    }

    /**
     * Rejects non-channels and negative hop counts before any lookup. The reliable flag reaches
     * only the channel-source call; the queue-source joinChannel call takes no such argument.
     */
    public void join(nNode source, boolean force,int hopCount,String filter,boolean reliable) throws nUnsupportedJoinException,
            nBaseAdminException
    {
        if (!isChannel())
        {
            throw new nUnsupportedJoinException(getAttributes().getName() + " is a not a channel");
        }

        if (hopCount < 0)
        {
            throw new nUnsupportedJoinException(hopCount + " is an invalid hop count.  Please enter a hop count >= 0");
        }
        nChannel local = null;
        nChannel remote = null;
        nQueue qremote = null;
        nNode parent = getParent();
        while (!(parent instanceof nRealmNode))
        {
            parent = parent.getParent();
        }
        nRealmNode sourceRealm = (nRealmNode) parent;
        try
        {
            local = sourceRealm.getSession().findChannel(getAttributes());
            parent = ((nLeafNode) source).getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (((nLeafNode) source).isQueue())
            {
                qremote = targetRealm.getSession().findQueue(((nLeafNode) source).getAttributes());
            }
            else
            {
                remote = targetRealm.getSession().findChannel(((nLeafNode) source).getAttributes());
            }
            if (((nLeafNode) source).isQueue())
            {
                local.joinChannel(qremote, true,hopCount,filter);
            }
            else
            {
                local.joinChannel(remote, true,hopCount,filter,reliable);
            }

        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    /**
     * Filter-only join, with no hop-count check; it resolves both realms the same way join does.
     */
    public void join(nNode source,String filter) throws nUnsupportedJoinException,nBaseAdminException 
    {
        if (!isChannel())
        {
            throw new nUnsupportedJoinException(getAttributes().getName() + " is a not a channel");
        }
        
        nChannel local = null;
        nChannel remote = null;
        nQueue qremote = null;
        nNode parent = getParent();
        try
        {
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode sourceRealm = (nRealmNode) parent;
            local = sourceRealm.getSession().findChannel(getAttributes());
            nLeafNode sourceNode = (nLeafNode) source;
            parent = sourceNode.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (sourceNode.isQueue())
            {
                qremote = targetRealm.getSession().findQueue(sourceNode.getAttributes());
                local.joinChannel(qremote,filter);
            }
            else
            {
                remote = targetRealm.getSession().findChannel(sourceNode.getAttributes());
                local.joinChannel(remote,filter);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }
    
    
    /**
     * Only a queue can be the archive source. A channel source throws nUnsupportedJoinException
     * from inside the try.
     */
    public void archiveJoin(nNode source,String filter) throws nUnsupportedJoinException,nBaseAdminException 
    {
        if (!isChannel())
        {
            throw new nUnsupportedJoinException(getAttributes().getName() + " is a not a channel");
        }
        
        nChannel local = null;
        nQueue qremote = null;
        nNode parent = getParent();
        try
        {
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode sourceRealm = (nRealmNode) parent;
            local = sourceRealm.getSession().findChannel(getAttributes());
            nLeafNode sourceNode = (nLeafNode) source;
            parent = sourceNode.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (sourceNode.isQueue())
            {
                qremote = targetRealm.getSession().findQueue(sourceNode.getAttributes());
                local.joinChannelToArchive(qremote,filter);
            }
            else
            {
                throw new nUnsupportedJoinException("Archive destination only supports queues");
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }
    
    protected abstract void getJoinDetailsFromServer() throws nBaseAdminException;
    
    /**
     * Returns false when the node is closed or when the other end cannot be resolved yet; in the
     * latter case the info is usually handed to realm.addJoin first. Otherwise it returns true,
     * even when an exception was logged.
     */
    protected boolean constructJoinInfo(nJoinInformation ji)
    {
        try
        {
            if( isClosed ) return false;
            String destination = ji.getDestination();
            nLeafNode n = null;
            String outKey = null;
            String relativePath = null;
            nRealmNode realm = null;
            String selector = null;
            int hopCount = 0;
            // A destination of the form name@realm means an outbound join to a node in another
            // realm. The realm is searched with findRealm first and then by name in the realm
            // list.
            if (destination != null && destination.contains("@"))
            {
                // remote join 
                StringTokenizer tok = new StringTokenizer(destination, "@");
                String name = tok.nextElement().toString();
                String realmName = tok.nextElement().toString();
                realm = getRealm().findRealm(realmName);
                if(realm == null)
                {
                    Vector<nRealmNode> list = getRealm().getRealmList();
                    for(int c=0;c<list.size();c++)
                    {
                        String n1 = list.elementAt(c).getName();
                        if(n1.equals(realmName))
                        {
                            realm = list.elementAt(c);
                            break;
                        }
                    }
                }

                if( realm == null )
                {
                    getRealm().addJoin(ji,this);
                    return false;
                } 
                
                n = (nLeafNode) realm.findNode(name);
                
                if(n == null)
                {
                    getRealm().addJoin(ji,this);
                	return false;
                }
                
                // Builds the same "myPath:targetPath@realm" key that statusUpdate rebuilds for
                // remote joins, with leading slashes stripped.
                String n1 = n.getRelativePath(n.getRealm())+ "@"+realm.getRealm().getName();
                if (n1.startsWith("/"))
                {
                    n1 = n1.substring(1);
                }
                outKey = getRelativePath(getRealm()) + ":" + n1;
                if (outKey.startsWith("/"))
                {
                    outKey = outKey.substring(1);
                }
                selector =  ji.getSelector();
                hopCount = ji.getHopCount();
            }
            else
            {
                // A null destination means this info describes an inbound join from
                // ji.getSource(), which may carry an "@realm" suffix.
                if (destination == null)
                {
                    boolean prg = ji.allowPurgeRequests();
                    boolean archive = ji.isArchival();
                    String source = ji.getSource();
                    String srcRealm = null;
                    if (source.contains("@"))
                    {
                        StringTokenizer tok = new StringTokenizer(ji.getSource(), "@");
                        source = tok.nextElement().toString();
                        srcRealm = tok.nextElement().toString();
                    }
                    nRealmNode realmNode =  nNodeUtilities.findRealmNode(srcRealm);
                    if (realmNode == null)
                    {
                        return false;
                    }
                    nLeafNode rnode = (nLeafNode) realmNode.findNode(source);
                    if( rnode == null)
                    {
                    	return false;
                    }
                    nChannelAttributes attributes = rnode.getAttributes();
                    // purge requests are not allowed for channel mode 101
                    if ( attributes.getChannelMode()==101 )
                    {
                        prg = false;
                    }
                    
                    // hopCount is still 0 on this path, so the inbound record gets -1.
                    nJoinDetails join =  new nJoinDetails(rnode, ji.getSelector(), false,hopCount-1, prg, archive);
                    // putIfAbsent keeps any existing record when the same source is reported
                    // again.
                    myInbound.putIfAbsent(rnode, join);
                    return true;
                }
                else
                {
                    // A local outbound join. The key is "relativePath:destination@realmName"; for
                    // example, a leaf at a/x joined to b/y in realm R gives "a/x:b/y@R".
                    nNode parent = getParent();
                    while (!(parent instanceof nRealmNode))
                    {
                        parent = parent.getParent();
                    }
                    realm = (nRealmNode) parent;
                    relativePath = getRelativePath(realm);
                    n = (nLeafNode) realm.findNode(destination);
                    if (destination.startsWith("/"))
                    {
                        destination = destination.substring(1);
                    }
                    if (relativePath.startsWith("/"))
                    {
                        relativePath = relativePath.substring(1);
                    }
                    outKey  = relativePath+":" + destination+ "@" + realm.getName();
                    if( n == null )
                    {
                        if( getRealm() != null)
                        {
                            getRealm().addJoin(ji,this);
                        }
                        return false;
                    }
                    String insideTarget = n.getRelativePath(realm);
                    String target2 = ji.getDestination();
                    if (!target2.startsWith("/")) target2 = "/" + target2;
                    if (!insideTarget.startsWith("/")) insideTarget = "/" + insideTarget;
                    // The selector and hop count are taken only when the destination matches the
                    // found node's relative path, ignoring case, after both have a leading '/'.
                    // Otherwise they stay null and 0.
                    if (target2.equalsIgnoreCase(insideTarget))
                    {
                        selector = ji.getSelector();
                        hopCount = ji.getHopCount();
                    } 
                }
            }
            // Records both ends: an outbound entry here and an inbound entry on the target with
            // one hop fewer (hop 3 gives 3 and 2). Both nodes are then marked changed and each
            // notifies its observers with its own details.
            boolean prg = ji.allowPurgeRequests();
            boolean archive = ji.isArchival();
            nChannelAttributes tAttr = n.getAttributes();
            if (tAttr.getChannelMode() == 101)
            {
                prg = false;
            }
            nJoinDetails jdetails = new nJoinDetails(n, selector,true, hopCount,prg, archive);
            myOutbound.putIfAbsent(outKey, jdetails);
            nJoinDetails jdetails2 = new nJoinDetails(this, selector,false, hopCount-1,prg, archive);
            n.myInbound.putIfAbsent(this, jdetails2);
            setChanged();
            n.setChanged();
            notifyObservers(jdetails);
            n.notifyObservers(jdetails2);
        }
        catch (Exception e)
        {
        	// Exceptions are only logged; the method still returns true.
        	nConstants.logger.error(e);
        }
        return true;
    }
}
