package com.zalvavio.nirvana.client;

/**
 * This class holds the conflation attributes for a specific conflation key.
 *
 */
public class nConflationAttributes {
	/**
	 * Drop event action (used for {@link #myAction}): drop the previous event.
	 */
	public static final int sDropEvents   = 0;
	/**
	 * Merge event action (used for {@link #myAction}): merge the previous event.
	 */
	public static final int sMergeEvents  = 1;
	
	/**
	 * Both constructors assign this again; merge stays the default.
	 */
	private int myAction = sMergeEvents; 
	private long myInterval;
	
	/**
	 * Create a conflation attribute with the given interval. The action used
	 * will be "merge".
	 * 
	 * @param aTimeInterval the time interval
	 */
	public nConflationAttributes(long aTimeInterval)
	{
		// The interval is not checked: zero or negative values are stored as given.
		myInterval = aTimeInterval;
		myAction = sMergeEvents;
	}
	
	/**
	 * Create a conflation attribute with the given action and interval.
	 * 
	 * @param aMergeAction action to take on the previous event 
	 * @param aTimeInterval the time interval
	 * @throws nIllegalArgumentException if the action is neither drop nor merge
	 */
	public nConflationAttributes(int aMergeAction, long aTimeInterval) throws nIllegalArgumentException
	{
		// Only 0 or 1 is accepted. Any other value, e.g. 2, throws before a field is set.
		if((aMergeAction != sDropEvents) && (aMergeAction != sMergeEvents)) 
			throw new nIllegalArgumentException("Conflation action must be either drop or merge");
		
		myInterval = aTimeInterval;
		myAction = aMergeAction;
	}
	
	/**
	 * Get the next event action to take. See {@link #sDropEvents},{@link #sMergeEvents}.
	 * @return the merge action
	 */
	public int getAction()
	{
		return myAction;
	}
	
	/**
	 * Get the time interval for this key.
	 * @return the time interval
	 */
	public long getInterval()
	{
		return myInterval;
	}
	
	/**
	 * Set the action to take on the previous event (default is {@link #sMergeEvents}).
	 * That is whether to drop the previous event, or merge with the previous event.
	 * 
	 * @param myAction the action to set
	 * @throws nIllegalArgumentException if the action is neither drop nor merge
	 */
	protected void setAction(int myAction) throws nIllegalArgumentException  
	{
		// Same check as the constructor, so myAction can only ever hold drop or merge.
		if((myAction != sDropEvents) && (myAction != sMergeEvents)) 
			throw new nIllegalArgumentException("Conflation action must be either drop or merge");
		this.myAction = myAction;
	}

	/**
	 * Set the interval for this conflation key.
	 * 
	 * @param myInterval the interval to set
	 */
	protected void setInterval(long myInterval) 
	{
		// No range check, matching the constructors.
		this.myInterval = myInterval;
	}		
}
