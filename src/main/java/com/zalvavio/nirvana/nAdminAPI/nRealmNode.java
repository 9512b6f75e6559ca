/*
 * Represents one connected messaging realm in an admin namespace tree. It opens an admin session
 * and loads the realm's child realms, channels, queues and data groups, then keeps live
 * statistics, listeners, ACLs and cluster membership in step with the server. The public
 * three-argument constructor ends in connectToRealm, which builds the session, loads
 * configuration, registers the node in the static registry myRealmLists, builds the namespace
 * through createNameSpace and only then starts the reconnect, admin and status listeners. Channel,
 * queue and realm ACL changes are sent over mySession, and the calling thread then waits on
 * myNamespaceLock for a bounded time before reading back the result. Realms reported by the server
 * are either linked to an existing node from the shared static registries or built by
 * nPkgThreadUpdate threads tracked in realmCreationThreads. close tears all of this down under
 * sessionInitLck, so it cannot interleave with connectToRealm.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.nAdmin.nStatusChannel;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;

public class nRealmNode extends nContainer implements nRemovable
{
    /**
     * Milliseconds that addRealmACLEntries, removeRealmACLEntries and modRealmACLEntries wait on
     * myNamespaceLock after sending, so each of those calls can block for up to ten seconds.
     */
    protected static final long myACLWaitDelay = 10000;
    /**
     * Static registry shared by every instance, holding root (unmounted) realm nodes that have
     * connected. connectToRealm adds to it, doClose and removeRealm take entries out, and
     * registerQueue and checkWaitingRealms search it by realm name.
     */
    protected final static SortedVector myRealmLists = new SortedVector<nRealmNode>(); 
    /**
     * Static record of realms whose creation thread has already been started. loadRealms and
     * addRealmNodes check it so a second thread is not started for the same realm, and
     * connectToRealm removes the realm's name once that realm registers in myRealmLists.
     */
    protected final static SortedVector myRealmString = new SortedVector();
    /**
     * Connection details looked up by the key passed to getConnectionDetails; cleanup clears the
     * table when the node closes.
     */
    protected Hashtable<String,nConnectionDetails> myConnections = new Hashtable<String,nConnectionDetails>();
    protected nRealm myRealm;
    protected nAdminSession mySession;
    /**
     * Built lazily from myBaseRealm by getACLs; setACLs replaces it and removeLocalGroupReferences
     * edits it in place.
     */
    protected nACL myACLs=null;
    /**
     * Index of this realm's channels and queues, holding nPkgLeafNodeIndex entries that are found
     * by unique id. loadChannels fills it, registerChannel and registerQueue extend it, and
     * delLeafNode and findNodeById read it.
     */
    protected final SortedVector myLeafNodeIndex = new SortedVector();
    protected nInterfaceManager myInterfaceManager;
    protected nRemoteInterestManager myRemoteInterestManager;
    protected nZoneManager myZoneManager;    
    /**
     * Count of known realms including this one, recomputed as myRealmNodes.size() + 1 by
     * loadRealms and updateRealms.
     */
    protected int myNoOfRealms;
    /**
     * Server-side description of this realm, fetched in loadChannels. Its ACL is the source that
     * getACLs converts and the target that setACLs clears and rewrites before sending.
     */
    protected nSecureRealm myBaseRealm;
    protected nPkgListenerMapper myListener = null;
    protected nPkgDataGroupListener myDataGroupListener = null;
    /**
     * Created anew on each connectToRealm, handed to the session factory and started only after
     * the namespace is built.
     */
    private nPkgReconnectHandler myReconnectHandler = null;
    protected final Vector<nAuditListener> myAuditListeners = new Vector<nAuditListener>();
    /**
     * Config groups sorted by name, filled by connectToRealm only when sMyEnableUpdates is set;
     * otherwise it stays null.
     */
    protected SortedVector myConfigObjects;	
    protected String myUsername;
    /**
     * Kept so that every nPkgThreadUpdate started for another realm connects with the same
     * credentials as this node.
     */
    private final String myPassword;
    /**
     * Other realm nodes attached under this realm, whether created by this node's threads or
     * shared from myRealmLists.
     */
    protected final SortedVector<nRealmNode> myRealmNodes = new SortedVector<nRealmNode>();
    protected final SortedVector<nLinkNode> myLinkNodes =new SortedVector<nLinkNode>();
    /**
     * Cleared when the server rejects the session for security reasons or when configuration
     * loading fails. Once it is false, connectToRealm returns before opening any session.
     */
    private boolean isAuthorised = true;
    /**
     * Set to true by createNameSpace whether or not loading succeeded, and by the configuration
     * failure path in connectToRealm. waitForNameSpace blocks until it is true.
     */
    private boolean isNamespaceComplete = false;
    private boolean isEmbedded = false;
    protected boolean isPausedPublishing = false;
    protected int myNoThreads;
    /** Live statistics */
    protected long myTotalSubscribed;
    protected long myTotalPublished;
    protected long myTotalConnection;
    protected long myCurrentConnections;
    protected long gc_count;
    protected long gc_time;
    protected double cpuUsage;
    protected long myTotalDirectMemory;
    protected long myFreeDirectMemory;
    protected long myUsedEventMemory;
    protected long myMaxCacheMemory;
    protected long myTotalMemory;
    protected long myFreeMemory;
    protected Date myStartTime;
    protected Date myServerTime;
    /**
     * Fetches join information for leaf nodes; requests are queued by addGetJoin and executed at
     * the end of loadChannels, and the fetcher is closed in cleanup.
     */
    private final nPkgGetJoins getJoins = new nPkgGetJoins();
    /**
     * Fetches durable information for channel nodes, fed and run alongside getJoins.
     */
    private final nPkgGetDurable getDurables = new nPkgGetDurable();
    /**
     * Monitor that waitForNameSpace waits on while the namespace is incomplete.
     */
    protected final Object myCompletedObject = new Object();
    protected nSessionAttributes myAttr;
    private nPkgLogListener myLogListener;
    private nPkgLogListener myAccessListener;
    private nPkgLogListener myErrorListener;
    private nPkgLogListener myPluginListener;    
    private nPkgAuditListener myAuditListener;
    private nPkgConfigListener myCfgListener =null;
    /**
     * Collects joins reported before both ends are known; cleanup sets it to null, after which
     * addJoin does nothing.
     */
    private nPkgIncompleteJoinQueue incompleteJoins = new nPkgIncompleteJoinQueue();
    /**
     * Milliseconds. Replaced by the "StatusBroadcast" entry of the "Global Values" config group
     * when connectToRealm finds it.
     */
    protected long updateInterval =1000;
    /**
     * Monitor held around every namespace change. The create, delete and ACL methods wait on it
     * for a bounded time after their server call, and the blocking findNode polls on it.
     */
    protected final Object myNamespaceLock = new Object();
    protected nSchedulerManager myManager;
    protected nClusterMemberConfiguration myClusterCfg;
    protected nClusterNode myClusterNode;
    protected nEventProperties myThreadDetails;
    protected nDataGroupNode defaultGroup = null;
    private final Vector<nPkgCloseListener> closeListeners = new Vector<nPkgCloseListener>();
    /** Update flag */
    private static boolean sMyEnableUpdates = true;
    /**
     * Volatile so that other threads see close at once. doClose checks and sets it so teardown
     * runs once, and connectToRealm replaces a registered node whose flag is set.
     */
    protected volatile boolean isClosed = false;
    private nSecurityGroupManager securityGroupManager;
    private	nDataGroupsContainer myDataGroupsContainer;
    /**
     * Names of realms this node met while another node was already creating them;
     * checkWaitingRealms attaches them here once they register.
     */
    private final ArrayList<String> waitingOnRealms = new ArrayList<String>();
    /**
     * Serialises connectToRealm and doClose, so a reconnect and a close of the same node never run
     * at the same time.
     */
    private final Object sessionInitLck = new Object();
    
    /** List of threads performing the realm creations*/
    private final List<nPkgThreadUpdate> realmCreationThreads = Collections.synchronizedList( new ArrayList<nPkgThreadUpdate>());
    
    /**
     * Realm async update mode flag.
     *
     * This is a global setting and affects all nRealmNode created during or after flag set time.
     *
     * @param pAsyncUpdateFlag updater mode flag
     */
    public static void setAsyncUpdateFlag(boolean pAsyncUpdateFlag)
    {
        // Only connectToRealm reads the flag, so already connected nodes keep whatever they
        // loaded.
        sMyEnableUpdates = pAsyncUpdateFlag;
    }

    /**
     * Get Realm updater flag
     *
     * This is a global setting and affects all nRealmNode created during or after flag set time.
     *
     * @return true if flag set, false otherwise
     */
    public static boolean getAsyncUpdateFlag()
    {
        return sMyEnableUpdates;
    }

    /**
     * Same value as getAsyncUpdateFlag.
     */
    public static boolean enabledUpdates()
    {
        return sMyEnableUpdates;
    }

    public nRealmNode(final nSessionAttributes attributes) throws nBaseAdminException
    {
        // Chains with a null username, and then a null password, into the connecting constructor.
        this(attributes, null);
    }

    public nRealmNode(final nSessionAttributes attributes, final String username) throws nBaseAdminException
    {
        this(attributes, username, null);
    }

    public nRealmNode(final nSessionAttributes attributes, final String username, final String password) throws nBaseAdminException
    {
        // Passes a null parent, so the node is a namespace root that remove refuses to delete.
        // create then connects at once, so a connection failure surfaces as nBaseAdminException
        // from the constructor.
        this(attributes, null, username, password);
        create();
    }

    @Deprecated
    public nRealmNode(final nSessionAttributes myAttr, final nNode myParent, final String myUsername, final String myPassword)
    {
        // Stores the arguments without connecting; unlike the three-argument constructor, it does
        // not call create or connectToRealm.
        super();
        this.myParent = myParent;
        this.myAttr=myAttr;
        this.myUsername = myUsername;
        this.myPassword = myPassword;
    }

    /**
     * Connects first, then reads the server realm name and builds the security group manager. Any
     * failure in those last two steps is swallowed, so a connected node is kept even if its name
     * or group manager could not be set.
     */
    private void create() throws nBaseAdminException {
        connectToRealm();
        try
        {
            myName=mySession.getServerRealmName();
            this.securityGroupManager = new nSecurityGroupManager(this);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Public shutdown entry. Any Throwable from doClose is logged at info level and not rethrown,
     * so callers never see a close failure.
     */
    public void close()
    {
        try
        {
            doClose();
        }
        catch (Throwable e)
        {
            nConstants.logger.info("Realm close failed - " + e);
        }
    } 

    private void doClose()
    {
        // Makes repeated close calls return immediately after the first.
        if (isClosed)
        {
            return;
        }
        isClosed = true;  
        
        synchronized (this.sessionInitLck) { 
            try
            {
                // While the session is still connected, one last getServerStats request is made
                // and its errors are ignored. The session is then closed through the factory.
                if (mySession != null)
                {
                    if ( mySession.isConnected())
                    {
                        try
                        {
                            mySession.getServerStats();
                        }
                        catch (nBaseClientException e) { }
                    }
                    nAdminSessionFactory.close(mySession);
                }
            }
            catch (Exception e)
            {
                nConstants.logger.info("Realm close failed - " + e);
            }
            
            // Child realm nodes anywhere below this node are closed first, recursively, before the
            // link nodes are handled.
            closeRemoteSessions(getNodes());
            
            // Each link node is taken out of both myLinkNodes and myNodes before it is closed, so
            // the tree no longer lists it.
            while (myLinkNodes.size() != 0)
            {
                nLinkNode node = (nLinkNode) myLinkNodes.remove(0);
                myNodes.remove(node);
                node.close();
            }
            
            // Callbacks run over a copy, so changes made to closeListeners while a callback runs
            // do not affect the loop.
            ArrayList<nPkgCloseListener> listenerDuplicate = new ArrayList<nPkgCloseListener>();
            listenerDuplicate.addAll(closeListeners);   
            for (nPkgCloseListener listener : listenerDuplicate) {     
                listener.closed(this);   
            }
            
            
            /*
             * During realm closure, wait for at most 10 seconds for any threads still performing the realm creations to complete their activities.
             */
            for (int loops=0; 
                 realmCreationThreads.size() >0 && loops<10;    // realm creation threads still running/not completed
                 loops++)  
            {
                // Each pass sleeps one second and there are at most ten passes, so close waits
                // about ten seconds at most for realm creation threads. Interrupts are ignored and
                // the loop continues.
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    // Can ignore.
                }
            }

            // Listeners and link nodes are cleared only after the wait, so creation threads that
            // finish during it could still reach them.
            closeListeners.removeAllElements();	
            myLinkNodes.removeAllElements();

            // de-register realm
            synchronized (myRealmLists) {
                // Deregisters only when the registry entry found for this node is this very
                // object. A node that connectToRealm has already replaced in myRealmLists
                // therefore leaves its replacement registered.
                nRealmNode realmNode = (nRealmNode) myRealmLists.find(this);
                if (realmNode == this) {
                    myRealmLists.remove(this);                   
                    // The realm's server name is used when known, else the display name, matching
                    // how the entry was put into myRealmString.
                    if (this.myRealm != null) {
                        myRealmString.remove(this.myRealm.getName());
                    } else {
                        myRealmString.remove(this.getName());
                    }
                }
            }

            // clustering / internal
            if (myClusterNode != null)
            {
                try
                {
                    // The cluster status counts the open nodes that share this realm's entry. The
                    // node holding the last count (counter 1) removes the realm from the cluster;
                    // earlier ones only decrement. For example, two nodes on the same clustered
                    // realm give a counter of 2; the first close drops it to 1, and the second
                    // deletes the entry.
                    nClusterStatus status = myClusterNode.findStatus(this.getName());
                    if (status != null) {
                        if (status.getStatusCounter() == 1)
                        {
                            myClusterNode.delNode(this);
                        }
                        else
                        {
                            status.decrementStatusCounter();
                        }
                    }
                }
                catch (nBaseAdminException e)
                {
                    // consume
                }
            }

            // Dropping the session makes isConnected report false from now on.
            mySession = null;
            if (myClusterCfg != null) {
                // The field is cleared before close is called on the saved reference, so any code
                // reached during that close sees no cluster configuration.
                nClusterMemberConfiguration tmpClusterCfg = myClusterCfg;
                myClusterCfg = null;
                tmpClusterCfg.close();
            }

            if (myConfigObjects != null) {
                myConfigObjects.removeAllElements();
            }

            // cleanup runs after all deregistration, and the parent link is cleared last.
            cleanup();
            myParent = null;
        }
    }

    /**
     * Invoked by the close method to clear up internal attributes.
     */
    private void cleanup() {
        // Clears the leaf index and audit listeners first, so statistics such as getNoOfChannels
        // drop to zero after close.
        myLeafNodeIndex.removeAllElements();
        myAuditListeners.removeAllElements();

        // clustering vars
        myClusterNode = null;

        myConnections.clear();
        myRealmNodes.removeAllElements();
        myRealm = null;
        myBaseRealm = null;

        closeListeners.removeAllElements();

        // internal real vars
        myManager = null;

        myInterfaceManager = null;
        myRemoteInterestManager = null;
        myZoneManager = null;
        myClusterCfg = null;

        if (this.incompleteJoins != null) {
            // After this, addJoin becomes a no-op, because it checks for null.
            this.incompleteJoins = null;
        }

        // Closes both background fetchers; addGetJoin must not be used after this.
        getJoins.close();
        getDurables.close();
    }

    protected void addCloseListener(nPkgCloseListener listener)
    {
        // Duplicate registrations are ignored, so each listener's closed callback runs once per
        // close.
        if (!closeListeners.contains(listener))
        {
            closeListeners.add(listener);
        }
    }

    protected void delCloseListener(nPkgCloseListener listener)
    {
        closeListeners.remove(listener);
        // Also removes the same object from realmCreationThreads; where the listener is one of the
        // creation threads, doClose's wait loop no longer counts it.
        this.realmCreationThreads.remove(listener);	
    }

    public nConnectionDetails getConnectionDetails(String ip)
    {
        // Returns null when no entry exists for the given key.
        return (nConnectionDetails) myConnections.get(ip);
    }

    public long getFreeMemory()
    {
        return myFreeMemory;
    }

    public long getFreeDirectMemory() {
        return myFreeDirectMemory;
    }

    public long getTotalDirectMemory() {
        return myTotalDirectMemory;
    }

    public long getUsedEventMemory() {
        return myUsedEventMemory;
    }

    public long getMaxHeapMemory() {
        return this.myMaxCacheMemory;
    }

    /**
     * percentage of maxHeap memory used to hold Events in cache 
     */
    public double getHeapPercentage() {
        // Percentage of the cache limit used by events; for example, 256 used against a limit of
        // 1024 gives 25.0. A zero limit returns 0 instead of dividing by zero.
        double percentage = 0D;
        if (this.myMaxCacheMemory != 0) {
            percentage = ((double)this.myUsedEventMemory / (double) this.myMaxCacheMemory) * 100;
        }

        return percentage;
    }

    public int getNoOfChannels()
    {
        // Counts the index entries whose node is a channel; getNoOfQueues counts the others, so
        // together the two cover the whole index. The index lock is held so the count sees a
        // stable list.
        int count = 0;
        nPkgLeafNodeIndex index;
        synchronized (myLeafNodeIndex)
        {
            int sz = myLeafNodeIndex.size();
            for (int j = 0; j < sz; j++)
            {
                index = (nPkgLeafNodeIndex) myLeafNodeIndex.elementAt(j);
                if (index.myNode.isChannel())
                {
                    count++;
                }
            }
        }
        return count;
    }

    public int getNoOfQueues()
    {
        int count = 0;
        nPkgLeafNodeIndex index;
        synchronized (myLeafNodeIndex)
        {
            int sz = myLeafNodeIndex.size();
            for (int i = 0; i < sz; i++)
            {
                index = (nPkgLeafNodeIndex) myLeafNodeIndex.elementAt(i);
                if (!index.myNode.isChannel())
                {
                    count++;
                }
            }
        }
        return count;
    }

    public int getConfigGroupsLength()
    {
        // Depends on myConfigObjects, which connectToRealm builds only when async updates are
        // enabled.
        return myConfigObjects.size();
    }

    public long getNoOfThreads()
    {
        return myNoThreads;
    }

    /**
     * gets the number of threads for each pool returns the empty collection in
     * the case of failure retrieving data
     */
    public Vector<nThreadPool> getThreadPoolDetails()
    {
        // Builds one nThreadPool for each entry of myThreadDetails whose value is itself
        // nEventProperties, reading its "Size", "Idle", "Queue" and "Total" keys. Scalar entries
        // such as "Scheduler" are skipped, and the result is empty until thread details have been
        // received.
        Vector<nThreadPool> results = new Vector<nThreadPool>();
        if (this.myThreadDetails != null)
        {
            Enumeration keys = this.myThreadDetails.getKeysAsStrings();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Object value = this.myThreadDetails.get(key);
                if (value instanceof nEventProperties)
                {
                    nEventProperties ep = (nEventProperties) value;
                    int size = ep.getInt("Size");
                    int idle = ep.getInt("Idle");
                    int queue = ep.getInt("Queue");
                    long total = ep.getLong("Total");
                    results.add(new nThreadPool(key, size, idle, queue, total));
                }
            }
        }

        return results;
    }

    public long getInternalSchedulerSize()
    {
        // Like the other thread-detail getters below, this returns 0 until myThreadDetails has
        // been filled.
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getLong("Scheduler");
        }
        return 0;
    }

    public long getFanoutBacklog()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getLong("FanoutQueue");
        }
        return 0;
    }

    public int getReUsedThreads()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getInt("Reused");
        }
        return 0;
    }

    public int getVendedThreads()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getInt("Vended");
        }
        return 0;
    }

    public int getQueuedThreads()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getInt("Queued");
        }
        return 0;
    }

    public long getBuffersCreated()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getLong("BufCre");
        }
        return 0;
    }

    public boolean isClustered()
    {
        // True once processCluster has found a named cluster; cleanup clears the cluster node on
        // close.
        return this.myClusterNode != null;
    }

    public long getBuffersReused()
    {
        if (this.myThreadDetails != null)
        {
            return this.myThreadDetails.getLong("BufReused");
        }
        return 0;
    }

    public Date getStartTime()
    {
        return myStartTime;
    }

    public Date getServerTime()
    {
        return myServerTime; 
    }

    public long getTotalConnections()
    {
        return myTotalConnection;
    }

    public long getTotalMemory()
    {
        return myTotalMemory;
    }

    public long getTotalGCCount()
    {
        return gc_count;
    }

    public double getCPUUsage()
    {
        return cpuUsage;
    }

    public long getTotalGCTime()
    {
        return gc_time;
    }

    // Cached Vars
    public long getTotalPublished()
    {
        return myTotalPublished;
    }

    public long getTotalSubscribed()
    {
        return myTotalSubscribed;
    }

    public boolean isServerPausedPublishing()
    {
        return isPausedPublishing;
    }

    public boolean isAnEmbeddedServer()
    {
        return isEmbedded;
    }

    /**
     * This method will grant or revoke the required access permissions for the
     * specified remote realm
     * 
     * @deprecated Use addRealmACLEntries(nACL) instead.
     * 
     * @param entry -
     *            New ACL entry to apply
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    @Deprecated
    public void addRealmACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
        // Wraps the single entry in a fresh nACL so the list-based method does the work.
        nACL acls = new nACL();
        acls.add(entry);
        addRealmACLEntries(acls);
    } 

    /**
     * This method will grant or revoke the required access permissions for the
     * specified remote realm
     * 
     * @param acls -    ACLs to apply
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    public void addRealmACLEntries(nACL acls) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {	
        try
        {
            // Holding myNamespaceLock, converts each entry in list order and sends them all in one
            // request. It then waits up to myACLWaitDelay, or less if notified, so the change can
            // come back before returning. Any Throwable, including an interrupt or a conversion
            // error, becomes nBaseAdminException, so the more specific declared exceptions are not
            // raised here.
            synchronized (myNamespaceLock)
            {
                //convert to fAclEntry[] 
                fAclEntry[] aclEntries = new fAclEntry[acls.size()];
                for (int i = 0; i < aclEntries.length; i++) {                	
                	aclEntries[i] = convertTofAclList(acls.get(i));                   
                }

                mySession.addRealmACL(aclEntries);
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);
            }
        }
        catch (Throwable t)
        {
            throw new nBaseAdminException("Failed to perform the ACL request",t);
        }
    }

    @Override
    public void addACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Delegates to the five-argument overload with fixed flags; removeACLEntry and modACLEntry
        // below do the same.
        addACLEntry(entry, false, false, false, true);
    }

    @Override
    public void removeACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        removeACLEntry(entry, false, false, false, true);
    }

    @Override
    public void modACLEntry(nACLEntry entry) throws nBaseAdminException
    {
        modACLEntry(entry, false, false, false, true);
    }

    /**
     * This method will remove the specified ACL entry for this realm node
     * 
     * @deprecated Use removeRealmACLEntries instead.
     * @param entry -
     *            nACLEntry to remove
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    @Deprecated
    public void removeRealmACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        nACL acls = new nACL();
        acls.add(entry);
        removeRealmACLEntries(acls);
    }
    
    /**
     * This method will remove the specified ACL entries for this realm node
     * 
     * @param acls -
     *            nACLs to remove
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    public void removeRealmACLEntries(nACL acls) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        try
        {
            // Same flow as addRealmACLEntries, but sent with delRealmACL.
            synchronized (myNamespaceLock)
            {
            	//convert to fAclEntry[] 
                fAclEntry[] aclEntries = new fAclEntry[acls.size()];
                for (int i = 0; i < aclEntries.length; i++) {                	
                	aclEntries[i] = convertTofAclList(acls.get(i));                   
                }
                
                mySession.delRealmACL(aclEntries);
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);
            }
        }
        catch (Throwable t)
        {
            throw new nBaseAdminException("Failed to perform the ACL request",t);
        }
    }

    /**
     * This method will modify the specified ACLs for this realm node
     *
     * @deprecated Use modRealmACLEntries instead.
     * @param entry -    nACLEntry to modify
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    @Deprecated
    public void modRealmACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        nACL acls = new nACL();
        acls.add(entry);
        modRealmACLEntries(acls);
    }

    
    /**
     * This method will modify the specified ACLs for this realm node
     * 
     * @param acls -
     *            nACLs to modify
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nNodeException
     *                Exception thrown if something goes wrong executing request
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    
    public void modRealmACLEntries(nACL acls) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        try
        {
            // Same conversion, lock and wait as the other realm ACL methods; the request goes
            // through addRealmACL, the same call that addRealmACLEntries uses.
            synchronized (myNamespaceLock)
            {
            	//convert to fAclEntry[] 
                fAclEntry[] aclEntries = new fAclEntry[acls.size()];
                for (int i = 0; i < aclEntries.length; i++) {                	
                	aclEntries[i] = convertTofAclList(acls.get(i));                   
                }

                mySession.addRealmACL(aclEntries);
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);
            }
        }
        catch (Throwable t)
        {
            throw new nBaseAdminException("Failed to perform the ACL request",t);
        }
    }
    
    /**
     * This method sets the provided nACL configuration on this realm node.
     * 
     * @param newACLs -    New set of ACLs
     * @exception nInsufficientPrivilegesException
     *                Exception thrown if this connection does not have the
     *                necessary privileges
     * @exception nBaseAdminException
     *                Exception thrown if something goes wrong executing request
     */
    public void setACLs(nACL newACLs) throws nInsufficientPrivilegesException, nBaseAdminException
    {
        nACL currentAcls;

        // Synchronises on the list held before any replacement. A different object replaces the
        // cache and is marked changed; passing the cached object itself keeps its own change
        // state.
        synchronized (myACLs)
        {
            if (myACLs != newACLs)
            {
                myACLs=newACLs;
                myACLs.hasChanged = true;
                // Indicate to observers that the ACL has changed in some way
            }
            currentAcls = myACLs;

            /** Now register the change with the server */
            if (currentAcls.changedShape())
            {
                // The server is contacted only when changedShape reports a change. myBaseRealm's
                // ACL is cleared and rebuilt from the new list, and then sent with setRealmACL.
                try
                {
                    // Clear the old ACL information
                    myBaseRealm.clear();
                    // Convert the ACL to the new AdminAPI
                    convertTofAclList(currentAcls,myBaseRealm.getACL());
                }
                catch (Throwable t)
                {
                    throw new nBaseAdminException("Failed to convert ACL request",t);
                }
                try
                {
                    // Now send the request to the server
                    mySession.setRealmACL(myBaseRealm);
                    // Change flags are reset only after a successful send, so a failed send leaves
                    // the change pending for the next setACLs call.
                    currentAcls.resetChange();
                }
                catch (Exception e)
                {
                    String st = e.getMessage();
                    // A failure whose message contains "SECURITY" is reported as
                    // nInsufficientPrivilegesException; any other failure becomes
                    // nBaseAdminException naming the realm.
                    if (st != null && st.contains("SECURITY"))
                    {
                        throw new nInsufficientPrivilegesException("Realm:" + getName() + " Exception : " + e);
                    }
                    throw new nBaseAdminException("Realm:" + getName() + " Exception", e);
                }
            }
        }
    }

    public nConfigGroup findConfigGroup(String name)
    {
        // Looks the group up by name; returns null when no groups were loaded.
        if (this.myConfigObjects != null)
        {
            return (nConfigGroup) myConfigObjects.find(name);
        }
        return null;
    }

    @Override
    public nNode findNode(String name) throws nAdminIllegalArgumentException
    {
        return findNode(name, false);
    }

    public nNode findNode(String name, boolean block) throws nAdminIllegalArgumentException
    {
        // Without blocking, returns the inherited lookup at once. With block set and no match, it
        // rechecks every 100 ms up to 50 times, so it gives up after about five seconds and
        // returns null. An interrupt ends the wait early with whatever was found.
        nNode node = super.findNode(name);
        if (node == null && block)
        {
            synchronized (myNamespaceLock)
            {
                int loop = 0;
                try
                {
                    while (node == null && loop < 50)
                    {
                        myNamespaceLock.wait(100);
                        node = super.findNode(name);
                        loop++;
                    }
                }
                catch (InterruptedException e)
                {
                    // Can safely ignore this
                }
            }
        }

        return node;

    }

    public Enumeration<SortedObject> getConfigGroups()
    {
        // Like getConfigGroup, this assumes config groups were loaded, that is, that async updates
        // were enabled at connect time.
        return myConfigObjects.elements();
    }

    public nConfigGroup getConfigGroup(String name)
    {
        return (nConfigGroup) myConfigObjects.find(name);
    }

    public void commitConfig(final nConfigGroup group) throws nConfigurationException
    {
        final Vector<fConfigObject> configs = new Vector<fConfigObject>();
        // Read-only groups are refused before any server call.
        if (group.isReadOnly())
        {
            throw new nConfigurationException("Config group is read only " + group.getName());
        }

        // Only this group's base config object is sent. Security failures and other nException
        // failures both become nConfigurationException carrying the original text.
        configs.addElement(group.getBaseConfigObject());
        try
        {
            mySession.setConfiguration(configs);
        }
        catch (nSecurityException e)
        {
            throw new nConfigurationException(e.toString());
        }
        catch (nException e)
        {
            throw new nConfigurationException(e.toString());
        }
    }

    public nSchedulerManager getSchedulerManager()
    {
        return myManager;
    }

    public nLeafNode createChannel(nChannelAttributes attr) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        // The channel is created on the server while the namespace lock is held. The thread then
        // waits up to getEVENTWAIT() on that lock so the namespace update can arrive, and only
        // then does registerChannel find or build the leaf node.
        synchronized (myNamespaceLock)
        {
            nChannel chan = mySession.createChannel(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
            }
            catch (InterruptedException e){}
            try
            {  
                // Creation errors from the session propagate to the caller, but registration
                // errors are only logged, so a created channel can still return null here.
                node=registerChannel(this, chan);
            }
            catch (nBaseAdminException e)
            {
                nConstants.logger.fatal(e);
            }
            catch (nBaseClientException e)
            {
                nConstants.logger.fatal(e);
            }
        }
        return node;
    }

    public nLeafNode createChannel(nChannelAttributes attr, nLeafNode deadLetterNode) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            // The dead letter node's base is set on the caller's attributes object, so the
            // attributes keep that handler after the call.
            if (deadLetterNode != null)
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            nChannel chan = mySession.createChannel(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerChannel(this, chan);
            }
            catch (Exception e)
            {
                nConstants.logger.fatal(e);
            }
        }
        return node;
    }

    public nLeafNode createChannel(nChannelAttributes attr, long durableID) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            // Passes the caller's durable id to the server; otherwise this is the same create,
            // wait and register flow. Any registration failure is logged at error level, and null
            // is returned.
            nChannel chan = mySession.createChannel(attr, durableID);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerChannel(this, chan);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createChannel(nChannelAttributes attr, long durableID, nLeafNode deadLetterNode) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            if (deadLetterNode != null)
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            nChannel chan = mySession.createChannel(attr, durableID);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerChannel(this, chan);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createChannel(nChannelAttributes attr, long durableID, nACL ACLs) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            nChannel chan = mySession.createChannel(attr, durableID);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerChannel(this, chan);
                if (ACLs != null)
                {
                    // ACLs are applied only after the node is registered, so a failure at this
                    // point is reported as nSecurityException while the channel itself stays
                    // created.
                    node.setACLs(ACLs);
                }
            }
            catch (nBaseAdminException e)
            {
                // Once the node is registered, only the ACLs can have failed.
                if (node != null)
                {
                    throw new nSecurityException(e.getMessage());
                }
                nConstants.logger.error(e);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createChannel(nChannelAttributes attr, long durableID, nACL ACLs, nLeafNode deadLetterNode) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            if (deadLetterNode != null)
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            // Combines the dead letter handler, durable id and ACL steps of the overloads above,
            // in that order.
            nChannel chan = mySession.createChannel(attr, durableID);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerChannel(this, chan);
                if (ACLs != null)
                {
                    node.setACLs(ACLs);
                }
            }
            catch (nBaseAdminException e)
            {
                // Once the node is registered, only the ACLs can have failed.
                if (node != null)
                {
                    throw new nSecurityException(e.getMessage());
                }
                nConstants.logger.error(e);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createQueue(nChannelAttributes attr) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            // Queues follow the channel flow, but registration goes through registerQueue, which
            // can switch to a redirected realm.
            nQueue queue = mySession.createQueue(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerQueue(this, queue);
                // Attaches the client nQueue returned by the server to the leaf node; any failure
                // here is logged and the caller may receive null.
                node.setBase(queue);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createQueue(nChannelAttributes attr, nACL ACLs) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            nQueue queue = mySession.createQueue(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerQueue(this, queue);
                if (ACLs != null)
                {
                    // As with channels, ACLs are applied after registration; an
                    // nBaseAdminException once the node exists becomes nSecurityException.
                    node.setACLs(ACLs);
                }
                node.setBase(queue);
            }
            catch (nBaseAdminException e)
            {
                // Once the node is registered, only the ACLs can have failed.
                if (node != null)
                {
                    throw new nSecurityException(e.getMessage());
                }
                nConstants.logger.error(e);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    /**
     * Delete nLeafNode from the realm.
     * All associated joins and channel/queue is removed
     * @param node instance to be deleted
     * @throws nUnknownRemoteRealmException 
     * @throws nSecurityException 
     * @throws nChannelNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalArgumentException thrown if nLeafNode is null or non existing
     */
    public void delLeafNode(final nLeafNode node) throws nUnknownRemoteRealmException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nUnexpectedResponseException,
            nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException {
        if (node == null)
        {
            // A null node is rejected before the namespace lock is taken.
            throw new nIllegalArgumentException("Non-existing node can not be deleted. Provide a valid non null nLeafNode instance.");
        }
        synchronized (this.myNamespaceLock)
        {
            // Looking the node up by unique id in this realm's index confirms that it belongs
            // here; unknown nodes are rejected before any join is touched.
            nPkgLeafNodeIndex leaf =(nPkgLeafNodeIndex) myLeafNodeIndex.find(node.getAttributes().getUniqueId());
            if (leaf == null)
            {
                throw new nIllegalArgumentException("The node specified is unknown");
            }
            
            // remove outbound joins
            for (Enumeration e = node.getOutboundJoins(); e.hasMoreElements();)
            {
                // Outbound joins are removed from this node's side: the node is treated as a
                // topic, and its base is cast to nChannel and told to delete the join to the
                // remote channel or queue. A remote realm that cannot be found is ignored, so
                // deletion goes on.
                nJoinDetails details = (nJoinDetails) e.nextElement();
                nLeafNode remoteNode = details.getRemoteNode();
                nTopicNode leaf1 = (nTopicNode)node;
                try
                {
                    if(remoteNode.isChannel())
                    {
                        ((nChannel)leaf1.getBase()).deleteJoin((nChannel)remoteNode.getBase());
                    }
                    else
                    {
                        ((nChannel)leaf1.getBase()).deleteJoin((nQueue)remoteNode.getBase());
                    }
                }
                catch (nRealmNotFoundException e1)
                {
                    //If error silently ignore
                }                        
            }
            
            // remove inbound joins
            for (Enumeration e = node.getInboundJoins(); e.hasMoreElements();)
            {
                // Inbound joins are removed from the remote side, passing this node's base as a
                // queue or a channel. A missing realm or a disconnected session is ignored.
                nJoinDetails details = (nJoinDetails) e.nextElement();
                
                try
                {
                    if (node.isQueue())
                    {
                        ((nChannel)details.getRemoteNode().getBase()).deleteJoin((nQueue)node.getBase());
                    }
                    else
                    {
                        ((nChannel)details.getRemoteNode().getBase()).deleteJoin((nChannel)node.getBase());
                    }
                }
                catch (nRealmNotFoundException e1)
                {
                    //If error silently ignore
                }
                catch (nSessionNotConnectedException e1)
                {
                    //If error silently ignore
                } 
            }
           
            // The channel or queue itself is deleted only after all its joins, so no join is left
            // pointing at a removed destination.
            if (node.isChannel())
            {
                mySession.deleteChannel(node.getAttributes());
            }
            else if (node.isQueue())
            {
                mySession.deleteQueue(node.getAttributes());
            }
            try
            {
                // The bounded wait lets the namespace update for the deletion arrive before the
                // lock is released.
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
            }
            catch (InterruptedException e)
            {
                // Cannot handle this
            }
            // Drops the node from the close listeners in case it had registered as one.
            this.closeListeners.remove(node);
        }
    }
    public nLeafNode createQueue(nChannelAttributes attr, nACL ACLs, nLeafNode deadLetterNode) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            // The dead letter handler is set only when the given node is a channel or a queue; any
            // other kind of node is ignored.
            if (deadLetterNode != null && deadLetterNode.isChannel())
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            else if (deadLetterNode != null && deadLetterNode.isQueue())
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            // Same flow as the two-argument createQueue plus ACLs, but here any failure, including
            // a failure to apply the ACLs, is only logged.
            nQueue queue = mySession.createQueue(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerQueue(this, queue);
                if (ACLs != null)
                {
                    node.setACLs(ACLs);
                }
                node.setBase(queue);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public nLeafNode createQueue(nChannelAttributes attr, nLeafNode deadLetterNode) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        nLeafNode node = null;
        synchronized (myNamespaceLock)
        {
            if (deadLetterNode != null && deadLetterNode.isChannel())
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            else if (deadLetterNode != null && deadLetterNode.isQueue())
            {
                attr.setDeadEventHandler(deadLetterNode.getBase());
            }
            nQueue queue = mySession.createQueue(attr);
            try
            {
                myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
                node = registerQueue(this, queue);
                node.setBase(queue);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        return node;
    }

    public void delSchedulerNode(nScheduler node) throws nBaseClientException
    {
        synchronized (this.myNamespaceLock)
        {
            // Client exceptions from the scheduler manager pass through unchanged; anything else,
            // including runtime failures, is wrapped in nBaseClientException.
            try
            {
                myManager.delete(node);
            }
            catch (nBaseClientException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new nBaseClientException(e.toString());
            }
        }
    }

    public nACL getACLs() throws nBaseAdminException
    {
        synchronized (this)
        {
            // Converts myBaseRealm's ACL on first use and caches it. Before loadChannels has set
            // myBaseRealm, or after close, this throws nAdminIllegalStateException.
            if (myACLs == null)
            {
                if (myBaseRealm == null)
                {
                    throw new nAdminIllegalStateException("Admin node object is not initialised. Can't getACLs: " + this.getName());
                }
                this.myACLs = convertToAdminAPI(myBaseRealm.getACL());
            }
            return myACLs;
        }
    }

    public Collection<fAclGroup> getACLGroups() throws nBaseAdminException
    {
        synchronized (this)
        {
            try
            {
                // A missing session is an illegal-state error, while a client failure while
                // fetching groups returns null, so callers must handle both.
                if (mySession == null)
                {
                    throw new nAdminIllegalStateException("The session is not initialised. Can't getACLGroups: " + this.getName());
                }

                return mySession.getSecurityGroups();
            }
            catch (nBaseClientException e)
            {
                return null;
            }
        }
    }

    public synchronized void addConnectionListener(nConnectionListener listener) throws nBaseAdminException
    {
        // The first listener creates one nPkgListenerMapper and registers it with the session;
        // later listeners are only added to that mapper, which passes connection events on to all
        // of them.
        if (myListener == null)
        {
            myListener = new nPkgListenerMapper(this);
            myListener.addListener(listener);
            try
            {
                mySession.addConnectionListener(myListener);
            }
            catch (nBaseClientException e)
            {
                throw new nBaseAdminException("Unknown exception : adding connection listener to realm: "+this.getName(),e);
            }
        }
        else
        {
            myListener.addListener(listener);
        }
    }

    /**
     * Convenience method to add a single connection listener to all of the nLeafNodes within this realm.
     * @param listener
     * @throws nBaseAdminException
     */
    public void addConnectionListenerToAllLeafNodes(nConnectionListener listener) throws nBaseAdminException
    {
    	addConnectionListenersToLeafNodes(this.getNodes(),listener);       
    }

    /**
     * Walks the tree recursively, adding the listener to every leaf node inside nested containers.
     * The first failure aborts with an exception naming this realm, and leaves already handled
     * keep the listener.
     */
    private void addConnectionListenersToLeafNodes(final Enumeration nodes, final nConnectionListener listener) throws nBaseAdminException
    {
    	while (nodes.hasMoreElements())
    	{
    		final Object node = nodes.nextElement();
    		if (node instanceof nLeafNode)
    		{
                try
                {
                	((nLeafNode)node).addListener(listener);
                }
                catch (nBaseAdminException e)
                {
                    throw new nBaseAdminException("Unknown exception : adding connection listener to leaf node: " + getName(), e);
                }
     		}
    		else if (node instanceof nContainer)
    		{
    			addConnectionListenersToLeafNodes(((nContainer)node).getNodes(), listener);
    		}
    	}
    }

    public boolean hasConnectionListener()
    {
        return myListener != null;
    }

    public void removeConnection(String connectionName) throws nBaseAdminException
    {
        removeConnection(connectionName, false);
    }

    public void removeConnection(String ip, boolean hardKill) throws nBaseAdminException
    {
        try
        {
            // The hardKill flag is passed through, with the third argument fixed to false. Any
            // failure that is not already an nBaseAdminException is wrapped in one.
            this.mySession.disconnectConnection(ip, hardKill, false);
        }
        catch (Exception e)
        {
            if (e instanceof nBaseAdminException)
            {
                throw (nBaseAdminException)e;
            }
            else
            {
                throw new nBaseAdminException(e);
            }
        }
    }

    public synchronized void addLogListener(nLogListener listener)
    {

        // One shared nPkgLogListener is registered with the session on first use; later listeners
        // join it, so the session always holds one registration at most. The three plugin listener
        // methods below follow the same pattern.
        if (myLogListener == null)
        {
            myLogListener = new nPkgLogListener();
            myLogListener.addListener(listener);
            mySession.addLogListener(myLogListener);
        }
        else
        {
            myLogListener.addListener(listener);
        }
    }

    public synchronized void addPluginAccessListener(nLogListener listener)
    {
        if (myAccessListener == null)
        {
            myAccessListener = new nPkgLogListener();
            myAccessListener.addListener(listener);
            mySession.addAccessListener(myAccessListener);
        }
        else
        {
            myAccessListener.addListener(listener);
        }     
    }

    public synchronized void addPluginErrorListener(nLogListener listener)
    {
        if (myErrorListener == null)
        {
            myErrorListener = new nPkgLogListener();
            myErrorListener.addListener(listener);
            mySession.addErrorListener(myErrorListener);
        }
        else
        {
            myErrorListener.addListener(listener);
        }     
    }

    public synchronized void addPluginLogListener(nLogListener listener)
    {
        if (myPluginListener == null)
        {
            myPluginListener = new nPkgLogListener();
            myPluginListener.addListener(listener);
            mySession.addPluginListener(myPluginListener);
        }
        else
        {
            myPluginListener.addListener(listener);
        }     
    }

    public synchronized void addAuditListener(nAuditListener listener)
    {
        // Every call appends the listener, duplicates included; the session relay is registered
        // once, without history.
        this.myAuditListeners.addElement(listener);

        if (myAuditListener == null)
        {
            myAuditListener = new nPkgAuditListener(this);
            mySession.addAuditListener(myAuditListener, false);
        }
    }

    public synchronized void addAuditListener(nAuditListener listener, boolean sendHistory)
    {
        this.myAuditListeners.addElement(listener);

        // If the relay already exists and history is requested, addAuditListener is called again
        // with sendHistory so history is still sent.
        if (myAuditListener == null)
        {
            myAuditListener = new nPkgAuditListener(this);
            mySession.addAuditListener(myAuditListener, sendHistory);
        }
        else
        {
            if (sendHistory)
                mySession.addAuditListener(myAuditListener, sendHistory);
        }
    }

    public void rollAuditFile() throws nBaseAdminException 
    {
        try
        {
            // Any failure that is not already an nBaseAdminException is wrapped in one, as in the
            // methods below.
            this.mySession.rollAuditLog();
        }
        catch (Exception e)
        {
            if (e instanceof nBaseAdminException)
            {
                throw (nBaseAdminException)e;
            }
            else
            {
                throw new nBaseAdminException(e);
            }
        }
    }

    public synchronized void delLogListener(nLogListener listener)
    {
        // When the last log listener is removed and a session still exists, the session
        // registration is dropped and the relay cleared, so the next addLogListener registers
        // afresh.
        myLogListener.delListener(listener);
        if (mySession != null)
        {
            if (myLogListener.size() == 0)
            {
                // All log listeners have been unregistered
                mySession.delLogListener();
                myLogListener = null;
            }
        }
    }

    public synchronized void delPluginAccessListener(nLogListener listener)
    {
        // Assumes addPluginAccessListener created the relay; the session registration goes when
        // its last listener does.
        myAccessListener.delListener(listener);
        if (myAccessListener.size() == 0)
        {
            mySession.delAccessListener();
            myAccessListener = null;
        } 
    }

    public synchronized void delPluginErrorListener(nLogListener listener)
    {
        myErrorListener.delListener(listener);
        if (myErrorListener.size() == 0)
        {
            mySession.delErrorListener();
            myErrorListener = null;
        } 
    }

    /**
     * Unregisters through the plugin-listener call once no plugin listeners remain.
     */
    public synchronized void delPluginLogListener(nLogListener listener)
    {
        myPluginListener.delListener(listener);
        if (myPluginListener.size() == 0)
        {
            mySession.delPluginListener();
            myPluginListener = null;
        } 
    }

    public synchronized void delAuditListener(nAuditListener listener)
    {
        // removeElement drops only the first occurrence, so a listener added twice must be removed
        // twice before the session registration is dropped.
        myAuditListeners.removeElement(listener);

        if (myAuditListeners.size() == 0)
        {
            mySession.delAuditListener(myAuditListener);
            myAuditListener = null;
        }
    }

    public void changeTransactionChannel(int state, long id, int value) throws nBaseAdminException
    {
        try
        {
            // Passes state, id and value unchanged to the session's transaction file request.
            this.mySession.changeTransactionFile(state, id, value);
        }
        catch (Exception e)
        {
            if (e instanceof nBaseAdminException)
            {
                throw (nBaseAdminException)e;
            }
            else
            {
                throw new nBaseAdminException(e);
            }
        }


    }

    public void changeStatusChannel(int state, long id, int value) throws nBaseAdminException
    {
        try
        {
            // Passes the arguments unchanged to the session's status file request.
            this.mySession.changeStatusFile(state, id, value);
        }
        catch (Exception e)
        {
            if (e instanceof nBaseAdminException)
            {
                throw (nBaseAdminException)e;
            }
            else
            {
                throw new nBaseAdminException(e);
            }
        }


    }

    public synchronized void delConnectionListener(nConnectionListener listener) throws nBaseAdminException
    {
        try
        {
            // When the mapper's last listener is removed, it is unregistered from the session and
            // cleared, so the next addConnectionListener creates a new one.
            myListener.delListener(listener);
            if (myListener.size() == 0)
            {
                // All connection listeners have been unregistered
                mySession.delConnectionListener(myListener);
                myListener = null;
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    public boolean isNamespaceComplete()
    {
        return isNamespaceComplete;
    }

    public boolean isAuthorised()
    {
        return isAuthorised;
    }

    public void waitForNameSpace(long timeout) throws Exception
    {
        // With timeout -1 it waits until the namespace is complete, looping past early wakeups.
        // Any other value waits once for at most that many milliseconds and returns whether or not
        // loading finished, so callers must check isNamespaceComplete. A timeout of 0 means an
        // unbounded wait under Object.wait.
        synchronized (this.myCompletedObject)
        {
            while (!this.isNamespaceComplete())
            {
                if (timeout != -1)
                {
                    this.myCompletedObject.wait(timeout);
                    return;
                }
                this.myCompletedObject.wait();
            }
        }
    }

    public void waitForNameSpace()
    {
        try
        {
            // -1 selects the unbounded wait; any exception is swallowed.
            this.waitForNameSpace(-1);
        }
        catch (Exception e)
        {
            // Should have waited but error thrown
        }
    }

    public boolean isEntireNamespaceComplete()
    {
        // ANDs this node's completeness with that of each realm node returned by getNodes,
        // recursively, and stops at the first incomplete one. Realm nodes nested inside plain
        // containers are not visited here.
        boolean complete = isNamespaceComplete();
        Enumeration en = this.getNodes();
        while (complete && en.hasMoreElements())
        {
            Object node = en.nextElement();
            if (node instanceof nRealmNode)
            {
                complete = ((nRealmNode) node).isEntireNamespaceComplete();
            }
        }
        return complete;
    }

    public void waitForEntireNameSpace(long time) throws Exception
    {
        // Each child realm is given the full original timeout, so the total wait can exceed it.
        // For example, with time 5000 and 1200 ms spent on this node and its children, 3800 ms
        // remain for polling the creation threads every 100 ms; -1 becomes Long.MAX_VALUE, which
        // in practice means waiting until they finish.
        long start = System.currentTimeMillis();
        waitForNameSpace(time);
        scanChildren(this.getNodes(), time);
        long end = System.currentTimeMillis();
        long diff = end - start;
        if (time != -1)
        {
            time -= diff;
        }
        else
        {
            time = Long.MAX_VALUE;
        }
        // Returns at once when the budget was overspent, for example 100 ms given and 500 ms used,
        // leaving -400.
        if (time < -1)
        {
            return;
        }

        // still some threads to complete?
        while (!nPkgThreadUpdate.haveAllCompleted() && time > 0)
        {
            Thread.sleep(100);
            time -= 100;
        }
    }

    public void waitForEntireNameSpace()
    {
        try
        {
            this.waitForEntireNameSpace(-1);
        }
        catch (Exception e)
        {
            // Should have waited but error thrown
        }
    }

    public void waitForJoinInformation(long timeout) throws Exception
    {
        long start = System.currentTimeMillis();
        boolean complete = false;
        while (!complete)
        {
            // Polls every 500 ms until every indexed leaf node has its join information. For
            // example, with a timeout of 2000 it gives up with "Timeout reached" on the first
            // check after more than two seconds have passed.
            complete = nPkgGetJoins.nodesAllHaveJoinInformation(myLeafNodeIndex);

            if (!complete)
            {
                long now = System.currentTimeMillis();
                if (now - start > timeout)
                {
                    throw new Exception("Timeout reached");
                }
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    // Consume
                }
            }
        }
    }

    public void waitForJoinInformation()
    {
        try
        {
            // Long.MAX_VALUE means it never times out in practice; any error is swallowed.
            this.waitForJoinInformation(Long.MAX_VALUE);
        }
        catch (Exception e)
        {
            // Should have waited but error thrown
        }
    }

    public boolean isConnected()
    {
        // False after close, because doClose sets mySession to null.
        return mySession != null && mySession.isConnected();
    }

    public void requestThreadDump()
    {
        // The diagnostic request is sent and any client error is swallowed, so callers get no
        // result or failure signal; releaseCachedMemory and rollLogFile work the same way.
        try
        {
            // thread dump request
            this.mySession.diagnosticRequest(10);
        }
        catch (nBaseClientException e)
        {
            // Consume
        }
    }

    public void releaseCachedMemory()
    {
        try
        {
            // release cached memory request
            this.mySession.diagnosticRequest(12);
        }
        catch (nBaseClientException e)
        {
            // Consume
        }
    }

    public void rollLogFile()
    {
        try
        {
            // roll log file request
            this.mySession.diagnosticRequest(16);
        }
        catch (nBaseClientException e)
        {
            // Consume
        }
    }

    public nThreadEntry[] getRealmScheduledThreadList()
    {
        // Each pass cuts the first line off the reply. For example, "poolA,4\n" gives the name
        // "poolA" and the count 4. Blank lines and lines without a comma are skipped.
        Vector threadStats = new Vector();
        try
        {
            // scheduled thread list request, one "name,count" entry per line
            String stats = this.mySession.diagnosticRequest(11);
            while (stats.length() > 0)
            {
                int pos = stats.indexOf("\n");
                String immediate = stats.substring(0, pos);
                stats = stats.substring(immediate.length() + 1);
                if (immediate.length() > 0)
                {
                    int sep = immediate.indexOf(",");
                    if (sep != -1)
                    {
                        nThreadEntry entry = null;
                        try
                        {
                            // If the count does not parse, entry stays null and that null is still
                            // added, so the returned array can contain null elements.
                            entry = new nThreadEntry(immediate.substring(0, sep), Integer.parseInt(immediate.substring(sep + 1).trim()));
                        }
                        catch (NumberFormatException e)
                        {
                            // Consume
                        }
                        threadStats.add(entry);
                    }
                }
            }
        }
        catch (nBaseClientException e)
        {
        }

        // Copies the collected entries into an array; a failed request gives an empty array.
        nThreadEntry[] threads = new nThreadEntry[threadStats.size()];
        for (int i = 0; i < threadStats.size(); ++i)
        {
            threads[i] = (nThreadEntry) (threadStats.elementAt(i));
        }
        return threads;
    }

    @Override
    public void remove(boolean recurse) throws nUnsupportedRemoveException, nNodeException
    {
        // A node without a parent is the namespace root and cannot be removed.
        if (this.myParent == null)
        {
            throw new nUnsupportedRemoveException(this.getName() + " cannot be removed, it is the namespace root");
        }
        if (recurse)
        {
            // With recurse set, every removable child is removed first, recursively, before the
            // realm itself.
            if (myNodes.size() > 0)
            {
                searchNodes(this.myNodes.elements());
            }
        }
        // The parent must be a realm node, because the deletion is sent through the parent's
        // session, which owns this realm's binding.
        nRealmNode parent = (nRealmNode) this.myParent;
        try
        {
            parent.getSession().deleteRealm(getRealm());
        }
        catch (nBaseClientException e)
        {
            throw new nNodeException(e.toString());
        }
    }

    public int getCurrentConnections()
    {
        return (int) myCurrentConnections;
    }

    public nInterfaceManager getInterfaceManager()
    {
        return myInterfaceManager;
    }

    public nMulticastManager getMulticastManager()
    {
        return myInterfaceManager.getMulticastManager();
    }

    /**
     * Returns this realm's internal nRealm object
     * 
     * @return internal nRealm object
     */
    public nRealm getRealm()
    {
        return myRealm;
    }

    public Vector<nRealmNode> getRealmList()
    {
        // An insertion sort by name: each node goes before the first entry whose name sorts after
        // it, else at the end. For example, B, A, C becomes [B], then [A, B], then [A, B, C].
        // compareTo is case-sensitive.
        Vector<nRealmNode> realms = new Vector<nRealmNode>(); 
        for (int i = 0; i < myRealmNodes.size(); i++)
        {
            boolean found = false;
            nRealmNode node = ((nRealmNode) myRealmNodes.elementAt(i));

            for (int j = 0; j < realms.size(); j++)
            {
                if (((nRealmNode) realms.elementAt(j)).getName().compareTo(node.getName()) > 0)
                {
                    realms.insertElementAt(node, j);
                    found = true;
                    break;
                }
            }

            if (!found) {
                realms.addElement(node);
            }
        }

        return realms;
    }

    public nSession getSession()
    {
        return mySession;
    }

    public long getUpdateInterval()
    {
        return this.updateInterval;
    }

    protected nLeafNode findNodeById(long durableID)
    {
        // Returns null when no channel or queue with that unique id is indexed.
        nPkgLeafNodeIndex idx = (nPkgLeafNodeIndex) myLeafNodeIndex.find(durableID);
        if (idx != null)
        {
            return idx.myNode;
        }
        return null;
    }

    private nAdminSession createSession() throws Exception
    {
        // Uses the stored session attributes, the current reconnect handler and this node's
        // credentials.
        return nAdminSessionFactory.createAdmin(myAttr, this.myReconnectHandler, this.myUsername, this.myPassword);
    }

    /**
     * Creates a connection to the realm.
     *
     * Synchronized on the sessionInitLck to prevent concurrent connections to the same realm
     * through threads. This ensures that the realm connections are mutually exclusive per realm.
     *
     * @throws nBaseAdminException
     */
    protected void connectToRealm() throws nBaseAdminException
    {
        synchronized (this.sessionInitLck)
        {
            nPkgStatusListener listener = null;
            try
            {
                // Any previous session is closed first; if the factory rejects it as an illegal
                // argument, the reference is simply dropped.
                if (mySession != null)
                {
                    try
                    {
                        nAdminSessionFactory.close(mySession);
                    }
                    catch (nIllegalArgumentException e)
                    {
                        mySession= null;
                    }
                }
                // After a security rejection no further connection attempts are made.
                if (!isAuthorised)
                {
                    return;
                }

                // A fresh reconnect handler and status listener are created for every attempt.
                myReconnectHandler = new nPkgReconnectHandler(this);
                listener = new nPkgStatusListener(this);
                try
                {
                    // define a new session (not connected)
                    mySession = createSession();
                }
                catch (Exception e1)
                {
                    // Convert to admin exception
                    if (e1 instanceof nBaseAdminException)
                    {
                        throw (nBaseAdminException) e1;
                    }
                    throw new nBaseAdminException(e1);
                }
                // The thread pool and threading are set up on the new session before init connects
                // it.
                mySession.setThreadPoolSize(2);
                mySession.enableThreading();
                nPkgAdminListener alistener = new nPkgAdminListener(this);
                try
                {
                    // Connect to the realm
                    mySession.init(listener, alistener);
                }
                catch (nSecurityException e)
                {
                    // On a security rejection, the status listener is closed, the node is marked
                    // unauthorised so later calls stop, the session is closed and an
                    // nAdminSecurityException is thrown with the original as its cause.
                    listener.closed(this);
                    isAuthorised = false;
                    nSessionFactory.close(mySession);
                    mySession=null;
                    nAdminSecurityException ex = new nAdminSecurityException(e.toString());
                    ex.initCause(e);
                    throw ex;
                }
                catch (Throwable e)
                {
                    // Any other init failure closes the session and wraps the error with the
                    // session attributes for context.
                    listener.closed(this);
                    nSessionFactory.close(mySession);
                    mySession=null;
                    throw new nBaseAdminException("Unable to establish RealmNode connection with " + myAttr, e);
                }
                // Get the name of the realm from the queue engine
                String name = mySession.getServerRealmName();
                myName = name;

                // The nRealm object is fetched only the first time; reconnections keep the
                // existing one.
                if (this.myRealm == null)
                {
                    myRealm = mySession.getRealm(name);
                }
                // Because && binds tighter than ||, this runs when no alias is set and the realm
                // is known, or when the alias still equals the plain realm name; the alias then
                // becomes, for example, "realm1 (hostA:9100)".
                if ( (aliasName==null) && (this.myRealm!=null) || (aliasName!=null && aliasName.equalsIgnoreCase(myName)) )
                {
                    //parse connection details to get hostname
                    try                 
                    {                   
                        String conn = mySession.getRemoteId();
                        // Memory-mapped connections skip the host lookup, so their alias is left
                        // as it is.
                        if(!isConnectionSHM(conn))
                        {
                            String host= resolveHost(conn);
                            if(host!=null)
                              aliasName=myName+" ("+host+")";
                        }
                    }
                    catch (Exception e) {
                        nConstants.logger.warn("Exception occurred during getting connection Details"+e);					
                    }
                }

                try
                {
                    // Config groups are loaded only when async updates are enabled. An "Embedded"
                    // entry in "EnvironmentConfig" sets isEmbedded, which later stops loadChannels
                    // from creating a scheduler manager. Groups that fail to build are skipped.
                    if (nRealmNode.sMyEnableUpdates)
                    {
                        myConfigObjects = new SortedVector();
                        Vector values = mySession.getConfiguration();
                        for (int i = 0; i < values.size(); i++)
                        {
                            try
                            {
                                nConfigGroup grp = new nConfigGroup((fConfigObject) values.elementAt(i));
                                if (grp.getName().equalsIgnoreCase("EnvironmentConfig"))
                                {
                                    nConfigEntry entry = grp.find("Embedded");
                                    if (entry != null)
                                    {
                                        isEmbedded = Boolean.valueOf(entry.getValue()).booleanValue();
                                    }
                                }
                                myConfigObjects.add(grp);
                            }
                            catch (Exception e)
                            {
                                // Consume
                            }
                        }

                        myCfgListener = new nPkgConfigListener(this);
                        mySession.addConfigListener(myCfgListener);
                    }
                    // Only add to list if not a mounted Realm

                    if (myRealm.getMountPoint() == null || myRealm.getMountPoint().equalsIgnoreCase("/") )
                    {
                        // Only realms mounted at the root are registered. The first registration
                        // also clears the name from myRealmString and lets waiting nodes attach
                        // it; an existing entry that is already closed is replaced by this node.
                        synchronized (myRealmLists) {
                            try {
                                nRealmNode realmNode = (nRealmNode) myRealmLists.find(this);
                                if (realmNode == null) {
                                    myRealmLists.add(this); // stored first registered realm
                                    myRealmString.remove(this.getName());
                                    updateWaitingRealms();
                                } else {
                                    if (realmNode.isClosed) {
                                        myRealmLists.remove(realmNode);
                                        myRealmLists.add(this);
                                    }
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
                catch (nSecurityException e)
                {
                    listener.closed(this);
                    throw e;
                }
                catch (Exception e)
                {
                    // Any other failure while loading configuration turns the node into an
                    // unauthorised, complete placeholder: the session is closed if connected,
                    // observers are notified and the namespace is never loaded.
                    nConstants.logger.fatal(e);
                    listener.closed(this);
                    isAuthorised = false;
                    isNamespaceComplete = true;
                    if (mySession.isConnected())
                    {
                        nAdminSessionFactory.close(mySession);
                        mySession=null;
                    }
                    triggerUpdates(this, false);
                    return;
                }

                try
                {
                    // A failed interface manager is logged and the connection carries on, so
                    // getInterfaceManager can return null.
                    this.myInterfaceManager = new nInterfaceManager(this);
                }
                catch (Exception e)
                {
                    nConstants.logger.fatal(e);
                }
                nStatusChannel schannel = mySession.findStatusChannel();
                // The status listener subscribes from the status channel's last event id, and is
                // started only later.
                schannel.addSubscriber(listener, schannel.getLastEID());

                // The namespace is built before the config lookup, clustering and managers that
                // follow.
                createNameSpace();

                nConfigGroup cfg = this.findConfigGroup("Global Values");
                // This group can only be found when updates were enabled, which is also when
                // myCfgListener exists. The StatusBroadcast entry is observed by that listener,
                // and its value is parsed as the update interval in milliseconds.
                if (cfg != null)
                {
                    nConfigEntry entry = cfg.find("StatusBroadcast");
                    entry.addObserver(myCfgListener);
                    this.updateInterval = Long.parseLong(entry.getValue());
                }

                try
                {
                    // Clustering errors are logged, at full detail for runtime exceptions, and
                    // never stop the connection.
                    if (nRuntime.sEnableClustering)
                    {
                        processCluster();
                    }
                }
                catch (Exception e)
                {
                    if (e instanceof RuntimeException)
                    {
                        nConstants.logger.log(e);
                    }
                    else
                    {
                        nConstants.logger.info("Could not use process cluster:" + e);
                    }
                }

                myRemoteInterestManager = new nRemoteInterestManager(this);
                // After the managers, the reconnect handler, admin listener and status listener
                // are started only once the namespace exists, so their callbacks never see a
                // half-built tree.
                myZoneManager = new nZoneManager(this);
                
                // Now listen for reconnections
                myReconnectHandler.start();
                // And asynchronous replies
                alistener.start();
                //Listen for status channel events
                listener.start();
                // Notify the observers of this realm
                triggerUpdates(this, false);
            }
            catch (nSecurityException e)
            {
                // Security errors raised anywhere above become nAdminSecurityException, and other
                // client errors become nBaseAdminException, after the status listener is closed.
                listener.closed(this);
                throw new nAdminSecurityException(e);
            }
            catch (nBaseClientException e)
            {
                if (listener != null)
                {
                    listener.closed(this);
                }
                throw new nBaseAdminException(e);
            }
        }
    }

    /**
     * Update all Waiting Realms
     */
    private void updateWaitingRealms() {
        // Lets every registered root realm attach realms it was waiting for, including the one
        // that has just registered.
        for (int i =0; i < myRealmLists.size(); i++) {
            nRealmNode node = (nRealmNode) myRealmLists.elementAt(i);
            node.checkWaitingRealms();
        }
    }

    /**
     * Hook the realm to others waiting on it
     */
    private void checkWaitingRealms() {
        // For each waiting name now found in myRealmLists, the registered node is added to
        // myRealmNodes once and the name is dropped from the list.
        for(int i = 0; i < waitingOnRealms.size(); ++i) {
            String realmName = waitingOnRealms.get(i);
            if (myRealmLists.find(realmName) != null) {
                try {
                    nRealmNode node = (nRealmNode) myRealmLists.find(realmName);
                    if (myRealmNodes.get(node) == null) {
                        myRealmNodes.add(node);
                    }
                    waitingOnRealms.remove(i);
                } catch (Exception consume) {
                }
            }
        }
    }

    /**
     * Flag if connection is for SHM
     */
    private boolean isConnectionSHM(String server){
        // Identifies memory-mapped connections by the "NirvanaMemoryMap" marker in the remote id.
        return server.contains("NirvanaMemoryMap");
    }

    public nClusterNode getCluster()
    {
        return myClusterNode;
    }

    protected void processCluster() throws nBaseClientException, nBaseAdminException
    {
        // A null cluster name means the realm is not clustered and nothing changes.
        nClusterRequest status = mySession.getClusterStatus();
        String clusterName = status.getClusterName();
        if (clusterName != null)
        {
            boolean newCluster = false;
            myClusterNode = nClusterNode.find(clusterName);
            if (myClusterNode == null)
            {
                myClusterNode = nClusterNode.registerCluster(status);
                newCluster = true;
            }
            // A realm not yet in the cluster is added. For an existing cluster it is already in,
            // the status counter is raised instead, matching the decrement in doClose; a newly
            // registered cluster does not increment.
            if (myClusterNode.findNode(this.getName()) == null)
            {
                // New registration required
                myClusterNode.addNode(this);
            }
            else
            {
                if (!newCluster)
                {
                    nClusterStatus stat = myClusterNode.findStatus(this.getName());
                    stat.incrementStatusCounter();
                }
            }
            // Observers are told about the cluster before its status is applied and the member
            // configuration is built.
            setHasChanged(true);
            this.notifyObservers(myClusterNode);
            myClusterNode.statusUpdate(status.getStatus());
            myClusterCfg = new nClusterMemberConfiguration(this, status.getStatus().canBeMaster());
        }
    }

    protected void setCluster(nClusterNode node)
    {
        // Observers are notified with the new cluster node, or with nothing when it is null.
        this.myClusterNode = node;
        this.triggerUpdates(this.myClusterNode, false);
    }

    @Override
    protected nACLEntry createACLEntry(String name, BitSet ACLs) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(name, ACLs);
    }

    protected static nACLEntry createACLEntry(fPrincipal principal, BitSet ACLs) throws nAdminIllegalArgumentException
    {
        // Builds the entry from the principal's name only.
        return new nRealmACLEntry(principal.getName(), ACLs);
    }

    protected static nACLEntry createACLEntryStatic(nSecurityGroup ACLGroup, BitSet ACLs) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(ACLGroup, ACLs);
    }

    @Override
    protected nACLEntry createACLEntry(nSecurityGroup ACLGroup, BitSet ACLs) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(ACLGroup, ACLs);
    }

    @Override
    protected nACLEntry createACLEntry(fAclGroup aclGroup, BitSet ACLs) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(aclGroup, ACLs);
    }

    public static nACL createACL()
    {
        return new nACL();
    }

    @Override
    protected void delNode(nNode node) throws nBaseAdminException, nNodeException
    {
        try
        {
            // Removes the child and notifies observers. "Elements not in order" and "Duplicates
            // not allowed" errors become nNodeException; any other failure becomes
            // nBaseAdminException.
            myNodes.remove(node);
            this.triggerUpdates(node, true);
        }
        catch (Exception e)
        {
            String error = e.getMessage();
            if (error != null && (error.equalsIgnoreCase("Elements not in order") || error.equalsIgnoreCase("Duplicates not allowed")))
            {
                throw new nNodeException(node.getName() + " - " + e);
            }
            throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + node.getName(), e);
        }
    }

    protected void triggerUpdates(Object object, boolean added)
    {
        // Marks the node changed before notifying, passing the object when one is given. Errors
        // from observers are logged, so a failing observer never reaches the caller.
        this.setChanged();
        try
        {
            if (object != null)
            {
                this.notifyObservers(object);
            }
            else
            {
                this.notifyObservers();
            }
        }
        catch (Throwable t)
        {
            nConstants.logger.error(t);
        }
    }

    protected void addJoin(nJoinInformation join, nLeafNode node)
    {
        // Ignored once cleanup has cleared the queue.
        if (incompleteJoins != null)
        {
            incompleteJoins.addJoin(join, node);
        }
    }

    protected void addGetJoin(nLeafNode node)
    {
        // Every leaf node is queued for join information; channels are also queued for durable
        // information.
        getJoins.getJoins(node);
        if (node.isChannel())
        {
            getDurables.getDurable((nTopicNode) node);
        }
    }

    protected nRealmNode findRealm(String realm)
    {
        // Search order: this realm (names compared ignoring case), then everything below it, then
        // the nearest ancestor realm, which repeats the same search. For example, asking a child
        // realm for its sibling finds it through their common parent.
        if (getName().equalsIgnoreCase(realm))
        {
            return this;
        }
        nRealmNode found = scanForRealm(this, realm);
        if (found != null)
        {
            return found;
        }

        // go up to the nearest parent realm
        nContainer parent = (nContainer) this.getParent();
        if (parent != null)
        {
            while (!(parent instanceof nRealmNode))
            {
                parent = (nContainer) parent.getParent();
            }
        }
        if (parent != null)
        {
            nRealmNode ret = ((nRealmNode) parent).findRealm(realm);
            if (ret != null)
            {
                return ret;
            }
        }
        return null;
    }

    /**
     * Searches link nodes, child realms and containers below the given node; findRealm then climbs
     * to the nearest parent realm. Assumes every nested nRealmNode has a non-null myRealm.
     */
    private nRealmNode scanForRealm(final nContainer node, final String realm)
    {
        if (node instanceof nLinkNode)
        {
            // A link node matches when the realm node it points to has the wanted name.
            nRealmNode r = ((nRealmNode) node.getRealmNode());
            if (r != null && r.myRealm != null)
            {
                if (r.myRealm.getName().equalsIgnoreCase(realm))
                {
                    return r;
                }
            }
        }

        for (int i = 0; i < node.myNodes.size(); i++)
        {
            if (node.myNodes.elementAt(i) instanceof nRealmNode)
            {
                nRealmNode inner = (nRealmNode) node.myNodes.elementAt(i);
                // Child realm nodes are compared by their server realm name; when that name does
                // not match, the search goes on inside them.
                if (inner.myRealm.getName().equalsIgnoreCase(realm))
                {
                    return inner;
                }
                else
                {
                    // Go down!
                    nRealmNode ret = inner.scanForRealm(inner, realm);
                    if (ret != null)
                    {
                        return ret;
                    }
                }
            }
            else if (node.myNodes.elementAt(i) instanceof nContainer)
            {
                nContainer inner = (nContainer) node.myNodes.elementAt(i);
                // Go Down
                nRealmNode ret = scanForRealm(inner, realm);
                if (ret != null)
                {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * Loads the realms first, then the channels, then the data groups,
     * and marks the namespace as complete.
     */
    private void createNameSpace()
    {
        try
        {        	
            // Realms load before channels so that linked realms are known when channels and joins
            // are indexed. Any failure is logged, and the namespace is still marked complete, so
            // waiters never block forever.
            loadRealms();
            loadChannels();
            loadDataGroups(); 
        }
        catch (Exception e)
        {
            nConstants.logger.fatal(e);
        }
        isNamespaceComplete = true;
    }

    private void loadRealms() throws Exception
    {
        // for each nSecureRealm, create a new thread that will create the new
        // Nodes and build up the connections to the next realm

        Vector stats = mySession.getRealmStats();
        // A null reply leaves myNoOfRealms unchanged.
        if (stats == null)
        {
            return;
        }

        synchronized (myRealmLists) {
            for (int i = 0; i < stats.size(); i++)
            {
                final nSecureRealm realm = (nSecureRealm) stats.elementAt(i);
                // This realm itself and realms already linked are skipped; the connection list of
                // each new realm is reordered first.
                if (realm.getName().equalsIgnoreCase(getName()))
                {
                    continue;
                }

                if (!isMemberOfRealmList(realm.getName()))
                {
                    shuffleConnectionList(realm);

                    // Each mounted realm gets its own creation thread. For root realms, an
                    // existing registered node is reused; otherwise a thread is started once per
                    // realm, and a later node that finds a thread already started records the name
                    // in waitingOnRealms.
                    if (realm.getMountPoint() != null && !realm.getMountPoint().equalsIgnoreCase("/") )
                    {
                        //                    
                        // One thread per mounted realm
                        // 
                        this.realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                    }
                    else
                    {
                        nRealmNode realmNode = nNodeUtilities.findRealmNode(realm.getName());
                        if (realmNode == null) {
                            if (myRealmString.find(realm) == null) {
                                myRealmString.add(realm);
                                this.realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                            } else {
                                waitingOnRealms.add(realm.getName());
                            }
                        } else {
                            // find may leak exception
                            try {
                                if (myRealmNodes.get(realmNode) == null) {
                                    myRealmNodes.add(realmNode);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            // Counts linked realms plus this one.
            myNoOfRealms = myRealmNodes.size() + 1;
        }
    }

    /**
     * Moves the connection whose port matches the current session's port to the front of the list.
     */
    private void shuffleConnectionList(final nSecureRealm realm) throws nSessionNotConnectedException {
        String id = mySession.getRemoteId();
        if (id != null)
        {
            try
            {
                int p = id.indexOf(":");
                int t = Integer.parseInt(id.substring(id.indexOf(":", p + 1) + 1));
                
                Vector connections =realm.getConnections();
                for (int x=0; x < connections.size(); x++)
                {
                    fConnectionDetails details = (fConnectionDetails) connections.elementAt(x);
                    if (details.getPort() == t && x!=0)
                    {
                        connections.removeElementAt(x);
                        connections.insertElementAt(details, 0);
                        break;
                    }
                }
            }
            catch (Throwable e)
            {
                // Consume
            }
        }
    }
	
    private void loadDataGroups() throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException, nBaseAdminException {         
        // A new data group listener is created, and its monitor is held while the data groups are
        // fetched, parsed into the container and attached to the listener, and while the default
        // group node is built.
        myDataGroupListener= new nPkgDataGroupListener();
        synchronized (this.myDataGroupListener)
        {
            myDataGroupsContainer = (nDataGroupsContainer)this.parseName(this.mySession.getDataGroups(myDataGroupListener)); 
            myDataGroupListener.setContainer(myDataGroupsContainer);
            defaultGroup=new nDataGroupNode(this.mySession.getDefaultDataGroup(), myDataGroupsContainer);

        }   
        
        
    }
    
    private void loadChannels() throws Exception
    {
        // A scheduler manager is created only when scheduling is enabled and the server is not
        // embedded; a security rejection leaves it null.
        if (nRuntime.sEnableScheduling)
        {
            if (!isEmbedded)
            {

                try
                {
                    myManager = new nSchedulerManager(this);
                }
                catch (nSecurityException e)
                {
                    myManager = null;
                }
            }
        }
        // myBaseRealm is fetched here, so getACLs works only after this step.
        myBaseRealm = mySession.getRealmStats(myName);

        // See if there are any leafnodes to create at this point
        nSecureChannel chan;
        Vector stats = mySession.getChannelStats();
        if (stats == null)
        {
            return;
        }
        for (int i = 0; i < stats.size(); i++)
        {
            chan = (nSecureChannel) stats.elementAt(i);
            // All realm channels/queues should be added here

            try
            {
                // Each channel or queue is parsed into the tree and indexed by unique id; a
                // failure is logged and the loop moves on to the next one.
                nNode node = this.parseName(chan.getName(), chan, true);
                if (node != null)
                {
                    myLeafNodeIndex.add(new nPkgLeafNodeIndex(chan.getAttributes().getUniqueId(), (nLeafNode) node));
                }
            }
            catch (Exception e)
            {
                // Log and continue with the next channel
                nConstants.logger.fatal(e);
            }
        }

        // Join and durable fetches run only after every leaf node has been indexed.
        getJoins.execute();
        getDurables.execute();
    }

    protected boolean isMemberOfRealmList(String realm)
    {
        // Compares names ignoring case against the realms already linked.
        for (int i = 0; i < myRealmNodes.size(); i++)
        {
            if (((nRealmNode) myRealmNodes.elementAt(i)).getName().equalsIgnoreCase(realm))
            {
                return true;
            }
        }
        return false;
    }

    protected void updateRealms()
    {
        // Adds new realms before pruning stale link nodes and realm nodes, then recounts. A
        // failure is logged, with a short message when the session is not connected.
        if (mySession != null) {
            try {
                final Vector stats = mySession.getRealmStats();
                if (stats == null) {
                    return;
                }

                addRealmNodes(stats);
                removeUnusedLinkNodes(stats);
                removeUnusedRealmNodes(stats);
            } catch (Exception e) {
                if (e instanceof nSessionNotConnectedException) {
                    nConstants.logger.error("updateRealms failed - " + e);
                } else {
                    nConstants.logger.error(e);
                }
            }
            this.myNoOfRealms = myRealmNodes.size() + 1;
        }
    }

    private void removeUnusedLinkNodes(final Vector stats) throws nBaseAdminException
    {
        // Make sure that no nLinkNode corresponds to a realm that no longer exists
        final Vector badRealms = new Vector(); 
        // Stale link nodes are collected first and removed afterwards, so myLinkNodes does not
        // change while it is being scanned. Link nodes that point back at this realm are always
        // kept.
        for (int i = 0; i < myLinkNodes.size(); i++)
        {
            final nLinkNode linkNode = (nLinkNode) myLinkNodes.elementAt(i);
           
            if (!linkNode.getRealmNode().getName().equalsIgnoreCase(getName()))
            {
                boolean found = false;
                for (int j = 0; j < stats.size(); j++)
                {
                    if (((nSecureRealm) stats.elementAt(j)).getName().equalsIgnoreCase(linkNode.getRealmNode().myRealm.getName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    badRealms.add(linkNode);
                }
            }
        }
        for (final Object badRealm : badRealms)
        {
            final nLinkNode linkNode = (nLinkNode)badRealm;
            this.myLinkNodes.remove(linkNode);
            this.delNode(linkNode);
            triggerUpdates(linkNode, false);
        }
    }

    private void removeUnusedRealmNodes(final Vector stats) throws Exception
    {
        // Need to make sure that no nRealmNode object exists without
        // a corresponding nSecureRealm in the stats vector
        final Vector badRealms = new Vector();
        // Realm nodes with no matching entry in stats are collected for removal; this realm itself
        // is never a candidate.
        for (int realmsIndex = 0; realmsIndex < myRealmNodes.size(); realmsIndex++)
        {
            nRealmNode realmNode = (nRealmNode) myRealmNodes.elementAt(realmsIndex);
            if (realmNode.getName().equalsIgnoreCase(getName()))
            {
                continue;
            }

            boolean found = false;
            Enumeration en = stats.elements();
            while (en.hasMoreElements())
            {
                nSecureRealm tmpStats = (nSecureRealm) en.nextElement();
                if (tmpStats.getName().equalsIgnoreCase(realmNode.getName()))
                {            	
                    found = true;
                    break;
                }
            }   			
            if (!found)
            {            	
                badRealms.add(realmNode);
            }
        }
        for (final Object badRealm : badRealms)
        {
            final nRealmNode realmNode = (nRealmNode) badRealm;
            myRealmNodes.remove(realmNode);
            // A realm node still present in myRealmLists belongs to another part of the tree, so
            // it is only unlinked here. Otherwise it is also removed from the tree, emptied and
            // closed.
            if (myRealmLists.find(realmNode) == null) { // not used elsewhere
                removeRealm(realmNode.getName(), this);
                realmNode.myNodes.removeAllElements();
                realmNode.close();
            }
            triggerUpdates(realmNode, false);
        }
    }

    private void addRealmNodes(Vector stats) throws Exception
    {
        // Like loadRealms, except that a root realm whose thread already runs is not added to
        // waitingOnRealms, and newly linked nodes are announced to observers.
        for (int i = 0; i < stats.size(); i++)
        {
            final nSecureRealm realm = (nSecureRealm) stats.elementAt(i);

            final String realmName=realm.getName();
            if (!realmName.equalsIgnoreCase(getName()) && !isMemberOfRealmList(realmName))
            {
                if (realm.getMountPoint() != null && !realm.getMountPoint().equalsIgnoreCase("/"))
                {                                                         
                    //                    
                    // One thread per realm
                    //  
                    this.realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));	    
                }
                else
                {
                    nRealmNode realmNode = nNodeUtilities.findRealmNode(realm.getName());
                    if (realmNode == null)
                    {
                        if (myRealmString.find(realm) == null)
                        {
                            myRealmString.add(realm);
                            this.realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                        }
                    }
                    else
                    {
                        // get may leak exception
                        try {
                            if (myRealmNodes.get(realmNode) == null) {
                                myRealmNodes.add(realmNode);
                                triggerUpdates(realmNode, false);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }



    public void createPkgThreadUpdate(nSecureRealm realm)
    {
        // Starts a creation thread for the given realm with this node's credentials and tracks it,
        // so doClose waits for it.
        this.realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
    }

    public nDataGroupNode getDefaultDataGroup() {       
        return this.defaultGroup;
    }
    
    public nDataGroupListener getDataGroupListener(){      
        // Returns the session's group listener, not the myDataGroupListener built by
        // loadDataGroups.
        return this.mySession.getGroupListener();
    }   

    // Recursive private methods
    private void searchNodes(final Enumeration nodes) throws nUnsupportedRemoveException, nNodeException
    {
        // Every removable child is removed with recurse set, so whole subtrees are deleted from
        // the bottom up.
        while (nodes.hasMoreElements())
        {
            final Object node = nodes.nextElement();
            if (node instanceof nRemovable)
            {
                ((nRemovable) node).remove(true);
            }
        }
    }

    private void closeRemoteSessions(final Enumeration nodes)
    {
        while (nodes.hasMoreElements())
        {
            final Object node = nodes.nextElement();
            // A child realm node is closed and then its children are visited; plain containers are
            // only searched.
            if (node instanceof nRealmNode)
            {
                ((nRealmNode) node).close();
                closeRemoteSessions(((nRealmNode)node).getNodes());
            }
            else if (node instanceof nContainer)
            {
                // Check below
                closeRemoteSessions(((nContainer)node).getNodes());
            }
        }
    }

    private nLeafNode registerChannel(nRealmNode localRealm, nChannel chan) throws nNodeException, nBaseAdminException, nBaseClientException
    {    
        nLeafNode node = null;
        // A channel created through another session belongs to a linked realm: the link node whose
        // realm has the same server name supplies the realm used, and the last match wins.
        if (chan.getSession() != localRealm.mySession)
        {        	
            int sz = myLinkNodes.size();
            for (int i = 0; i < sz; i++)
            {
                nRealmNode rn = ((nLinkNode) myLinkNodes.elementAt(i)).getRealmNode();
                if (rn.mySession.getServerRealmName().equalsIgnoreCase(chan.getSession().getServerRealmName()))
                {
                    localRealm = rn;
                }
            }
        }

        // The channel's stats are fetched by name and only an exact name match is used. An already
        // indexed node is returned; otherwise a new node is parsed and indexed, and an indexing
        // failure is only logged.
        Vector stats = localRealm.mySession.getChannelStats(chan.getName());
        for (int i = 0; i < stats.size(); i++)
        {
            final nSecureChannel cstat = (nSecureChannel) stats.elementAt(i);
            if (cstat.getName().equals(chan.getName()))
            {
                nPkgLeafNodeIndex leaf = (nPkgLeafNodeIndex) localRealm.myLeafNodeIndex.find(cstat.getAttributes().getUniqueId());
                if (leaf == null)
                {
                    node = (nLeafNode) localRealm.parseName(cstat.getName(), cstat);
                    try
                    {
                        localRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(cstat.getAttributes().getUniqueId(), node));
                    }
                    catch (Exception e)
                    {
                        nConstants.logger.fatal(e);
                    }
                }
                else
                {
                    node = leaf.myNode;
                }
            }
        }
        return node;
    }

    private nLeafNode registerQueue(nRealmNode localRealm, nQueue queue) throws Exception, nNodeException, nBaseClientException
    {
        nLeafNode node = null;
        if (queue.getSession() != localRealm.mySession)
        {
            // A queue on another session is resolved through the static registry by server realm
            // name; an unknown realm is an error.
            localRealm = (nRealmNode) myRealmLists.find(queue.getSession().getServerRealmName());
            if (localRealm == null)
            {
                throw new Exception("Unable to locate redirected realm");
            }
        }
        Vector stats = localRealm.mySession.getChannelStats(queue.getName());
        for (int i = 0; i < stats.size(); i++)
        {
            final nSecureChannel cstat = (nSecureChannel) stats.elementAt(i);
            if (cstat.getName().equals(queue.getName()))
            {
                // Returns the already indexed node when one exists; otherwise it parses and
                // indexes a new node. null is returned when no stats entry has the exact name.
                if (localRealm.myLeafNodeIndex.find(cstat.getAttributes().getUniqueId()) == null)
                {
                    node = (nLeafNode) localRealm.parseName(cstat.getName(), cstat);
                    localRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(cstat.getAttributes().getUniqueId(), node));
                    return node;
                }
                return ((nPkgLeafNodeIndex) localRealm.myLeafNodeIndex.find(cstat.getAttributes().getUniqueId())).myNode;
            }
        }
        return node;
    }

    
    private void scanChildren(final Enumeration nodes, long timeout) throws Exception
    {
        while (nodes.hasMoreElements())
        {
            final Object node = nodes.nextElement();
            // Realm nodes and the realms behind link nodes each wait for their own entire
            // namespace with the same timeout; plain containers are searched below.
            if (node instanceof nRealmNode)
            {
                ((nRealmNode) node).waitForEntireNameSpace(timeout);
            }
            else if (node instanceof nLinkNode)
            {
                ((nLinkNode) node).getRealmNode().waitForEntireNameSpace(timeout);
            }
            else if (node instanceof nContainer)
            {
                // Check below
                scanChildren(((nContainer)node).getNodes(), timeout);
            }
        }
    }

  
    private void removeRealm(String realm, nContainer node) throws Exception
    {
        // Removes only the first match. A realm node is deleted from its parent and deregistered
        // from both static registries; a link node is only deleted from its parent.
        Enumeration en = node.getNodes();
        while (en.hasMoreElements())
    	{
    	    final nNode inner = (nNode) en.nextElement();
            if (inner instanceof nRealmNode)
    	    {
                final nRealmNode realmNode = (nRealmNode) inner;
                if (realmNode.getName().equalsIgnoreCase(realm))
    		{
    		    ((nContainer) realmNode.myParent).delNode(realmNode);
    		    myRealmLists.remove(realmNode);
    		    myRealmString.remove(realmNode.myRealm.getName());
    		    return;
    		}
    	    }
            else if (inner instanceof nLinkNode)
    	    {    		
                final nLinkNode linkNode = (nLinkNode) inner;
                if (linkNode.getName().equalsIgnoreCase(realm))
    		{
                    ((nContainer) linkNode.myParent).delNode(linkNode);
    		    return;
    		}
    	    }
    	    else if (inner instanceof nContainer)
    	    {
                removeRealm(realm, (nContainer) inner);
    	    }
    	}    	   
    }
    
    @Override 
    protected String getInternalName(){
        // Prefers the server realm name, and then a mount point longer than one character. For
        // example, "/sub" replaces the name, while the root mount "/" is ignored.
        String name= this.myName;
        if (this.myRealm!=null)
        {
            name = myRealm.getName();
            if (this.myRealm.getMountPoint() != null && this.myRealm.getMountPoint().length() > 1 ){
                name=this.myRealm.getMountPoint();
            }
        }
        return name;
    }      

   
    public nDataGroupsContainer getDataGroups(){
        
        return this.myDataGroupsContainer;
    }

    public void onMessage(nConsumeEvent arg0)
    {
    }

    protected void addClusterRealm(final nRealm realm, nAdminSession session, String sroName, String sroPassword) throws nSecurityException, nNameSpaceConflictException, nRequestTimedOutException, nSessionPausedException, nRealmUnreachableException, nIllegalArgumentException, nSessionNotConnectedException, nRealmNotFoundException, nUnexpectedResponseException, nRealmAlreadyBoundException{
        // Passes the realm, the cluster session and the given credentials straight to this node's
        // session.
        mySession.addRealm(realm, session, sroName, sroPassword);
    }	


    public nNode findDatagroup(final String groupString)
    {
        // parse the absolute path string
        final nDataGroupsContainer dgcontainer= getDatagroupContainer();
        // Delegates the path lookup to the data group container; an illegal path is logged and
        // null is returned.
        nNode retVal=null;
        try
        {
            retVal=dgcontainer.findNode(groupString);
        }
        catch (nAdminIllegalArgumentException e)
        {
            nConstants.logger.fatal(e);
        }        
        return retVal;
    }

    public nSecurityGroupManager getSecurityGroupManager()
    {  
        // Created on first request when create did not manage to build one.
        if (this.securityGroupManager == null)
        {
            this.securityGroupManager = new nSecurityGroupManager(this);
        }
        return this.securityGroupManager;
    }

    protected void removeLocalGroupReferences(final String[] groups)
    {               
        // For each group name, an entry with an empty permission set is used as a key to remove
        // that group from every leaf node's ACL and from the realm's ACL. Observers are told each
        // time. Errors for one node or group are swallowed, so the rest are still processed.
        for (final String group : groups)
        {
            try
            {
                final nSecurityGroup nsgroup = new nSecurityGroup(group);
                final nACLEntry entry = this.createACLEntry(nsgroup, new BitSet(0));
                nACL acls; 
                synchronized (myLeafNodeIndex)
                {
                    final int sz = myLeafNodeIndex.size();
                    for (int i = 0; i < sz; i++)
                    {
                        try
                        {
                            final nPkgLeafNodeIndex index = (nPkgLeafNodeIndex) myLeafNodeIndex.elementAt(i);
                            acls = index.myNode.getACLs();
                            synchronized (acls)
                            {
                                acls.remove(entry);
                                acls.sendToObservers(entry);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                try
                {
                    // The realm's ACL is also notified as a monitor, waking any thread waiting on
                    // it.
                    synchronized (myACLs)
                    {
                        myACLs.remove(entry);
                        myACLs.notify();
                        myACLs.notifyObservers(entry);
                    }
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {         
            }
        }
       
    }

    public nRemoteInterestManager getRemoteInterestManager(){
        return myRemoteInterestManager;
    }
    
    public nZoneManager getZoneManager(){
        return myZoneManager;
    }
            
    private static String resolveHost(String server){
        String host_address =null;      
        int len=server.split(":").length;
        String portNumber="9000";
        if (len >2)
            portNumber=server.split(":")[len-1].replaceAll("/", "");
        try{
            int MarkerA= server.indexOf(":");
            int MarkerB= server.lastIndexOf(":");
            String hostName;
            if (MarkerB == -1 || MarkerB==MarkerA)
                hostName=server.substring(MarkerA + 3,server.length());
            else
                hostName=server.substring(MarkerA + 3,MarkerB);
            InetAddress addr =  InetAddress.getByName(hostName);
            String hostNameResolved = addr.getHostName();
            String[] parts = hostNameResolved.split("\\.");
            String hn = parts[0];
            if (parts.length > 2 && !hn.matches("\\d+"))
                host_address = hn+":"+portNumber;
            else
                host_address = hostName+":"+portNumber;             
        }
        catch (Exception e) {
            nConstants.logger.info("Realm close failed - " + e);
        }           
        return host_address;
    }

    public NirvanaRealm exportConfiguration(ImportExportParametersBuilder builder) throws DatatypeConfigurationException, nBaseClientException, nBaseAdminException { 
        // Export and import are delegated to helper objects built around this node and the given
        // builder.
        nRealmXMLExport xmlExport = new nRealmXMLExport(this, builder);
        return xmlExport.doExport();
    }


    public void importConfiguration(NirvanaRealm xmlRealmConfig,  ImportExportParametersBuilder builder) throws nSchedulerParseException, nBaseAdminException, nBaseClientException {
        final nRealmXMLImport xmlImport = new nRealmXMLImport(this, builder, xmlRealmConfig);
        xmlImport.doImport();
    }
} // nRealmNode
