package com.zalvavio.nirvana.nAdminAPI;

import java.util.Observable;

/**
 * Status of a single join request
 *
 * 
 */
public class nJoinDetails extends Observable
{
	private nLeafNode myChannel;
	private String mySelector;
	private boolean isSource;
	private boolean isArchival;
	/**
	 * isRemoved and myLastEID are not used by equals, hashCode or toString.
	 */
	private boolean isRemoved = false;
	private boolean allowPurgeRequests;
	
	private long myLastEID;
	private int myHopCount;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("[Channel:");
		// The channel and the selector may be null, and both print as "null".
		if (myChannel!=null)sb.append(myChannel.getAbsolutePath()); else sb.append("null");
		sb.append(" Hop:").append(myHopCount);
		sb.append(" Selector: ");
		if (mySelector != null) sb.append(mySelector); else sb.append("null");
		sb.append(" isSource:").append(isSource);
		sb.append(" LastEID: ").append(myLastEID);
		sb.append(" AllowPurge:").append(allowPurgeRequests);
		sb.append(" Archival:").append(isArchival).append("]");
		
		return sb.toString();
	}
	
	/**
	 * Channels are compared with isMatch and the selector is compared null-safely. The last event
	 * id and the removed flag are ignored, so update() never changes equality.
	 */
	public boolean equals(Object aThat)
	{
		if (aThat instanceof nJoinDetails)
		{
			nJoinDetails external = (nJoinDetails)aThat;
			if (myChannel.isMatch(external.myChannel) && 
				(mySelector == null ? external.mySelector == null : mySelector.equals(external.mySelector)) && 
				isSource == external.isSource && 
				isArchival == external.isArchival && 
				allowPurgeRequests == external.allowPurgeRequests && 
				myHopCount == external.myHopCount)
				return true;
		}
		return false;
	}
	
	/**
	 * Only the channel is hashed, which is a subset of the fields equals compares.
	 */
	public int hashCode()
	{
		return myChannel == null ? 0 : myChannel.hashCode();
	}
	
	/**
	 * Does this join allow purge requests to be carried out?
	 * @return does this join allow purge requests to be carried out?
	 */
	public boolean allowPurgeRequests()
	{
		return allowPurgeRequests;
	}
	
	/**
	 * The selector of the join
	 * @return the selector of the join
	 */
	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * The remote node of the join
	 * @return the remote node of the join
	 */
	public nLeafNode getRemoteNode()
	{
		return myChannel;
	}
	
	/**
	 * Is this join the source
	 * @return Is this join the source
	 */
	public boolean isSource()
	{
		return isSource;
	}
	
	/**
	 * Get the last event id that was successfully sent over this join
	 * @return the last event id that was successfully sent over this join
	 */
	public long getLastEID()
	{
		return myLastEID;
	}
	
	/**
	 * Get the hop count of the join
	 * @return the hop count of the join
	 */
	public int getHopCount()
	{
		return myHopCount;
	}
	
	/**
	 * Is this an archival join
	 * @return Is this an archival join
	 */
	public boolean isArchival()
	{
		return isArchival;
	}
	
	/**
	 * Is this join going to be removed
	 * @return Is this join going to be removed
	 */
	public boolean isRemoved()
	{
		return isRemoved;
	}
	
	protected void setRemoved(boolean aState)
	{
		isRemoved = aState;
	}
	
	protected nJoinDetails(nLeafNode aChannel, String aSelector, boolean aSource, int aHop, boolean aAllowPurges, boolean aArchival)
	{
		myChannel = aChannel;
		mySelector = aSelector;
		isSource = aSource;
		myHopCount = aHop;
		allowPurgeRequests = aAllowPurges;
		isArchival = aArchival;
	}
	
	/**
	 * Observers are notified on every call, even when the event id is unchanged. Observer
	 * exceptions are logged and not propagated.
	 */
	protected void update(long aLastEID)
	{
		myLastEID = aLastEID;
		setChanged();
		try
		{
			notifyObservers();
		}
		catch (Exception e)
		{
			nConstants.logger.fatal(e);
		}

	}

}
