/*
 * Checks the client API's basic calls against a realm that the class rule starts once for all
 * tests here. The tests cover session start and failure; creating, finding, listing and deleting
 * channels and queues; publish and subscribe; iterators and purges; selectors; and compressed and
 * fragmented events. Each test uses its own channel names, so tests sharing the realm do not see
 * each other's events, and closes its sessions in finally blocks. Expected event IDs count from 0
 * on each fresh channel.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConsumeEventCompressReader;
import com.zalvavio.nirvana.client.nConsumeEventCompressWriter;
import com.zalvavio.nirvana.client.nConsumeEventFragmentReader;
import com.zalvavio.nirvana.client.nConsumeEventFragmentWriter;
import com.zalvavio.nirvana.client.nCreateResult;
import com.zalvavio.nirvana.client.nDeleteResult;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSubscriptionAttributes;
import com.zalvavio.standin.StandInSupport.Collector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Sessions, channels and queues, publish and subscribe, iterators and selector subscribers, run
 * through the client API against the realm stand-in.
 */
public class RealmStandInTest
{
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	/**
	 * One integer property under key and a body of data's bytes, so tests can check all three
	 * after delivery.
	 */
	private static nConsumeEvent event(String tag, String key, int value, String data)
	{
		nEventProperties props = new nEventProperties();
		props.put(key, value);
		return new nConsumeEvent(tag, props, data.getBytes());
	}

	/**
	 * A connected session must report the realm's name and stop reporting connected once closed;
	 * init must throw nRealmUnreachableException for a port from freePort, where the test expects
	 * no listener, and nIllegalArgumentException for an unknown URL scheme.
	 */
	@Test
	public void sessionLifeCycle() throws Exception
	{
		nSession session = sStandIn.connect();
		assertTrue(session.isConnected());
		assertEquals(sStandIn.realm().getName(), session.getServerRealmName());
		session.close();
		assertFalse(session.isConnected());

		nSession unreachable = nSessionFactory.create(new nSessionAttributes("nsp://localhost:" + StandInSupport.freePort()));
		try
		{
			unreachable.init();
			fail("init against a closed port must fail");
		}
		catch (nRealmUnreachableException expected)
		{
			// the client's own exception
		}
		finally
		{
			// Closed even though init failed, since create had already built the session object.
			unreachable.close();
		}
		try
		{
			nSessionFactory.create(new nSessionAttributes("nowhere://localhost:1")).init();
			fail("a bad URL must be refused");
		}
		catch (nIllegalArgumentException expected)
		{
			// the client's own exception
		}
	}

