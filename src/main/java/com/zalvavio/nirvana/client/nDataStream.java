package com.zalvavio.nirvana.client;

/**
 * Immutable pair of name and subject; only code in this package or subclasses can create one.
 */
public class nDataStream
{

	protected final String mySubject;
	

	protected final String myName;


	/**
     * Get the name of the stream
     * @return stream name
     */
	public String getName()
    {
	    return myName;
	}

	/**
     * Get the subject of the stream
     * @return stream subject
     */
	public String getSubject()
	{
		return mySubject;
	}
	
	protected nDataStream(String aName, String aSubject)
	{
		myName  = aName;
		mySubject = aSubject;
	}
}
