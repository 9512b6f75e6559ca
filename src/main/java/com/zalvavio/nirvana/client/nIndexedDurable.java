package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurableViewerEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class nIndexedDurable
    extends
    nDurable
{
	private final List<nUnAckedEventManager> unacknowledgedEventManagers = new ArrayList<nUnAckedEventManager>();

    /**
     * Indexed durable constructor implementation.
     * 
     * @param fChannel
     *            the channel to which this durable subscription belongs.
     * @param fId
     *            the ID of this subscription.
     * @param fType
     *            the type of subscription.
     * @param flength
     *            the number of unacknowledged events.
     * @param active
     *            the state of this durable - active or offline.
     * @param lastRead
     *            Indicates if we have been at the last event in the array.
     * @param thawTime
     *            The time the durable should be thawed.
     * @param selector
     *            The durable selector
     */
    nIndexedDurable( nChannel fChannel, String fId, long fType, long flength, boolean active,
                    boolean lastRead, long thawTime, String selector )
    {
        super( fChannel, fId, fType, flength, active, lastRead, thawTime, selector );
    }

    /**
     * Changes the selector of this durable on the server.
     * 
     * @param newSelector
     *            the new selector; <code>null</code> is treated as empty.
     * @return <code>true</code> if the selector was changed
     */
    public boolean rebuildSelector( String newSelector )
        throws nSessionNotConnectedException, nSessionPausedException,
                    nRequestTimedOutException, nIllegalArgumentException
    {
        String temp = getSelector();
        nEvent resp;
        // Null selectors on either side are treated as empty, so changing from null to "" or to
        // whitespace is not a change.
        if( newSelector == null )
        {
            newSelector = "";
        }
        if( temp == null )
        {
            temp = "";
        }
        newSelector = newSelector.trim();
        temp = temp.trim();

        // The comparison is done on trimmed text, so a change in surrounding spaces alone sends
        // nothing to the server.
        if( temp.equals( newSelector ) )
        {
            // No change... return false.
            return false;
        }

        // Submit the new selector to the server.
        nManageNamedSub tsSub =
            new nManageNamedSub( myChannel.getBaseAttributes().getUniqueId(), myUniqueId,
                            newSelector );
        resp = myChannel.getBaseChannel().writeEvent( tsSub );
        if( resp instanceof nManageNamedSub )
        {
            // The local selector is updated only after the server echoes the request; on any other
            // reply it is left as it was.
            mySelector = newSelector;
            return true;
        }
        else
        {
            // An illegal argument reply is thrown here; any other kind of reply ends in a false
            // return.
            nExceptionEventProcessor.checkIllegalArgument( resp );
            return false;
        }
    }

    /**
     * Internal set selector method, used by viewer.
     * 
     * @param fSelector
     *            The string selector.
     */
    protected void setSelector( String fSelector )
    {
        mySelector = fSelector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOutstandingEvents()
    {
    	// The count is whatever was last set in myLength; no server call is made here.
    	return myLength;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void registerUnackedEventManager(nUnAckedEventManager unAckedEventManager)
	{
    	unacknowledgedEventManagers.add(unAckedEventManager);
	}

    @Override
    public nEventListener wrapEventListener( final nEventListener eventListener,
                    nUnAckedEventManager manager )
    {
        if( eventListener instanceof nSignedEventListener )
        {
            return new IndexDurableEventListenerSigned( (nSignedEventListener)eventListener,
                            manager );
        }
        else
        {
            return new IndexDurableEventListener( eventListener, manager );
        }
    }

    @Override
    protected void unregisterUnackedEventManager(nUnAckedEventManager unAckedEventManager)
	{
    	unacknowledgedEventManagers.remove(unAckedEventManager);
	}
    
    @Override
	protected List<nUnAckedEventManager> getUnackedEventManagers() {
		return unacknowledgedEventManagers;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void ack(long[] eids) 
			throws nIllegalArgumentException,
				nSessionPausedException,
				nSessionNotConnectedException, 
				nRequestTimedOutException
    {
		this.ack(eids, true);
	}
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void ack(long[] eids, boolean commit)
			throws nIllegalArgumentException,
			nSessionNotConnectedException,
			nSessionPausedException,
			nRequestTimedOutException 
	{
		/*
		 * Check if all eids are unacked
		 */
		StringBuilder idList = null;

        // The array is sized for all the eids; since any unknown eid throws, it is full when it is
        // sent.
        long[] acknowledgements = new long[eids.length];
        int ind = 0;
        for ( long currentID : eids )
		{
            // An eid counts as unacked if any registered manager holds it; duplicates in eids are
            // all accepted and sent.
            if (isEIDUnackedOnThisConnection(currentID))
			{
                acknowledgements[ind++] = currentID;
			}
			else
			{
				if (idList == null)
				{
                    idList = new StringBuilder("The following EIDs were not consumed by this connection : ");
				}
				idList.append(currentID).append(",");
			}
		}

		if (idList != null)
		{
            // The message lists every rejected eid followed by a comma, e.g. "...: 5,9,", and
            // nothing is acked when any eid is rejected.
            throw new nIllegalArgumentException(idList.toString());
		}
        else
        {
            // All the EIDs were consumed by this connection...so ack them
            Arrays.sort(acknowledgements);
            // Ids are sorted before sending; the managers are committed only after sendNamedAck
            // returns, so a throw there leaves them unchanged.
            myChannel.getBaseChannel().sendNamedAck(acknowledgements, myUniqueId, commit, true);
            commitEIDs(acknowledgements);
        }
	}

	private boolean isEIDUnackedOnThisConnection(long id)
	{
		for (nUnAckedEventManager manager : unacknowledgedEventManagers)
		{
			if (manager.contains(id))
			{
				return true;
			}
		}
		return false;
	}
	
    private void commitEIDs(long[] eids)
	{
		for (nUnAckedEventManager manager : unacknowledgedEventManagers)
		{
			// Every manager gets the whole list, including ids it does not hold.
			manager.commit(eids);
		}
	}
    
    /**
     * Removes a single EID from the Durable Subscription
     * on the Nirvana Server.
     * @param eid the EID to remove.
     * @throws nBaseClientException 
     */
    @Override
    public void remove(long eid) throws nBaseClientException
    {
    	nIndexedDurablePurgeEvent removeFromIndexedDurableEvent = new nIndexedDurablePurgeEvent(
    			(byte) 1,
    			this.getChannelUniqueId(),
    			this.getID());
    	removeFromIndexedDurableEvent.setCurrentEID(eid);
    	
    	nEvent response = this.myChannel.getBaseChannel().writeEvent(removeFromIndexedDurableEvent); 
    	
    	this.handleResponse(response, "Failed to call remove(long eid) on nSharedDurable with name: "+this.myName+" eid: "+eid+" on channel: "+this.myChannel.getName());
    }
    
    /**
     * Removes a range of EIDs from the Durable Subscription
     * on the Nirvana Server.
     * @param startEID starting EID
     * @param endEID ending EID
     * @throws nBaseClientException 
     */
    @Override
    public void remove(long startEID, long endEID) throws nBaseClientException
    {
    	// Equal start and end are allowed and purge one EID; the check happens before anything is
    	// sent.
    	if(startEID > endEID)
    	{
    		throw new nIllegalArgumentException("Start ID is higher than End ID");
    	}
    	
    	nIndexedDurablePurgeEvent removeFromIndexedDurableEvent = new nIndexedDurablePurgeEvent(
    			(byte) 2,
    			this.getChannelUniqueId(),
    			this.getID());
    	removeFromIndexedDurableEvent.setCurrentEID(startEID);
    	removeFromIndexedDurableEvent.setEndEID(endEID);
    	
    	nEvent response = this.myChannel.getBaseChannel().writeEvent(removeFromIndexedDurableEvent); 
    	
    	this.handleResponse(response, "Failed to call remove(long start, long end) on nSharedDurable with name: "+this.myName+" startEID: "+startEID+" endEID: "+endEID+" on channel: "+this.myChannel.getName());
    }
    
    /**
     * Removes all EIDs from the Durable Subscription on 
     * the Nirvana Server.
     * 
     * @throws nBaseClientException
     */
    @Override
    public void removeAll() throws nBaseClientException
    {
    	nIndexedDurablePurgeEvent removeFromIndexedDurableEvent = new nIndexedDurablePurgeEvent(
    			(byte) 3,
    			this.getChannelUniqueId(),
    			this.getID());
    	
    	nEvent response = this.myChannel.getBaseChannel().writeEvent(removeFromIndexedDurableEvent); 
    	
    	this.handleResponse(response, "Failed to call removeAll() on nSharedDurable with name: "+this.myName+" on channel: "+this.myChannel.getName());
    }
    
    /**
     * Removes an amount of EIDs from the Exclusive/Shared Durable Subscription
     * on the Nirvana Server based on the filter supplied.
     * @param filter Server selector to determine which EIDs will be removed from the subscription on the server.
     * @throws nBaseClientException 
     */
    @Override
    public void remove(String filter) throws nBaseClientException
    {
    	nIndexedDurablePurgeEvent removeFromIndexedDurableEvent = new nIndexedDurablePurgeEvent(
    			(byte) 4,
    			this.getChannelUniqueId(),
    			this.getID());
    	removeFromIndexedDurableEvent.setSelector(filter);
    	// The filter purge covers the full EID range, from -1 to Long.MAX_VALUE, and leaves
    	// selection to the filter.
    	removeFromIndexedDurableEvent.setCurrentEID(-1L);
    	removeFromIndexedDurableEvent.setEndEID(Long.MAX_VALUE);
    	
    	nEvent response = this.myChannel.getBaseChannel().writeEvent(removeFromIndexedDurableEvent); 
    	
    	this.handleResponse(response, "Failed to call remove(String filter) on nSharedDurable with name: "+this.myName+" filter: "+filter+" on channel: "+this.myChannel.getName());
    }
    
    /**
     * Returns the unique id of the channel this durable belongs to.
     */
    protected long getChannelUniqueId()
    {
    	return this.myChannel.getBaseAttributes().getUniqueId();
    }
    
    /**
     * Logs and throws the exception carried by the response, if any.
     * 
     * @param response the server response
     * @param exceptionMessage the message to log on failure
     * @throws nBaseClientException if the response is an exception event
     */
    private void handleResponse(nEvent response, String exceptionMessage) throws nBaseClientException
    {
    	// Only exception events are treated as failures; any other reply, including null, is taken
    	// as success.
    	if(response instanceof nExceptionEvent)
    	{
    		nExceptionEvent exceptionEvent = (nExceptionEvent) response;
    		nBaseClientException baseClientException = nExceptionFactory.getException(exceptionEvent.getExceptionId(), exceptionEvent.getMessage());
    		// The exception is logged with the message before being thrown, so callers that log
    		// too will log it twice.
    		nConstants.logger.warn(exceptionMessage, baseClientException);
    		throw baseClientException;
    	}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public nDurableViewer createViewer() throws nBaseClientException
	{
		return new nIndexedDurableViewer(this);
	}
    
    private static class nIndexedDurableViewer extends nDurableViewer
    {
    	private final long myTopicId;
    	private final long myDurableId;
    	private long myCurrentID;
    	private List<nConsumeEvent> myList;

    	private boolean isClosed = false;
    	
		private nIndexedDurableViewer(nIndexedDurable durable) throws nBaseClientException
		{
			super(durable);
			this.myTopicId = myDurable.myChannel.getBaseAttributes().getUniqueId();
			this.myDurableId = myDurable.getID();
			// The viewer registers with the durable at construction and unregisters only on close.
			myDurable.viewerAdded(this);
			// A current id of -1 asks the server for events from the start.
			this.myCurrentID = -1;
			this.myList = new LinkedList<nConsumeEvent>();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public synchronized void close() throws nSessionPausedException,
																					nSessionNotConnectedException,
																					nUnexpectedResponseException,
																					nRequestTimedOutException 
		{			
			// Closing twice is harmless: only the first call unregisters and clears the buffer.
			if (!isClosed)
			{
				isClosed = true;
				myDurable.viewerDeleted(this);
				myList.clear();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public synchronized nConsumeEvent next() throws nSecurityException,
					nSessionPausedException, nSessionNotConnectedException,
					nRequestTimedOutException, nChannelNotFoundException,
					nIllegalStateException
		{
			if (!isClosed)
			{
				// The buffer is refilled from the server only when empty, starting after the last
				// returned event id.
				if (myList.size() == 0)
				{
					// Load array from server
					this.loadArray();
				}
				nConsumeEvent result = null;
				if (myList.size()>0)
				{
					result = myList.remove(0);
					this.myCurrentID = result.getEventID();
				}
				// Null means the server returned no more events; the viewer stays open and a later
				// call asks again.
				return result;
			}
			else
			{
				// Calling next after close throws instead of returning null.
				throw (nIllegalStateException) nExceptionFactory.getException(29, "Durable Viewer was closed.");
			}
		}

		private void loadArray() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException
		{
			nIndexedDurableViewerEvent myEvent = new nIndexedDurableViewerEvent((byte) 1, myTopicId, myDurableId);
			myEvent.setCurrentEID(this.myCurrentID);
    		
			nEvent response = this.myDurable.myChannel.getBaseChannel().writeEvent(myEvent);
    		
    		// Events are only added for a viewer reply; other replies are checked below for
    		// channel and security errors, and anything else yields an empty batch.
    		if (response instanceof nIndexedDurableViewerEvent)
    		{
    			ArrayList<nPublished> eventList = ((nIndexedDurableViewerEvent)response).getEvents();
    			
    			if(eventList != null && eventList.size()>0)
    			{
    				for(nPublished event : eventList)
    					myList.add(nConsumeEventConverter.nPublishedTonConsumeEvent(event));
    			}
    		}	
    		
    		nExceptionEventProcessor.checkChannelNotFound(response);
    		nExceptionEventProcessor.checkSecurityException(response); 
		}
    }
    
	private static class IndexDurableEventListener implements nEventListener
	{
		final nEventListener eventListener;
		private final nUnAckedEventManager unacknowledgedEventManager;

		IndexDurableEventListener(nEventListener eventListener, nUnAckedEventManager unacknowledgedEventManager)
		{
			this.eventListener = eventListener;
			this.unacknowledgedEventManager = unacknowledgedEventManager;
		}

		@Override
		public void go(nConsumeEvent event)
		{
			// The event is recorded as unacked before the user listener runs, so an ack issued
			// inside the listener finds it.
			this.unacknowledgedEventManager.receivedEvent(event);
			eventListener.go(event);
		}
	}

    private static class IndexDurableEventListenerSigned extends IndexDurableEventListener implements nSignedEventListener
    {
    	private final nSignedEventListener signedEventListener;

		IndexDurableEventListenerSigned(nSignedEventListener sel, nUnAckedEventManager unacknowledgedEventManager)
		{
			super(sel, unacknowledgedEventManager);
			signedEventListener = sel;
		}

		@Override
		public void go(nConsumeEvent ev, Object userObject)
		{
			// The event is recorded as unacked before delivery, as in go(nConsumeEvent), so it
			// can be acked through ack(long[]).
			super.unacknowledgedEventManager.receivedEvent(ev);
			signedEventListener.go(ev, userObject);
		}

		@Override
		public void error(nConsumeEvent ev, byte[] data, Exception exception)
		{

			signedEventListener.error(ev,data,exception); 
		}

    }
}
