package com.zalvavio.nirvana.client;

/**
 * The attributes of a shared durable (Shared or SharedQueued type), read by several consumers
 * at once.
 */
public class nSharedDurableAttributes extends nDurableAttributes
{
	/**
	 * @param type Shared or SharedQueued
	 * @param name the name of the durable
	 */
	protected nSharedDurableAttributes(nDurableType type, String name)
	{
		// Protected, so only this package and subclasses choose the type. The type is not checked
		// here.
		super(type, name);
	}
}
