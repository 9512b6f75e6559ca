package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nChangeAttributes;

/**
 * Base class representing a Channel/Queue object
 *
 */
public class nAbstractChannel
{
	protected static final String sQueueObsoleteMessage = "This queue object is obsolete please perform a findQueue and discard this object";
	protected static final String sChannelObsoleteMessage = "This channel object is obsolete please perform a findChannel and discard this object";

    private final nChannelImpl myChannel;
    private final boolean isQueue;
    private final nSession mySession;
    private final ClientConnectionManager myConnectionManager;
	xmlHelper pubHelper = null;
    
    protected nAbstractChannel(nChannelImpl c, boolean isQueue, nSession s, ClientConnectionManager connectionManager)
    {
		myChannel = c;
		this.isQueue = isQueue;
		mySession = s;

		myConnectionManager = connectionManager;
    }

    protected nAbstractChannel(nAbstractChannel channel)
    {
        // The copy shares the same channel implementation, session and connection manager as the
        // source.
        this(channel.myChannel, channel.isQueue(), channel.getSession(), channel.myConnectionManager);
    }

    /**
     * Gets the session that owns this channel/queue object
     * @return the session that owns this channel/queue object
     */
    public nSession getSession()
    {
		return mySession;
    }

    /**
     * Gets the number of events on the server
     * @return the number of events on this queue
     */
    public int getQueueSize()
    {
		// A missing channel or channel list reports 0, which looks the same as an empty store.
		if (myChannel != null && myChannel.getChannelList() != null)
		{
			return (myChannel.getChannelList().getQueueSize());
		}
		return (0);
    }
    
    /**
     * Sets the store's protobuf descriptors and submits these to the store 
     * @param protoBufDescriptors protobuf descriptors
     * @throws nIllegalArgumentException illegal argument exception
     * @throws nSessionNotConnectedException when session is not connected
     * @throws nRequestTimedOutException when channel modifications timed out.
	 * @throws nSessionPausedException when the session is paused
     */
    public void updateProtobufDefinitions(byte[][] protoBufDescriptors) throws nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException,
			nSessionPausedException
    {
    	// A deleted store is rejected before anything is sent. The message names queue or channel
    	// to match this object's kind.
    	if(isStoreObjectInvalid()){
    		if(isQueue){
    			throw(new nIllegalArgumentException(sQueueObsoleteMessage));
    		}else{
    			throw(new nIllegalArgumentException(sChannelObsoleteMessage));    			
    		}
    	}
    	com.zalvavio.nirvana.base.nChannelAttributes attr;
		try
		{
			// The change is built on a copy, so the local attributes stay untouched if validation
			// or the write fails.
			attr = new com.zalvavio.nirvana.base.nChannelAttributes(getBaseAttributes());
			attr.setProtobufDescriptors(protoBufDescriptors);
		}
		catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
		{
			// The base-layer exception is rethrown as the client type, keeping only its message.
			throw new nIllegalArgumentException(e.getMessage());
		}
		nChangeAttributes ev = new nChangeAttributes(getBaseAttributes(), attr);
		myChannel.writeEvent(ev);
		// Only the metadata is copied back into the local attributes, and only after writeEvent
		// returns without throwing.
		myChannel.getBaseChannelAttributes().setMetaData(attr.getMetaData());
    }

    /**
     * Clears state a subclass keeps for this store, e.g. cached events of a helper; this class
     * keeps none.
     */
    protected void cleanUp()
    {
    }

    /**
     * Gets the internal channel object
     * @return the internal channel object
     */
    protected nChannelImpl getBaseChannel()
    {
        return myChannel;
    }

    protected boolean isQueue()
    {
		return isQueue;
    }

    protected ClientConnectionManager getConnectionManager()
    {
        return myConnectionManager;
    }

    public boolean isStoreObjectInvalid()
    {
    	// True once the channel list is marked deleted. getChannelList is not checked for null
    	// here, unlike getQueueSize.
    	return myChannel.getChannelList().isDeleted();
    }

	protected nChannelImpl getChannel()
	{
		return myChannel;
	}

	protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributes()
	{
		return myChannel.getBaseChannelAttributes();
	}

	public nChannelAttributes getStoreAttributes()
	{
		// Builds a new client-side wrapper on each call.
		return (new nChannelAttributes(getBaseAttributes()));
	}
}
