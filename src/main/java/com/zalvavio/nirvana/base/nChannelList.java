package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a channel.
 */
public class nChannelList extends fDefaultSecureObject implements fExternalable, SortedObject, fChangeNotifiable
{  
    /**
     * Each permission is one bit of a long mask, starting at bit 4; the ACL_NAMES and
     * ACL_DESCRIPTIONS entries at the same positions describe these bits.
     */
    public static final long CHANNEL_ADMIN  =  1 << 4;
    public static final long CHANNEL_PUB    =  1 << 5;
    public static final long CHANNEL_SUB    =  1 << 6;
    public static final long CHANNEL_PURGE  =  1 << 7;
    public static final long CHANNEL_JOIN   =  1 << 8;
    public static final long CHANNEL_LAST_EID = 1 << 9;
    public static final long CHANNEL_POP = 1 << 10;
    public static final long CHANNEL_NAMED = 1 << 11;
    /**
     * Not final, so the default public mask can be replaced at run time. As written it grants
     * subscribe, last-EID and named-subscription rights, which is 0x40 | 0x200 | 0x800 = 0xA40.
     */
    public static long CHANNEL_PUBLIC = CHANNEL_SUB | CHANNEL_LAST_EID | CHANNEL_NAMED;
    // All bits up to and including CHANNEL_NAMED
    public static final long CHANNEL_ALL    = (1 << 12) - 1;
    
    /**
     * The highest permission bit defined here. A new bit above CHANNEL_NAMED needs MAX_LEVEL,
     * CHANNEL_ALL and both ACL arrays updated together.
     */
    public static final long MAX_LEVEL = CHANNEL_NAMED;    
    
    /**
     * Index i names bit i. The first four entries come from the base class, so the order of this
     * array must match the bit positions of the constants above.
     */
    protected static final String[] ACL_NAMES = { fDefaultSecureObject.ACL_NAMES[0],
                                                  fDefaultSecureObject.ACL_NAMES[1],
                                                  fDefaultSecureObject.ACL_NAMES[2],
                                                  fDefaultSecureObject.ACL_NAMES[3],
                                                  "Owner",
                                                  "Publish/Push",
                                                  "Subscribe/Peek",
                                                  "Purge",
                                                  "Join",
                                                  "LastEid",
                                                  "Pop",
                                                  "Named Sub"
    };
    
    /**
     * Kept parallel to ACL_NAMES, with one description per bit in the same order.
     */
    protected static final String[] ACL_DESCRIPTIONS = { fDefaultSecureObject.ACL_DESCRIPTIONS[0],
                                                         fDefaultSecureObject.ACL_DESCRIPTIONS[1],
                                                         fDefaultSecureObject.ACL_DESCRIPTIONS[2],
                                                         fDefaultSecureObject.ACL_DESCRIPTIONS[3],
                                                        "Reserved for future use",
                                                        "Allowed to publish/Push events to the channel/queue",
                                                        "Allowed to subscribe/Peek from a channel/queue",
                                                        "Allowed to purge events from the channel/queue",
                                                        "Reserved for future use",
                                                        "Allowed to request the Last event Id",
                                                        "Allowed to POP from a queue",
                                                        "Allow named subscriptions"
    };
    
    //Definitions for file extensions of the channels files
	protected static final String datExt = ".mem";
	/**
	 * The extension used for channel manager files
	 */
	protected static final String mgrExt = ".nsb";

	/**
	 * Does this channel have any interest in the cluster
	 */
	protected boolean hasInterest = true;
	
	/**
	 * Does this channel have any local interest to the node
	 */
	protected boolean hasLocalInterest = true;
	
	
	
	/**
	 * If the channel has no authenticated user connections attached should this be stored to disk
	 */
	protected boolean needToStore = true;
	
	/**
	 * The dead event handler's name that will be used to find the event handler
	 * object when needed.
	 */
	protected String myDeadEventHandlerName;
	
	/**
	 * Is the channel hidden from the cluster
	 */
	protected boolean isHidden;
	
	/**
	 * The channel's attributes
	 */
	protected nChannelAttributes myAttributes;
	
	/**
	 * The file store for persistent channels
	 */
	protected fStore myfStore;
	
