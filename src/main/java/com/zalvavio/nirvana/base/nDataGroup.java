/*
 * Models a named group of data streams that can nest other groups, and keeps several views of its
 * membership: direct members, snoop members, the groups it belongs to, and a flattened list of the
 * plain streams reachable beneath it. Adding or deleting a member updates the flattened view here
 * and then walks up through every parent group, so each ancestor's flattened view stays in step,
 * while an ancestor check stops a group from being added under its own descendant. It also holds
 * per-group settings, an access list whose entries carry publisher and owner bits, a two-slot
 * snapshot event cache that can be gathered across parents, and connections that are told when
 * member streams are deleted. Two serialised forms exist: a structure form that writes only nested
 * groups, recursively, and a wire form that writes every direct and snoop member.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * Resource used to group mapped resources.
 */
public final class nDataGroup extends nDataStream implements fPrioritized
{

    /**
     * Aliases are only set in memory. This alias counter is used to build
     * the unique aliases
     */
    private static final transient AtomicLong sAliasCounter = new AtomicLong(0);

    /**
     * The in-memory alias of this data group
     */
    private final transient byte myAlias[] = fStringByteConverter
            .convert("g" + sAliasCounter.incrementAndGet());

    /**
     * Access control info
     */
    private fAclList myAcl;

    /**
     * Holds this group's unique ID once it is computed or read, and accumulates publish, subscribe
     * and connection counts; getStatus hands it out only when it reports a change or the caller
     * forces it.
     */
    private final nDataGroupStatus myStatus;

    /*
     * Array of local collection members
     */
    private final nDataStreamArray myLocalCollectionMap = new nDataStreamArray();

    /*
     * streams only are flattend
     */
    private final nDataStreamArray myFlatStreamOnlyMap = new nDataStreamArray();

    /*
     * Array of local snoop collection members
     */
    private final nDataStreamArray mySnoopMap = new nDataStreamArray();

    /*
     * Groups that this one belongs too
     */
    private final nDataStreamArray myParent = new nDataStreamArray();

    // Any user who has subscribed to this resource
    private final nConnectionArray myRegisteredListeners = new nConnectionArray(null, false);

    /*
     * Any users who require a notification is a child group is deleted
     */
    private final nConnectionArray myStreamDeletedListeners = new nConnectionArray(null, false);

    /**
     * True for the group named "*" or one built with the global flag; such a group keeps ID 0, and
     * both read methods put 0 back after reading an ID from the stream.
     */
    private boolean isGlobal;

    /**
     * This flag, mergeEvents, deleteExpiredEvents and isHidden are packed into the low four bits
     * of the serialised flag value as 2, 1, 4 and 8 respectively.
     */
    private boolean enableMulticast;

    private boolean mergeEvents;

    /*
     * When set to true - expired events, if found, will be deleted
     */
    private boolean deleteExpiredEvents;

    private boolean isHidden;

    /*
     * Conflation period
     */
    private long myConflationInterval;

    /*
     * Unique id
     */
    private long myID;

    /*
     * cached conflation states
     */
    private nPublished mySnapshotEvents[];

    /*
     * conflation engine
     */
    private nConflation myFanoutObject;

    /*
     * This is a multicast state listener, which handles
     * registering/deregistering of clients
     */
    private nMulticastStateListener myStateListener;

    /**
     * Serialised in the flag value shifted left by four bits; readers keep only four bits, so a
     * value read back falls in 0 to 15.
     */
    private int myPriority;

    /**
     * Indexes into the snapshot event cache
     */
    public static final int sConflation = 0;
    public static final int sSnapshot = 1;

    /**
     * Privilege bits stored in an ACL entry's privilege value; an entry holding both has value 3,
     * and contains tests each bit with a bitwise AND.
     */
    private static final long sPublishPrivilege = 1;
    private static final long sOwnerPrivilege = 2;

    /**
     * Creates a new data group resource
     */
    public nDataGroup()
    {
        // The no-argument form leaves the member arrays unnamed, the ID at -1 and priority 0; both
        // read methods use it to build nested groups before filling them from the stream.
        myAcl = new fAclList();
        myStatus = new nDataGroupStatus(this);
        myConflationInterval = 0;

        myID = -1;
        isGlobal = false;
        myPriority = 0;
    }

    /**
     * Creates a new data group resource
     * 
     * @param aGlobalFlag true if this is the global data group, false otherwise
     */
    public nDataGroup(boolean aGlobalFlag)
    {
        this();
        // Member arrays are named after the group; this form has no group name, so "default" is
        // used.
        myLocalCollectionMap.setName("default" + "-Local");
        myFlatStreamOnlyMap.setName("default" + "-Flat");
        mySnoopMap.setName("default" + "-Snoop");
        myParent.setName("default" + "-Parent");
        isGlobal = aGlobalFlag;
        // Only the global group gets ID 0 here; a non-global group made this way keeps -1 until an
        // ID is read from a stream.
        if (isGlobal)
        {
            myID = 0;
        }
    }

