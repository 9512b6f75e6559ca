/*
 * Checks queues and publish transactions against a realm that the class rule starts once for all
 * tests here. The queue helper creates a reliable queue, pushes one event per value and waits for
 * the realm to count them, so each test starts from a known set of events whose tags and "n"
 * properties it can assert on. Tests cover timed and untimed pops across two sessions, async
 * readers sharing a queue, peek contexts, transactional readers, publish transactions, aborts and
 * fragment reassembly, and every session closes in a finally block.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConsumeEventFragmentWriter;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncFragmentReader;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;
import com.zalvavio.nirvana.client.nQueueAsyncTransactionReader;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyAbortedException;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.standin.StandInSupport.Collector;

import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Queues and publish transactions, run through the client API against the realm
 * stand-in in a JVM of its own.
 */
public class QueueTransactionTest
{
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	/**
	 * The body repeats the tag's bytes, so reassembled data can be compared with the tag.
	 */
	private static nConsumeEvent event(String tag, int n)
	{
		nEventProperties props = new nEventProperties();
		props.put("n", n);
		return new nConsumeEvent(tag, props, tag.getBytes());
	}

	/**
	 * Tags are the name plus the value, so queue(session, "queue/pop", 1, 2) pushes "queue/pop1"
	 * with n 1 and "queue/pop2" with n 2. It then polls every 20 ms, for about 2 seconds at most,
	 * until the realm counts that many events; it never fails on its own, and with no values it
	 * returns at once.
	 */
	private static nQueue queue(nSession session, String name, int... values) throws Exception
	{
		nQueue queue = session.createQueue(new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE));
		for (int n : values)
		{
			queue.push(event(name + n, n));
		}
		for (int i = 0; i < 100 && queue.getDetails().getNoOfEvents() < values.length; i++)
		{
			Thread.sleep(20);
		}
		return queue;
	}

	/**
	 * The timeout stops the untimed pop below from hanging the run if the late push never arrives.
	 */
	@Test(timeout = 10000)
	public void pushAndSyncPop() throws Exception
	{
		nSession session = sStandIn.connect();
		nSession other = sStandIn.connect();
		try
		{
			nQueue queue = queue(session, "queue/pop", 1, 2);
			nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
			// Pops follow push order: this session gets the first event, and the other session's
			// reader gets the second, with n 2.
			assertEquals("queue/pop1", reader.pop(1000).getEventTag());
			nQueue otherQueue = other.findQueue(new nChannelAttributes("queue/pop"));
			nQueueSyncReader otherReader = otherQueue.createReader(new nQueueReaderContext());
			assertEquals(2, otherReader.pop(1000).getProperties().getInt("n"));

			assertNull(reader.pop(400));

			// a pop without timeout waits for the next push, which its own session can still send
			new Thread(() -> {
				try
				{
					// The delay lets the untimed pop below start waiting before the push lands.
					Thread.sleep(700);
					otherQueue.push(event("late", 3));
				}
				catch (Exception e)
				{
					// the pop below then fails
				}
			}).start();
			assertEquals(0, queue.getDetails().getNoOfEvents());
			assertEquals("late", otherReader.pop().getEventTag());
		}
		finally
		{
			session.close();
			other.close();
		}
	}

	/**
	 * Two async readers in different sessions must between them receive each of events 0 to 7
	 * exactly once: seen.add returns false on a repeat, and a final size of 8 rules out a loss.
	 */
	@Test
	public void asyncReadersTakeEachEventOnce() throws Exception
	{
		nSession session = sStandIn.connect();
		nSession other = sStandIn.connect();
		try
		{
			nQueue queue = queue(session, "queue/async", 0, 1);
			Collector first = new Collector();
			Collector second = new Collector();
			queue.createAsyncReader(new nQueueReaderContext(first));
			other.findQueue(new nChannelAttributes("queue/async")).createAsyncReader(new nQueueReaderContext(second));
			for (int n = 2; n < 8; n++)
			{
				queue.push(event("e" + n, n));
			}
			Set<Integer> seen = new HashSet<Integer>();
			nConsumeEvent evt;
			// Drains first until 500 ms pass with no event, then second with a 200 ms gap;
			// second's events are expected to have arrived by then.
			while ((evt = first.next(500)) != null)
			{
				assertTrue(seen.add(evt.getProperties().getInt("n")));
			}
			int fromSecond = 0;
			while ((evt = second.next(200)) != null)
			{
				assertTrue(seen.add(evt.getProperties().getInt("n")));
				fromSecond++;
			}
			assertEquals(8, seen.size());
			// At least one event went to the second reader, so delivery is shared rather than all
			// going to the first.
			assertTrue(fromSecond > 0);
			assertEquals(2, queue.getDetails().getNoOfReaders());
			assertEquals(0, queue.getDetails().getNoOfEvents());
		}
		finally
		{
			session.close();
			other.close();
		}
	}

	/**
	 * Peeks read without removing: a context of 2 returns two events and then the rest, and the
	 * selector "n > 0" matches n 1 and 2, yet the count stays 3 and a pop still yields
	 * "queue/peek0".
	 */
	@Test
	public void peekAndDetails() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nQueue queue = queue(session, "queue/peek", 0, 1, 2);
			assertEquals(3, queue.getDetails().getNoOfEvents());
			assertTrue(queue.getDetails().getTotalMemorySize() > 0);
			nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
			nQueuePeekContext ctx = nQueueReader.createContext(2);
			assertEquals(2, reader.peek(ctx).length);
			assertTrue(ctx.hasMore());
			// Starting at "queue/peek2" shows that the context keeps the position where the
			// previous peek stopped; once hasMore is false, the next peek gives null.
			nConsumeEvent[] rest = reader.peek(ctx);
			assertEquals("queue/peek2", rest[0].getEventTag());
			assertFalse(ctx.hasMore());
			assertNull(reader.peek(ctx));

			nQueuePeekContext selected = nQueueReader.createContext(10, "n > 0");
			assertEquals(2, reader.peek(selected).length);
			assertEquals(3, queue.getDetails().getNoOfEvents());
			assertEquals("queue/peek0", reader.pop(1000).getEventTag());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * A sync transactional pop takes an event out of the count, rollback puts it back so the next
	 * pop returns the same ID, and commit removes it for good, with the count going 1, 2 and then
	 * 1.
	 */
	@Test
	public void transactionalReaders() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nQueue queue = queue(session, "queue/tx", 0, 1);
			nQueueSyncTransactionReader reader = queue.createTransactionalReader(new nQueueReaderContext());
			nConsumeEvent first = reader.pop(1000);
			assertEquals(1, queue.getDetails().getNoOfEvents());
			reader.rollback();
			assertEquals(2, queue.getDetails().getNoOfEvents());
			assertEquals(first.getEventID(), reader.pop(1000).getEventID());
			reader.commit();
			assertEquals(1, queue.getDetails().getNoOfEvents());
			nQueue.destroyReader(reader);

			Collector collector = new Collector();
			// With the 1 in its context, the async reader is expected to hold one uncommitted
			// event: tx2 waits until the pending one is settled, rollback redelivers the same ID,
			// and each commit lets the next event through.
			nQueueAsyncTransactionReader async = queue.createAsyncTransactionalReader(new nQueueReaderContext(collector, 1));
			nConsumeEvent got = collector.next(5000);
			assertEquals("queue/tx1", got.getEventTag());
			queue.push(event("queue/tx2", 2));
			assertNull(collector.next(300));
			async.rollback();
			assertEquals(got.getEventID(), collector.next(5000).getEventID());
			async.commit();
			assertEquals("queue/tx2", collector.next(5000).getEventTag());
			async.commit();
			assertNull(collector.next(300));
			assertEquals(0, queue.getDetails().getNoOfEvents());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Events published in a transaction stay off the channel (last EID -1) until commit gives them
	 * consecutive IDs, here 0 and 1, reported as start and end EID; the second transaction,
	 * created with the extra true, continues at 2 and 3.
	 */
	@Test
	public void publishTransactions() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("tx/commit", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nTransaction tx = nTransactionFactory.create(new nTransactionAttributes(channel));
			tx.publish(event("a", 0));
			tx.publish(event("b", 1));
			assertEquals(-1, channel.getLastEID());
			tx.commit();
			assertEquals(0, tx.getStartEID());
			assertEquals(1, tx.getEndEID());
			assertTrue(tx.isCommitted(true));

			nTransaction xa = nTransactionFactory.create(new nTransactionAttributes(channel), true);
			xa.publish(event("c", 2));
			xa.publish(event("d", 3));
			assertFalse(xa.isCommitted(true));
			assertEquals(1, channel.getLastEID());
			xa.commit();
			assertEquals(2, xa.getStartEID());
			assertEquals(3, xa.getEndEID());
			assertEquals(3, channel.getLastEID());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * An aborted transaction leaves the channel empty, and committing it must fail both through
	 * the same object and through a new handle built from its TXID.
	 */
	@Test
	public void abortAndCommitAborted() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("tx/abort", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nTransactionAttributes attributes = new nTransactionAttributes(channel);
			nTransaction tx = nTransactionFactory.create(attributes);
			tx.publish(event("never", 0));
			tx.abort();
			assertTrue(tx.isAborted(true));
			assertEquals(-1, channel.getLastEID());
			try
			{
				tx.commit();
				fail("an aborted transaction must not commit");
			}
			catch (nTransactionAlreadyAbortedException expected)
			{
				// refused by the client
			}
			try
			{
				// Rebuilding the transaction from its TXID sends the commit to the realm, past the
				// client's own aborted state, so this refusal comes from the realm.
				nTransactionFactory.create(attributes, tx.getTXID()).commit();
				fail("the realm must refuse to commit an aborted transaction");
			}
			catch (nUnexpectedResponseException expected)
			{
				// refused by the realm
			}
			assertEquals(-1, channel.getLastEID());
		}
		finally
		{
			session.close();
		}
	}

	@Test(timeout = 10000)
	public void fragmentReaderKeepsTag() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nQueue queue = queue(session, "queue/fragments");
			// The writer, given 4 as its size argument, splits the event and pushes each piece
			// onto the queue; the test expects the first two pops to return null while pieces are
			// still missing and the third to yield the whole event with tag, n and data intact.
			new nConsumeEventFragmentWriter(event -> queue.push(event), 4).publish(event("queue/split", 7));
			nQueueSyncFragmentReader reader = queue.createFragmentReader(new nQueueReaderContext());
			assertNull(reader.pop(1000));
			assertNull(reader.pop(1000));
			nConsumeEvent joined = reader.pop(1000);
			assertEquals("queue/split", joined.getEventTag());
			assertEquals(7, joined.getProperties().getInt("n"));
			assertEquals("queue/split", new String(joined.getEventData()));
		}
		finally
		{
			session.close();
		}
	}
}