	/**
	 * The channel's status
	 */
	protected nChannelStatus myStatus;
	
	/**
	 * The channel's connections
	 */
	protected nConnectionCollection channelConnections;
	
	/**
	 * Connections held apart from channelConnections, which writeExternal still writes out. Access
	 * it only while holding recoveryConnectionsLock.
	 */
	protected ArrayList<Object> recoveryConnections;
	protected final Object recoveryConnectionsLock=new Object();  	
	
	
	/**
	 * Is this channel a new channel or a restarted channel
	 */
	protected transient boolean restarted;
	
	/** Channel priority for stores */
	private int myPriority;
	
	/**
	 * Counters shared by every channel in the process, not kept per channel.
	 */
	private static Sequence scTotalEventsPublished = new Sequence();
	private static Sequence scTotalEventsConsumed = new Sequence();
	
	/**
	 * Volatile so that a flag set by one thread is seen by others without locking. Once set,
	 * neither flag is ever cleared.
	 */
	private volatile boolean isDeleted = false;
	private volatile boolean isClusterDeleteIssued = false;
	
	public nChannelList()
	{
	}
	
	/**
	 * Creates the channel with the given attributes, taking its priority from the
	 * "Priority" metadata or 4 if none is set
	 * 
	 * @param attributes the channel's attributes
	 */
	public nChannelList(nChannelAttributes attributes)
	{
		// The priority stays 0 when attributes is null, because the default of 4 is applied only
		// when attributes are present.
		this();
		this.myAttributes = attributes;
		if (this.myAttributes != null)
		{
			myPriority = this.myAttributes.getMetaData().containsKey("Priority") ? this.myAttributes.getMetaData().getInt("Priority") : 4;
		}
	}
	
	public static void incrementTotalEventsPublished(int numEvents)
	{
	    scTotalEventsPublished.getAndAdd(numEvents);
	}
	
	public static void incrementTotalEventsConsumed(int numEvents)
	{
	    scTotalEventsConsumed.getAndAdd(numEvents);
	}
	
	public static long getTotalEventsPublished()
	{
	    return scTotalEventsPublished.get();
	}
	
	public static long getTotalEventsConsumed()
	{
	    return scTotalEventsConsumed.get();
	}

    /**
     * @return the status
     */
    public nChannelStatus getStatus(boolean refresh) 
    {
        long numberOfEvents = getNumberOfEvents();
        // Without a refresh, a change in the event count since the last call marks the cached
        // status as changed. The count is recorded in every case, so a later call compares against
        // this one.
        if (lastEventCount != numberOfEvents && refresh == false && myStatus !=null)
        {
            myStatus.setChanged(true);
        }
        lastEventCount = numberOfEvents;
        if (refresh)
        {
            // With refresh the status comes from getStatus(), which returns null in this class.
            return getStatus();
        }
        
        return myStatus;
    }
    
        protected nChannelStatus getStatus() 
        {
            return null;
        }
    
	/**
	 * Returns the name of the deadEventHandler for this channel
	 * 
	 * @return the name of the dead event handler
	 */
	public final String getDeadEventHandlerName()
	{
		return myDeadEventHandlerName;
	}
	
	/**
	 * Set the name of the deadEventHandler for this channel
	 * 
	 * @param name the name of the returned event handler
	 */
	public void setDeadEventHandler(String name)
	{
		myDeadEventHandlerName = name;
	}

    /**
     * 
     * @return if the channel has interest
     */
    public boolean hasInterest()
    {
    	return hasInterest;
    }
    
    /**
     * @return if the channel needs to store events
     */
    public boolean needToStore()
    {
        return needToStore;
    }
 
        /**
         * 
         * @return the remote join info
         */
        public Vector loadRemoteJoinInfo()
        {
            return null;
        }
    
	/**
	 * Make this channel hidden from the cluster
	 * 
	 * @param b is the channel hidden
	 */
	public final void setHidden(boolean b)
	{
		isHidden = b;
	}
	
	/**
	 * Is the channel hidden from the cluster
	 * 
	 * @return is the channel hidden
	 */
	public final boolean isHidden()
	{
		return this.isHidden;
	}
	