    /**
     * Creates a new data group resource
     * 
     * @param aName data group name
     * @param aSubjectName subject of this group
     */
    public nDataGroup(String aName, String aSubjectName)
    {
        this();
        myName = aName;
        myLocalCollectionMap.setName(myName + "-Local");
        myFlatStreamOnlyMap.setName(myName + "-Flat");
        mySnoopMap.setName(myName + "-Snoop");
        myParent.setName(myName + "-Parent");
        mySubject = aSubjectName;

        // The name "*" marks the global group, which has ID 0; myName must be non-null, since
        // equals is called on it.
        isGlobal = myName.equals("*");
        if (isGlobal)
        {
            myID = 0;
        }
        else
        {
            // Other groups get their ID from the CRC32 checksum of the name's bytes, so the same
            // name always yields the same ID, a value from 0 to 2^32 - 1 held in a long.
            CRC32 c = new CRC32();
            byte[] b = fStringByteConverter.convert(myName);
            c.update(b);
            myID = c.getValue();

            if (myStatus != null) myStatus.setUniqueID(myID);
        }
    }

    /**
     * 
     * @return this instance
     */
    public synchronized nDataGroup getClone( ) {return this;}

    /**
     * Closes this data group and frees up all resources it holds
     */
    @Override
    public void close()
    {
        // The state listener is told first, while the members still exist, before the collections
        // it tracked are emptied.
        if (myStateListener != null) myStateListener.resourceDeleted();
        myLocalCollectionMap.clear();
        mySnoopMap.clear();
        myAcl.clear();
        myRegisteredListeners.clear();
        // super.close runs after the member, ACL and listener collections are cleared; the
        // flattened view and the snapshot slots are cleared afterwards.
        super.close();

        myFlatStreamOnlyMap.clear();

        // The snapshot array is created only by the first replaceSnapshotEvent call, so it may
        // still be null here.
        if (mySnapshotEvents != null)
        {
            mySnapshotEvents[sConflation] = null;
            mySnapshotEvents[sSnapshot] = null;
        }
    }

    /**
     * Compares this data group with a new one. All aspects except the security
     * structure is compared
     * 
     * @param details New data group defintion
     * @return 0 if the same 1 if different
     */
    public int compareTo(nDataGroup details)
    {
        // Compares name, conflation interval and the multicast, expiry, merge and global flags;
        // the ACL, priority and hidden flag are not compared. The result is only 0 or 1, so it
        // signals equality and gives no ordering.
        if (myName.compareTo(details.getName()) == 0 && myConflationInterval == details.myConflationInterval && (enableMulticast == details.enableMulticast) && (deleteExpiredEvents == details.deleteExpiredEvents)
                && (mergeEvents == details.mergeEvents) && (isGlobal == details.isGlobal)) return 0;

        return 1;
    }

    public boolean isHidden() {return isHidden;}

    public void setHidden(boolean isHidden) {this.isHidden = isHidden;}

    /**
     * Gets the alias of this data group
     * 
     * @return the alias of this stream
     */
    public byte[] getAlias()
    {
        // Built once per instance from "g" and the next counter value, so the third group created
        // in this process gets "g3"; the external methods never write it, so a group read back
        // from a stream gets a fresh alias from its own constructor.
        return myAlias;
    }

    /**
     * Add a group that this data group belongs too
     * 
     * @param aParent Group that this data group belongs too
     */
    public void setParent(nDataGroup aParent)
    {
        // addStream calls this on a member group, so later updates inside that member can walk
        // upward to this group.
        myParent.add(aParent);
    }

    /**
     * Removes a parent reference from this data group
     * 
     * @param aParent Group to be removed
     */
    public void removeParent(nDataGroup aParent)
    {
        // Removal matches on aParent's name rather than on the instance.
        myParent.remove(aParent.getName());
    }

    /**
     * Get all the parents this data group belongs too
     * 
     * @return All the parents
     */
    public nDataStream[] getParent()
    {
        return myParent.getArray();
    }

    public nConflation getConflationEngine()
    {
        return myFanoutObject;
    }

    public void setConflationEngine(nConflation aFanoutObject)
    {
        myFanoutObject = aFanoutObject;
    }

    /**
     * Gets the unique id of this data group
     * 
     * @return A unique id
     */
    public long getID()
    {
        return myID;
    }

    public void setLastEid(long lastEid)
    {
        myStatus.setLastEid(lastEid);
    }

    public void updateACL(nDataGroup details)
    {
        // Takes only the ACL from details, through its getClone; every other setting of this group
        // is left as it is.
        myAcl = details.myAcl.getClone();
    }

    /**
     * Gets if multicasting is enabled on this data group
     * 
     * @return True if multicasting is enabled
     */
    public boolean isEnableMulticast()
    {
        return enableMulticast;
    }

    /**
     * Sets the multicasting status of this data group
     * 
     * @param enableMulticast TRUE to enable multicasting
     */
    public void setEnableMulticast(boolean enableMulticast)
    {
        this.enableMulticast = enableMulticast;
    }

    /**
     * Gets if expired events are deleted on this data group
     * 
     * @return True if expired events are deleted
     */
    public boolean isDeleteExpiredEvents()
    {
        return deleteExpiredEvents;
    }

