package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * A realm as the client sees it: a name, an optional mount point in the name space and the URLs
 * it can be reached on. Wraps the base realm that travels on the wire.
 */
public class nRealm
{
	private final com.zalvavio.nirvana.base.nRealm myRealm;

	/** Creates an empty realm description. */
	public nRealm()
	{
		this(new com.zalvavio.nirvana.base.nRealm());
	}

	/**
	 * Wraps a base realm.
	 * @param realm the base realm
	 */
	public nRealm(com.zalvavio.nirvana.base.nRealm realm)
	{
		myRealm = realm;
	}

	/**
	 * Creates a realm description from its name and URLs.
	 * @param name the realm name
	 * @param protocols the URLs the realm is reached on, e.g. "nsp://host:9000"
	 * @throws nIllegalArgumentException if the name is not valid
	 */
	public nRealm(String name, String[] protocols) throws nIllegalArgumentException
	{
		try
		{
			// The final field is assigned only if the base accepts the name. Otherwise the
			// constructor throws and no half-built realm escapes.
			myRealm = new com.zalvavio.nirvana.base.nRealm(name, protocols);
		}
		catch (fException e)
		{
			// Only fException is turned into nIllegalArgumentException here. Other exceptions from
			// the base constructor propagate unchanged.
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Creates a realm description from its name and connection details.
	 * @param name the realm name
	 * @param connections the fConnectionDetails the realm is reached on
	 * @throws nIllegalArgumentException if the name is not valid
	 */
	public nRealm(String name, Vector<fConnectionDetails> connections) throws nIllegalArgumentException
	{
		try
		{
			myRealm = new com.zalvavio.nirvana.base.nRealm(name, connections);
		}
		catch (fException e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/** @return the base realm wrapped */
	public com.zalvavio.nirvana.base.nRealm getRealm()
	{
		return myRealm;
	}

	/** @return the realm name */
	public String getName()
	{
		return myRealm.getName();
	}

	/**
	 * @param name the realm name
	 * @throws nIllegalArgumentException if the name is not valid
	 */
	public void setName(String name) throws nIllegalArgumentException
	{
		try
		{
			// Unlike the constructors, this wraps any Exception, including unchecked ones, keeping
			// only the message.
			myRealm.setName(name);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/** @return the mount point of the realm in the name space, or null */
	public String getMountPoint()
	{
		return myRealm.getMountPoint();
	}

	/**
	 * @param mountPoint the mount point of the realm in the name space
	 * @throws nIllegalArgumentException if the mount point is not valid
	 */
	public void setMountPoint(String mountPoint) throws nIllegalArgumentException
	{
		try
		{
			myRealm.setMountPoint(mountPoint);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/** @return the connection details of the realm */
	public Vector<fConnectionDetails> getConnections()
	{
		return myRealm.getConnections();
	}

	/** @return the URLs of the realm, one per connection detail */
	public String[] getProtocols()
	{
		// Gives one string per connection detail, in the same order. With no connections the
		// result is an empty array, not null.
		Vector<fConnectionDetails> conns = myRealm.getConnections();
		String[] protocols = new String[conns.size()];
		for (int i = 0; i < protocols.length; i++)
		{
			// The URL text is whatever fConnectionDetails.toString returns.
			protocols[i] = conns.elementAt(i).toString();
		}
		return protocols;
	}

	/** @return the host of each connection detail */
	public List<String> getHosts()
	{
		// Gives one host per connection, so the list can hold the same host twice when it appears
		// on two ports.
		Vector<fConnectionDetails> conns = myRealm.getConnections();
		List<String> hosts = new ArrayList<String>(conns.size());
		for (int i = 0; i < conns.size(); i++)
		{
			hosts.add(conns.elementAt(i).getHost());
		}
		return hosts;
	}

	@Override
	public boolean equals(Object other)
	{
		// Two wrappers are equal exactly when their base realms are equal. This keeps equals
		// consistent with hashCode below.
		return (other instanceof nRealm) && myRealm.equals(((nRealm) other).myRealm);
	}

	@Override
	public int hashCode()
	{
		return myRealm.hashCode();
	}

	@Override
	public String toString()
	{
		// Prints only the name. The mount point and URLs are not shown.
		return getName();
	}
}
