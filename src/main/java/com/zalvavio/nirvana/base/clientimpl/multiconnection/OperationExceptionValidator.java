package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether an error an inner session reports about a store holds for the whole multi
 * connection session: only once every connected inner session has reported the same error for the
 * store (e.g. 38, store deleted) is it taken as true for the public store.
 */
public class OperationExceptionValidator
{
	/**
	 * The list is held, not copied, so managers added to it later count in validateException.
	 */
	private final List<ClientConnectionManager> myConnections;
	private final Map<String, Set<String>> myReports = new HashMap<String, Set<String>>();

	OperationExceptionValidator(List<ClientConnectionManager> connections)
	{
		myConnections = connections;
	}

	/**
	 * Records that an inner session got an error for a store.
	 * @param exceptionId the error id (nExceptionFactory)
	 * @param storeName the store
	 * @param clientSessionID the client id of the inner session
	 */
	public synchronized void addInnerSessionException(int exceptionId, String storeName, String clientSessionID)
	{
		// Error and store form one key, for example "38:orders".
		String key = exceptionId + ":" + storeName;
		Set<String> sessions = myReports.get(key);
		if (sessions == null)
		{
			sessions = new HashSet<String>();
			myReports.put(key, sessions);
		}
		// A set, so repeated reports from one session count once.
		sessions.add(clientSessionID);
	}

	/**
	 * @param exceptionId the error id
	 * @param storeName the store
	 * @return true if every connected inner session has reported the error for the store
	 */
	public synchronized boolean validateException(int exceptionId, String storeName)
	{
		Set<String> sessions = myReports.get(exceptionId + ":" + storeName);
		// With no report the answer is false, even when no inner session is connected.
		if (sessions == null || sessions.isEmpty())
		{
			return false;
		}
		for (ClientConnectionManager c : myConnections)
		{
			// Null and disconnected managers are skipped. When none is connected, a single
			// recorded report is enough.
			if (c != null && c.isConnected() && !sessions.contains(c.getClientAllocatedSessionID()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Forgets every error recorded for a store.
	 * @param storeName the store
	 */
	public synchronized void removeStoreEntries(String storeName)
	{
		String suffix = ":" + storeName;
		// Keys end in ":" plus the store name, so the entries of every error id for the store go
		// at once.
		myReports.keySet().removeIf(k -> k.endsWith(suffix));
	}
}
