/*
 * Wraps a leaf node with a numeric id so that it can sit in a sorted collection ordered by that
 * id. Comparisons against a raw long or another index use only the id. Any other object is neither
 * less than nor equal to it.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

final class nPkgLeafNodeIndex implements SortedObject
{
	/**
	 * Read directly by the scans in nPkgGetDurable and nPkgGetJoins.
	 */
	final nLeafNode myNode;
	private final long uniqueId;

	public nPkgLeafNodeIndex(long uniqueId, nLeafNode aNode)
	{
		myNode = aNode;
		this.uniqueId = uniqueId;
	}

	public boolean lessThan(long key)
	{
		return uniqueId < key;
	}

	public boolean equals(long key)
	{
		return uniqueId == key;
	}

	public boolean lessThan(Object key)
	{
		if ( key instanceof nPkgLeafNodeIndex )
		{
			return lessThan(((nPkgLeafNodeIndex) key).uniqueId);
		}
		return false;
	}

	/**
	 * Two indexes are equal when their ids match, whatever nodes they wrap.
	 */
	public boolean equals(Object key)
	{
		if ( key instanceof nPkgLeafNodeIndex )
		{
			return equals(((nPkgLeafNodeIndex) key).uniqueId);
		}
		return false;
	}
}
