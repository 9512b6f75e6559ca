package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

/**
 * Class to order clusters for dictionary placement.
 */
final class nPkgClusterIndex implements SortedObject {

	/**
	 * Clusters are ordered by node name only. A String compares against that name, so a lookup by
	 * name finds the index.
	 */
	final nClusterNode myNode;

	/**
	 * Creates a new instance of nPkgClusterIndex
	 * 
	 * @param node the node for index
	 */
	public nPkgClusterIndex(nClusterNode node) {
		myNode = node;
	}

	public boolean lessThan(long value) {
		return false;
	}

	public boolean equals(long value) {
		return false;
	}

	private int compare(String name) {
		return myNode.getName().compareTo(name);
	}

	public boolean lessThan(Object o) {
		if (o instanceof nPkgClusterIndex) {
			return compare(((nPkgClusterIndex) o).myNode.getName()) < 0;
		}

		if (o instanceof String) {
			return compare((String) o) < 0;
		}

		// Any other type is never less than or matching an index.
		return false;
	}

	public boolean isMatch(Object o) {
		if (o instanceof nPkgClusterIndex) {
			return compare(((nPkgClusterIndex) o).myNode.getName()) == 0;
		}

		if (o instanceof String) {
			return compare((String) o) == 0;
		}

		return false;
	}
	
	/**
	 * @deprecated please use {@link #isMatch(Object)} instead 
	 */
	@Deprecated
	public boolean equals(Object obj) {
		return isMatch(obj);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
    public int hashCode() {
		// Returns 0 when there is no node or the node has no name.
		if ((myNode == null) || (myNode.getName() == null))
			return 0;

		return myNode.hashCode();
	}
}
