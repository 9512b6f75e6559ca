package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

/**
 * This event that is fired by the realm responsible for a channel to the realm starting an absolute join that specifies it
 * has this channel and to what realm it wishes to route to (the destination of the channel).
 * 
 */
public class nAddJoin extends nCachedChannelAttributes
{
    private boolean canRoute;
    private boolean allowPurge;
    private String mySelector;
    private int myHopCount;
    private nChannelAttributes myDestination;
	private boolean isArchival;
	private boolean requestedFromInterestManager=false;
    /**
     * Constructor - required for IOC
     */
    public nAddJoin()
    {
        super(25);
    }

	/**
	 * This constructs an nAddJoin event for a join from the source channel to the destination
	 * 
	 * @param source
	 *            is the channel
	 * @param destination
	 *            the destination from this realms viewpoint of this channel on that realm as a destination
	 * @param hopCount
	 *            the hop count of the join
	 * @param addRoute
	 *            indicates if the join can route
	 * @param selector
	 *            the selector string
	 * @param IsFastSync
	 *            if this should turn on fast sync on the realm
	 * @param IsArchiveChannel
	 *            indicates is this is a join to an archive channel
	 */
	public nAddJoin(nChannelAttributes source, nChannelAttributes destination, int hopCount, boolean addRoute,
			String selector, boolean IsFastSync, boolean IsArchiveChannel)
    {
		super(25, source.getUniqueId());
		// A null destination is only logged and still stored; performWrite will then throw
		// NullPointerException when it calls writeExternal on it.
		if(destination == null)
		{
			nConstants.logger.error("Null destination for join on " + source.getName());
		}
		try
		{
			// A plain field assignment cannot throw, so this catch block is never reached.
			myDestination=destination;
		}
		catch(Exception e)
		{
			nConstants.logger.error("Error occured while adding join on :" + source.getName() + " : " + e.toString());
		}
        mySelector = selector;
        myHopCount = hopCount;
        canRoute=addRoute;
        // The fast sync argument is stored as allowPurge; allowPurge() reports that value.
        allowPurge = IsFastSync;
        isArchival = IsArchiveChannel;
    }
	/**
	 * Looks to see if this join is from the InterestManager
	 * @return true if the join came from the InterestManager
	 */
	public boolean isRequestFromInterestManager() {
		return requestedFromInterestManager;
	}

	/**
	 * Sets if the join came from the InterestManager
	 * @param isInterestManager true if the join came from the InterestManager
	 */
	public void setRequestedFromInterestManager(boolean isInterestManager) {
		requestedFromInterestManager = isInterestManager;
	}
    /**
     * Is this a join to an archive channel
     */
    public boolean isArchival()
    {
        return isArchival;
    }

    /**
     * Set whether this is a join to an archive channel
     */
    public void setArchival(boolean isArchival)
    {
        this.isArchival = isArchival;
    }

    /**
     * This returns the hop count of the join
     */
    public int getHopCount()
    {
        return myHopCount;
    }

    /**
     * This checks weather the channel can route
     * 
     * @return that the channel can route
     */
    public boolean canRoute()
    {
		return canRoute;
    }

    /**
     * @return the selector of the join
     */
	public String getSelector()
	{
		return mySelector;
	}

    
    /**
     * This returns the required destination from the source realm perspective
     * @return the attributes of the required destination 
     */
    public nChannelAttributes getDestination()
    {
    	return myDestination;
    }

    /**
     * This checks if the join should enable fast sync
     * 
     * @return enable fast sync
     */
    public boolean allowPurge()
    {
        return allowPurge;
    }

	@Override
	public String getEventName()
	{
		return "Add Join";
	}

    /**
     * @exclude
     */
	@Override
	protected void performRead(fEventInputStream evti) throws IOException
	{
		super.performRead(evti);

		// The read order, hop count, flag byte, selector, then destination, must match
		// performWrite exactly.
		myHopCount = evti.readInt();

        // Flag bits: 1 can route, 2 allow purge or fast sync, 4 archival, 8 requested from the
        // InterestManager.
        byte t = evti.readByte();
		// These resets are overwritten by the next two lines and have no further effect.
		canRoute=false;
		allowPurge=false;
		canRoute=(t & 0x01) != 0;
        allowPurge = (t & 0x02) != 0;
        isArchival = (t & 0x04) != 0;
        requestedFromInterestManager = (t & 0x08) != 0;
        
		mySelector = evti.readString();
		// A fresh destination object is always created on read, so a deserialised join never has a
		// null destination.
		myDestination=new nChannelAttributes();
		myDestination.readExternal(evti);
    }

    /**
     * @exclude
     */
	@Override
	protected void performWrite(fEventOutputStream evto) throws IOException
	{
		super.performWrite(evto);
		evto.writeInt(myHopCount);
        // Each flag adds a distinct bit, so the byte ranges from 0 to 15 and decodes uniquely in
        // performRead.
        byte t = 0;
        if (canRoute)
            t += 1;
        if (allowPurge)
            t += 2;
        if (isArchival)
            t += 4;
        if (requestedFromInterestManager)
        	t += 8;
        evto.writeByte(t);

		evto.writeString(mySelector);
		myDestination.writeExternal(evto);
    }
}
