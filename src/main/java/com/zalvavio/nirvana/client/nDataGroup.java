/*
 * Client-side model of one data group: it keeps, by name, the streams it holds directly, its snoop
 * streams, its nested groups and its publisher subjects, each map guarded by synchronizing on the
 * map itself. Adding streams or groups, removing them and changing publishers each check the
 * read-only and closed flags, then send an nDataGroupAdmin request through the shared
 * nDataGroupManager; local maps change only after that call returns normally. Removing streams or
 * groups only sends the request, while removeFromList and removeFromSnoopList change the local
 * maps and tell the listener. Construction from a base group builds the whole tree, reusing nested
 * groups the manager already knows by ID. Once close() runs, most accessors throw
 * nDataGroupDeletedException.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class nDataGroup extends nDataStream
{
    private final nConflationAttributes myConflation;
    /**
     * Key under which constructors register nested groups in the manager's known-group cache.
     */
    private final long myID;
    /**
     * Streams held directly by this group, keyed by stream name in insertion order; size, contains
     * and populate read it.
     */
    private final LinkedHashMap<String, nDataStream> myStreams;
    /**
     * Kept apart from myStreams: size, populate and contains(String) do not look at snoop streams.
     */
    private final LinkedHashMap<String, nDataStream> mySnoopStreams;
    /**
     * Direct child groups by name; size, contains and containsSnoop recurse into each one while
     * holding this map's lock.
     */
    private final LinkedHashMap<String, nDataGroup> myGroups;
    /**
     * Subject is stored as both key and value, so the map works as an ordered set of subjects.
     */
    private final LinkedHashMap<String, String> myPublishers;
    private final boolean isMulticastEnabled;
    private final int myPriority;
    private final nDataGroupManager myDataGroupManager;
    /**
     * Volatile so the field can be read without a lock by addListener and the removeFromList
     * callbacks on any thread.
     */
    private volatile nDataGroupListener myListener;
    /**
     * Set true by addToGroup when this group is inserted into another group's myGroups; nothing
     * here sets it back.
     */
    private volatile boolean isNested;
    /**
     * Set only by close() and tested at the start of most public methods.
     */
    private boolean closed;
    /**
     * Only setReadOnly changes this, and only to true.
     */
    private boolean isReadOnly;
    
    public void add(nDataStream newStream) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(newStream instanceof nDataGroup)
        {
            add((nDataGroup)newStream); // groups are handled by the nDataGroup overload
        }
        else
        {
            if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
            if(closed) throw new nDataGroupDeletedException();
            // The request must succeed before the stream is recorded; if addStream throws,
            // myStreams is left as it was.
            addStream(myName, newStream, false);
            addToStream(newStream);
        }
    }
    
    public void addSnoop(nDataStream newStream) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(newStream instanceof nDataGroup)
        {
            throw new IllegalArgumentException("DataGroup.addSnoop-"+newStream);
        }
        else
        {
            // Unlike the other mutators, a read-only group rejects a snoop add with
            // nSecurityException, not nDataGroupIsReadOnlyException.
            if(this.isReadOnly) throw new nSecurityException("Cannot add a snoop stream to a read-only DataGroup");
            if(closed) throw new nDataGroupDeletedException();
            addStream(myName, newStream, true);
            addToSnoopStream(newStream);
        }
    }
    
    public void add(nDataStream[] newStream) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        
        // addStream rejects the whole array with IllegalArgumentException if any element is a
        // group, before anything is sent; an empty array still sends a request with no names.
        addStream(myName, newStream);
        addToStream(newStream);
    }
    
    public void add(nDataGroup newStream) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        
        addGroup(myName, newStream);
        addToGroup(newStream);
    }
    
    public void remove(nDataStream streamToRemove) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        
        // Only the stream's name is sent, and myStreams is not touched here; the local entry goes
        // away only through removeFromList.
        delStream(myName, streamToRemove.getName(), false);
    }
    
    public void removeSnoop(nDataStream streamToRemove) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        
        delStream(myName, streamToRemove.getName(), true);
    }
    
    
    public void remove( nDataGroup newStream ) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nDataGroupDeletedException, nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        
        // Sends the child's name only; myGroups keeps the entry until removeFromList(nDataGroup)
        // runs.
        delGroup(myName, newStream.getName());
    }

    /**
     * Returns the number of streams in this group, including those of all nested groups.
     */
    public int size() throws nDataGroupDeletedException
    {
        // Counts only plain streams: a nested group adds its own recursive count but not itself,
        // and snoop streams are not counted. Example: two direct streams plus one child holding
        // three streams gives 2 + 3 = 5.
        int toReturn = 0;
        synchronized (myGroups)
        {
            for (nDataGroup d : myGroups.values())
            {
                toReturn += d.size();
            }
        }
        synchronized (myStreams)
        {
            toReturn += myStreams.size();
        }
        return toReturn;
    }

    public boolean isNested()
    {
        return isNested;
    }

    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public nConflationAttributes getConflationAttributes()
    {
        return myConflation;
    }

    public boolean isMulticastEnabled()
    {
        return isMulticastEnabled;
    }

    public int getPriority()
    {
        return myPriority;
    }

    public void addPublisher(String subject) throws nBaseClientException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (closed)
            throw new nDataGroupDeletedException();
        // Any '@' anywhere passes, so "a@b" is accepted and "ab" is rejected before any request is
        // sent.
        if (subject.indexOf('@') == -1)
            throw new nIllegalArgumentException("The subject must be of form user@host");

        // The local set is updated only after the server call returns, so a failed request leaves
        // myPublishers unchanged.
        addPublisher(myName, subject);
        synchronized (myPublishers)
        {
            myPublishers.put(subject, subject);
        }
    }

    public void removePublisher(String subject) throws Exception
    {
        if(this.isReadOnly) throw new nDataGroupIsReadOnlyException();
        if(closed) throw new nDataGroupDeletedException();
        if(subject.indexOf('@')==-1) throw new nIllegalArgumentException("The subject must be of form user@host");

        // As in addPublisher, the local entry is removed only if the server call does not throw.
        delPublisher(myName, subject);
        
        synchronized(myPublishers)
        {
            myPublishers.remove(subject);
        }
    }

    /**
     * @see nDataGroupListener
     */
    public void addListener(nDataGroupListener listener) throws nDataGroupDeletedException
    {
        if(isClosed()) throw new nDataGroupDeletedException();
        // Setting the same listener again is a no-op. Replacing one non-null listener with another
        // only swaps the field; the server is told only when going from none to some or from some
        // to none.
        nDataGroupListener old = myListener;
        if(listener == old)
        {
            return;
        }
        else
        {
            // The field is set before the request, and any failure other than
            // nDataGroupDeletedException is caught and ignored, so the new listener stays in place
            // even if the request failed.
            myListener=listener;
            
            if(old == null || listener == null) // Add/delete
            {
                try
                {
                    //don't add it to the server listener list if this is a read-only group
                    if(!this.isReadOnly())
                    {  
                        myDataGroupManager.sendServerAddDataGroupListener(this, listener);
                    }
                    else
                    {
                        // A read-only group uses the default admin request, with the flag true
                        // when a listener is being added and false when it is cleared.
                        addDefaultGroupListener(listener, listener!=null);
                    }
                }
                catch (nDataGroupDeletedException ex1)
                {
                    throw ex1;
                }
                catch (Exception ex) {}
                    
            }
        }
    }
    
    private void addDefaultGroupListener(nDataGroupListener newDataGroupListner, boolean addRemoveFlag) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nDataGroupDeletedException
    {
        // Any reply other than nDataGroupAdmin is ignored silently; on success the listener is set
        // again through setListener, which throws if the group was closed meanwhile.
        nDataGroupAdmin aNDataGroupAdmin = new nDataGroupAdmin(3, addRemoveFlag);
        nEvent response = myDataGroupManager.writeEvent(aNDataGroupAdmin);
        if (response instanceof nDataGroupAdmin)
        {
            setListener(newDataGroupListner);
            return;
        }
    }

    protected void setListener(nDataGroupListener l) throws nDataGroupDeletedException
    {
        if(isClosed()) throw new nDataGroupDeletedException();
        myListener = l;
    }
    
    protected nDataGroupListener getListener()
    {
        return myListener;
    }

    public String getName()
    {
        return myName;
    }

    public nRegisteredEvent createRegisteredEvent() throws nIllegalStateException
    {
        if(myConflation != null ) 
        {
            final int action = myConflation .getAction();
            // action 0 drops conflated events
            if(action == 0)
            {
                throw new nIllegalStateException("Registered events are not valid on data groups with a conflation attribute of dropped events");
            }
        }
      // Reached when there is no conflation or its action is anything other than 0.
      return new nRegisteredEvent(this,myDataGroupManager);
    }
    
    /**
     * Returns a sub group. The sub group must exist as a group, not a stream
     * 
     * @param name 
     * @return the named sub group or null if it does not exist
     * @throws nDataGroupDeletedException
     */
    public nDataGroup getGroup(String name) throws nDataGroupDeletedException
    {
        if(closed) throw new nDataGroupDeletedException();
        synchronized (myGroups)
        {
            return myGroups.get(name);
        }
    }
    
    public int getGroupCount() throws nDataGroupDeletedException
    {
        if(closed) throw new nDataGroupDeletedException();
        synchronized (myGroups)
        {
            return myGroups.values().size();
        }
    }

    public Iterator<nDataGroup> getGroups()
            throws nDataGroupDeletedException
    {
        if(closed) throw new nDataGroupDeletedException();
        final List<nDataGroup> l;
        synchronized (myGroups)
        {
            // The copy is taken under the lock, so the returned iterator can be used without the
            // lock and does not see later changes.
            l = new ArrayList<nDataGroup>(myGroups.values());
        }
        return l.iterator();
    }
    
    public Enumeration<nDataGroup> getGroupsEnumeration()
            throws nDataGroupDeletedException
    {
        // The closed check happens once, when the enumeration is created; it then walks a fixed
        // snapshot.
        final Iterator<nDataGroup> it = getGroups();
        return new Enumeration<nDataGroup>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public nDataGroup nextElement()
            {
                return it.next();
            }
                
        };
    }

    /**
     * Appends only direct streams and direct groups to the caller's collections, with no recursion
     * and no snoop streams; the two copies are taken under separate locks, so they are not one
     * atomic snapshot.
     */
    void populate(Collection<nDataStream> streams, Collection<nDataGroup> groups)
    {
        synchronized (myStreams)
        {
        streams.addAll(myStreams.values());
        }
        synchronized (myGroups)
        {
        groups.addAll(myGroups.values());
        }
    }
    
    /**
     * Returns a stream held directly by this group
     * 
     * @param name 
     * @return the named stream or null if it does not exist
     * @throws nDataGroupDeletedException
     */
    public nDataStream getStream(String name)
    	    throws nDataGroupDeletedException
   	{
    	if(closed) throw new nDataGroupDeletedException();
    	
    	synchronized(myStreams)
    	{
    		// Only direct streams are searched; a stream inside a nested group returns null here.
    		return myStreams.get(name);
    	}
   	}
    
    public nDataStream getSnoopStream(String name) throws nDataGroupDeletedException
    {
        if(closed) throw new nDataGroupDeletedException();
        
        synchronized(mySnoopStreams)
        {
            return mySnoopStreams.get(name);
        }
    }
    
    /**
     * Returns true if this group directly contains a group of the same name
     * 
     * @param aStream
     * @return true if it contains it
     * @throws nDataGroupDeletedException
     */
    public boolean contains(nDataGroup aStream) throws nDataGroupDeletedException
    {
        if(isClosed()) throw new nDataGroupDeletedException();
        synchronized(myGroups)
        {
            // Matches by name only and does not search deeper than the direct children.
            return myGroups.containsKey( aStream.getName());
        }
    }
    
    /**
     * Returns true if this group contains this stream, at any level in the whole sub tree
     * 
     * @param aStream
     * @return true if it contains it
     * @throws nDataGroupDeletedException
     */
    public boolean contains(nDataStream aStream) throws nDataGroupDeletedException
    {
        // Matches by name, so any stream object with the same name counts as contained.
        return contains(aStream.getName());
    }
    
    public boolean containsSnoop(nDataStream aStream) throws nDataGroupDeletedException
    {
        return containsSnoop(aStream.getName());
    }
    
    /**
     * Returns true if this group contains this stream, at any level in the whole sub tree
     * 
     * @param name
     * @return true if it contains it
     * @throws nDataGroupDeletedException
     */
    public boolean contains(String name) throws nDataGroupDeletedException
    {
        if(isClosed()) throw new nDataGroupDeletedException();
        synchronized(myGroups)
        {
            // Children are searched first, depth-first, then this group's own streams. Example:
            // with child C holding stream "s", contains("s") on the parent returns true from C
            // before myStreams is checked.
            for(nDataGroup s : myGroups.values())
            {
                if(s.contains(name)) return true;
            }
        }
        synchronized(myStreams)
        {
            return myStreams.containsKey(name);
        }
    }
    
    public boolean containsSnoop(String name) throws nDataGroupDeletedException
    {
        if(isClosed()) throw new nDataGroupDeletedException();
        synchronized(myGroups)
        {
            for(nDataGroup s : myGroups.values())
            {
                // Same search as contains(String), but each level checks its snoop map instead of
                // myStreams.
                if(s.containsSnoop(name)) return true;
            }
        }
        synchronized(mySnoopStreams)
        {
            return mySnoopStreams.containsKey(name);
        }
    }
    /**
     * Returns an iterator over all streams and groups in this sub tree
     * 
     * @return An iterator over all streams and groups
     * @throws nDataGroupDeletedException
     */
    public Iterator<nDataStream> getStreams() throws nDataGroupDeletedException
    {
    	if(closed) throw new nDataGroupDeletedException();
    	
    	return new nDataGroupIterator(this);
    }

    /**
     * Returns an Enumeration over all streams and groups in this sub tree
     * 
     * @return An enumeration over all streams and groups
     * @throws nDataGroupDeletedException
     */
    public Enumeration<nDataStream> getStreamsEnumeration() throws nDataGroupDeletedException
    {
        // The closed check runs once through getStreams; the enumeration just delegates to that
        // iterator.
        final Iterator<nDataStream> it = getStreams();
        return new Enumeration<nDataStream>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public nDataStream nextElement()
            {
                return it.next();
            }
                
        };
    }

    public Iterator<String> getPublishers() throws nDataGroupDeletedException
    {
    	if(closed) throw new nDataGroupDeletedException();
    	final List<String> l;
    	synchronized(myPublishers)
    	{
    	    // Snapshot copy, as in getGroups, so callers iterate without holding the lock.
    	    l = new ArrayList<String>(myPublishers.values());
    	}
    	return l.iterator();
    }

    public Enumeration<String> getPublishersEnumeration() throws nDataGroupDeletedException
    {
        final Iterator<String> it = getPublishers();
        return new Enumeration<String>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public String nextElement()
            {
                return it.next();
            }
                
        };
    }

    public long getID()
    {
        return myID;
    }
    
    public nDataGroup[] getGroupsContaining()
    {
        // A closed group gives an empty array instead of throwing.
        if (isClosed())
            return new nDataGroup[0];
        return myDataGroupManager.getGroupsContaining(this);
    }

    protected nDataGroup(com.zalvavio.nirvana.base.nDataGroup group, nDataGroupManager manager, nConflationAttributes conflation, boolean isMulticastEnabled, int priority)
    {
        // The given conflation, multicast flag and priority are passed on to initStreams, so every
        // nested group built from here gets the parent's values.
        this(group.getName(), group.getID(), manager, conflation, isMulticastEnabled, priority);
        initStreams(group, conflation, isMulticastEnabled, priority);
    }
    
    private void addStream(final String dataGroupName, final nDataStream aNewStream, boolean addAsSnoop) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        // A one-name array lets the single-stream and array forms send the same request type; only
        // this form sets the snoop flag.
        final String[] names = {aNewStream.getName()};
        nDataGroupAdmin aNDataGroupAdmin = new nDataGroupAdmin(10, dataGroupName, names);
        aNDataGroupAdmin.setSnoopStream(addAsSnoop);
        writeDataGroupAdminEvent(aNDataGroupAdmin, "addStream : ");
    }
    
    private void addStream(final String dataGroupName, final nDataStream[] newStreams) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        final String[] names = new String[newStreams.length];
        for(int i=0;i<names.length;i++) {
        	if(newStreams[i] instanceof nDataGroup){
        		// The message carries the index of the offending element, e.g.
        		// "DataGroup.addStream-2-..." for the third entry.
        		throw new IllegalArgumentException("DataGroup.addStream-" + i + "-" + newStreams[i]);
        	}
            names[i] = newStreams[i].getName();
        }
        nDataGroupAdmin aNDataGroupAdmin = new nDataGroupAdmin(10, dataGroupName, names);
        writeDataGroupAdminEvent(aNDataGroupAdmin, "addStream : ");
    }
    
    private void delStream( String dataGroupName, final String streamName, boolean deleteSnoopStream ) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        nDataGroupAdmin aNDataGroupAdmin = new nDataGroupAdmin(11, dataGroupName, streamName);
        aNDataGroupAdmin.setSnoopStream(deleteSnoopStream);
        writeDataGroupAdminEvent(aNDataGroupAdmin,"delStream : ");
    }
    
    protected void addGroup(String name, nDataGroup toGet) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        // Only the child's name is sent; the child's local state is not checked or changed here.
        createAndWriteDataGroupAdminEvent(0, name, toGet.getName(), "addGroup : ");
    }

    private void delGroup(final String name, final String streamName) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(2, name, streamName, "delGroup : ");
    }
    
    protected void addPublisher(String name, String aSubject) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(21, name, aSubject, "addPublisher : ");
    }
    
    private void delPublisher(String name, String aSubject) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(23, name, aSubject, "delPublisher : ");
    }

    private void createAndWriteDataGroupAdminEvent(int type, String dataGroupName, String value, String message) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nUnexpectedResponseException, nRequestTimedOutException
    {
        nDataGroupAdmin aNDataGroupAdmin = new nDataGroupAdmin(type, dataGroupName, value);
        writeDataGroupAdminEvent(aNDataGroupAdmin, message);
    }
    
    
    
    private void writeDataGroupAdminEvent(nDataGroupAdmin aNDataGroupAdmin, String exceptionMessage) throws nSecurityException, nUnexpectedResponseException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        // The request succeeds only if the reply is itself an nDataGroupAdmin.
        nEvent response = myDataGroupManager.writeEvent(aNDataGroupAdmin);
        if (response instanceof nDataGroupAdmin)
            return;
        if (response instanceof nExceptionEvent)
        {
            nExceptionEvent ee = (nExceptionEvent) response;
            // The factory maps the exception ID to a client exception, but only its class name and
            // the event message are used; what is thrown is always nUnexpectedResponseException.
            nBaseClientException aNBaseClientException = nExceptionFactory.getException(ee.getExceptionId(),ee.getMessage());
            throw new nUnexpectedResponseException(aNBaseClientException.getClass().toString() +
                                                    ": " + ee.getMessage());
        }
        else
        {
            // The reply is passed to checkSecurityException first; if that returns, the caller's
            // prefix and the reply's class name form the message, e.g. "delStream : " followed by
            // the class name.
            nExceptionEventProcessor.checkSecurityException(response);
            String clazz = response.getClass().getName();
            throw new nUnexpectedResponseException(exceptionMessage + clazz);
        }
    }


    private nDataGroup(String name, long id, nDataGroupManager manager, boolean isMulticastEnabled, int priority, nConflationAttributes conflationAttr)
    {
        // Starts with empty maps, not closed, not read-only, not nested and with no listener.
        super(name, null);
        
        myID = id;
        myStreams = new LinkedHashMap<String, nDataStream>();
        mySnoopStreams = new LinkedHashMap<String,nDataStream>();
        myPublishers = new LinkedHashMap<String, String>();
        myGroups = new LinkedHashMap<String, nDataGroup>();
        this.isMulticastEnabled = isMulticastEnabled ;
        myPriority = priority;
        myConflation = conflationAttr;
        myDataGroupManager = manager;
    }

    protected nDataGroup(String name, long id, nDataGroupManager manager, nConflationAttributes conflationAttr, boolean isMulticastEnabled, int priority)
    {
        // Only reorders arguments for the private constructor.
        this(name, id, manager, isMulticastEnabled, priority, conflationAttr);
    }

    protected nDataGroup(com.zalvavio.nirvana.base.nDataGroup group, nDataGroupManager manager, boolean isMulticastEnabled, int priority)
    {
        // Conflation exists only when the base group's interval is above zero; otherwise
        // myConflation is null and the action block below is skipped.
        this(group.getName(), group.getID(), manager, isMulticastEnabled, priority, group.getConflationInterval() > 0 ? new nConflationAttributes(group.getConflationInterval()) : null);
        if (myConflation != null)
        {
            // action 1 merges events, action 0 drops them
            if (group.isMergeEvents())
            {
                try
                {
                    myConflation.setAction(1);
                }
                catch (nIllegalArgumentException e)
                {
                }
            }
            else
            {
                try
                {
                    myConflation.setAction(0);
                }
                catch (nIllegalArgumentException e)
                {
                }
            }
        }
        // Nested groups are then built with their own multicast flag and conflation taken from the
        // base data, but with this group's priority.
        initStreams(group, priority);
    }

    private void initStreams(com.zalvavio.nirvana.base.nDataGroup group, nConflationAttributes conflation, boolean isMulticastEnabled, int priority)
    {
        // Only myStreams is cleared; myGroups keeps its entries, and addToGroup skips names
        // already present.
        synchronized (myStreams)
        {
            myStreams.clear();
        }
        for (Iterator<com.zalvavio.nirvana.base.nDataStream> it = group.values(); it.hasNext();)
        {
            final com.zalvavio.nirvana.base.nDataStream ds = it.next();
            if (ds instanceof com.zalvavio.nirvana.base.nDataGroup)
            {
                // Reuses the instance the manager already knows for that ID, so a group found in
                // several places in the tree is one shared object.
                nDataGroup g = myDataGroupManager.getKnownDataGroup(((com.zalvavio.nirvana.base.nDataGroup) ds).getID());
                if (g == null)
                {
                    g = new nDataGroup((com.zalvavio.nirvana.base.nDataGroup) ds, myDataGroupManager, conflation,
                        isMulticastEnabled, priority);
                    // Building a new child runs its own initStreams first, so its whole subtree is
                    // in place before it is registered in the cache.
                    myDataGroupManager.putKnownDataGroup(g.getID(), g);
                }
                addToGroup(g);
            }
            else
            {
                // Plain streams are rebuilt as new client streams from the base stream's name and
                // subject.
                addToStream(new nDataStream(ds.getName(), ds.getSubject()));
            }

        }

    }

    /**
     * Package-private and callable again on an existing group; it clears myStreams but leaves
     * myGroups, snoop streams and publishers as they are.
     */
    void initStreams(com.zalvavio.nirvana.base.nDataGroup group, int priority)
    {
        synchronized (myStreams)
        {
            myStreams.clear();
        }
        for (Iterator<com.zalvavio.nirvana.base.nDataStream> it = group.values(); it.hasNext();)
        {
            final com.zalvavio.nirvana.base.nDataStream ds = it.next();
            if (ds instanceof com.zalvavio.nirvana.base.nDataGroup)
            {
                nDataGroup g = myDataGroupManager.getKnownDataGroup(((com.zalvavio.nirvana.base.nDataGroup) ds).getID());
                if (g == null)
                {
                    g = new nDataGroup(
                        (com.zalvavio.nirvana.base.nDataGroup) ds, myDataGroupManager,
                        ((com.zalvavio.nirvana.base.nDataGroup) ds).isEnableMulticast(), priority);
                    myDataGroupManager.putKnownDataGroup(g.getID(), g);
                }
                addToGroup(g);
            }
            else
            {
                addToStream(new nDataStream(ds.getName(), ds.getSubject()));
            }

        }

    }

    protected void close()
    {
        // Set before the maps are emptied; nested groups are emptied from this map but are not
        // closed themselves, and the listener is dropped without being notified.
        closed = true;
        synchronized(myStreams)
        {
            myStreams.clear();
        }
        synchronized(mySnoopStreams)
        {
            mySnoopStreams.clear();
        }
        synchronized (myPublishers)
        {
            myPublishers.clear();
        }
        synchronized (myGroups)
        {
            myGroups.clear();
        }
        myListener = null;
    }

    /**
     * Remove a group from the list
     * @param g
     */
    void removeFromList(nDataGroup g) 
    {
        synchronized (myGroups)
        {
            myGroups.remove(g.myName);
        }
        // The listener is read once into a local, so a concurrent close that nulls the field
        // cannot cause a NullPointerException between the check and the call.
        nDataGroupListener l = myListener;
        try
        {
            // The listener gets the recomputed size after removal; any exception from it or from
            // size() is ignored.
            if(l != null) l.removedGroup(this, g, size());
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * Remove a stream from the list
     * @param s
     */
    void removeFromList(nDataStream s, boolean isSnoop) 
    {
        synchronized(myStreams)
        {
            // Only myStreams is changed whatever isSnoop is; the flag is just passed on to the
            // listener.
            myStreams.remove(s.getName());
        }
        nDataGroupListener l = myListener;
        try
        {
            if(l != null) l.deletedStream(this, s, size(), isSnoop);
        }
        catch (Exception ex)
        {
            
        }
    }
    
    void removeFromSnoopList(nDataStream s)
    {
        synchronized(mySnoopStreams)
        {
            // Unlike removeFromList, this does not notify the listener.
            mySnoopStreams.remove(s.getName());
        }
    }
    
    void addToStream(nDataStream newStream) 
    {
    	if(newStream instanceof nDataGroup)
    		throw new IllegalArgumentException("DataGroup.addToStream-" + newStream);
    	synchronized(myStreams)
    	{
    	    // The first stream stored under a name is kept; later ones with the same name are
    	    // ignored.
    	    if(myStreams.containsKey(newStream.getName())) return;
    	    myStreams.put(newStream.getName(), newStream);
    	}
    }
    
    void addToSnoopStream(nDataStream newStream)
    {
        if(newStream instanceof nDataGroup)
            throw new IllegalArgumentException("DataGroup.addToSnoopSream-" + newStream);
        synchronized(mySnoopStreams)
        {
            // As in addToStream, a duplicate name is ignored and the first entry is kept.
            if(mySnoopStreams.containsKey(newStream.getName())) return;
            mySnoopStreams.put(newStream.getName(), newStream);
        }
    }
   
    private void addToStream(nDataStream[] newStreams)
    {
        for(nDataStream s : newStreams)
        {
            addToStream(s);
        }
    }
    
    void addToGroup (nDataGroup newStream) 
    {
        synchronized(myGroups)
        {
            // A duplicate name returns early, so isNested is set only on a group that is actually
            // inserted.
            if(myGroups.containsKey(newStream.getName())) return;
            myGroups.put(newStream.getName(), newStream);
            newStream.isNested = true;
        }
    }
    
    void setReadOnly()
    {
        this.isReadOnly = true;
    }

    public nSession getSession()
    {
        return myDataGroupManager.getSession();
    }

    protected nDataGroupListener getMyListener() 
    {
        return myListener;
    }

    protected void setMyListener(nDataGroupListener listener) 
    {
        this.myListener = listener;
    }
    
}
