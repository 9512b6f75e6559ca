/*
 * Forwards log messages to admin log listeners and keeps the 20 most recent messages. Each new
 * listener first receives that history, and later messages reach every registered listener as they
 * arrive.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogListener;

import java.util.Vector;

final class nPkgLogListener implements fLogListener
{
	private Vector myListeners = new Vector();

	private Vector myHistory = new Vector();

	public nPkgLogListener()
	{
	}

	public void addListener(nLogListener aListener)
	{
		int size = myHistory.size();
		// History is replayed from the newest message back to the oldest.
		for (; size > 0; size--)
		{
			aListener.report((String) myHistory.elementAt(size - 1));
		}
		synchronized (myListeners)
		{
			myListeners.add(aListener);
		}
	}

	public int size()
	{
		return (myListeners.size());
	}

	public void delListener(nLogListener aListener)
	{
		synchronized (myListeners)
		{
			for (int i = 0; i < myListeners.size(); i++)
			{
				// Matches by identity and removes only the first registration of that listener.
				if (myListeners.elementAt(i) == aListener)
				{
					myListeners.removeElementAt(i);
					return;
				}
			}
		}
	}

	public void report(int aLogLevel, String aMessage)
	{
		// The log level is ignored; every message is handled the same way.
		report(aMessage);
	}

	public void report(String aMessage)
	{
		myHistory.add(aMessage);
		// Keeps at most 20 messages: the 21st drops the oldest.
		if (myHistory.size() > 20)
		{
			myHistory.removeElementAt(0);
		}

		for (int i = 0; i < myListeners.size(); i++)
		{
			((nLogListener) myListeners.elementAt(i)).report(aMessage);
		}
	}
}