    /**
     * 
     * @param deleteExpiredEvents the deleteExpired to set
     */
    public void setDeleteExpiredEvents(boolean deleteExpiredEvents)
    {
        this.deleteExpiredEvents = deleteExpiredEvents;
    }

    @Override
    public int getPriority()
    {
        return myPriority;
    }

    /**
     * Sets the priority of this data group in the conflation engine
     * 
     * @param aPriority New priority to apply to this data group
     */
    public void setPriority(int aPriority)
    {
        myPriority = aPriority;
    }

    /**
     * Gets the conflation interval for this data group
     * 
     * @return the conflation interval
     */
    public long getConflationInterval()
    {
        return myConflationInterval;
    }

    /**
     * Sets the conflation interval on this data group
     * 
     * @param intervalMS the conflation interval
     */
    public void setConflationInterval(long intervalMS)
    {
        myConflationInterval = intervalMS;
    }

    public boolean isMergeEvents()
    {
        return mergeEvents;
    }

    public void setMergeEvents(boolean mergeEvents)
    {
        this.mergeEvents = mergeEvents;
    }

    /**
     * Returns if this is the root data group or not
     * 
     * @return TRUE if this is the root data group, FALSE otherwise
     */
    public boolean isGlobal()
    {
        return isGlobal;
    }

    /*
     * Returns the status if it has changed or aForceFlag is set, otherwise NULL
     */
    public final nDataGroupStatus getStatus(boolean aForceFlag)
    {
        // Callers get null when nothing has changed and aForceFlag is false, so they must check
        // before use.
        if (myStatus.hasChanged() || aForceFlag)
            return myStatus;
        else
            return null;
    }

    public void incrementStreamCount()
    {
        myStatus.incrementConnectionCount();
    }

    public void decrementStreamCount()
    {
        // Only marks the status as changed, so the next getStatus call returns it; no count is
        // lowered here.
        myStatus.setChanged(true);

    }

    public final void incrementPublishedCount(int aCount)
    {
        // Also adds to the process-wide total kept by nChannelList, so both totals grow by aCount.
        nChannelList.incrementTotalEventsPublished(aCount);
        myStatus.incrementPublishCount(aCount);
    }

    public final void incrementSubscribedCount(int aCount)
    {
        myStatus.incrementSubscribedCount(aCount);
    }

    public int totalChildren()
    {
        // Counts direct members, then adds the recursive count of every member that is a group,
        // unwrapping mapped streams first; snoop members are not counted. A group with two
        // members, one of them a group of three plain streams, gives 2 + 3 = 5.
        nDataStream tempArray[] = (nDataStream[]) myLocalCollectionMap.getArray();
        int lSize = tempArray.length;
        for (nDataStream dataStream : tempArray)
        {
            nDataStream tempStream = dataStream;
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            if (tempStream instanceof nDataGroup)
            {
                lSize += ((nDataGroup) tempStream).totalChildren();
            }
        }
        return lSize;
    }

    public int children()
    {
        return myLocalCollectionMap.size();
    }

    public int getTotalStreams()
    {
        // Includes snoop members, which children leaves out.
        return myLocalCollectionMap.size() + mySnoopMap.size();
    }

    /*
     * Registers the multicast state listener for this data group
     */
    public void registerStateListener(nMulticastStateListener aStateListener)
    {
        // Only one listener is kept; a later call replaces the earlier one, and null turns the
        // notifications off.
        myStateListener = aStateListener;
    }

    /*
     * Add a listener connection to this group
     */
    public void addListener(fBaseConnection aConnection)
    {
        if (nConstants.logger.isTraceEnabled()) nConstants.logger.trace("DataGroup> Adding con " + aConnection.getID() + " to myRegisteredListeners for data group : " + getName());
        // delListener removes a connection from this list and from the stream-deleted list in one
        // call.
        myRegisteredListeners.put(aConnection);
    }

    public void addStreamDeletedListener(fBaseConnection aConnection)
    {
        if (nConstants.logger.isTraceEnabled()) nConstants.logger.trace("DataGroup> Adding con " + aConnection.getID() + " to myStreamDeletedListeners for data group : " + getName());
        // The connections in this list are the ones streamDeleted writes to.
        myStreamDeletedListeners.put(aConnection);
    }

    /*
     * Remove a listener connection from this group
     */
    public void delListener(fBaseConnection aConnection)
    {
        // Each list is checked separately, so a connection registered in both is removed from
        // both, and one in neither is ignored.
        if (myRegisteredListeners.size() > 0 && myRegisteredListeners.contains(aConnection))
        {
            if (nConstants.logger.isTraceEnabled()) nConstants.logger.trace("DataGroup> Removing con " + aConnection.getID() + " from myRegisteredListeners for data group : " + getName());
            myRegisteredListeners.remove(aConnection);
        }
        if (myStreamDeletedListeners.size() > 0 && myStreamDeletedListeners.contains(aConnection))
        {
            if (nConstants.logger.isTraceEnabled()) nConstants.logger.trace("DataGroup> Removing con " + aConnection.getID() + " from myStreamDeletedListeners for data group : " + getName());
            myStreamDeletedListeners.remove(aConnection);
        }
    }

