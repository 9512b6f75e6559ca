package com.zalvavio.foundation.io;

/**
 * Told when a connection closes.
 */
public interface fCloseListener
{
	/**
	 * Called once the connection has been closed
	 */
	public void closed();
}
