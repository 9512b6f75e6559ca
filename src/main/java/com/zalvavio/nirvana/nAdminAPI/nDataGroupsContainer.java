/*
 * Root container for a realm's data groups that creates nodes only for top-level groups and reads
 * realm-wide statistics. Counts and totals combine its child data group nodes with the realm's
 * default group node. Stream lists and group counts come straight from the realm's session.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This is an in memory representation of the data groups on the realm.
 */
public class nDataGroupsContainer extends nContainer
{

	protected nRealmNode myRealm = null;
	
	/**
	 * Constructor for a <var>nDataGroupsContainer</var>
	 * @param groups the data groups; only those that are not nested are added directly
	 * @param realm the realm this container belongs to
	 */
	nDataGroupsContainer(nDataGroup [] groups, nRealmNode realm)
	{
		super("Data Groups", realm);
		myRealm = realm;
		int i=0;
		try
		{
			// A null array leaves the container empty. An exception from any group ends the loop,
			// so later groups are not added.
			while (groups != null && i < groups.length)
			{
				// Nested groups are skipped here; only groups reporting isNested false reach
				// parseName.
				if(!groups[i].isNested())
				{
					parseName(groups[i] );
				}
				i++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public nDataGroupNode getDefaultDataGroup()
	{
		return (myRealm.defaultGroup);
	}

	/**
	 * Counts only the default group's current streams, and returns 0 if that group has been
	 * deleted.
	 */
	public int getStreamCount()
	{
		try
		{
			return myRealm.defaultGroup.getDataGroup().size();
		}
		catch (nDataGroupDeletedException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	public int getGroupCount()
	{
		return myRealm.getSession().getKnownGroupCount();
	}

	/**
	 * Sums every child node's recursive consumed rate, then adds the default group node's rate.
	 */
	public float getConsumedRate()
	{
		float consumedRate = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
			{
				consumedRate += ((nDataGroupNode) n).getConsumedRate();
			}
		}
		consumedRate += myRealm.getDefaultDataGroup().getConsumedRate();
		return (consumedRate);
	}

	/**
	 * Sums only the child nodes' recursive publish rates; the default group node's rate is not
	 * added here.
	 */
	public float getPublishRate()
	{
		float pubRate = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
				pubRate += ((nDataGroupNode) n).getPublishRate();
		}
		return (pubRate);
	}

	public long getTotalPublished()
	{
		long totalMessagesPublished = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
			{	
				totalMessagesPublished += ((nDataGroupNode) n).getTotalPublished();
			}	
		}
		totalMessagesPublished += myRealm.getDefaultDataGroup().getTotalPublished();
		return (totalMessagesPublished);
	}

	public long getTotalConsumed()
	{
		long totalMessagesConsumed = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
			{
				totalMessagesConsumed += ((nDataGroupNode) n).getTotalConsumed();
			}
		}
		totalMessagesConsumed += myRealm.getDefaultDataGroup().getTotalConsumed();
		return (totalMessagesConsumed);
	}

	/**
	 * Delegates to the default group node's recursive count, which covers its own children.
	 */
	public long getTotalStreamCount()
	{
		return myRealm.getDefaultDataGroup().getTotalStreamCount();
	}
	
	/**
	 * Any of the listed client exceptions is printed and leaves the result null, so callers must
	 * check for null.
	 */
	public Iterator<nDataStream> getAllStreams()
	{
		Iterator<nDataStream> it = null;
		try
		{
			it = myRealm.getSession().getDefaultDataGroup().getStreams();
		}
		catch (nDataGroupDeletedException e)
		{
			e.printStackTrace();
		}
		catch (nRequestTimedOutException e)
		{
			e.printStackTrace();
		}
		catch (nSessionPausedException e)
		{
			e.printStackTrace();
		}
		catch (nSessionNotConnectedException e)
		{
			e.printStackTrace();
		}
		catch (nSecurityException e)
		{
			e.printStackTrace();
		}
		catch (nUnexpectedResponseException e)
		{
			e.printStackTrace();
		}
		return it;
	}

	/**
	 * Checks direct children by name, then searches any child that is an nContainer, returning the
	 * first match or null.
	 */
	public nNode findNode(String name) throws nAdminIllegalArgumentException
	{
		nNode leaf = (nNode) myNodes.find(name);
		if (leaf != null)
		{
			return (leaf);
		}
		else
		{
			Enumeration e = myNodes.elements();
			while (e.hasMoreElements())
			{
				nNode n = null;
				Object d = e.nextElement();
				if (d instanceof nContainer)
				{
					n = (nNode) ((nContainer) d).findNode(name);
					if (n != null)
					{
						return (n);
					}
				}
			}
		}
		return (null);
	}
}
