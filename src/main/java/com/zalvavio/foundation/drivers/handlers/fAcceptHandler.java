package com.zalvavio.foundation.drivers.handlers;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;

/**
 * Told by a server driver of every connection it has accepted and opened (authenticated).
 */
public interface fAcceptHandler
{
	/**
	 * Takes over a newly accepted connection.
	 * @param aDriver the opened driver of the connection
	 * @param aServer the server driver that accepted it
	 */
	public void accept(fDriver aDriver, fServerDriver aServer);
}