    public fBaseConnection[] getListeners()
    {
        return myRegisteredListeners.getArray();
    }

    public boolean containsListener(String aName)
    {
        // Looks the listener up by name rather than by connection instance.
        return (myRegisteredListeners != null && myRegisteredListeners.contains(aName));
    }

    public void removeStreamDeletedListener(fBaseConnection aConnection)
    {
        myStreamDeletedListeners.remove(aConnection);
    }

    /*
     * Returns the cached snapshot event at the given index, or null if there
     * is none
     */
    public nPublished getSnapshotEvent(int aID)
    {
        // Not synchronized, unlike replaceSnapshotEvent; returns null before the cache exists or
        // for an index past its two slots, such as 2.
        if (mySnapshotEvents != null && aID < mySnapshotEvents.length) return mySnapshotEvents[aID];

        return null;
    }

    public synchronized void replaceSnapshotEvent(int aID, nPublished aEvent)
    {
        // The cache is created lazily with two slots, sConflation (0) and sSnapshot (1); any aID
        // of 2 or more is ignored.
        if (mySnapshotEvents == null) mySnapshotEvents = new nPublished[2];
        if (aID < mySnapshotEvents.length)
        {
            mySnapshotEvents[aID] = aEvent;
            // An event with no channel attributes ID yet (zero or negative) is stamped with this
            // group's ID and alias; one that already carries an ID keeps it.
            if (mySnapshotEvents[aID].getChannelAttributesId() <= 0)
            {
                mySnapshotEvents[aID].setChannelAttributesId(getID());
                mySnapshotEvents[aID].setResourceAlias(getAlias());
            }
        }
    }

    public synchronized boolean hasEvents()
    {
        // True if either of this group's slots holds an event; otherwise the check repeats up
        // through each parent, so a group with an empty cache still reports events held by any
        // ancestor.
        if (mySnapshotEvents != null && (mySnapshotEvents[sConflation] != null || mySnapshotEvents[sSnapshot] != null)) return true;

        nMappedStream[] parents = myParent.getArray();
        for (int i = 0; i < parents.length; i++)
        {
            // A parent entry is unwrapped once more if it wraps another mapped stream; the result
            // must be a data group, or the cast throws.
            nDataStream tempStream = parents[i].getStream();
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            if (((nDataGroup) tempStream).hasEvents()) { return true; }
        }

        return false;
    }

    /*
     * Collects the cached snapshot events of the parent groups and of this
     * group
     */
    public synchronized nPublished[] getEvents()
    {
        // Ancestor events come first, gathered recursively from each parent in myParent's order,
        // followed by this group's conflation event and then its snapshot event.
        ArrayList<nPublished> lReturnArray = new ArrayList<nPublished>();

        nMappedStream[] parents = myParent.getArray();
        for (int i = 0; i < parents.length; i++)
        {
            nDataStream tempStream = parents[i].getStream();
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            Collections.addAll(lReturnArray, ((nDataGroup) tempStream).getEvents());
        }

        if (mySnapshotEvents != null)
        {
            boolean lStatusFlag = false;
            boolean lMergeFlag = false;
            if (mySnapshotEvents[sConflation] != null)
            {
                lStatusFlag = true;
            }
            if (mySnapshotEvents[sSnapshot] != null)
            {
                lMergeFlag = true;
            }

            if (lStatusFlag)
            {
                nPublished lEvent = mySnapshotEvents[sConflation];
                // The cached event objects themselves get id 10 before being returned, so the
                // value changes in the cache as well.
                lEvent.setId(10);
                lReturnArray.add(lEvent);
            }

            if (lMergeFlag)
            {
                nPublished lEvent = mySnapshotEvents[sSnapshot];
                lEvent.setId(10);
                lReturnArray.add(lEvent);
            }
        }

        // Empty slots are skipped, so a group with no cache and no parents returns an empty array.
        return (nPublished[]) lReturnArray.toArray(new nPublished[lReturnArray.size()]);
    }

    /*
     * Adds a stream to the parents array list
     */
    protected void addToParent(nDataStream aStream)
    {
        // Mapped streams are unwrapped only to decide the case; a plain stream is stored as passed
        // in, wrapper included.
        nDataStream tempStream = aStream;
        if (aStream instanceof nMappedStream)
        {
            tempStream = ((nMappedStream) aStream).getStream();
        }

        if (tempStream instanceof nDataGroup)
        {
            // For a member that is a group, its whole flattened list is merged in instead of the
            // group itself.
            myFlatStreamOnlyMap.add(((nDataGroup) tempStream).getAllStreams());
        }
        else
        {
            myFlatStreamOnlyMap.add(aStream);
        }

        // Recurses up through every ancestor, relying on the parent graph having no cycles, which
        // addStream's ancestor check enforces for the groups it adds.
        nMappedStream[] lParents = myParent.getArray();
        for (int i = 0; i < lParents.length; i++)
        {
            nDataGroup tempGroup = (nDataGroup) lParents[i].getStream();
            tempGroup.addToParent(aStream);
        }
    }
    
