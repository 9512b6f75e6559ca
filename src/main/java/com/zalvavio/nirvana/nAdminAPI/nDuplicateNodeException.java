package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when attempting to add a node which already exists
 */
public class nDuplicateNodeException extends nNodeException
{
	/**
	 * Thrown when a node with the same name already exists.
	 */
	public nDuplicateNodeException()
	{
		super();
	}      

	public nDuplicateNodeException(String name)
	{
		super(name);
	}
}
