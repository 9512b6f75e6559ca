package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.List;

/**
 * This is a base class representing a named queue associated with a store, used
 * for binding consumers dyncamically to stores such as the durable and shared
 * named queues.
 */
public abstract class nNamedObject
{
	/**
	 * All of these are fixed at construction; only mySelector can be reassigned, by this class or
	 * its subclasses.
	 */
	protected final String myName;
	protected final long myLastACK;
	protected final boolean isPersistent;
	protected final boolean isClusterWide;
	protected final nChannel myChannel; 
	protected String mySelector;
	final long myUniqueId;
	final long myLength;
	
	/**
	 * Read once when the object is created, so a later change to the maximum unacked events does
	 * not reach objects that already exist.
	 */
	private final int myWindowSize = nConstants.getMaxUnackedEvents();

	/**
	 * eid is kept as the last acknowledged event id and len as the outstanding event count; both
	 * are snapshots and are never refreshed afterwards.
	 */
	protected nNamedObject(nChannel channel, String name, long uniqueid, long eid, boolean isPersis, boolean isClust, long len, String selector)
	{
		myChannel = channel;
		myName = name;
		myUniqueId = uniqueid;
		isPersistent = isPersis;
		isClusterWide = isClust;
		myLastACK = eid;
		myLength = len;
		mySelector = selector;
	}
	
	protected nChannelImpl getChannel()
	{
		return myChannel.getChannel();
	}

	/**
	 * This method allows the user to obtain the name of the object that they
	 * are currently administering.
	 * 
	 * @return String the name of this object
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * This method allows the user to obtain the ID of the object that they
	 * are currently administering.
	 * 
	 * @return long the ID of this object
	 */
	public long getID()
	{
		return myUniqueId;
	}
	
	/**
	 * This method allows the user to obtain the EID of the object that they
	 * are currently administering.
	 * 
	 * @return long the EID of this object
	 */
	public long getEID()
	{
		return myLastACK;
	}

	/**
	 * Deprecated Method that used to return the number of outstanding events available on this
	 * object.
	 * 
	 * @return always returns -1  
	 */
	@Deprecated
	public long getSharedNamedObjectOutstandingEvents()
	{
		return -1;
	}

	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object is persistent
	 */
	public boolean isPersistent()
	{
		return isPersistent;
	}

	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object is clusterwide
	 */
	public boolean isClusterWide()
	{
		return isClusterWide;
	}

	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object will respect priority
	 */
	public boolean isPriorityEnabled()
	{
		return false;
	}

	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object is shared
	 */
	public boolean isShared()
	{
		return false;
	}

	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object is a queue
	 */
	public boolean isQueued()
	{
		return false;
	}
	
	/**
	 * This method allows the user to obtain the state of the object that they
	 * are currently administering.
	 * 
	 * @return Boolean returns true if this object is a serial queue
	 */
	public boolean isSerial()
	{
		return false;
	}

	/**
	 * This method allows the user to obtain the selector of the object that they
	 * are currently administering.
	 * 
	 * @return String returns the selector defined on this object
	 */
	public String getSelector()
	{
		return mySelector;
	}

	////////////////////////////////////////////////////
	//Unacked Event Manager Methods
	////////////////////////////////////////////////////
	protected void registerUnackedEventManager(nUnAckedEventManager uem) 
	{
		// A no-op by default. Subclasses that track unacked event managers override this together
		// with getUnackedEventManagers and unregisterUnackedEventManager.
		return;
	}
	
	protected List<nUnAckedEventManager> getUnackedEventManagers()
	{
		// Returns null, not an empty list, when not overridden, so callers must check for null
		// before iterating.
		return null;
	}
	
	/**
	 * Method to wrap the listener with the uem
	 * @param listener - the listener supplied by user.
	 * @param uem - the UEM to use
	 * @return the wrapper
	 */
	protected abstract nEventListener wrapEventListener(nEventListener listener, nUnAckedEventManager uem);
	
	protected void unregisterUnackedEventManager(nUnAckedEventManager uem) 
	{
		// A no-op by default, matching registerUnackedEventManager.
		return;
	}

	/**
	 * Returns the window size, taken from the maximum number of unacked events.
	 * 
	 * @return the window size
	 */
	protected int getWindowSize() 
	{
		return myWindowSize;
	}

	
	/**
	 * This call returns the number of outstanding events available on this object.
	 * 
	 * @return the length of this object
	 */
	public long getOutstandingEvents()
	{
		// This is the length captured at construction, so it does not change as events are
		// consumed.
		return myLength;
	}

	/**
	 * Not supported.  
	 * 
	 * This method acknowledges the events with the supplied EID's 
	 * 
	 * @param eids
	 *            The list of EID's to acknowledge. 
	 * @throws nIllegalArgumentException
	 *             Always, as this function is not supported.
	 * @throws nSessionPausedException
	 *             If the session to the server is paused.
	 * @throws nSessionNotConnectedException
	 *             If the session to the server is down.
	 * @throws nRequestTimedOutException
	 *             If the methods times out but the interfaces are still active.
	 */
	@Deprecated
	public void ack(long[] eids) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException 
	{
		throw new nIllegalArgumentException("Function Not supported");
	}
	
	/**
	 * Not supported.  
	 * 
	 * This method acknowledges the events with the supplied EID's. 
	 * 
	 * @param eids
	 *            The list of EID's to acknowledge.
	 * @param workAroundRVBug
	 *            Unused
	 * @throws nIllegalArgumentException
	 *             Always, as this function is not supported.
	 * @throws nSessionNotConnectedException
	 *             If the session to the server is down.
	 * @throws nSessionPausedException
	 *             If the session to the server is paused.
	 * @throws nRequestTimedOutException
	 *             If the methods times out but the interfaces are still active.
	 */
	@Deprecated
	public void ack(long[] eids, boolean workAroundRVBug) throws nIllegalArgumentException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException 
	{
		throw new nIllegalArgumentException("Function Not supported");
	}
	
	public boolean isDurableObjectInvalid()
	{
		// Asked of the channel's list on every call rather than cached here.
		return myChannel.getChannelList().isDeleted();
	}
}
