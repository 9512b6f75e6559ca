/*
 * Queues leaf nodes whose join details must be fetched and fetches them in batches on the shared
 * scheduler thread. getJoins adds a node and registers the task for 5000 ms later unless a run is
 * already pending. execute takes up to 300 nodes under the lock and calls getJoinDetailsFromServer
 * on each after releasing it. reSchedule returns 100 ms while nodes remain, and otherwise clears
 * the pending flag and returns -1.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;

final class nPkgGetJoins extends fScheduledTask
{
	private final ArrayList<nLeafNode> list = new ArrayList<nLeafNode>();
	/**
	 * Set when the task is registered and cleared only by reSchedule on an empty queue, which
	 * prevents a second registration.
	 */
	private boolean scheduled = false;

	public nPkgGetJoins()
	{
	}

	/**
	 * Adds a node to my joins queue
	 */
	public synchronized void getJoins(nLeafNode aNode)
	{
		list.add(aNode);
		if (!scheduled)
		{
			scheduled = true;
			fThreadScheduler.getInstance().addTask(this, 5000);
		}
	}

	/**
	 * Closes the task
	 */
	public void close()
	{
		list.clear();
	}

	/**
	 * reschedule the task
	 */
	public synchronized long reSchedule()
	{
		if (list.size() != 0)
		{
			return (100);
		}
		else
		{
			scheduled = false;
			return (-1);
		}
	}

	/**
	 * Go through and process all nodes on the task list
	 */
	public void execute()
	{
		ArrayList aList = new ArrayList();
		synchronized (this)
		{
			int i = 0;
			// At most 300 nodes per run, so 650 queued nodes take three runs: 300, 300, then 50.
			while (i < 300 && list.size() > 0)
			{
				try
				{
					aList.add(list.remove(0));
					i++;
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
		nLeafNode aDest;
		while (aList.size() != 0)
		{
			aDest = (nLeafNode) aList.remove(0);
			if (aDest != null)
			{
				try
				{
					// Errors are ignored and the node is not re-queued, so its join flag stays
					// unset.
					aDest.getJoinDetailsFromServer();
				}
				catch (nBaseAdminException e)
				{
				}
			}
		}
	}

	/**
	 * Static method to check if all nodes have had their join details populated
	 */
	public static boolean nodesAllHaveJoinInformation(SortedVector aCollection)
	{
		nLeafNode aNode;
		synchronized (aCollection)
		{
			int size = aCollection.size();
			for (int i = 0; i < size; i++)
			{
				aNode = ((nPkgLeafNodeIndex) aCollection.elementAt(i)).myNode;
				// Only channel nodes are checked, using gotJoins on the leaf node itself; an empty
				// collection returns true.
				if ( aNode.isChannel() )
				{
		            if (aNode.gotJoins == false )
		            {
		                return(false);
		            }
				}
			}
			return (true);
		}
	}
}
