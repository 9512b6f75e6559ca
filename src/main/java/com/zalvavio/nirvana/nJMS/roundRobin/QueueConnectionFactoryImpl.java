/*
 * Builds round robin queue connections over several connection groups. createConnectionFactories
 * splits the URL into groups and fills factoryList with one underlying queue factory per group.
 * createConnection reads that list, so it depends on the list being filled first. It tries every
 * factory, wraps the connections that succeed in one QueueConnectionImpl, and passes the failed
 * factories to a scheduled QueueReconnectTask. That task later feeds each recovered connection
 * into the same wrapper through activateInternalConnection.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.RefAddr;

@Deprecated
public class QueueConnectionFactoryImpl extends com.zalvavio.nirvana.nJMS.roundRobin.ConnectionFactoryImpl
		implements
			QueueConnectionFactory
{
	public QueueConnectionFactoryImpl(String url) throws JMSException
	{
		// A null addr makes the ExtendedStringRefAddr check in createConnectionFactories false, so
		// no extended properties are applied.
		this(url, null);
	}

	public QueueConnectionFactoryImpl(String url, RefAddr addr) throws JMSException
	{
		super(url, addr);
	}

	protected void createConnectionFactories(RefAddr addr) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createConnectionFactories()");
		// Each group becomes one underlying factory; for example, a URL with two groups yields two
		// factories and at most two member connections.
		final ArrayList<String> connectionGroupsFromUrl = Constants.getConnectionGroupsFromUrl(getUrl());
		factoryList = new ArrayList<com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl>();
		for (String url : connectionGroupsFromUrl)
		{
			final com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl qcf = new com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl(url);
			qcf.setFollowMaster(Constants.followTheMaster);
			// Extended properties are copied only when the reference entry is an
			// ExtendedStringRefAddr; other RefAddr types are ignored.
			if (addr instanceof ExtendedStringRefAddr)
				extendedProperties((ExtendedStringRefAddr) addr, qcf);
			factoryList.add(qcf);
		}
	}

	public QueueConnection createQueueConnection() throws JMSException
	{
		return createQueueConnection(null, null);
	}

	public QueueConnection createQueueConnection(String username, String password) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createQueueConnection()");
		// The cast holds because createConnection below always returns a QueueConnectionImpl or
		// throws.
		return (QueueConnection) createConnection(username, password);
	}

	@Override
	public Connection createConnection(String user, String password) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createQueueConnection()");
		checkRealmUniqueness(user, password);
		final ArrayList<Connection> connections = new ArrayList<Connection>();
		final ArrayList<ConnectionFactory> offlineQCFs = new ArrayList<ConnectionFactory>();

		// A failing factory does not stop the loop: it is logged and kept in offlineQCFs for the
		// reconnect task.
		for (com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl cf : factoryList)
		{
			try
			{
				connections.add(((QueueConnectionFactory) cf).createQueueConnection(user, password));
			}
			catch (JMSException ex)
			{
				offlineQCFs.add(cf);
				if (Constants.canTrace())
					Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createConnectionFactories()");
				Constants.log(ex);
			}
		}

		// Only total failure throws. For example, with three groups and one down, the caller gets
		// a wrapper over two connections, and one factory waits for reconnection.
		if (connections.isEmpty())
		{
			if (Constants.canTrace())
				Constants.trace("[RR] Unable to connect to:" + this.getUrl());
			throw new JMSException("Unable to connect to:" + this.getUrl());
		}

		final QueueConnectionImpl qci = new QueueConnectionImpl(connections, this, user, password);

		// The task is scheduled even when offlineQCFs is empty; its execute then has nothing to
		// iterate.
		ReconnectTask reConnectTask = new QueueReconnectTask(qci, user, password, offlineQCFs);
		fThreadScheduler.getInstance().addTask(reConnectTask, Constants.reconnectionAttemptInterval);

		return qci;
	}

	/**
	 * Retries each offline factory with the stored credentials. A factory that connects is dropped
	 * from the list, so it is not retried, and its connection is activated in the wrapper.
	 */
	private class QueueReconnectTask extends ReconnectTask
	{
		QueueReconnectTask(ConnectionImpl connectionImpl, String user, String pass,
				ArrayList<ConnectionFactory> factories)
		{
			super(connectionImpl, user, pass, factories);
		}

		@Override
		public void execute()
		{
			Iterator<ConnectionFactory> i = offlineFactories.iterator();
			while (i.hasNext())
			{
				QueueConnectionFactory cf = (QueueConnectionFactory) i.next();
				Connection con = null;
				try
				{
					// A failure is swallowed, so con stays null and the factory remains in the
					// list for the next run.
					con = cf.createQueueConnection(user, pass);
				}
				catch (JMSException e)
				{
				}
				if (con != null)
				{
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					i.remove();
					connectionImpl.activateInternalConnection(con, null);

					if (Constants.canTrace())
					{
						Constants.trace("[RR] Successfully established connection to:"
								+ ((com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl) cf).getRNAME());
					}
				}
			}
		}
	}
}
