package com.zalvavio.nirvana.client;

/**
 * Passed to the asynchronous exception listeners when the realm deletes a store the session uses.
 */
public class nStoreDeletedException extends nBaseClientException
{
	private final nAbstractChannel myStore;

	/**
	 * Creates the exception.
	 * @param msg the message describing the deletion
	 * @param store the store that was deleted, may be null when unknown
	 */
	public nStoreDeletedException(String msg, nAbstractChannel store)
	{
		// The id and code are fixed, so store deletions are told apart by this type and by
		// getStore.
		super(msg, 38, nBaseClientException.nStoreDeleted);
		// May be null when the deleted store is not known.
		myStore = store;
	}

	/**
	 * @return the store that was deleted, or null when unknown
	 */
	public nAbstractChannel getStore()
	{
		return myStore;
	}
}
