/*
 * Checks how durable subscriptions on reliable channels keep and hand on their position, against a
 * realm that the class rule starts once for all tests here. Each test connects its own sessions,
 * creates a channel under its own "durable/" name and adds one durable of a given type (Named,
 * Shared, Serial or Priority). It then publishes and compares the event IDs seen by collectors,
 * viewers and iterators. IDs on a fresh channel count from 0, so the i-th published event is
 * expected to carry ID i, and sessions close in finally blocks so a failed assertion still
 * releases them.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.client.nDurableManager;
import com.zalvavio.nirvana.client.nDurableViewer;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nPassphraseSigner;
import com.zalvavio.nirvana.client.nPassphraseValidator;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSignedEventListener;
import com.zalvavio.standin.StandInSupport.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Named objects and durables, run through the client API against the realm stand-in
 * started by its own main in a JVM of its own.
 */
public class DurableTest
{
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	/**
	 * Publishes count events tagged "e0", "e1" and on, each with property "n" equal to its index
	 * and a one-byte body holding it, so count 3 gives bodies {0}, {1} and {2}.
	 */
	private static void publish(nChannel channel, int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			nEventProperties props = new nEventProperties();
			props.put("n", i);
			channel.publish(new nConsumeEvent("e" + i, props, new byte[] {(byte) i}));
		}
	}

	/**
	 * Acknowledging event 2 of events 0 to 4 must leave the named durable at EID 2 after its
	 * session closes, and the viewer, subscriber and iterator opened on it later must all start at
	 * 3.
	 */
	@Test
	public void exclusiveDurableResumesAfterLastAck() throws Exception
	{
		nSession first = sStandIn.connect();
		nChannel channel = first.createChannel(new nChannelAttributes("durable/exclusive", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		nDurable durable = channel.getDurableManager().add(nDurableAttributes.create(nDurableType.Named, "sub"));
		Collector collector = new Collector();
		channel.addSubscriber(collector, durable);
		publish(channel, 5);
		List<nConsumeEvent> got = new ArrayList<nConsumeEvent>();
		for (int i = 0; i < 5; i++)
		{
			got.add(collector.next());
			assertEquals(i, got.get(i).getEventID());
		}
		// Only event 2 is acknowledged; the later checks of EID 2 and two outstanding events
		// expect this to cover events 0 and 1 as well.
		got.get(2).ack();
		first.close();

		nSession second = sStandIn.connect();
		nSession third = sStandIn.connect();
		try
		{
			nDurableManager manager = second.findChannel(new nChannelAttributes("durable/exclusive")).getDurableManager();
			nDurable again = manager.get("sub");
			assertEquals(2, again.getEID());
			assertEquals(2, again.getOutstandingEvents());
			// A viewer only reads: the subscriber added after it still receives 3 and 4.
			nDurableViewer viewer = again.createViewer();
			assertEquals("the viewer starts after the last acknowledged event", 3, viewer.next().getEventID());
			assertEquals(4, viewer.next().getEventID());
			assertNull(viewer.next());
			viewer.close();
			Collector resumed = new Collector();
			second.findChannel(new nChannelAttributes("durable/exclusive")).addSubscriber(resumed, again);
			assertEquals(3, resumed.next().getEventID());
			assertEquals(4, resumed.next().getEventID());
			assertNull(resumed.myEvents.poll(300, TimeUnit.MILLISECONDS));

			// Still starts at 3, because the resumed subscriber did not acknowledge the events it
			// received.
			nChannelIterator iterator = second.findChannel(new nChannelAttributes("durable/exclusive")).createIterator(again);
			assertEquals(3, iterator.getNext().getEventID());
			iterator.close();
			// Reading event 3 through the iterator moves the durable's EID from 2 to 3 with no ack
			// call.
			assertEquals("the iterator acknowledged what it read", 3, manager.get("sub").getEID());

			nChannel other = third.findChannel(new nChannelAttributes("durable/exclusive"));
			try
			{
				// The second session's subscriber still holds the exclusive durable, so this bind
				// must throw.
				other.addSubscriber(new Collector(), other.getDurableManager().get("sub"));
				fail("an exclusive durable takes one session only");
			}
			catch (nNameAlreadyBoundException expected)
			{
				// bound to the second session
			}
			try
			{
				// add refuses an existing name instead of returning that durable.
				manager.add(nDurableAttributes.create(nDurableType.Named, "sub"));
				fail("add-or-fail of an existing durable must fail");
			}
			catch (nNameAlreadyBoundException expected)
			{
				// exists already
			}
			manager.delete(again);
			try
			{
				manager.get("sub");
				fail("a deleted durable must be gone");
			}
			catch (nNameDoesNotExistException expected)
			{
				// deleted from the realm
			}
		}
		finally
		{
			second.close();
			third.close();
		}
	}

	/**
	 * With the validator's passphrase matching the signer's, the signed event must reach the
	 * listener on a Shared durable and can then be acknowledged by ID through the durable.
	 */
	@Test
	public void signedListenerAcksOnASharedDurable() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("durable/signed", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nDurable durable = channel.getDurableManager().add(nDurableAttributes.create(nDurableType.Shared, "signed"));
			BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<nConsumeEvent>();
			channel.addSubscriber(new nSignedEventListener()
			{
				// Both go overloads feed the same queue, so the test passes whichever one the
				// client calls.
				public void go(nConsumeEvent evt)
				{
					got.add(evt);
				}

				public void go(nConsumeEvent evt, Object context)
				{
					got.add(evt);
				}

				// Errors are ignored; if the event never reaches go, poll returns null after 10
				// seconds and the test fails at getEventTag.
				public void error(nConsumeEvent evt, byte[] part, Exception e)
				{
				}
			}, durable, null, new nPassphraseValidator("secret"), 10);
			channel.publish(new nConsumeEvent("signed", "payload".getBytes()), new nPassphraseSigner("secret"));
			nConsumeEvent evt = got.poll(10, TimeUnit.SECONDS);
			assertEquals("signed", evt.getEventTag());
			durable.ack(new long[] {evt.getEventID()});
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * On a Serial durable the consumer holding unacknowledged events gets all new ones while the
	 * other waits; once its session closes, the other gets every unacknowledged event, 0 to 3 in
	 * order, including event 0, which the first consumer already had.
	 */
	@Test
	public void serialDurableKeepsOrderWithTwoConsumers() throws Exception
	{
		nSession a = sStandIn.connect();
		nSession b = sStandIn.connect();
		try
		{
			nChannel channelA = a.createChannel(new nChannelAttributes("durable/serial", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nChannel channelB = b.findChannel(new nChannelAttributes("durable/serial"));
			nDurable durable = channelA.getDurableManager().add(nDurableAttributes.create(nDurableType.Serial, "order"));
			Collector ca = new Collector();
			Collector cb = new Collector();
			channelA.addSubscriber(ca, durable);
			// Published before the second consumer joins, so the first already holds an
			// unacknowledged event when it does.
			publish(channelA, 1);
			assertEquals(0, ca.next().getEventID());
			channelB.addSubscriber(cb, channelB.getDurableManager().get("order"));
			publish(channelA, 3);
			for (int i = 1; i < 4; i++)
			{
				assertEquals("the consumer holding unacknowledged events gets the next ones", i, ca.next().getEventID());
			}
			assertNull(cb.next(300));
			// Closing session a, with nothing acknowledged, is what hands events 0 to 3 over to
			// the other consumer.
			a.close();
			for (int i = 0; i < 4; i++)
			{
				assertEquals("the other consumer gets them once the first has gone", i, cb.next().getEventID());
			}
		}
		finally
		{
			// Closed again for the case where an assertion failed before the close above.
			a.close();
			b.close();
		}
	}

	/**
	 * A waiting session on a Priority durable gets nothing while the first holds it; when the
	 * first closes, the callback must fire and the waiting one receives event 1, delivered but
	 * never acknowledged, while acknowledged event 0 is not sent again.
	 */
	@Test
	public void priorityDurablePassesToTheNextSession() throws Exception
	{
		nSession a = sStandIn.connect();
		nSession b = sStandIn.connect();
		try
		{
			nChannel channelA = a.createChannel(new nChannelAttributes("durable/priority", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nDurable durable = channelA.getDurableManager().add(nDurableAttributes.create(nDurableType.Priority, "prio"));
			Collector first = new Collector();
			channelA.addSubscriber(first, durable);
			nChannel channelB = b.findChannel(new nChannelAttributes("durable/priority"));
			Collector second = new Collector();
			CountDownLatch priority = new CountDownLatch(1);
			// The callback counts down the latch, so the test can wait up to 5 seconds for the
			// priority to pass to this session.
			channelB.addSubscriber(second, channelB.getDurableManager().get("prio"), priority::countDown);
			publish(channelA, 2);
			// Acknowledging event 0 leaves event 1 as the only unacknowledged one.
			first.next().ack();
			assertEquals(1, first.next().getEventID());
			assertNull(second.myEvents.poll(300, TimeUnit.MILLISECONDS));
			a.close();
			assertTrue("the waiting session gets the priority", priority.await(5, TimeUnit.SECONDS));
			assertEquals(1, second.next().getEventID());
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	/**
	 * A Serial durable with no subscriber still collects outstanding events, which a viewer lists
	 * and remove and removeAll purge.
	 */
	@Test
	public void viewerAndPurgeOfASerialDurable() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("durable/viewer", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nDurableManager manager = channel.getDurableManager();
			nDurable durable = manager.add(nDurableAttributes.create(nDurableType.Serial, "view"));
			publish(channel, 4);
			// Events reach the durable after publish returns, so this polls every 50 ms for at
			// most 100 rounds, about 5 seconds, and leaves the assert below to report any
			// shortfall.
			for (int i = 0; i < 100 && manager.get("view").getOutstandingEvents() < 4; i++)
			{
				Thread.sleep(50);
			}
			assertEquals(4, manager.get("view").getOutstandingEvents());
			nDurableViewer viewer = durable.createViewer();
			for (int i = 0; i < 4; i++)
			{
				assertEquals(i, viewer.next().getEventID());
			}
			assertNull(viewer.next());
			viewer.close();

			// Removes only event 1, so a new viewer sees 0 and then 2.
			durable.remove(1);
			nDurableViewer after = durable.createViewer();
			assertEquals(0, after.next().getEventID());
			assertEquals(2, after.next().getEventID());
			after.close();
			durable.removeAll();
			assertNull(durable.createViewer().next());
			// Index 0 is this durable, the only one on the channel at this point.
			assertEquals(0, manager.getAll()[0].getOutstandingEvents());

			nDurableAttributes bad = nDurableAttributes.create(nDurableType.Shared, "bad");
			// The doubled '=' does not parse, so add must throw nSelectorParserException.
			bad.setSelector("n = = 1");
			try
			{
				manager.add(bad);
				fail("a durable with a broken selector must be refused");
			}
			catch (nSelectorParserException expected)
			{
				// refused by the realm
			}
			try
			{
				manager.get("missing");
				fail("an unknown durable must not be found");
			}
			catch (nNameDoesNotExistException expected)
			{
				// no such durable
			}
			session.deleteChannel(new nChannelAttributes("durable/viewer", 0, 0, nChannelAttributes.RELIABLE_TYPE));
		}
		finally
		{
			session.close();
		}
	}
}