	/**
	 * Returns the number of events held in this channel's store
	 * 
	 * @return the number of events held in this channels store
	 */
    public final long getNumberOfEvents()
    {
        // All store accessors tolerate a channel whose store has not been started: counts and the
        // first key give 0, getLastEID gives -1, and event lookups give null.
        if(this.myfStore != null)
		{
			return this.myfStore.getNumberOfEvents();
		}
		return 0;
    }
    
    public final int getPercentageFree()
    {
        if(this.myfStore != null)
        {
            return (int) this.myfStore.getPercentageFree();
        }
        return 0;
    }
	
	/**
	 * Returns the first events key held in this channel's store
	 * 
	 * @return the first events key held in this channel's store
	 */
    public final long getFirstEID()
    {
        if(this.myfStore != null)
		{
			return this.myfStore.getFirstEventKey();
		}
		return 0;
    }
    
    /**
	 * Is this channel a restarted channel
	 * 
	 * @return true if this channel has been restarted false if this is a new channel
	 */
	public boolean isRestarted()
	{
		return restarted;
	}
    
	/**
	 * Gets an nevent from the store via its event key
	 * 
	 * @param key the key for the required event
	 * @return the event with that key
	 */
	public final nEvent getEvent(long key)
    {
		if(this.myfStore != null)
		{
			return (nEvent)this.myfStore.getEvent(key);
		}
	    return null;
    }
	
	/**
	 * Reads events from the store starting at the given event key
	 * 
	 * @param key the key for the required events
	 * @param evts the array describing the maximum number of events wanted
	 * @return the number of events read
	 */
	public final int getEvents(long key, fBaseEvent[] evts)
	{
        if(this.myfStore == null)
        {
            return 0;
        }
        return this.myfStore.getEvents(key, evts);
	}

	/**
     * Purges events from the store.
     * The sequence of events removed start with firstEID and ends with lastEID.
     * 
     * @param firstEID
     *            first EID of the range of events to remove
     * @param lastEID
     *            last EID of the range of events to remove
     * @param f
     *            the fFilter specializing how events should be purged
     * @return the number of log entries released
     */
    public final int purgeEvents(long firstEID, long lastEID, fFilter f)
    {
        int numPurged = 0;
        if(this.myfStore != null)
        {
            // A single EID without a filter uses the single-event removal. With a filter, even one
            // key goes through the range form so the filter is applied.
            if(firstEID == lastEID)
            {
                if(f == null)
                {
                    numPurged = this.myfStore.removeEvent(firstEID);
                }
                else
                {
                    numPurged = this.myfStore.removeEvents(firstEID, firstEID, f);
                }
            }
            else
            {
                if(f == null)
                {
                    numPurged = this.myfStore.removeEvents(firstEID, lastEID);
                }
                else
                {
                    numPurged = this.myfStore.removeEvents(firstEID, lastEID, f);
                }
            }
        }
        // The status is flagged changed even when there is no store and nothing was purged.
        if(this.myStatus != null)
        {
            this.myStatus.setChanged(true);
        }
        return numPurged;
    }

    /**
     * Removes the event with the given eid from the store
     * 
     * @param eid the key of the event to remove
     */
	public void removeEvent(long eid)
    {
        if(this.myfStore != null)
        {
            this.myfStore.removeEvent(eid);
        }
    }
	
	/**
	 * Gets the events from the store that match the filter
	 * 
	 * @param f the filter to get events from
	 * @return the events that match the filter
	 */
	public final fBaseEvent[] getEvents(fFilter f)
	{
        if(f == null)
        {
            // A null filter is rejected here rather than passed to the store.
            throw new IllegalArgumentException();
        }
        if(this.myfStore != null)
		{
        	return this.myfStore.getEvents(f);
		}
        return null;
	}
	
	/**
	 * Gets the last allocated eid from the store
	 * 
	 * @return the last EID
	 */
	public final long getLastEID()
	{
		if(this.myfStore == null)
		{
			return -1;
		}
		return this.myfStore.getLastEventKey();
	}
	
	/**
	 * Returns the store for this channel
	 * 
	 * @return the persistent store used to store this channel
	 */
	public fStore getStore()
	{
		return this.myfStore;
	}
	