    /**
     * Returns true when this group is an ancestor of aGroup at any depth, by walking aGroup's
     * parents: each is unwrapped if mapped, compared with this, then searched in turn. With C
     * inside B inside A, A.isParentOf(C) finds B, which is not A, then finds A among B's parents
     * and returns true.
     */
    private boolean isParentOf(nDataGroup aGroup)
    {
        for (Iterator<nDataStream> i = aGroup.myParent.iterator(); i.hasNext();)
        {
            nDataStream tempStream = (nDataStream) i.next();
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            nDataGroup parentCheck = (nDataGroup) tempStream;
            if (parentCheck.equals(this) ||
                isParentOf(parentCheck))
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Removes a stream to the parents array list
     */
    protected void removeFromParent(nDataStream aStream)
    {
        // Removes by name here and then in each ancestor, mirroring the upward walk of
        // addToParent.
        myFlatStreamOnlyMap.remove(aStream.getName());

        nMappedStream[] lParents = myParent.getArray();
        for (int i = 0; i < lParents.length; i++)
        {
            nDataGroup tempGroup = (nDataGroup) lParents[i].getStream();
            tempGroup.removeFromParent(aStream);
        }
    }

    /**
     * Add a stream to the current data group
     * 
     * @param aStream Stream to be added to this group
     * @throws Exception if the stream is this group or a parent of this group
     */
    public void addStream(nDataStream aStream) throws Exception
    {
        // Only the instance passed in is compared against this.
        if(aStream == this)
        {
            throw new nSecurityException("Can not add data group to itself");
        }
        
        nDataStream tempStream = aStream;
        if (aStream instanceof nMappedStream)
        {
            tempStream = ((nMappedStream) aStream).getStream();
        }

        if (tempStream instanceof nDataGroup)
        {
            nDataGroup lDataGroup = (nDataGroup) tempStream;
            
            // Rejects a group that is already an ancestor of this one, since adding it would close
            // a cycle in the parent chain.
            if(lDataGroup.isParentOf(this))
            {
                throw new nSecurityException("Cannot add a parent data group to a child data group");
            }
            
            // The new member's flattened streams are copied into this group's flat view; any group
            // found there goes through addStream in turn, so it meets the same checks.
            nDataStream[] tmp = lDataGroup.getAllStreams();
            for (nDataStream dataStream : tmp)
            {
                if (dataStream instanceof nDataGroup)
                {
                    addStream(dataStream);
                }
                else
                {
                    myFlatStreamOnlyMap.add(dataStream);
                }
            }
            // Recording this group as the member's parent lets later changes inside the member
            // propagate up here.
            lDataGroup.setParent(this);
        }
        else
        {
            // Plain streams go into the flat view before the name check below, so a stream with an
            // empty name or subject still ends up there.
            myFlatStreamOnlyMap.add(aStream);
        }

        // Only streams with both a name and a subject become direct members, and the rest of the
        // registration runs only when myLocalCollectionMap.add returns true.
        if (aStream.getName().length() > 0 && aStream.getSubject().length() > 0)
        {
            if (myLocalCollectionMap.add(aStream))
            {
                // Both the member and this group have their usage raised; delStream lowers both
                // again.
                aStream.incrementUsage();
                incrementUsage();
                if (myStateListener != null) myStateListener.addClient(aStream, aStream.getUserObject());

                // Each ancestor adds the new member to its own flat view, recursively up the
                // chain.
                nMappedStream[] lParents = myParent.getArray();
                for (int i = 0; i < lParents.length; i++)
                {
                    nDataGroup tempGroup = (nDataGroup) lParents[i].getStream();
                    tempGroup.addToParent(aStream);
                }
            }
        }
    }

    public void addSnoopStream(nDataStream aStream) throws Exception
    {
        if(aStream == this)
        {
            throw new nSecurityException("Can not add data group to itself");
        }
        
        nDataStream tempStream = aStream;
        if (aStream instanceof nMappedStream)
        {
            tempStream = ((nMappedStream) aStream).getStream();
        }

        if (tempStream instanceof nDataGroup)
        {
            nDataGroup lDataGroup = (nDataGroup) tempStream;
            
            // Only the member group's own snoop members are checked, by this group's name.
            if(lDataGroup.mySnoopMap.contains(getName()))
            {
                throw new nSecurityException("Cannot add a parent data group to a child data group");
            }
        }
        
        // Unlike addStream, snoop members are not filtered by name or subject and are not pushed
        // to ancestors; the flat view and usage counts change only when mySnoopMap.add returns
        // true.
        if (mySnoopMap.add(aStream))
        {
            myFlatStreamOnlyMap.add(aStream);
            aStream.incrementUsage();
            incrementUsage();
            if (myStateListener != null) myStateListener.addClient(aStream, aStream.getUserObject());
        }
    }

    /**
     * Delete a stream from this data group
     * 
     * @param aName Stream to be deleted
     * @return the removed stream, or null if it was not found
     */
    public nDataStream delStream(String aName)
    {
        // The name is removed from both the direct and the flat views; if it was not a direct
        // member, the flat entry found is used instead, so a stream reachable only through a
        // nested group is handled here too.
        nDataStream lStream = myLocalCollectionMap.remove(aName);
        nDataStream lFlatStream = myFlatStreamOnlyMap.remove(aName);
        if(lStream == null)
        {
            lStream = lFlatStream; 
        }
        
        if (lStream != null)
        {
            nDataStream tempStream = lStream;
            if (lStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) lStream).getStream();
            }

            if (tempStream instanceof nDataGroup)
            {
                // For a group, its flattened streams leave this flat view and this group stops
                // being its parent, so its later changes no longer reach here.
                nDataStream[] streams = ((nDataGroup) tempStream).getAllStreams();
                myFlatStreamOnlyMap.del(streams);
                ((nDataGroup) tempStream).removeParent(this);
            }
            
            // Ancestors drop the stream from their flat views by name, recursively.
            nMappedStream[] lParents = myParent.getArray();
            for (int i = 0; i < lParents.length; i++)
            {
                nDataGroup tempGroup = (nDataGroup) lParents[i].getStream();
                tempGroup.removeFromParent(lStream);
            }
            
            // Usage counts are lowered on both sides, matching the raise in addStream; the state
            // listener is told last.
            decrementUsage();
            lStream.decrementUsage();
            if (myStateListener != null) myStateListener.delClient(lStream.getUserObject());
        }

        return lStream;
    }

