// Stands in for the realm server (not in this repository): publish transactions on the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The publish transactions of one realm stand-in, by transaction id: events sent under a
 * transaction are held until commit publishes them together (consecutive event ids), or abort
 * drops them. Served for {@link StandInQueues}.
 */
final class StandInQueuesTransactions
{
	private final RealmStandIn myRealm;
	/** Keyed by session id and transaction id: the client makes transaction ids from its session id and a counter. */
	private final Map<String, Transaction> myTransactions = new ConcurrentHashMap<String, Transaction>();

	StandInQueuesTransactions(RealmStandIn realm)
	{
		myRealm = realm;
	}

	/**
	 * @param session the session the request came on
	 * @param event the request
	 * @return true if it was a transaction request, now answered
	 */
	boolean handle(StandInSession session, nEvent event)
	{
		switch (event.getId())
		{
			case nEventFactory.USER_TX_PUBLISH_REQUEST:
				nTXPublishRequest publish = (nTXPublishRequest) event;
				Transaction tx = transaction(session, publish.getTXId(), publish.getChannelAttributesId());
				synchronized (tx)
				{
					if (tx.myState == nTXIsCommitted.UNKNOWN)
					{
						tx.myEvents.addAll(publish.getEvents());
					}
					else
					{
						nConstants.logger.info("Realm stand-in: events for the ended transaction " + publish.getTXId() + " dropped");
					}
				}
				return true;
			case nEventFactory.USER_TX_PUBLISH_COMMIT:
				nTXPublishCommit publishCommit = (nTXPublishCommit) event;
				Transaction started = transaction(session, publishCommit.getTXId(), publishCommit.getChannelAttributesId());
				session.send(commit(started, publishCommit.getRequestId(), publishCommit.getEvents()));
				return true;
			case nEventFactory.USER_TX_COMMIT:
				nTXCommit commit = (nTXCommit) event;
				Transaction known = myTransactions.get(key(session, commit.getTXId()));
				session.send(known == null ? unknown(commit.getRequestId(), commit.getTXId()) : commit(known, commit.getRequestId(), null));
				return true;
			case nEventFactory.USER_TX_ABORT:
				session.send(abort(session, (nTXAbort) event));
				return true;
			case nEventFactory.USER_TX_ISCOMMITTED:
				nTXIsCommitted query = (nTXIsCommitted) event;
				Transaction asked = myTransactions.get(key(session, query.getTXId()));
				if (asked == null)
				{
					query.setKey(0);
					query.setState(nTXIsCommitted.UNKNOWN);
				}
				else
				{
					query.setState(asked.myState);
				}
				session.send(query);
				return true;
			default:
				return false;
		}
	}

	private static String key(StandInSession session, long txId)
	{
		return session.getSessionId() + "/" + txId;
	}

	private Transaction transaction(StandInSession session, long txId, long channelId)
	{
		return myTransactions.computeIfAbsent(key(session, txId), k -> new Transaction(txId, channelId));
	}

	private static nExceptionEvent unknown(int requestId, long txId)
	{
		return new nExceptionEvent(requestId, "No transaction with id " + txId, nExceptionFactory.nTransactionNoSuchTXID);
	}

	/**
	 * Publishes a transaction's events (and those sent with the commit) to its store in one run,
	 * and answers with the first and last event ids.
	 */
	private nEvent commit(Transaction tx, int requestId, List<nPublished> more)
	{
		synchronized (tx)
		{
			if (tx.myState == nTXIsCommitted.ABORTED)
			{
				return new nExceptionEvent(requestId, "Transaction " + tx.myId + " was aborted", nExceptionFactory.nTransaction);
			}
			if (tx.myState == nTXIsCommitted.UNKNOWN)
			{
				StandInChannel channel = myRealm.getChannel(tx.myChannelId);
				if (channel == null)
				{
					return new nExceptionEvent(requestId, "Store id " + tx.myChannelId + " not found", nExceptionFactory.nChannelNotFound);
				}
				if (more != null)
				{
					tx.myEvents.addAll(more);
				}
				synchronized (channel)
				{
					for (nPublished event : tx.myEvents)
					{
						long eid = channel.publish(event);
						tx.myStartEID = tx.myStartEID < 0 ? eid : tx.myStartEID;
						tx.myEndEID = eid;
					}
				}
				tx.myEvents.clear();
				tx.myState = nTXIsCommitted.COMMITTED;
			}
			nTXCommit reply = new nTXCommit(tx.myChannelId, tx.myId, 0, -1);
			reply.setRequestId(requestId);
			reply.setStartEID(tx.myStartEID);
			reply.setEndEID(tx.myEndEID);
			return reply;
		}
	}

	private nEvent abort(StandInSession session, nTXAbort request)
	{
		Transaction tx = myTransactions.get(key(session, request.getTXId()));
		if (tx == null)
		{
			return unknown(request.getRequestId(), request.getTXId());
		}
		synchronized (tx)
		{
			if (tx.myState == nTXIsCommitted.COMMITTED)
			{
				return new nExceptionEvent(request.getRequestId(), "Transaction " + tx.myId + " is already committed", nExceptionFactory.nTransaction);
			}
			tx.myEvents.clear();
			tx.myState = nTXIsCommitted.ABORTED;
		}
		return request;
	}

	/** A transaction: its store, its held events and its outcome. */
	private static final class Transaction
	{
		final long myId;
		final long myChannelId;
		final List<nPublished> myEvents = new ArrayList<nPublished>();
		int myState = nTXIsCommitted.UNKNOWN;
		long myStartEID = -1;
		long myEndEID = -1;

		Transaction(long id, long channelId)
		{
			myId = id;
			myChannelId = channelId;
		}
	}
}
