package com.zalvavio.nirvana.nAdminAPI;

/**
 * 
 * Simple Class to handle exceptions raised with configuration problems
 * 
 */
public class nConfigurationException extends nBaseAdminException
{
	public nConfigurationException()
	{
		// Every message is prefixed so that it reads as a failed configuration operation.
		super("Exception - Attempted configuration operation failed");
	}

	public nConfigurationException(String msg)
	{
		super("Exception - Attempted configuration operation failed: " + msg);
	}
}
