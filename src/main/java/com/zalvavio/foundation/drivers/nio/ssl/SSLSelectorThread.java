/*
 * Queues SSL channels that ask for read or write events and, on the selector thread, delivers
 * those events through each channel's fireReadEvent or fireWriteEvent. Registration methods lock
 * this object and wake the selector, while processDelayedSelections snapshots the queues under the
 * same lock and fires outside it. Queued entries count as pending work through hasTasks, and
 * closing empties both queues.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;

/**
 * A specialised form of selector thread that can handle SSL channels signalling they are ready to 
 * read/write.
 */
public class SSLSelectorThread extends SelectorThread
{
	private final Vector<SSLChannel> readListeners = new Vector<SSLChannel>();
	private final Vector<SSLChannel> writeListeners = new Vector<SSLChannel>();

	public SSLSelectorThread(String name) throws IOException
	{
		super(name, false);
		super.start();
	}

	@Override
	public void signalClose()
	{
		super.signalClose();
		synchronized (this)
		{
			readListeners.removeAllElements();
			writeListeners.removeAllElements();			
		}
	}

	@Override
	protected boolean hasTasks()
	{
		return super.hasTasks() || listenersNotEmpty();
	}

	@Override
	protected void processDelayedSelections()
	{
		Vector<SSLChannel> readCopy=null;
		Vector<SSLChannel> writeCopy = null;

		// Repeats until both queues stay empty, since a fired event can call registerForRead or
		// registerForWrite and queue a channel again; firing from copies lets those callbacks take
		// the lock.
		while (listenersNotEmpty())
		{
			readCopy = null;
			writeCopy = null;
			synchronized (this)
			{
				if (readListeners.size()>0)
				{
					readCopy = new Vector<SSLChannel>(readListeners);
					readListeners.removeAllElements();
				}

				if (writeListeners.size()>0)
				{
					writeCopy = new Vector<SSLChannel>(writeListeners);
					writeListeners.removeAllElements();
				}
			}

			if (readCopy!=null) readCopy.forEach(SSLChannel::fireReadEvent);
			if (writeCopy!=null) writeCopy.forEach(SSLChannel::fireWriteEvent);
		}

		super.processDelayedSelections();
	}

	public synchronized void registerForRead(SSLChannel channel)
	{
		// Wakes the selector only when not closing and the add reports a change, so a blocked
		// select notices the new entry.
		if (!isClosingFlag && readListeners.add(channel)) mySelector.wakeup();
	}

	public synchronized void unregisterForRead(SSLChannel channel)
	{
		if (!isClosingFlag && readListeners.remove(channel)) mySelector.wakeup();
	}

	public synchronized void registerForWrite(SSLChannel channel)
	{
		if (!isClosingFlag && writeListeners.add(channel)) mySelector.wakeup();
	}

	public synchronized void unregisterForWrite(SSLChannel channel)
	{
		if (!isClosingFlag && writeListeners.remove(channel)) mySelector.wakeup();
	}

	private boolean listenersNotEmpty()
	{
		return readListeners.size()>0 || writeListeners.size()>0;
	}
}
