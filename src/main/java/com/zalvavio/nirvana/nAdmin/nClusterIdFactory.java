package com.zalvavio.nirvana.nAdmin;

/**
 * Interface that each cluster id generator must implement
 */
public interface nClusterIdFactory {

	/**
	 * Returns the next id available
	 */
	public long getClusterRequestId();
}