	/**
	 * A second create under an existing name with other attributes (100 versus 5) must be refused,
	 * and batch create and delete must report results per entry. A second session must see the
	 * same stores, with queues included in getChannels.
	 */
	@Test
	public void channelsAndQueues() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("stores/channel", 100, 0, nChannelAttributes.RELIABLE_TYPE));
			nQueue queue = session.createQueue(new nChannelAttributes("stores/queue", 100, 0, nChannelAttributes.RELIABLE_TYPE));
			// The realm reports names with a leading '/', though they were created without one.
			assertEquals("/stores/channel", channel.getName());
			try
			{
				session.createChannel(new nChannelAttributes("stores/channel", 5, 0, nChannelAttributes.RELIABLE_TYPE));
				fail("a channel of the same name with other attributes must be refused");
			}
			catch (nChannelAlreadyExistsException expected)
			{
				// refused by the realm
			}
			nCreateResult[] created = session.create(new nChannelAttributes[] {new nChannelAttributes("stores/a", 10, 0, nChannelAttributes.RELIABLE_TYPE),
					new nChannelAttributes("stores/b", 10, 0, nChannelAttributes.RELIABLE_TYPE)});
			assertEquals(2, created.length);
			assertTrue(created[0].wasSuccessful() && created[1].wasSuccessful());

			nSession other = sStandIn.connect();
			assertEquals(channel.getChannelAttributes().getUniqueId(), other.findChannel(new nChannelAttributes("stores/channel")).getChannelAttributes().getUniqueId());
			assertEquals("/stores/queue", other.findQueue(new nChannelAttributes("stores/queue")).getName());
			Set<String> names = new HashSet<String>();
			for (nChannelAttributes a : other.getChannels("stores"))
			{
				names.add(a.getName());
			}
			// Four names, stores/channel, stores/queue, stores/a and stores/b, so the listing
			// includes the queue.
			assertEquals(4, names.size());
			assertTrue(names.contains("/stores/a") && names.contains("/stores/queue"));

			session.deleteChannel(new nChannelAttributes("stores/channel"));
			session.deleteQueue(new nChannelAttributes("stores/queue"));
			// "stores/missing" never existed; its entry reports failure while the batch call
			// itself does not throw.
			nDeleteResult[] deleted = session.delete(new nChannelAttributes[] {new nChannelAttributes("stores/a"), new nChannelAttributes("stores/missing")});
			assertTrue(deleted[0].wasSuccessful());
			assertFalse(deleted[1].wasSuccessful());
			// Only stores/b remains.
			assertEquals(1, other.getChannels("stores").length);
			try
			{
				other.findChannel(new nChannelAttributes("stores/channel"));
				fail("a deleted channel must not be found");
			}
			catch (nChannelNotFoundException expected)
			{
				// gone from the realm
			}
			other.close();
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * One session creates and deletes "churn" in a loop while 200 other sessions connect and
	 * close; the test passes if none of the test thread's calls throws.
	 */
	@Test
	public void sessionsOpenWhileStoresAreDeleted() throws Exception
	{
		nSession churn = sStandIn.connect();
		Thread deleter = new Thread(() -> {
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					churn.createChannel(new nChannelAttributes("churn", 10, 0, nChannelAttributes.RELIABLE_TYPE));
					churn.deleteChannel(new nChannelAttributes("churn"));
				}
			}
			catch (Exception stopped)
			{
				// the session closed
			}
		});
		deleter.start();
		try
		{
			for (int i = 0; i < 200; i++)
			{
				sStandIn.connect().close();
			}
		}
		finally
		{
			// interrupt stops the loop between rounds, closing churn makes any call in progress
			// throw and end the thread, and join then waits for it.
			deleter.interrupt();
			churn.close();
			deleter.join();
		}
	}

	/**
	 * Events keep their tag, property and body, and IDs follow publish order: "first" gets 0, the
	 * batch gets 1 and 2, and "after" gets 3 while no subscriber is attached.
	 */
	@Test
	public void publishAndSubscribe() throws Exception
	{
		nSession publisher = sStandIn.connect();
		nSession subscriber = sStandIn.connect();
		try
		{
			nChannel pubChannel = publisher.createChannel(new nChannelAttributes("pubsub", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nChannel subChannel = subscriber.findChannel(new nChannelAttributes("pubsub"));
			Collector collector = new Collector();
			subChannel.addSubscriber(collector);

			pubChannel.publish(event("first", "count", 1, "one"));
			nConsumeEvent got = collector.next();
			assertEquals("first", got.getEventTag());
			assertEquals(1, got.getProperties().getInt("count"));
			assertArrayEquals("one".getBytes(), got.getEventData());
			assertEquals(0, got.getEventID());

			publisher.write(new nConsumeEvent[] {event("b1", "count", 2, "two"), event("b2", "count", 3, "three")}, pubChannel);
			assertEquals("b1", collector.next().getEventTag());
			nConsumeEvent last = collector.next();
			assertEquals("b2", last.getEventTag());
			assertEquals(2, last.getEventID());

			subChannel.removeSubscriber(collector);
			pubChannel.publish(event("after", "count", 4, "four"));
			assertEquals(3, pubChannel.getLastEID());
			// The removed subscriber must get nothing within 500 ms.
			assertNull(collector.myEvents.poll(500, TimeUnit.MILLISECONDS));

			Collector late = new Collector();
			// Subscribing from EID 1 replays the stored events 1, 2 and 3.
			subChannel.addSubscriber(late, 1);
			List<Long> eids = new ArrayList<Long>();
			for (int i = 0; i < 3; i++)
			{
				eids.add(late.next().getEventID());
			}
			assertEquals(List.of(1L, 2L, 3L), eids);

			Collector found = new Collector();
			// One batch call: subscribing from EID 0, "count > 2" matches b2 (count 3, ID 2) and
			// after (count 4, ID 3), while the subscription to the nonexistent "pubsub/none"
			// reports failure.
			nSubscriptionAttributes[] subs = publisher.subscribe(new nSubscriptionAttributes[] {
					new nSubscriptionAttributes("pubsub", "count > 2", 0, found), new nSubscriptionAttributes("pubsub/none", null, 0, new Collector())});
			assertTrue(subs[0].wasSuccessful());
			assertFalse(subs[1].wasSuccessful());
			assertEquals(2, found.next().getEventID());
			assertEquals(3, found.next().getEventID());
		}
		finally
		{
			publisher.close();
			subscriber.close();
		}
	}

	/**
	 * The compress writer publishes a 2000-byte body, and the compress reader must pass the
	 * collector an event whose tag, property and body equal the original.
	 */
	@Test
	public void compressedEventKeepsTagAndProperties() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("compress/tag", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			Collector collector = new Collector();
			channel.addSubscriber(new nConsumeEventCompressReader(collector));
			new nConsumeEventCompressWriter(channel).publish(event("zipped", "count", 7, "x".repeat(2000)));
			nConsumeEvent got = collector.next();
			assertEquals("zipped", got.getEventTag());
			assertEquals(7, got.getProperties().getInt("count"));
			assertArrayEquals("x".repeat(2000).getBytes(), got.getEventData());
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Purging drops stored events but not the last assigned ID: after purging 3 and 4, the last
	 * EID stays 4 while the last stored EID falls to 2 and the count to 3.
	 */
	@Test
	public void iteratorsLastEIDsAndPurge() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("iterate", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			assertEquals(-1, channel.getLastEID());
			for (int i = 0; i < 5; i++)
			{
				channel.publish(event("e" + i, "n", i, "data" + i));
			}
			// Waits for EID 4 to be reported before the stored-event checks.
			waitForLastEID(channel, 4);
			assertEquals(4, channel.getLastStoredEID());
			assertEquals(5, channel.getEventCount());

			nChannelIterator it = channel.createIterator(2);
			assertEquals(2, it.getNext().getEventID());
			assertEquals(3, it.getNext().getEventID());
			assertEquals(4, it.getNext().getEventID());
			assertNull(it.getNext());
			// getLast still returns event 4 after getNext has run out.
			assertEquals(4, it.getLast().getEventID());
			it.close();

			channel.purgeEvents(3, 4);
			assertEquals(4, channel.getLastEID());
			assertEquals(2, channel.getLastStoredEID());
			assertEquals(3, channel.getEventCount());
			// With event 0 purged too, an iterator from 0 finds only 1 and 2.
			channel.purgeEvent(0);
			nChannelIterator all = channel.createIterator(0);
			assertEquals(1, all.getNext().getEventID());
			assertEquals(2, all.getNext().getEventID());
			assertNull(all.getNext());
			all.close();

			// Starts past the last ID; getNext(5000) waits for the event published 300 ms later,
			// which this iterator from 5 must receive, so new IDs continue after the purged ones.
			nChannelIterator waiting = channel.createIterator(5);
			new Thread(() -> {
				try
				{
					Thread.sleep(300);
					channel.publish(event("late", "n", 5, "late"));
				}
				catch (Exception e)
				{
					// the wait below fails
				}
			}).start();
			assertEquals("late", waiting.getNext(5000).getEventTag());
			waiting.close();
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Polls every 50 ms, at most 100 times or about 5 seconds, then asserts so that a timeout
	 * reports the expected and actual EIDs.
	 */
	private static void waitForLastEID(nChannel channel, long eid) throws Exception
	{
		for (int i = 0; i < 100 && channel.getLastEID() != eid; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(eid, channel.getLastEID());
	}

	/**
	 * An unfiltered subscriber gets all ten events, while "size > 5 AND colour = 'red'" matches
	 * only even sizes above 5, namely 6 and 8; a selector iterator from 0 with "size < 2" finds 0
	 * and 1.
	 */
	@Test
	public void selectorSubscriber() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("selector", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			Collector all = new Collector();
			Collector big = new Collector();
			nSession other = sStandIn.connect();
			channel.addSubscriber(all);
			other.findChannel(new nChannelAttributes("selector")).addSubscriber(big, "size > 5 AND colour = 'red'");
			for (int i = 0; i < 10; i++)
			{
				nEventProperties props = new nEventProperties();
				props.put("size", i);
				props.put("colour", i % 2 == 0 ? "red" : "blue");
				channel.publish(new nConsumeEvent("e" + i, props, new byte[] {(byte) i}));
			}
			for (int i = 0; i < 10; i++)
			{
				assertEquals(i, all.next().getEventID());
			}
			assertEquals(6, big.next().getProperties().getInt("size"));
			assertEquals(8, big.next().getProperties().getInt("size"));
			assertNull(big.myEvents.poll(500, TimeUnit.MILLISECONDS));

			nChannelIterator it = channel.createIterator("size < 2", 0);
			assertEquals(0, it.getNext().getEventID());
			assertEquals(1, it.getNext().getEventID());
			assertNull(it.getNext());
			it.close();
			other.close();
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * The fragment writer splits a 2500-byte body with 1000 as its size argument, and the fragment
	 * reader wraps the collector, which must get one event with tag, property and body intact.
	 */
	@Test
	public void fragmentedEventKeepsTagAndProperties() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("fragment/tag", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			Collector collector = new Collector();
			channel.addSubscriber(new nConsumeEventFragmentReader(collector));
			new nConsumeEventFragmentWriter(channel, 1000).publish(event("split", "count", 7, "x".repeat(2500)));
			nConsumeEvent got = collector.next();
			assertEquals("split", got.getEventTag());
			assertEquals(7, got.getProperties().getInt("count"));
			assertArrayEquals("x".repeat(2500).getBytes(), got.getEventData());
		}
		finally
		{
			session.close();
		}
	}
}
