package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

/**
 * <code>nClusterStatus</code> provides a view to the state of the cluster as seen by a single cluster member
 */
public class nClusterStatus extends Observable
{
	private boolean canBeMaster;
	private int counter=1;
	private State state = State.INITIAL;
	private String name;
	private String electedMaster;
	protected nClusterSite mySite;
	/**
	 * Entries are kept ordered by member name, so index-based lookup in getStatus(int) follows
	 * alphabetical order of names.
	 */
	private final Set<nClusterStatusEntry> connections = Collections.synchronizedSet(new TreeSet<nClusterStatusEntry>(new ConnectionComparator()));

	public void updateStatus(String memberName, nEventProperties properties)
	{
		nClusterStatusEntry x = find(memberName);
		if(x!=null)x.update(properties);
	}
	private final static class ConnectionComparator implements Comparator<nClusterStatusEntry>
	{
		public int compare(nClusterStatusEntry first, nClusterStatusEntry second)
		{
			return first.getName().compareTo(second.getName());
		}
	}
	/**
	 * Returns the status of a particular realm.
	 * @param memberName
	 * @return
	 */
	public nClusterStatusEntry getStatus(String memberName)
	{
		return find(memberName);
	}
	/**
	 * gets the state information about a particular member of the cluster.
	 * @param memberIndex
	 * @return
	 */
	public nClusterStatusEntry getStatus(int memberIndex)
	{
		// The set is synchronized, but iterating it still needs the set's own lock held for the
		// whole walk.
		synchronized(connections)
		{
			if (memberIndex>=connections.size()) return null;
			Iterator i = connections.iterator();
			nClusterStatusEntry x=null;
			// The loop advances memberIndex+1 times, so index 0 returns the first entry; a
			// negative index returns null.
			for(int xi=0;xi<=memberIndex;xi++)
			{
				x = (nClusterStatusEntry)i.next();
			}
			return x;
		}
	}
	/**
	 * Gets the name of the realm that this object is providing status for.
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Gets the name of the realm that is guaranteed to be the most up to date at the current point in time.
	 * @return
	 */
	public String getElectedMaster()
	{
		return electedMaster;
	}
	/**
	 * Gets the current volume of membership information for this cluster
	 * @return
	 */
	public int size()
	{
		return connections.size();
	}
	/**
	 * gets the state of the local realm
	 * @return
	 */
	public String getState()
	{
		return state.getName();
	}
	public boolean canBeMaster() {
		return canBeMaster;
	}
	/**
	 * @return the site
	 */
	public nClusterSite getSite() {
		return mySite;
	}
	/**
	 * @return true if this member of the cluster has been assigned to a site.
	 */
	public boolean hasSite() {
		return mySite!=null;
	}
	/**
	 * Gets the counter that is associated with this instance of <code>nClusterStatus</code>.
	 * @return the counter
	 */
	public int getStatusCounter() {
		return counter;
	}
	public void incrementStatusCounter()  {
		counter++;
	}
	public void decrementStatusCounter()  {
		counter--;
	}
	public String toString()
	{
		return getName();
	}
	/**
	 * Duplicate names are ignored and observers are only notified when an entry is actually added.
	 */
	protected void addMember(String x)
	{
		if (find(x)==null)
		{
			nClusterStatusEntry tmp = new nClusterStatusEntry(x,false);
			connections.add(tmp);
			setChanged(); notifyObservers(tmp);
		}
	}
	protected void delMember(String x)
	{
		nClusterStatusEntry y = find(x);
		if (y!=null)
		{
			connections.remove(y);
			setChanged(); notifyObservers(y);
		}
	}
	public nClusterStatus(String name)
	{
		this.name = name;
	}
	/**
	 * A linear scan by name under the set lock; returns null when no entry has that name.
	 */
	protected nClusterStatusEntry find(String name)
	{
		synchronized(connections)
		{
			for(nClusterStatusEntry x:connections)
				if (x.getName().equals(name)) return x;
			return null;
		}
	}
	protected void setSite(nClusterSite site)
	{
		this.mySite = site;
			setChanged(); notifyObservers(this.mySite);
	}
	protected void setState(State nrs)
	{
		state = nrs;
	}
	/**
	 * Replaces the local view with the lattice member's snapshot: entries missing from the
	 * snapshot are removed, existing ones are updated and new ones are added.
	 */
	protected void statusUpdate(nLatticeMember lm, nClusterSite site)
	{
		SortedVector entries = lm.getEntries();
		electedMaster = lm.getMaster();
		state = State.getState(lm.getState());
		canBeMaster   = lm.canBeMaster();
		this.mySite = site;

		// Removal is only attempted when the snapshot has fewer entries than the current set, so a
		// same-sized snapshot with different names leaves stale entries in place.
		if (entries.size()<connections.size())
		{
			// Removals are collected first because removing from the set while iterating it would
			// fail the iterator.
			ArrayList<nClusterStatusEntry> toFlush = new ArrayList<nClusterStatusEntry>(); 
			synchronized(connections)
			{
				for(nClusterStatusEntry y:connections)
				{
					boolean x = false;
					for(int xi=0;xi<entries.size();xi++)
					{
						nLatticeEntry element = (nLatticeEntry)entries.elementAt(xi);
						if (element.getName().equals(y.getName()))
						{
							// Matched 
							x = true; break;
						}
					}
					if (!x)toFlush.add(y);
				}
				for(nClusterStatusEntry n: toFlush)
				{
					connections.remove(n);
				}
			}
		}
		for(int xi=0;xi<entries.size();xi++)
		{
			nLatticeEntry element = (nLatticeEntry)entries.elementAt(xi);
			nClusterStatusEntry y = find(element.getName());
			if (y!=null)
			{
				y.setState(element.isOnline(),element.getUID());
			}
			else
			{
				y = new nClusterStatusEntry(element.getName(),element.isOnline(),element.getUID());
				connections.add(y);
			}
			// Observers get one notification per snapshot entry, even when nothing about that
			// entry changed.
			setChanged(); notifyObservers(y);
		}
		// A final notification with no argument marks the end of the whole update.
		setChanged(); notifyObservers();
	}
	enum State
    {
        UNKNOWN(-1,"Unknown"),
    	INITIAL(0 ,"Initial"),
        MASTER(1,"Master"),
        SLAVE(2,"Slave"),
        OFFLINE(3,"Offline"),
        ONLINE(4,"Online"),
        RECOVERY(5,"Recovery");
        
        private int state;
        private String name;
        private State(int state,String name)
        {
        	this.state   = state;
        	this.name = name;
        }
        /**
         * Any state code with no matching constant maps to UNKNOWN rather than failing.
         */
        static nClusterStatus.State getState(int state)
        {
            for(nClusterStatus.State x:nClusterStatus.State.values())
                if (x.state==state) return x;
            return nClusterStatus.State.UNKNOWN;
        }
        String getName()
        {
        	return name;
        }
    }
}