    public nDataStream delSnoopStream(String aName)
    {
        nDataStream lStream = mySnoopMap.remove(aName);
        if (lStream != null)
        {
            // Usage counts are lowered only if the stream was also found in the flat view.
            if(myFlatStreamOnlyMap.del(lStream))
            {
                lStream.decrementUsage();
                decrementUsage();
            }
        }

        return lStream;
    }

    public void streamDeleted(nStreamStatusUpdate event)
    {
        // Iterates the array taken at the start; dead connections are removed from the list as
        // they are met, and a failed write is logged while the remaining connections still get the
        // event.
        fBaseConnection[] connections = myStreamDeletedListeners.getArray();
        for (fBaseConnection connection : connections)
        {
            try
            {
                if (connection != null)
                {
                    if (connection.isAlive())
                    {
                        connection.write(event);
                    }
                    else
                    {
                        myStreamDeletedListeners.remove(connection);
                    }
                }
            }
            catch (Exception ex)
            {
                nConstants.logger.warn(ex);
            }
        }
    }

    /**
     * Replaces the references to a data group with the given instance
     */
    public void replaceDataGroupStructure(nDataGroup aDataGroup)
    {
        // Swaps in the given instance wherever a group of the same name appears among direct
        // members, parents or snoop members; the flat view is left alone, and nothing is added
        // where the name was absent.
        if (myLocalCollectionMap.remove(aDataGroup.getName()) != null)
        {
            myLocalCollectionMap.add(aDataGroup);
        }
        
        if (myParent.contains(aDataGroup.getName()) )
        {
            myParent.remove(aDataGroup.getName());
            myParent.add(aDataGroup);
        }
        
        if (mySnoopMap.contains(aDataGroup.getName()))
        {
            mySnoopMap.remove(aDataGroup.getName());
            mySnoopMap.add(aDataGroup);
        }
        
    }

    public void replaceStream(nDataStream aStream)
    {
        // The same swap for any stream, but over direct members and the flat view only.
        if (myLocalCollectionMap.remove(aStream.getName()) != null)
        {
            myLocalCollectionMap.add(aStream);
        }
        if (myFlatStreamOnlyMap.remove(aStream.getName()) != null)
        {
            myFlatStreamOnlyMap.add(aStream);
        }        
    }

    /**
     * Determines if this data group contains a specific publisher
     * 
     * @param aSubject Subject to be checked
     * @return TRUE if succussfully found, FALSE otherwise
     */
    public boolean containsPublisher(fSubject aSubject)
    {
        return contains(aSubject, sPublishPrivilege);
    }

    /**
     * Determines if this data group contains a specific owner
     * 
     * @param aSubject Subject to be checked
     * @return TRUE if succussfully found, FALSE otherwise
     */
    public boolean containsOwner(fSubject aSubject)
    {
        return contains(aSubject, sOwnerPrivilege);
    }

    public void addPublisher(fSubject aSubject) throws Exception
    {
        addPrivilige(aSubject, sPublishPrivilege);
    }

    public void addOwner(fSubject aSubject) throws Exception
    {
        addPrivilige(aSubject, sOwnerPrivilege);
    }

    public fSubject delPublisher(String aSubject)
    {
        return delPrivilige(new fSubject(aSubject), sPublishPrivilege);
    }

    private boolean contains(fSubject aSubject, long aPrivilige)
    {
        // find is tried first and lookup only when it returns nothing; the privilege counts only
        // when the entry's bits include aPrivilige.
        fAclEntry found = myAcl.find(aSubject);

        if (found == null)
        {
            found = myAcl.lookup(aSubject);
        }

        return (found != null && (found.getPriv() & aPrivilige) != 0);
    }

