package com.zalvavio.nirvana.nAdminAPI;

/**
 * Channel connection details.
 */
public class nChannelConnectionDetails extends nConnectionDetails
{
    /**
     * Message selector - If any
     */
    private String mySelector;
    /**
     * Name of durable subscriber - If any.
     */
    private String myNamedSubscriber;
    /**
     * The Channel to which the connection is attached
     */
    private String myChan;
    
    /**
     * Gets the data selctor
     * @return The selector
     */
    public String getSelector()
    {
    	return mySelector;
    }
    /**
     * Gets the name of the subscriber (If used)
     * @return The name
     */
    public String getNamedSubscriber()
    {
    	return myNamedSubscriber;
    }
    /**
     * Gets the channel name to which this connection is attached
     * @return The channel name
     */
    public String getChannel()
    {
    	return myChan;
    }
	/**
	 * Construct the object
	 * @param aInfo Basic node information
	 * @param aSel Message selector
	 * @param aSub Durable connection name
	 * @param aChan Channel name
	 */
	protected nChannelConnectionDetails(nConnectionDataContainer aInfo,String aSel, String aSub, String aChan)
	{
		// Selector and named subscriber may be null when the connection does not use them.
		super(aInfo);
		mySelector = aSel;
		myNamedSubscriber = aSub;
		myChan = aChan;
		
	}
}
