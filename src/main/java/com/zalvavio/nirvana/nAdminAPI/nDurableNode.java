package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Holds the state and statistical information associated with a 
 * durable on a realm.
 * A durable can contain one or more connections 
 * that are reading events from the durable.
 */
public class nDurableNode extends nNode {
	
	/**
	 * Keyed by connection id, and insertion ordered, so getConnections and toString list
	 * connections in the order they were first seen.
	 */
	private final LinkedHashMap<String, nDurableConnectionNode> myConnections = new LinkedHashMap<String, nDurableConnectionNode>();
	private nDurable myDurable;

	private long myDepth;
	private long myLastRead;
	private long myLastWrite;
	private long myLastEventId;
	private long myTransDepth;
	private long myStoreSize;

	/**
	 * Creates a new instance
	 * @param d the durable
	 * @param p the parent
	 */
	protected nDurableNode(nDurable d, nNode p)
	{
		// The node takes the durable's name, so d must not be null.
		super(d.getName(), p);
		myDurable = d;

		myDepth = 0;
		myTransDepth = 0;
		// Starts from the durable's own event id; the other counters stay at zero until the first
		// updateStatus call.
		myLastEventId = d.getEID();
	}
	
	/**
	 * Is this DurableNode configured to be persistent
	 * @return true is it is persistent
	 */
	public boolean isPersistent()
	{
		return myDurable.isPersistent();
	}
	
	/**
	 * Is this DurableNode configured to be clustered
	 * @return true is it is clustered
	 */
	public boolean isClusterWide()
	{
		return myDurable.isClusterWide();
	}
	
	/**
	 * Is this DurableNode configured to be priority enabled
	 * @return true is it is priority enabled
	 */
	public boolean isPriorityEnabled()
	{
		return myDurable.isPriorityEnabled();
	}	
	
	/**
	 * Is this DurableNode configured to be shared
	 * @return true is it is shared
	 */
	public boolean isShared()
	{
		return myDurable.isShared();
	}
	
	/**
	 * Is this DurableNode configured to be serial
	 * @return true is it is serial
	 */
	public boolean isSerial()
	{
		return myDurable.isSerial();
	}
	
	/**
	 * Is this DurableNode configured to be queued
	 * @return true is it is queued
	 */
	public boolean isQueued()
	{
		return myDurable.isQueued();
	}
	
	/**
	 * The unique id of this durable 
	 * @return the unique id
	 */
	public Long getUniqueId()
	{
		return myDurable.getID();
	}

	/**
	 * Gets the depth of unconsumed events in this durable. 
	 * @return the depth in number of events
	 */
	public long getDepth()
	{
		return myDepth;
	}

	/**
	 * Obtains the time, in millis, when this durable was last read from
	 * @return the last read time in millis
	 */
	public long getLastReadTime()
	{
		return myLastRead;
	}

	/**
	 * Obtains the time, in millis, when this durable was last writen to
	 * @return the last write time in millis
	 */
	public long getLastWriteTime()
	{
		return myLastWrite;
	}

	/**
	 * Obtains the last event ID used by this durable
	 * @return the eid of the last event
	 */
	public long getLastEventId()
	{
		return myLastEventId;
	}

	/**
	 * Gets the transaction depth of this durable.
	 * The transaction depth is the total number of events as part of a transaction which have not yet been committed.
	 * @return the transaction depth in number of events
	 */
	public long getTransactionDepth()
	{
		return myTransDepth;
	}

	/**
	 * The amount of data being used to store the durables information
	 * @return the size of the durables store
	 */
	public long getStoreSize() {
		return myStoreSize;
	}
	
	/**
	 * Obtains a connection based on its id
	 * @param id the connection id
	 * @return the connection node or null
	 */
	public nDurableConnectionNode findConnection(String id)
	{
		return myConnections.get(id);
	}

	/**
	 * Obtains an iterator for the connections
	 * @return the connection iterator
	 */
	public Iterator<nDurableConnectionNode> getConnections()
	{
		return myConnections.values().iterator();
	}

