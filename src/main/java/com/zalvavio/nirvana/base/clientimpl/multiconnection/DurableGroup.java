package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nDurable;

/**
 * One durable as the multi connection session shows it: the public named object, and the
 * durable of the same name on each inner connection (null where that connection has none).
 */
public class DurableGroup
{
	private final nDurable[] myHiddenDurables;
	private final nBaseNamedObject myBaseNamedObject;

	DurableGroup(nDurable[] hiddenDurables, nBaseNamedObject baseNamedObject)
	{
		// The array is kept, not copied. Slots filled by addHiddenDurable are seen through
		// getHiddenDurableList, and changes by the caller are seen here.
		myHiddenDurables = hiddenDurables;
		myBaseNamedObject = baseNamedObject;
	}

	/** @return the durable of each inner connection, by connection index; slots may be filled later */
	public nDurable[] getHiddenDurableList()
	{
		return myHiddenDurables;
	}

	/** @return the named object the public session sees */
	public nBaseNamedObject getBaseNamedObject()
	{
		return myBaseNamedObject;
	}

	/**
	 * Fills the slot of an inner connection, e.g. when the connection comes back.
	 * @param durable the durable of that connection
	 * @param connectionIndex the index of the connection
	 */
	public synchronized void addHiddenDurable(nDurable durable, int connectionIndex)
	{
		// connectionIndex must be below the length of the array given at construction.
		myHiddenDurables[connectionIndex] = durable;
	}
}
