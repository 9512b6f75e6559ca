package com.zalvavio.nirvana.nAdminAPI;

/**
 * Local channel name already exists on cluster<br><br>
 */
public class nDuplicateChannelNameException extends nBaseAdminException
{
	/**
	 * Overloaded constructor
	 */
	public nDuplicateChannelNameException()
	{
		super("Local channel name already exists on cluster");
	}      

	/**
	 * Overloaded constructor
	 * @param objectName the name of the object tied to this exception
	 */
	public nDuplicateChannelNameException(String objectName)
	{
		// Appends the object name to the fixed message so the clashing channel can be identified.
		super("Local channel name already exists on cluster: " + objectName);
	}
    
	
	/**
	 * Wraps an underlying cause instead of using a fixed message.
	 */
	public nDuplicateChannelNameException( Throwable t )
	{
		super( t );
	}
   
}