    private synchronized fSubject addPrivilige(fSubject aSubject, long aPrivilege)
    {
        // Adds the bit to an existing entry only when it is not set yet; because the bit is
        // absent, adding its value equals setting it, so an entry at 1 that gains owner becomes 3.
        // A new entry starts with just aPrivilege.
        fAclEntry lEntry = myAcl.get(aSubject);
        if (lEntry == null)
        {
            lEntry = new fAclEntry(aSubject, aPrivilege);
            myAcl.add(lEntry);
        }
        else
        {
            if ((lEntry.getPriv() & aPrivilege) == 0)
            {
                lEntry.setPriv(lEntry.getPriv() + aPrivilege);
            }
        }
        return lEntry.getSubject();
    }

    private synchronized fSubject delPrivilige(fSubject aSubject, long aPrivilege)
    {
        // Clears the bit if it is set and drops the entry once no bits remain: an entry at 3
        // losing publisher becomes 2 and stays, one at 1 becomes 0 and is removed. The subject is
        // returned either way, and null only when no entry exists.
        fAclEntry lEntry = myAcl.get(aSubject);
        if (lEntry != null)
        {
            if ((lEntry.getPriv() & aPrivilege) != 0)
            {
                lEntry.setPriv(lEntry.getPriv() - aPrivilege);
            }

            if (lEntry.getPriv() == 0)
            {
                myAcl.remove(lEntry);
            }
            return lEntry.getSubject();
        }
        else
        {
            return null;
        }
    }

    public nDataStream get(String aKey)
    {
        // Looks only at direct members, not at snoop members or the flat view.
        return myLocalCollectionMap.find(aKey);
    }

    public nDataStream getSnoop(String aKey)
    {
        return mySnoopMap.find(aKey);
    }

    public Iterator<nDataStream> values()
    {
        return myLocalCollectionMap.iterator();
    }

    public Iterator<nDataStream> snoopValues()
    {
        return mySnoopMap.iterator();
    }

    public nDataStream[] getAllStreams()
    {
        // The flat view holds plain streams added directly or reachable through nested groups,
        // plus snoop members as they were passed in.
        return myFlatStreamOnlyMap.getArray();
    }

    public int getAllStreamsLength()
    {
        return myFlatStreamOnlyMap.size();
    }

    public nDataStream[] getStreams()
    {
        return myLocalCollectionMap.getArray();
    }

    public void writeStructureExternal(fEventOutputStream aStream) throws IOException
    {
        // Writes the base fields, the ID, then the count and recursive structure of only those
        // direct members that are groups; plain streams are not written in this form.
        super.writeExternal(aStream);

        aStream.writeLong(myID);

        ArrayList<nDataGroup> lDataGroups = new ArrayList<nDataGroup>();
        // Each entry is asked for its wrapped stream, and entries whose wrapped stream is not a
        // group are skipped.
        for (nMappedStream i : myLocalCollectionMap.getArray())
        {
            if (i.getStream() instanceof nDataGroup) lDataGroups.add((nDataGroup) i.getStream());
        }

        aStream.writeInt(lDataGroups.size());
        for (nDataGroup i : lDataGroups)
        {
            i.writeStructureExternal(aStream);
        }

       
        // Packs the settings into one long: merge 1, multicast 2, expiry 4, hidden 8, priority
        // from bit 4 up. Merge and expiry on with priority 3 gives 1 + 4 + 48 = 53.
        long lFlag = 0;
        if (mergeEvents) lFlag = 1;
        if (enableMulticast) lFlag += 2;
        if(deleteExpiredEvents) lFlag += 4;
        if(isHidden) lFlag += 8;
        lFlag += (myPriority << 4); 
        
        aStream.writeLong(lFlag);
        
        aStream.writeLong(myConflationInterval);

        // readStructureExternal reads these fields back in this exact order, so the two methods
        // must change together.
        myAcl.writeExternal(aStream);
    }

    public void readStructureExternal(fEventInputStream aStream) throws IOException
    {
        // Field order mirrors writeStructureExternal: base, ID, nested groups, flags, interval,
        // ACL.
        super.readExternal(aStream);

        myID = aStream.readLong();
        if (myStatus != null) myStatus.setUniqueID(myID);

        int lGroupCount = aStream.readInt();
        for (int i = 0; i < lGroupCount; i++)
        {
            // Each nested group is read into a fresh instance and added as a member; if addStream
            // rejects it, a warning is logged and reading carries on with the next group.
            nDataGroup tStream = new nDataGroup();
            tStream.readStructureExternal(aStream);
            try
            {
                addStream(tStream);
            }
            catch (Exception e)
            {
                nConstants.logger.warn(e);
            }
        }
        
        long lFlag = aStream.readLong();
                
        mergeEvents = (lFlag & 1) != 0;
        enableMulticast = (lFlag & 2) != 0;
        deleteExpiredEvents = (lFlag & 4) != 0;
        isHidden= (lFlag & 8) != 0;
        
        // Priority is the four bits above the flags, so (53 >> 4) & 0xf gives 3; a read value of 0
        // becomes 4 here.
        myPriority = (int) ((lFlag >> 4) & 0xf);
        if(myPriority == 0)
        {
            myPriority= 4;
        }
        
        myConflationInterval = aStream.readLong();
        myAcl.readExternal(aStream);

        // The global flag comes only from the constructor, so a global group returns to ID 0
        // whatever ID was read.
        if (isGlobal)
        {
            myID = 0;
        }
    }