	/**
	 * Allocates the next EID for an event in the channel
	 * 
	 * @return the allocated EID
	 */
    public final synchronized long allocateEventKey()
    {
        // Unlike the read accessors, key allocation refuses to run without a store, because an EID
        // cannot be made up.
        if(this.myfStore == null)
        {
            throw new IllegalStateException("Store has not been started cannot continue");
        }
        return this.myfStore.allocateEventKey();
    }

	/**
	 * Get the name of the channel
	 * 
	 * @return the name of the channel
	 */
	public final String getName()
	{
		// Requires attributes to be set; a channel built with the no-argument constructor has
		// none.
		return this.myAttributes.getName();
	}
	
	/**
	 * Gets the channel attibutes
	 * 
	 * @return the channels attributes
	 */
	public final nChannelAttributes getAttributes() 
	{
		return this.myAttributes;
	}

	/**
	 * Load channel information from a stream. 
	 * 
	 * @param is The stream to load the information from
	 */
	public final void streamStatic(fEventInputStream is) throws IOException
	{
		// The field order must mirror the output streamStatic exactly: base data, attributes,
		// hidden flag, then the handler name. There is no status or connection list here.
		super.readExternal(is);
		this.myAttributes = new nChannelAttributes();
		this.myAttributes.readExternal(is);
		this.isHidden = is.readBoolean();
		this.myDeadEventHandlerName = is.readString();
		// An empty handler name means none was set, so it is read back as null.
		if (this.myDeadEventHandlerName.length() == 0)
		{
			this.myDeadEventHandlerName = null;
		}		
		
		// The priority is not streamed; it is derived again from the "Priority" metadata,
		// defaulting to 4.
		myPriority = myAttributes.getMetaData().containsKey("Priority") ? myAttributes.getMetaData().getInt("Priority") : 4;
	}
	
	/**
	 * Stream channel information to a stream
	 * 
	 * @param os the stream to write to
	 */
	public final void streamStatic(fEventOutputStream os) throws IOException
	{
		super.writeExternal(os);
		this.myAttributes.writeExternal(os);
		os.writeBoolean(this.isHidden);
		os.writeString(this.myDeadEventHandlerName);
	}
	 
	/**
	 * Reads stored information about a channel
	 * 
	 * @param is The stream to load the information from
	 */
	public final void readExternal(fEventInputStream is) throws IOException
	{
		// The order must match writeExternal: base, attributes, a status-present flag plus the
		// status, hidden, a connection count with entries, then the handler name.
		super.readExternal(is);
		this.myAttributes = new nChannelAttributes();
		this.myAttributes.readExternal(is);	
		if (is.readBoolean())
		{
			myStatus = new nChannelStatus(myAttributes);
			myStatus.readExternal(is);
		}
		this.isHidden = is.readBoolean();
		int count = is.readInt();
		fBaseConnection con;
		for (int x = 0; x < count; x++)
		{
			// Each connection is preceded by a flag: true for fConnection, false for
			// fFilterConnection.
			if (is.readBoolean())
			{
				con = new fConnection();
			}
			else
			{
				con = new fFilterConnection();
			}
			con.readExternal(is);
			// Every connection read back, including ones written from recoveryConnections, is put
			// into channelConnections.
			this.channelConnections.put(con);
		}		
		this.myDeadEventHandlerName = is.readString();
		if (this.myDeadEventHandlerName.length() == 0)
		{
			this.myDeadEventHandlerName = null;
		}				
		
		myPriority = myAttributes.getMetaData().containsKey("Priority") ? myAttributes.getMetaData().getInt("Priority") : 4;
	}
	
