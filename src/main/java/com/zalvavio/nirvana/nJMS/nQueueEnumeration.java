package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.Message;

/**
 * The Enumeration behind a QueueBrowser: it peeks the queue one window at a time, so the messages
 * stay on the queue, and converts each peeked event into a JMS message through the consumer.
 */
class nQueueEnumeration implements Enumeration<Message>
{
	private final nQueueReader reader;
	/** True when the reader was made for this browse and is destroyed once the queue is walked. */
	private final boolean ownReader;
	private final nQueuePeekContext context;
	private final MessageConsumerImpl consumer;
	private final LinkedList<Message> window = new LinkedList<Message>();
	private boolean done;

	/**
	 * @param queue the queue to browse
	 * @param selector the message selector peeked events must match, or null
	 * @param reader an open reader of the queue to peek with, or null to make one
	 * @param consumer the consumer that converts events into messages
	 */
	nQueueEnumeration(nQueue queue, String selector, nQueueReader reader, MessageConsumerImpl consumer) throws nIllegalArgumentException
	{
		// A closed reader passed in is replaced by one made here, so browsing still works. Only a
		// reader made here is destroyed at the end.
		ownReader = reader == null || reader.isClosed();
		this.reader = ownReader ? queue.createReader(new nQueueReaderContext()) : reader;
		this.consumer = consumer;
		// Each peek through this context returns at most one window of events matching the
		// selector.
		context = nQueueReader.createContext(nQueueReaderContext.DEFAULT_WINDOW_SIZE, selector);
	}

	/**
	 * Peeks the next window when the current one is used up; events that give no message are
	 * skipped. A failed peek ends the browse.
	 */
	public synchronized boolean hasMoreElements()
	{
		// This is a loop, not a single check: when every event of a window fails conversion, the
		// next window is peeked instead of reporting the end.
		while (window.isEmpty() && !done)
		{
			nConsumeEvent[] events = null;
			try
			{
				// When the context reports nothing more, the browse ends without another peek.
				events = context.hasMore() ? reader.peek(context) : null;
			}
			catch (Exception e)
			{
				// The failure is not rethrown; events stays null, so the browse finishes below.
				if (Constants.debug) Constants.logger.info("Queue browse ended by peek failure: " + e);
			}
			// An empty peek counts as the end of the queue.
			if (events == null || events.length == 0)
			{
				finish();
				break;
			}
			for (nConsumeEvent evt : events)
			{
				try
				{
					// Null entries in the peeked array are skipped.
					if (evt != null) window.add(consumer.convertEvent(evt));
				}
				catch (javax.jms.JMSException e)
				{
					if (Constants.debug) Constants.logger.info("Queue browse skipped event: " + e.getMessage());
				}
			}
		}
		return !window.isEmpty();
	}

	/**
	 * @return the next message on the queue, left on the queue
	 * @throws NoSuchElementException when the queue holds no more messages
	 */
	public synchronized Message nextElement()
	{
		// Relies on hasMoreElements to fill the window. Both methods are synchronized because they
		// share it.
		if (!hasMoreElements()) throw new NoSuchElementException("No more messages on the queue");
		return window.removeFirst();
	}

	private void finish()
	{
		// Set before destroying the reader, so a failed destroy still ends the browse and finish
		// runs at most once.
		done = true;
		// A reader passed in belongs to the caller and stays open.
		if (!ownReader) return;
		try
		{
			nQueue.destroyReader(reader);
		}
		catch (Exception e)
		{
			if (Constants.debug) Constants.logger.info("Queue browser reader not destroyed: " + e);
		}
	}
}