    /**
     * Write this out onto a channel for transmission over the wire to a user
     * 
     * @throws IOException
     */
    @Override
    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        super.writeExternal(aStream);

        aStream.writeLong(myID);

        // The count covers direct and snoop members together, and the two arrays write their
        // entries one after the other, which readExternal reads as one run.
        aStream.writeInt(myLocalCollectionMap.size() + mySnoopMap.size());

        myLocalCollectionMap.writeExternal(aStream);
        mySnoopMap.writeExternal(aStream);

        // Same packing as the structure form but in a single byte; the compound += narrows the sum
        // back to a byte.
        byte lFlag = 0;
        if (mergeEvents) lFlag = 1;
        if (enableMulticast) lFlag += 2;
        if(deleteExpiredEvents) lFlag += 4;
        if(isHidden) lFlag += 8;
        lFlag +=(myPriority << 4);
        aStream.writeByte(lFlag);

        aStream.writeLong(myConflationInterval);

        myAcl.writeExternal(aStream);
    }

    /**
     * Reads this data group, its member streams, flags, priority and ACLs
     * from the stream
     */
    @Override
    public void readExternal(fEventInputStream aStream) throws IOException
    {
        super.readExternal(aStream);
        myID = aStream.readLong();
        if (myStatus != null) myStatus.setUniqueID(myID);

        int lGroupCount = aStream.readInt();
        for (int i = 0; i < lGroupCount; i++)
        {
            nDataStream lStream = null;
            if (aStream.readBoolean())
            {
                lStream = new nDataGroup();
            }
            else
            {
                lStream = new nDataStream();
            }
            lStream.readExternal(aStream);
            try
            {
                // Each member is preceded by a boolean that chooses a group or a plain stream
                // instance; snoop or admin streams become snoop members, all others go through
                // addStream, and a rejected member is logged and skipped.
                if (lStream.isSnoop() || lStream.isAdmin())
                {
                    addSnoopStream(lStream);
                }
                else
                {
                    addStream(lStream);
                }
            }
            catch (Exception e)
            {
                nConstants.logger.warn(e);
            }
        }

        // Reads in the writer's order: the flag byte, then the interval, with priority taken from
        // the flag afterwards.
        byte lFlag = aStream.readByte();
        mergeEvents = (lFlag & 1) != 0;
        enableMulticast = (lFlag & 2) != 0;
        deleteExpiredEvents = (lFlag & 4) != 0;
        isHidden = (lFlag & 8) != 0;
        
        myConflationInterval = aStream.readLong();
                
        // The unsigned shift and the 0xf mask keep four bits even when the byte is negative after
        // promotion; unlike readStructureExternal, a 0 stays 0.
        myPriority = (int) ((lFlag >>> 4) & 0xf);
                
        myAcl.readExternal(aStream);

        if (isGlobal)
        {
            myID = 0;
        }
    }

    /**
     * Default implementation to display the contents of this object
     * 
     * @returns The contents of this object
     */
    @Override
    public String toString()
    {
        StringBuffer lSB = new StringBuffer();
        dump(lSB);
        return lSB.toString();
    }

    private void dump(StringBuffer aSB)
    {
        dump(aSB, getName());
    }

    private void dump(StringBuffer aSB, String aString)
    {
        // Writes one dotted path per member and recurses into groups, direct members first and
        // then snoop members. For group "root" holding stream "a" and group "sub" that contains
        // "b", it writes root.a, root.sub and root.sub.b.
        for (Iterator<nDataStream> i = myLocalCollectionMap.iterator(); i.hasNext();)
        {
            nDataStream tempStream = (nDataStream) i.next();
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            if (tempStream instanceof nDataGroup)
            {
                aSB.append(aString).append(".").append(tempStream.getName()).append("\n");
                ((nDataGroup) tempStream).dump(aSB, aString + "." + tempStream.getName());
            }
            else
            {
                aSB.append(aString).append(".").append(tempStream.getName()).append("\n");
            }
        }

        for (Iterator<nDataStream> i = mySnoopMap.iterator(); i.hasNext();)
        {
            nDataStream tempStream = (nDataStream) i.next();
            if (tempStream instanceof nMappedStream)
            {
                tempStream = ((nMappedStream) tempStream).getStream();
            }
            if (tempStream instanceof nDataGroup)
            {
                aSB.append(aString).append(".").append(tempStream.getName()).append("\n");
                ((nDataGroup) tempStream).dump(aSB, aString + "." + tempStream.getName());
            }
            else
            {
                aSB.append(aString).append(".").append(tempStream.getName()).append("\n");
            }
        }
    }
}
