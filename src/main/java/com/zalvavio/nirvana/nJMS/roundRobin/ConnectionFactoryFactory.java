package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory that rebuilds a round robin connection factory from a naming Reference whose
 * address holds the round robin url.
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
public abstract class ConnectionFactoryFactory implements ObjectFactory
{
	/**
	 * @return the factory built from the reference's address, or null when obj is no Reference or
	 *         has no such address
	 */
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> environment) throws Exception
	{
		if (Constants.canTrace()) Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getObjectInstance()");
		// Returning null tells NamingManager this factory cannot build the object, so other
		// factories may be tried.
		if (!(obj instanceof Reference)) return null;
		RefAddr addr = getRefAddr((Reference) obj);
		// The address content must be a String; any other content throws ClassCastException out of
		// this method.
		return addr == null ? null : createConnectionFactory((String) addr.getContent(), addr);
	}

	/** @return the address of the reference that holds the url */
	protected abstract RefAddr getRefAddr(Reference ref);

	/** @return a factory for the url, taking the properties the address carries */
	protected abstract ConnectionFactory createConnectionFactory(String url, RefAddr addr) throws JMSException;
}
