// Stands in for the realm server (not in this repository): queue readers (pop, peek, details, asynchronous and transactional readers) on the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queue requests of the realm stand-in: synchronous pop (waiting up to its timeout off the
 * reading thread), peek, details, asynchronous readers (each event to one reader) and the
 * transactional readers, whose read events stay outstanding until commit removes them or rollback
 * gives them back to the queue. Publish transactions are served by {@link StandInQueuesTransactions}.
 */
class StandInQueues implements StandInExtension
{
	/** Milliseconds before rolled back events are offered again, so the rollback reply is seen first. */
	private static final long sRedeliverDelay = 100;

	private final RealmStandIn myRealm;
	private final StandInQueuesTransactions myTransactions;
	private final Map<StandInSession, Readers> mySessions = new ConcurrentHashMap<StandInSession, Readers>();

	StandInQueues(RealmStandIn realm)
	{
		myRealm = realm;
		myTransactions = new StandInQueuesTransactions(realm);
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		switch (event.getId())
		{
			case nEventFactory.QUEUE_POP:
				pop(session, (nPopQueue) event);
				return true;
			case nEventFactory.QUEUE_PEEK:
				session.send(peek((nPeekQueue) event));
				return true;
			case nEventFactory.QUEUE_DETAILS:
				session.send(details((nGetDetails) event));
				return true;
			case nEventFactory.QUEUE_TRANSACTION:
				status(session, (nQueueTransactionStatus) event);
				return true;
			case nEventFactory.USER_SUBSCRIBE:
				return subscribe(session, (nUserSubscribe) event);
			case nEventFactory.USER_UNSUBSCRIBE:
				return unsubscribe(session, ((nRemoveSub) event).getChannelAttributesId(), event);
			case nEventFactory.USER_FLOW_CONTROL:
				return flow(session, (nFlowControl) event);
			default:
				return myTransactions.handle(session, event);
		}
	}

	/** Gives back the events the session read without committing and drops its readers. */
	@Override
	public void closed(StandInSession session)
	{
		Readers readers = mySessions.remove(session);
		if (readers == null)
		{
			return;
		}
		for (QueueReader reader : readers.myReaders.values())
		{
			reader.getChannel().unsubscribe(reader);
		}
		for (Long id : new ArrayList<Long>(readers.myOutstanding.keySet()))
		{
			StandInChannel queue = myRealm.getChannel(id);
			if (queue != null)
			{
				redeliver(queue, readers.takeUpTo(id, Long.MAX_VALUE));
				queue.offerHeld();
			}
		}
	}

	private Readers readers(StandInSession session)
	{
		return mySessions.computeIfAbsent(session, s -> new Readers());
	}

	private static nExceptionEvent error(int requestId, int exceptionId, String message)
	{
		return new nExceptionEvent(requestId, message, exceptionId);
	}

	private StandInChannel queue(long id)
	{
		StandInChannel channel = myRealm.getChannel(id);
		return channel != null && channel.isQueue() ? channel : null;
	}

	private static void giveBack(StandInChannel queue, List<nPublished> events)
	{
		for (nPublished event : events)
		{
			queue.restore(event);
		}
	}

	/** Gives back events a reader was sent but did not commit, marked redelivered with one more delivery counted. */
	private static void redeliver(StandInChannel queue, List<nPublished> events)
	{
		for (nPublished event : events)
		{
			if (event.getHeader() == null)
			{
				event.setHeader(new nHeader());
			}
			event.getHeader().setRedelivered(true);
			event.getHeader().setRedeliveredCount(event.getHeader().getRedeliveredCount() + 1);
		}
		giveBack(queue, events);
	}