	/**
	 * Converts the Object to a String
	 * @return the String representation of this Object
	 */
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("Durable:");
		b.append(getName());
		b.append(" Depth:").append(getDepth());
		b.append(" Outstanding TX:").append(getTransactionDepth());
		// A zero store size is left out of the text.
		if (getStoreSize() != 0) {
			b.append(" Store Size:").append(getStoreSize());
		}
		b.append(" LastEvent:").append(getLastEventId());
		// Prints elapsed millis since the last read, not the timestamp itself; before any status
		// update this is the whole epoch time.
		b.append(" LastRead:").append(System.currentTimeMillis() - getLastReadTime());
		b.append(" LastWrite:").append(System.currentTimeMillis() - getLastWriteTime());
		b.append(" Clustered:").append(isClusterWide());
		b.append(" isShared:").append(isShared());
		b.append(" isQueued:").append(isQueued());
		b.append(" isSerial:").append(isSerial());
		b.append(" isPersistent:").append(isPersistent());
		b.append(" Priority:").append(isPriorityEnabled());
		b.append(" Selector:").append(myDurable.getSelector());
		b.append("\n");
		// Each connection goes on its own tab-indented line after the durable's line.
		for (Iterator<nDurableConnectionNode> it = getConnections(); it.hasNext();) {
			nDurableConnectionNode n = it.next();
			b.append("\t").append(n.toString()).append("\n");
		}

		return b.toString();
	}

	/**
	 * Gets the actual durable object associated with this node
	 * @return the durable
	 */
	public nDurable getDurable()
	{
		return myDurable;
	}

	/**
	 * Returns updated and marks the node changed only when the value differs, so an unchanged
	 * status raises no notification.
	 */
	private long updateStatusChange(long current, long updated)
	{
		if (current != updated) {
			current = updated;
			setHasChanged(true);
		}
		return current;
	}
	
	/**
	 * Order matters: scalars first, then new or updated connections, then removal of vanished
	 * ones, and only then a single notification for the node.
	 */
	protected void updateStatus(nDurableStatus pD)
	{
		myDepth = updateStatusChange(myDepth, pD.getDepth());
		myLastRead = updateStatusChange(myLastRead, pD.getLastRead());
		myLastWrite = updateStatusChange(myLastWrite, pD.getLastWrite());
		myLastEventId = updateStatusChange(myLastEventId, pD.getEventId());
		myTransDepth = updateStatusChange(myTransDepth, pD.getTransactionDepth());
		myStoreSize = updateStatusChange(myStoreSize, pD.getStoreSize());

		for (Iterator<fStoreIndexConnectionStatus> it = pD.getConnectionIterator(); it.hasNext();) {
			fStoreIndexConnectionStatus s = it.next();
			// Connections are looked up by the status unique id but stored under con.getId(); the
			// two must agree or the connection is re-added on every update.
			nDurableConnectionNode con = myConnections.get(s.getUniqueID());
			if (con != null) {
				con.update(s);
			}
			else {
				// A connection not seen before is added and announced to observers on its own.
				con = new nDurableConnectionNode(s);
				myConnections.put(con.getId(), con);
				setHasChanged(true);
				notifyObservers(con);
			}
		}

		// The iterator's remove is used so entries can be dropped while walking the map without a
		// ConcurrentModificationException.
		for (Iterator<nDurableConnectionNode> it = myConnections.values().iterator(); it.hasNext();) {
			nDurableConnectionNode n = it.next();

			// A connection missing from the latest status is treated as gone; observers receive
			// the removed node.
			fStoreIndexConnectionStatus cur = pD.getConnection(n.getId());
			// If it hasn't been updated it has gone away.
			if (cur == null) {
				it.remove();
				setHasChanged(true);
				notifyObservers(n);
			}
		}

		// Fires once however many fields or connections changed, and not at all when nothing
		// differed.
		if (hasChanged()) {
			notifyObservers(this);
		}
	}

	/**
	 * Replaces the durable outright and always notifies, even if it is equal to the old one.
	 */
	protected void update(nDurable pDurable)
	{
		myDurable = pDurable;
		setHasChanged(true);
		notifyObservers(pDurable);
	}

}
