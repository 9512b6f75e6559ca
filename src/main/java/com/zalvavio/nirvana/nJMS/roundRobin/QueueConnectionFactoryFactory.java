/*
 * Supplies the queue variant of the round robin factory factory: it reads the
 * "QueueConnectionFactory" entry from a naming Reference and builds a round robin
 * QueueConnectionFactoryImpl from the URL and that entry.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;

@Deprecated
public class QueueConnectionFactoryFactory extends ConnectionFactoryFactory
{
	public QueueConnectionFactoryFactory()
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".Constructor()");
	}

	protected RefAddr getRefAddr(Reference ref)
	{
		return ref.get("QueueConnectionFactory");
	}

	protected ConnectionFactory createConnectionFactory(String url, RefAddr addr) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] createConnectionFactory " + getClass().getSimpleName());
		return new QueueConnectionFactoryImpl(url, addr);
	}
}
