/*
 * Mirrors a data group as an observable tree node that builds child nodes for its nested groups
 * and registers itself with the realm's data group listener. Each statusUpdate call stores totals
 * and derives publish and consume rates, then notifies observers. The public getters sum a
 * statistic over this node and, recursively, every child data group node. Each rate decays to zero
 * once updates stop arriving for longer than the realm's update interval plus a grace period.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class nDataGroupNode extends nContainer
{

	private long myLastEID;
	private long myTotalStreams;
	private long myCurrentStreams;
	private long myTotalConsumed;
	private long myTotalPublished;
	private long myFanoutLatency;
	private float myConsumedRate;
	private float myPublishRate;
	/**
	 * Totals seen at the previous update, used as the baseline for rates; zero means no baseline
	 * yet, so the first rate after it is forced to zero.
	 */
	private long myLastPub = 0;
	private long myLastCon = 0;
	private long myLastUpdate;
	/**
	 * Time of the last statusUpdate call of either kind, used to limit notifications on null
	 * updates.
	 */
	private long myLastNullUpdate;
	protected Vector myListeners = new Vector();
	protected nDataGroup myGroup;

	/**
	 * Builds the whole subtree at once by recursing into each nested group before registering with
	 * the realm listener. Any exception is only printed, so the node may be left without some
	 * children or unregistered.
	 */
	protected nDataGroupNode(nDataGroup group, nDataGroupsContainer parent)
	{
		super(group.getName(), parent);
		try
		{
			myGroup = group;
			Iterator it = myGroup.getGroups();
			while (it.hasNext())
			{
				nDataGroup g = (nDataGroup) it.next();
				addNode(new nDataGroupNode(g, this));
			}
			nPkgDataGroupListener p = (nPkgDataGroupListener) getRealmNode().getDataGroupListener();
			p.addDataGroup(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected nDataGroupNode(nDataGroup group, nDataGroupNode parent)
	{
		super(group.getName(), parent);
		try
		{
			myGroup = group;
			Iterator it = myGroup.getGroups();
			while (it.hasNext())
			{
				nDataGroup g = (nDataGroup) it.next();
				addNode(new nDataGroupNode(g, this));
			}
			nPkgDataGroupListener p = (nPkgDataGroupListener) getRealmNode().getDataGroupListener();
			p.addDataGroup(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addListener(nDataGroupListener l)
	{
		myListeners.add(l);
	}

	public void removeListener(nDataGroupListener l)
	{
		myListeners.remove(l);
	}

	public nDataGroup getDataGroup()
	{
		return (myGroup);
	}

	public long getLastEID()
	{
		return myLastEID;
	}

	/**
	 * Adds each child data group node's recursive total to this node's own. For example, a child
	 * reporting 3 (its own 1 plus a grandchild's 2) and this node holding 5 gives 8.
	 */
	public long getTotalStreamCount()
	{
		long totalStreamCount = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
			{
				totalStreamCount += ((nDataGroupNode) n).getTotalStreamCount();
			}
		}
		totalStreamCount += _getTotalStreamCount();
		return (totalStreamCount);
	}
	protected long _getTotalStreamCount()
	{
		return ( myTotalStreams );
	}
	public long getStreamCount()
	{
		long streamCount = 0;
		Enumeration e = myNodes.elements();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nDataGroupNode)
			{
				streamCount += ((nDataGroupNode) n).getStreamCount();
			}
		}
		streamCount += _getStreamCount();
		return (streamCount);
	}
	protected long _getStreamCount()
	{
		return ( myCurrentStreams );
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
		totalMessagesConsumed += _getTotalConsumed();
		return (totalMessagesConsumed);
	}
	protected long _getTotalConsumed()
	{
		return ( myTotalConsumed );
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
		totalMessagesPublished += _getTotalPublished();
		return (totalMessagesPublished);
	}
	protected long _getTotalPublished()
	{
		return ( myTotalPublished );
	}
	/**
	 * Resets the stored rate to zero when no status has arrived within updateInterval plus 2000
	 * ms. For example, with an interval of 5000 and a last update at t=0, a call at t=7001 returns
	 * 0.
	 */
	protected float _getPublishRate()
	{
		if(((myLastUpdate + getRealmNode().updateInterval+2000)) < System.currentTimeMillis())
			myPublishRate=0;
		return ( myPublishRate );
	}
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
		pubRate += _getPublishRate();
		return (pubRate);
	}
	/**
	 * Gets the fan out time average
	 * 
	 * @return fan out time
	 */
	public float getFanoutTime()
	{
		// Scales the stored latency down by ten, so a reported value of 25 gives 2.5.
		return ((float) myFanoutLatency / (float) 10.0);
	}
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
		consumedRate += _getConsumedRate();
		return (consumedRate);
	}
	/**
	 * Same decay as the publish rate but with a 1000 ms grace, so an interval of 5000 zeroes the
	 * rate after t=6000.
	 */
	protected float _getConsumedRate()
	{
		if(((myLastUpdate + getRealmNode().updateInterval+1000)) < System.currentTimeMillis())
			myConsumedRate=0;
		return ( myConsumedRate );
	}
	/**
	 * Rates are worked out before the new totals are stored, so they use the totals from the two
	 * previous updates over the time since the last one. Trace: totals 100 then 150 stored, and
	 * the next call 2 s later gives (150-100)/2 = 25.
	 */
	protected void statusUpdate(nDataGroupStatus s)
	{
		if (s != null)
		{
			myLastEID = s.getLastEID();
			myFanoutLatency = s.getFanoutLatency();
			float seconds = (float) (System.currentTimeMillis() - myLastUpdate) / (float) 1000.0;
			if (myTotalPublished != 0)
			{
				if (myLastPub == 0)
					myPublishRate = 0;
				else
					myPublishRate = (float) (myTotalPublished - myLastPub) / seconds;
				myLastPub = myTotalPublished;
				// A drop in the total, such as a counter reset, would give a negative rate, so it
				// is clamped to zero.
				if (myPublishRate < 0)
				{
					myPublishRate = 0;
				}
			}
			if (myTotalConsumed != 0)
			{
				if (myLastCon == 0)
					myConsumedRate = 0;
				else
					myConsumedRate = (float) (myTotalConsumed - myLastCon) / seconds;
				myLastCon = myTotalConsumed;
				if (myConsumedRate < 0)
				{
					myConsumedRate = 0;
				}
			}
			// Stores the new totals, takes the current stream count from the live group size and
			// notifies observers; any failure is logged, and that update's notification is lost.
			try
			{
				myTotalPublished = s.getTotalPublished();
				myTotalConsumed = s.getTotalConsumed();
				myTotalStreams = s.getTotalNoOfConnections();
				myCurrentStreams = myGroup.size();
				myLastUpdate = System.currentTimeMillis();
				setChanged();
				notifyObservers();
			}
			catch(Throwable t)
			{
				nConstants.logger.error(t);
			}
			// Stamped on non-null updates too, so a null update that comes within a second of a
			// real one does not trigger another notification.
			myLastNullUpdate = System.currentTimeMillis();
		}
		else
		{
			// Null status only notifies when more than 1000 ms have passed since the previous
			// call. Because the stamp is refreshed on every call, null calls arriving less than a
			// second apart never notify.
			if( (System.currentTimeMillis()-myLastNullUpdate) > 1000)
			{ 			
				setChanged();
				try
				{
					notifyObservers();
				}
				catch(Throwable t)
				{
					nConstants.logger.error(t);
				}
			}
			myLastNullUpdate = System.currentTimeMillis();
		}	
	}

	/**
	 * Checks direct children by name first, then searches each child's subtree depth first and
	 * returns the first match, or null.
	 */
	public nNode findNode(String name)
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
				nNode n = (nNode) e.nextElement();
				leaf = ((nDataGroupNode) n).findNode(name);
				if (leaf != null)
				{	
					return (leaf);
				}
			}
		}
		return (null);
	}
	/**
	 * Compares internal names for sorting and lookup. A String key is used as is, and an nNode
	 * gives its internal name. Any other type is compared against the empty string, so a non-empty
	 * name returns a positive value, while a null name from an nNode returns -1.
	 */
	protected int compare(Object key)
	{
		String myKey = "";
		String hisKey = "";
		myKey = getInternalName();
		if (key instanceof String)
		{
			hisKey = (String) key;
		}
		else
		{
			if (key instanceof nNode)
			{
				hisKey = ((nNode) key).getInternalName();
			}
		}
		
		if (hisKey == null)
		{
			return -1;
		}
		return (myKey.compareTo(hisKey));

	}
}
