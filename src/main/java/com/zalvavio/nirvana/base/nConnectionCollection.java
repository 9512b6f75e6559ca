package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;

/**
 * The set of connections attached to a channel (subscribers), as nChannelList keeps it.
 */
public interface nConnectionCollection
{
	/**
	 * @return the collection to use, which may be this one
	 */
	nConnectionCollection getInstance();

	/**
	 * @param connection the connection to add
	 * @return true if added
	 */
	boolean put(fBaseConnection connection);

	/**
	 * @param connection the connection to remove
	 * @return true if it was present
	 */
	boolean remove(fBaseConnection connection);

	/**
	 * @param id a connection, or a connection id
	 * @return true if the connection is present
	 */
	boolean contains(Object id);

	/**
	 * @return the number of connections
	 */
	int size();

	/**
	 * @return a snapshot of the connections
	 */
	fBaseConnection[] getArray();

	/**
	 * @return an iterator over a snapshot of the connections
	 */
	Iterator<fBaseConnection> iterator();

	/**
	 * Removes every connection
	 */
	void clear();
}
