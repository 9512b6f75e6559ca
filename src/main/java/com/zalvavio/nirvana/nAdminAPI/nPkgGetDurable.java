/*
 * Queues topic nodes whose durable details must be fetched, then fetches them in batches on the
 * shared scheduler thread. getDurable adds a node and, if no run is pending, registers the task to
 * run in 5000 ms. execute moves up to 300 nodes off the queue under the lock and calls
 * getDurableFromServer on each outside it, so callers of getDurable are not blocked during server
 * calls. reSchedule asks for another run in 100 ms while nodes remain; otherwise it clears the
 * pending flag so the next getDurable registers the task again.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;

final class nPkgGetDurable extends fScheduledTask
{
	private final ArrayList<nTopicNode> list = new ArrayList<nTopicNode>();
	/**
	 * True from the first getDurable until reSchedule finds the queue empty, so the task is
	 * registered with the scheduler at most once at a time.
	 */
	private boolean scheduled = false;

	public nPkgGetDurable()
	{
	}

	/**
	 * Adds a node to my durable queue
	 */
	public synchronized void getDurable(nTopicNode aNode)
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
			// Caps one run at 300 nodes: with 750 queued, runs take 300, 300 and 150, spaced 100
			// ms apart by reSchedule.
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
		nTopicNode aDest;
		while (aList.size() != 0)
		{
			aDest = (nTopicNode) aList.remove(0);
			if (aDest != null)
			{
				try
				{
					// A failed fetch is dropped and the node is not queued again, so
					// nodesAllHaveDurable keeps returning false for it.
					aDest.getDurableFromServer();
				}
				catch (nBaseAdminException e)
				{
				}
			}
		}
	}

	/**
	 * Static method to check if all nodes have had their durable details populated
	 */
	public static boolean nodesAllHaveDurable(SortedVector aCollection)
	{
		nLeafNode aNode;
		synchronized (aCollection)
		{
			int size = aCollection.size();
			for (int i = 0; i < size; i++)
			{
				aNode = ((nPkgLeafNodeIndex) aCollection.elementAt(i)).myNode;
				// Only channel nodes count, and each is cast to nTopicNode; other nodes are
				// skipped, and an empty collection gives true.
				if ( aNode.isChannel() )
				{
		            if (((nTopicNode) aNode).gotDurables == false )
		            {
		                return(false);
		            }
				}
			}
			return (true);
		}
	}
}
