/*
 * Defers join records so that each one is later handed back to its source node to be built.
 * addJoin drops joins whose destination starts with "/namedsubqueues", queues the rest, and
 * registers the task for 1000 ms later if no run is pending. execute swaps in a fresh vector under
 * the lock and calls constructJoinInfo for every record it took. reSchedule repeats every 1000 ms
 * while records remain and otherwise clears the pending flag.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.util.Vector;

final class nPkgIncompleteJoinQueue extends fScheduledTask
{
    private Vector<IncompleteJoin> list = new Vector<IncompleteJoin>();
	private boolean scheduled = false;

    /**
     * Pairs a join with the leaf node that later builds it.
     */
    static final class IncompleteJoin
    {
        final nJoinInformation join;
        final nLeafNode source;

        IncompleteJoin(nJoinInformation aJoin, nLeafNode aSource)
        {
            join = aJoin;
            source = aSource;
        }
    }

	public synchronized void addJoin(nJoinInformation aJoin, nLeafNode aNode)
	{
		if ( !aJoin.getDestination().startsWith("/namedsubqueues"))
		{
			list.add(new IncompleteJoin(aJoin, aNode));
			
			if (!scheduled)
			{
				scheduled = true;
				fThreadScheduler.getInstance().addTask(this, 1000);
			}
		}
	}

	/**
	 * reschedule the task
	 */
	public synchronized long reSchedule()
	{
		if (list.size() != 0)
		{
			return (1000);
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
	public synchronized void execute()
	{
        // After the swap, any join added during this run goes into the new vector and is handled
        // on the next run, not by this loop.
        Vector list1 = list;
        list = new Vector();
        IncompleteJoin tmpJ;
        for ( int i=0;i<list1.size(); i++)
        {
            tmpJ = (IncompleteJoin) list1.elementAt(i);
            if ( tmpJ != null )
            {
                tmpJ.source.constructJoinInfo(tmpJ.join);
            }
        }
	}
}
