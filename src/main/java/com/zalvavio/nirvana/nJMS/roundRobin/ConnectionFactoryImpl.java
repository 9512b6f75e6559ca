package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.nirvana.nJMS.ConnectionFactoryFactory;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.RefAddr;

/**
 * A connection factory over several realms: the url "(rname1)(rname2)..." gives one underlying
 * factory per group, and a connection holds one connection per group that could connect.
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
public abstract class ConnectionFactoryImpl implements ConnectionFactory
{
	private final String url;
	/** One underlying factory per connection group of the url, in url order. */
	protected ArrayList<com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl> factoryList;

	/**
	 * @param url the round robin url, "(rname1)(rname2)..."
	 * @param addr the naming address the factory was rebuilt from, or null
	 * @throws JMSException if the url is not a valid round robin url
	 */
	protected ConnectionFactoryImpl(String url, RefAddr addr) throws JMSException
	{
		if (Constants.canTrace()) Constants.trace("[RR] " + getClass().getSimpleName() + ".Constructor(" + url + ")");
		// A null url fails here, before any factory is made.
		if (url == null) throw new JMSException(Constants.INCORRECT_URL);
		// Assigned before createConnectionFactories, which parses the url.
		this.url = url;
		// This runs the subclass override before the subclass's own field initialisers, so the
		// override may rely only on url and addr.
		createConnectionFactories(addr);
	}

	/**
	 * Fills factoryList with one underlying factory per connection group of the url.
	 * @param addr the naming address whose extended properties the factories take, or null
	 * @throws JMSException if the url cannot be parsed
	 */
	protected abstract void createConnectionFactories(RefAddr addr) throws JMSException;

	/** @return the round robin url this factory was made with */
	public String getUrl()
	{
		return url;
	}

	/** Creates a connection for the default user. */
	public Connection createConnection() throws JMSException
	{
		// Null user and password stand for the default user in the two-argument overload.
		return createConnection(null, null);
	}

	/**
	 * Fails when two connection groups reach the same realm over the same protocol.
	 * @throws JMSException on a duplicated realm
	 */
	protected void checkRealmUniqueness(String user, String password) throws JMSException
	{
		// The check works on the url alone, with the credentials; no connection need exist yet.
		Constants.checkRealmUniqueness(url, user, password);
	}

	/** Applies the connection factory properties carried by a naming address to a factory. */
	protected void extendedProperties(ExtendedStringRefAddr addr, com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl cf)
	{
		ConnectionFactoryFactory.populateExtendedProperties(addr, cf);
	}
}
