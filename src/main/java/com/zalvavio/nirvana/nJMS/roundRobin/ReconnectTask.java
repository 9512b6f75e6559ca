package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.foundation.threads.fScheduledTask;

import java.util.ArrayList;

import javax.jms.ConnectionFactory;

/**
 * Scheduled task that retries the factories whose realm was offline when a round robin connection
 * was made, and hands each connection made to that connection. It runs again every
 * reconnection interval until no factory is left offline or the connection is closed.
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
abstract class ReconnectTask extends fScheduledTask
{
	final ConnectionImpl connectionImpl;
	final String user;
	final String pass;
	/**
	 * The caller's list, held as given: reSchedule reads it, so emptying it ends the retries.
	 */
	final ArrayList<ConnectionFactory> offlineFactories;

	ReconnectTask(ConnectionImpl connectionImpl, String user, String pass, ArrayList<ConnectionFactory> offlineFactories)
	{
		this.connectionImpl = connectionImpl;
		this.user = user;
		this.pass = pass;
		this.offlineFactories = offlineFactories;
	}

	@Override
	public long reSchedule()
	{
		// -1 stops the task. Otherwise it runs again after the reconnection interval, so a closed
		// connection stops retries at the next run.
		return offlineFactories.isEmpty() || connectionImpl.closed ? -1 : Constants.reconnectionAttemptInterval;
	}
}