	/**
	 * Stream the channel information as a record
	 * 
	 * @param os The stream to write to
	 */
	public final void writeExternal(fEventOutputStream os) throws IOException
	{
		// Only the base-class part is written under this object's lock; the remaining fields are
		// written without it.
		synchronized(this)
		{
			super.writeExternal(os);
		}
		this.myAttributes.writeExternal(os);
		if (this.myStatus != null)
		{
			os.writeBoolean(true);
			// The status is refreshed before being written so the stored copy reflects the current
			// event count.
			getStatus(true);
			this.myStatus.writeExternal(os);
		}
		else
		{
			os.writeBoolean(false);
		}		
		os.writeBoolean(this.isHidden);
		
		ArrayList otherConnections;
		// A snapshot is copied under the lock so the list can be iterated without holding the lock
		// while writing.
		synchronized(this.recoveryConnectionsLock){
			otherConnections=new ArrayList<Object>(this.recoveryConnections);
		}
		// The count written includes every recovery entry. An entry that is not an fBaseConnection
		// is skipped below, so the count would not match the entries actually written.
		int size=otherConnections.size()+this.channelConnections.size();
		os.writeInt(size);
		fBaseConnection[] cons = this.channelConnections.getArray();
		if (cons != null && cons.length > 0)
		{
			for (fBaseConnection con: cons)
			{
				os.writeBoolean(con instanceof fConnection);
				con.writeExternal(os);
			}
		}
		fBaseConnection con;
		for (Object extcon: otherConnections){
			if(extcon instanceof fBaseConnection){
					con=((fBaseConnection) extcon);
					os.writeBoolean(con instanceof fConnection);
					con.writeExternal(os);
			}
		}	
		os.writeString(this.myDeadEventHandlerName);
	}
	
	/**
     * Determines are two objects equal
     * 
     * @param o one of the objects being tested
     * 
     * @return true if they are equal otherwise false
     */
	public final boolean equals(Object o)
    {
        return isMatch(o);
    }
    
	/**
	 * The hash comes from the attributes only, which agrees with equals because equals compares
	 * attributes.
	 */
	@Override
	public int hashCode() {
		return this.myAttributes == null ? 0 : this.myAttributes.hashCode();
	}
	/**
     * Determines are two objects equal
     * 
     * @param o one of the objects being tested
     * 
     * @return true if they are equal otherwise false
     */
	public final boolean isMatch(Object o)
    {
		// Another channel is compared by its attributes; any other object is handed to the
		// attributes' own isMatch.
		if(o instanceof nChannelList)
		{
			return this.myAttributes.isMatch(((nChannelList)o).myAttributes);
		}
        return this.myAttributes.isMatch(o);
    }
    
	/**
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
     */
	public final boolean lessThan(Object o)
    {
		if(o instanceof nChannelList)
		{
			return this.myAttributes.lessThan(((nChannelList)o).myAttributes);
		}
        return this.myAttributes.lessThan(o);
    }

	public final boolean equals(long aID)
    {
        return this.myAttributes.equals(aID);
    }
	
    public final boolean lessThan(long aID)
    {
        return this.myAttributes.lessThan(aID);
    }
    
    public final String[] getACLNames()
    {
        return ACL_NAMES;
    }
    
    public final String[] getACLDescriptions()
    {
        return ACL_DESCRIPTIONS;
    }
    
    public final boolean isChannel()
    {
        // 101 is the queue channel mode
        return myAttributes.getChannelMode() != 101;
    }
    
    /**
     * @return the myPriority
     */
    public final int getPriority() 
    {
        return myPriority;
    }
    
    public final void checkAndSetDefaultEventPriority(nPublished aEvent)
    {
        // An event with no header, or with a priority outside 0..9, takes the channel priority.
        // For example, -1 and 10 are both replaced.
        if ((aEvent.getHeader() == null) || (aEvent.getPriority() < 0) || (aEvent.getPriority() > 9))
        {
            aEvent.setPriority(getPriority());
        }
    }
    
    public final void checkAndSetDefaultEventPriority(Vector<nPublished> aEvents)
    {
        for(nPublished evt : aEvents)
        {
            checkAndSetDefaultEventPriority(evt);
        }
    }
    
    public void hasChanged()
    {
        // Throws if no status has been loaded or set.
        myStatus.setChanged(true);
    }
    
    public boolean isClusterDeleted()
    {
        return isClusterDeleteIssued;
    }
    
    public void setClusterDeleteIssued()
    {
        isClusterDeleteIssued = true;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setDeleted()
    {
        this.isDeleted = true;
    }
	
	///////////////////////////////////////////////////////////////////////
	// The rest of the fields are runtime only and do not need to be streamed
	///////////////////////////////////////

	private long lastEventCount = -1;	
	
}