	/** Answers a pop at once, or on a worker thread when it must wait for an event. */
	private void pop(final StandInSession session, final nPopQueue request)
	{
		final StandInChannel queue = queue(request.getChannelAttributesId());
		if (queue == null)
		{
			session.send(error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Queue id " + request.getChannelAttributesId() + " not found"));
			return;
		}
		final fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			session.send(error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector()));
			return;
		}
		final Readers readers = readers(session);
		List<nPublished> taken = take(queue, filter, request.getBatchSize());
		if (!taken.isEmpty() || request.getTimeout() == 0)
		{
			popReply(session, readers, queue, request, taken);
			return;
		}
		myRealm.execute(StandInExtrasWaits.waiting(session, queue, () -> {
			long timeout = request.getTimeout() < 0 ? Long.MAX_VALUE / 2 : request.getTimeout();
			long deadline = System.currentTimeMillis() + timeout;
			List<nPublished> events = new ArrayList<nPublished>();
			try
			{
				synchronized (queue)
				{
					for (long left = timeout; events.isEmpty() && left > 0 && mySessions.get(session) == readers && !StandInExtrasWaits.cancelled(); left = deadline - System.currentTimeMillis())
					{
						queue.wait(Math.min(left, 500));
						events = take(queue, filter, request.getBatchSize());
					}
				}
			}
			catch (InterruptedException e)
			{
				// the realm stops: answer with what there is
			}
			popReply(session, readers, queue, request, events);
		}));
	}

	/** Takes up to a batch of the oldest held events that match the filter off the queue. */
	private static List<nPublished> take(StandInChannel queue, fFilter filter, int batch)
	{
		List<nPublished> taken = new ArrayList<nPublished>();
		synchronized (queue)
		{
			for (nPublished event : queue.held())
			{
				if (taken.size() >= Math.max(batch, 1))
				{
					break;
				}
				if (StandInChannel.matches(filter, event) && queue.remove(event))
				{
					taken.add(event);
				}
			}
		}
		return taken;
	}

	/** Sends the popped events; a transactional reader (window > 0) keeps them outstanding. */
	private void popReply(StandInSession session, Readers readers, StandInChannel queue, nPopQueue request, List<nPublished> events)
	{
		boolean transactional = request.getWindowSize() != 0;
		if (transactional)
		{
			for (nPublished event : events)
			{
				readers.add(queue.getId(), event);
			}
		}
		if (events.size() == 1)
		{
			request.setEvent(events.get(0));
		}
		else if (!events.isEmpty())
		{
			request.setEvents(events.toArray(new nPublished[events.size()]));
		}
		if (!session.send(request) && !events.isEmpty())
		{
			if (transactional)
			{
				long[] eids = new long[events.size()];
				for (int i = 0; i < eids.length; i++)
				{
					eids[i] = events.get(i).getEID();
				}
				readers.take(queue.getId(), eids);
			}
			giveBack(queue, events);
			queue.offerHeld();
		}
		else if (!transactional)
		{
			StandInStore.gone(queue, events);
		}
	}

	/**
	 * Answers a peek with the held events matching its selector from the event id in its index on,
	 * up to its window; the reply's index is where the next peek goes on.
	 */
	private nEvent peek(nPeekQueue request)
	{
		StandInChannel queue = queue(request.getChannelAttributesId());
		if (queue == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Queue id " + request.getChannelAttributesId() + " not found");
		}
		fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector());
		}
		int window = request.getWindowSize() > 0 ? request.getWindowSize() : Integer.MAX_VALUE;
		List<nPublished> found = new ArrayList<nPublished>();
		boolean more = false;
		for (nPublished event : queue.held())
		{
			if (event.getEID() >= request.getIndex() && StandInChannel.matches(filter, event))
			{
				if (found.size() == window)
				{
					more = true;
					break;
				}
				found.add(event);
			}
		}
		request.setWindow(found.isEmpty() ? null : found.toArray(new nPublished[found.size()]));
		if (!found.isEmpty())
		{
			request.setIndex((int) (found.get(found.size() - 1).getEID() + 1));
		}
		request.setHasMore(more);
		return request;
	}

	private nEvent details(nGetDetails request)
	{
		StandInChannel queue = myRealm.getChannel(request.getChannelAttributes().getName());
		if (queue == null || !queue.isQueue())
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Queue " + request.getChannelAttributes().getName() + " not found");
		}
		long size = 0;
		List<nPublished> held = queue.held();
		for (nPublished event : held)
		{
			size += event.getHeapUsageEstimate();
		}
		int count = 0;
		for (Readers readers : mySessions.values())
		{
			count += readers.myReaders.containsKey(queue.getId()) ? 1 : 0;
		}
		request.setChannelAttributes(queue.getAttributes());
		request.setDetails(held.size(), size, count);
		return request;
	}

	/**
	 * Commits (forgets) or rolls back (gives back to the queue) a session's outstanding events:
	 * the listed event ids, or all up to and including the given one.
	 */
	private void status(StandInSession session, nQueueTransactionStatus request)
	{
		StandInChannel queue = queue(request.getChannelAttributesId());
		if (queue == null)
		{
			if (request.isSynchronous())
			{
				session.send(error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Queue id " + request.getChannelAttributesId() + " not found"));
			}
			return;
		}
		Readers readers = readers(session);
		List<nPublished> settled = request.commitEidSeq()
				? readers.take(queue.getId(), request.getEIDSequence() == null ? new long[0] : request.getEIDSequence())
				: readers.takeUpTo(queue.getId(), request.getEid());
		if (!request.isCommitted())
		{
			redeliver(queue, settled);
		}
		if (request.isSynchronous())
		{
			session.send(request);
		}
		if (request.isCommitted())
		{
			StandInStore.gone(queue, settled);
			queue.offerHeld();
		}
		else if (!settled.isEmpty())
		{
			myRealm.execute(() -> {
				try
				{
					Thread.sleep(sRedeliverDelay);
				}
				catch (InterruptedException e)
				{
					return;
				}
				queue.offerHeld();
			});
		}
	}

	/** Takes a plain (not durable) subscription to a queue: an asynchronous reader. */
	private boolean subscribe(StandInSession session, nUserSubscribe request)
	{
		StandInChannel queue = queue(request.getChannelAttributesId());
		if (queue == null || request.getNameId() >= 0)
		{
			return false;
		}
		Readers readers = readers(session);
		fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			session.send(error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector() + ": " + e.getMessage()));
			return true;
		}
		// an asynchronous queue reader sends its window in place of a start event id: 0 reads
		// without a transaction, more keeps that many events outstanding until commit
		QueueReader reader = new QueueReader(queue, session, filter, (int) Math.max(request.getEID(), 0), request.isInfiniteWindow(), readers);
		if (readers.myReaders.putIfAbsent(queue.getId(), reader) != null)
		{
			session.send(error(request.getRequestId(), nExceptionFactory.nUserAlreadySubscribed, "Already reading queue " + queue.getAttributes().getName()));
			return true;
		}
		synchronized (queue)
		{
			session.send(request);
			queue.subscribe(reader, -1);
		}
		return true;
	}

	private boolean unsubscribe(StandInSession session, long queueId, nEvent request)
	{
		Readers readers = mySessions.get(session);
		QueueReader reader = readers == null ? null : readers.myReaders.remove(queueId);
		if (reader == null)
		{
			return false;
		}
		StandInChannel queue = reader.getChannel();
		queue.unsubscribe(reader);
		if (reader.myWindow > 0)
		{
			redeliver(queue, readers.takeUpTo(queueId, Long.MAX_VALUE));
		}
		session.send(request);
		queue.offerHeld();
		return true;
	}

	private boolean flow(StandInSession session, nFlowControl request)
	{
		Readers readers = mySessions.get(session);
		QueueReader reader = readers == null ? null : readers.myReaders.get(request.getChannelId());
		if (reader == null)
		{
			return false;
		}
		reader.setFlow(request.getState() == nFlowControl.FLOW_ON);
		reader.getChannel().offerHeld();
		return true;
	}

	/** One session's asynchronous queue readers and the events it read but has not committed. */
	private static final class Readers
	{
		final Map<Long, QueueReader> myReaders = new ConcurrentHashMap<Long, QueueReader>();
		final Map<Long, TreeMap<Long, nPublished>> myOutstanding = new ConcurrentHashMap<Long, TreeMap<Long, nPublished>>();

		synchronized void add(long queueId, nPublished event)
		{
			myOutstanding.computeIfAbsent(queueId, id -> new TreeMap<Long, nPublished>()).put(event.getEID(), event);
		}

		synchronized int count(long queueId)
		{
			TreeMap<Long, nPublished> events = myOutstanding.get(queueId);
			return events == null ? 0 : events.size();
		}

		/** Removes the outstanding events with the listed ids. */
		synchronized List<nPublished> take(long queueId, long[] eids)
		{
			List<nPublished> taken = new ArrayList<nPublished>();
			TreeMap<Long, nPublished> events = myOutstanding.get(queueId);
			for (int i = 0; events != null && i < eids.length; i++)
			{
				nPublished event = events.remove(eids[i]);
				if (event != null)
				{
					taken.add(event);
				}
			}
			return taken;
		}

		/** Removes the outstanding events up to and including an event id. */
		synchronized List<nPublished> takeUpTo(long queueId, long eid)
		{
			TreeMap<Long, nPublished> events = myOutstanding.get(queueId);
			if (events == null)
			{
				return new ArrayList<nPublished>();
			}
			Map<Long, nPublished> head = events.headMap(eid, true);
			List<nPublished> taken = new ArrayList<nPublished>(head.values());
			head.clear();
			return taken;
		}
	}

	/** An asynchronous queue reader: takes events while its window of outstanding events is not full. */
	private static final class QueueReader extends StandInChannel.Subscriber
	{
		final int myWindow;
		final boolean isInfinite;
		final Readers myReaders;

		QueueReader(StandInChannel queue, StandInSession session, fFilter filter, int window, boolean infinite, Readers readers)
		{
			queue.super(session, filter, false);
			myWindow = window;
			isInfinite = infinite;
			myReaders = readers;
		}

		@Override
		boolean push(nPublished event)
		{
			long queueId = getChannel().getId();
			if (myWindow > 0 && !isInfinite && myReaders.count(queueId) >= myWindow)
			{
				return false;
			}
			if (myWindow > 0)
			{
				myReaders.add(queueId, event);
			}
			if (super.push(event))
			{
				if (myWindow == 0)
				{
					StandInStore.gone(getChannel(), List.of(event));
				}
				return true;
			}
			if (myWindow > 0)
			{
				myReaders.take(queueId, new long[] {event.getEID()});
			}
			return false;
		}
	}
}
