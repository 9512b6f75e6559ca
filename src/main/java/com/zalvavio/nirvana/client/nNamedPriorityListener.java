package com.zalvavio.nirvana.client;

/**
 * Provides a mechanism for allowing the named queue priority manager to communicate with the implementation
 * layers of the named queue to indicate when a new thread has gained mastership. This will provide a more 
 * efficient way than polling for updates 
 * 
 */
public interface nNamedPriorityListener
{

	/**
	 * This method indicates that this subscriber has priority and therefore it is safe
	 * to consume further events from the named queue
	 */
	public void havePriority();
}
