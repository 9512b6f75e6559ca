/*
 * Exercises client features beyond plain channel publish and subscribe against one realm shared
 * through the class rule; some tests also launch extra realms on free ports and stop them in
 * finally. A single Inbox type implements every listener interface used and turns each callback
 * into an item on a blocking queue, either the event itself or a short text line that the tests
 * compare by equality. Tests read with next when an item must come and with none when an absence
 * is asserted. Each test opens its own sessions and closes them in finally, and the channel and
 * group names differ between tests because all of them share the realm.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConsumeEventCompressReader;
import com.zalvavio.nirvana.client.nConsumeEventCompressWriter;
import com.zalvavio.nirvana.client.nConsumeEventFragmentReader;
import com.zalvavio.nirvana.client.nConsumeEventFragmentWriter;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nPassphraseSigner;
import com.zalvavio.nirvana.client.nPassphraseValidator;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nSignedEventListener;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Data groups, realms and joins, signing, compression and fragments, session extras and multicast
 * data groups, run through the client API against the realm stand-in in a JVM of its own.
 */
public class ExtrasTest
{
	/**
	 * One realm serves every test in the class; connect() and url() reach it.
	 */
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	/** Collects whatever a listener is given. */
	private static class Inbox<T> implements nDataStreamListener, nSignedEventListener, nDataGroupListener, nChannelConnectionListener
	{
		/**
		 * T is only the cast target for reads. Events and strings both go in through an unchecked
		 * cast, so a wrong T surfaces as a ClassCastException where the test uses the item, not
		 * when it is added.
		 */
		final BlockingQueue<T> myItems = new LinkedBlockingQueue<T>();

		/**
		 * Every listener callback funnels through here, so a test can wait on one queue whatever
		 * kind of callback it expects.
		 */
		@SuppressWarnings("unchecked")
		void add(Object o)
		{
			myItems.add((T) o);
		}

		/**
		 * Returns null once five seconds pass with nothing queued. A missing delivery then fails
		 * an assertion instead of hanging the test.
		 */
		T next() throws InterruptedException
		{
			return myItems.poll(5, TimeUnit.SECONDS);
		}

		/**
		 * A short wait used to assert that nothing arrives; an item that comes later than 300 ms
		 * is not seen by this check.
		 */
		T none() throws InterruptedException
		{
			return myItems.poll(300, TimeUnit.MILLISECONDS);
		}

		public void onMessage(nConsumeEvent message)
		{
			add(message);
		}

		public void go(nConsumeEvent evt)
		{
			add(evt);
		}

		/**
		 * The context argument is dropped; both go overloads queue the event itself.
		 */
		public void go(nConsumeEvent evt, Object context)
		{
			add(evt);
		}

		/**
		 * A rejected signed event is queued as the text "rejected " followed by its tag, not as
		 * the event. The part and exception are ignored.
		 */
		public void error(nConsumeEvent evt, byte[] part, Exception e)
		{
			add("rejected " + evt.getEventTag());
		}

		/**
		 * Membership changes become text naming the stream and the group, so tests can compare
		 * them with the expected string.
		 */
		public void addedStream(nDataGroup aGroup, nDataStream aStream, int cid)
		{
			add("added " + aStream.getName() + " to " + aGroup.getName());
		}

		public void deletedStream(nDataGroup aGroup, nDataStream aStream, int cid, boolean isClosed)
		{
			add("deleted " + aStream.getName() + " from " + aGroup.getName());
		}

		/**
		 * Group creation and nested group additions and removals are not recorded, so no test can
		 * wait on them.
		 */
		public void createdGroup(nDataGroup dataGroup)
		{
		}

		public void deletedGroup(nDataGroup group)
		{
			add("deleted group " + group.getName());
		}

		public void addedGroup(nDataGroup childGroup, nDataGroup parentGroup, int cid)
		{
		}

		public void removedGroup(nDataGroup thisGroup, nDataGroup aGroup, int cid)
		{
		}

		/**
		 * Only the session id and selector are kept. sessionExtras takes the second
		 * space-separated word of this line as the id.
		 */
		public void newConnection(String sessionId, String[] subject, String selector, String protocol, String name, String javaVersion,
				String osVersion, String osName, String buildName, String buildDate, boolean isMulticastEnabled, boolean requirePriorityConnection)
		{
			add("new " + sessionId + " " + selector);
		}

		public void delConnection(String sessionId)
		{
			add("gone " + sessionId);
		}
	}

	/**
	 * Builds a two-level tree, with stream B and group inner in outer and stream C in inner. It
	 * checks membership callbacks, delivery through the nesting, removal, deletion, and the realm
	 * dropping a closed session's stream.
	 */
	@Test
	public void dataGroupsAndStreams() throws Exception
	{
		nSession publisher = sStandIn.connect();
		Inbox<String> everyStream = new Inbox<String>();
		// This listener on the default group hears the streams of sessions b and c being added
		// when they initialise below.
		nDataGroup global = publisher.getDefaultDataGroup(everyStream);
		Inbox<nConsumeEvent> toB = new Inbox<nConsumeEvent>();
		Inbox<nConsumeEvent> toC = new Inbox<nConsumeEvent>();
		// init(listener) returns the session's own data stream, which receives events written to
		// it directly or to any group holding it.
		nSession b = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		nDataStream streamB = b.init(toB);
		nSession c = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		nDataStream streamC = c.init(toC);
		try
		{
			// Compared as sets because the two add callbacks may arrive in either order.
			assertEquals(new HashSet<String>(Arrays.asList("added " + streamB.getName() + " to " + global.getName(), "added " + streamC.getName() + " to " + global.getName())),
					new HashSet<String>(Arrays.asList(everyStream.next(), everyStream.next())));
			assertTrue(publisher.getDefaultDataGroup().contains(streamC));
			Inbox<String> mine = new Inbox<String>();
			nDataGroup outer = publisher.createDataGroup("groupsOuter", mine);
			nDataGroup inner = publisher.createDataGroup("groupsInner");
			Inbox<String> watcher = new Inbox<String>();
			// Session c asks for the same group name. The watcher then hears the publisher's
			// changes to that group, as the next assertions show.
			c.createDataGroup("groupsOuter", watcher);
			outer.add(streamB);
			assertEquals("added " + streamB.getName() + " to groupsOuter", watcher.next());
			assertEquals("added " + streamB.getName() + " to groupsOuter", mine.next());
			inner.add(streamC);
			// Because inner now sits in outer, a write to outer reaches C through inner as well as
			// B directly.
			outer.add(inner);
			assertTrue(outer.contains(streamB) && outer.contains(inner));

			publisher.writeDataGroup(new nConsumeEvent("to group", "g".getBytes()), outer);
			nConsumeEvent got = toB.next();
			assertEquals("to group", got.getEventTag());
			// B is a direct member, and its copy reports the group the write was addressed to.
			assertEquals("groupsOuter", got.getDataGroupName());
			assertEquals("to group", toC.next().getEventTag());

			publisher.writeDataStream(new nConsumeEvent("to stream", "s".getBytes()), streamC);
			assertArrayEquals("s".getBytes(), toC.next().getEventData());
			// A write to a single stream reaches only that stream, so B gets nothing.
			assertNull(toB.none());

			// Inbox records no group removals, so only the stream removal below shows up on
			// watcher and mine.
			outer.remove(inner);
			outer.remove(streamB);
			assertEquals("deleted " + streamB.getName() + " from groupsOuter", watcher.next());
			assertEquals("the writer's own listener hears it too", "deleted " + streamB.getName() + " from groupsOuter", mine.next());
			assertFalse(outer.contains(streamB));
			// Outer is now empty, so this write reaches nobody, while the write to inner still
			// reaches C.
			publisher.writeDataGroup(new nConsumeEvent("after", "a".getBytes()), outer);
			publisher.writeDataGroup(new nConsumeEvent("inner", "i".getBytes()), inner);
			assertEquals("inner", toC.next().getEventTag());
			assertNull(toB.none());

			// Deleting outer leaves inner, which it used to contain, in place: one group with
			// inner's name remains.
			publisher.deleteDataGroup(outer);
			assertEquals("deleted group groupsOuter", watcher.next());
			assertEquals(1, publisher.getDataGroups("groupsInner", null).length);
			assertEquals(0, publisher.getDataGroups("groupsOuter", null).length);
			c.close();
			// Other callbacks may come first, so lines are skipped until the expected one appears
			// or next times out and returns null.
			String dropped = "deleted " + streamC.getName() + " from " + global.getName();
			String seen;
			do
			{
				seen = everyStream.next();
			}
			while (seen != null && !seen.equals(dropped));
			assertEquals("the realm drops the closed session's stream", dropped, seen);
			try
			{
				inner.add(streamC);
				fail("the stream of a closed session can't be added");
			}
			catch (nUnexpectedResponseException expected)
			{
				// refused by the realm
			}
		}
		finally
		{
			publisher.close();
			b.close();
			c.close();
		}
	}

	/**
	 * Checks the session's realm list and, within one realm, channel joins that carry a filter and
	 * a hop count.
	 */
	@Test
	public void realmsAndJoins() throws Exception
	{
		// A second realm on a free port, stopped in finally. It is added to the session's realm
		// list and removed again.
		StandInSupport.Realm other = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		nSession session = sStandIn.connect();
		try
		{
			nRealm self = session.getRealm(session.getServerRealmName());
			assertNotNull(self.getRealm().getPublicKey());
			// It is added under the label replica, yet the test expects it to be listed under the
			// launched realm's own name.
			session.addRealm(new nRealm("replica", new String[] {other.getUrl()}));
			assertEquals(2, session.getRealms().length);
			assertEquals(other.getName(), session.getRealm(other.getName()).getName());
			session.deleteRealm(session.getRealm(other.getName()));
			assertEquals(1, session.getRealms().length);
			try
			{
				session.getRealm("no-such-realm");
				fail("an unknown realm must not be found");
			}
			catch (nRealmNotFoundException expected)
			{
				// the realm says so
			}

			nChannel a = session.createChannel(new nChannelAttributes("joinsA", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nChannel bChannel = session.createChannel(new nChannelAttributes("joinsB", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nChannel cChannel = session.createChannel(new nChannelAttributes("joinsC", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			// The A to B join passes only events whose colour property is red and has hop count 1.
			// The B to C join has no filter and hop count 5.
			a.joinChannel(bChannel, false, 1, "colour = 'red'");
			bChannel.joinChannel(cChannel, false, 5, null);
			try
			{
				// A second join between A and B is refused even with a different filter, so
				// exactly one join stays on A.
				a.joinChannel(bChannel, false, 1, null);
				fail("a second join between the same channels must be refused");
			}
			catch (nDuplicateJoinException expected)
			{
				// refused by the realm
			}
			assertEquals(1, a.getJoinInformation().length);
			Inbox<nConsumeEvent> atB = new Inbox<nConsumeEvent>();
			Inbox<nConsumeEvent> atC = new Inbox<nConsumeEvent>();
			bChannel.addSubscriber(atB);
			cChannel.addSubscriber(atC);
			// Of blue and red, only red passes the filter to B. The hop limit of the A to B join
			// then keeps it from reaching C, even though B is joined to C.
			for (String colour : new String[] {"blue", "red"})
			{
				nEventProperties props = new nEventProperties();
				props.put("colour", colour);
				a.publish(new nConsumeEvent(colour, props, colour.getBytes()));
			}
			assertEquals("red", atB.next().getEventTag());
			assertNull("the join's hop count of 1 stops the event at joinsB", atC.none());
			// Published straight on B, an event crosses the B to C join and reaches both
			// subscribers.
			bChannel.publish(new nConsumeEvent("direct", new byte[1]));
			assertEquals("direct", atB.next().getEventTag());
			assertEquals("direct", atC.next().getEventTag());

			// With the join gone, even a red event on A reaches no subscriber of B.
			a.deleteJoin(bChannel);
			assertEquals(0, a.getJoinInformation().length);
			nEventProperties props = new nEventProperties();
			props.put("colour", "red");
			a.publish(new nConsumeEvent("unjoined", props, new byte[1]));
			assertNull(atB.none());
		}
		finally
		{
			session.close();
			other.stop();
		}
	}

	/**
	 * Joins a channel on one launched realm to a channel on another and checks that an event
	 * published on the first arrives on the second.
	 */
	@Test
	public void joinToAnotherRealm() throws Exception
	{
		StandInSupport.Realm realmA = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		StandInSupport.Realm realmB = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		nSession sa = StandInSupport.connect(realmA.getUrl());
		nSession sb = StandInSupport.connect(realmB.getUrl());
		try
		{
			// sa learns of realm B here, before the join to channel b, which lives on that realm.
			sa.addRealm(new nRealm("b", new String[] {realmB.getUrl()}));
			nChannel a = sa.createChannel(new nChannelAttributes("joinsRa", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nChannel b = sb.createChannel(new nChannelAttributes("joinsRb", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			a.joinChannel(b, false, 1, null);
			assertEquals(1, a.getJoinInformation().length);
			Inbox<nConsumeEvent> atB = new Inbox<nConsumeEvent>();
			b.addSubscriber(atB);
			a.publish(new nConsumeEvent("fromA", new byte[1]));
			assertEquals("the event crosses the join to realm B", "fromA", atB.next().getEventTag());
			a.deleteJoin(b);
			assertEquals(0, a.getJoinInformation().length);
		}
		finally
		{
			// Sessions close before their realms stop.
			sa.close();
			sb.close();
			realmA.stop();
			realmB.stop();
		}
	}

	/**
	 * Sends events through one channel by three paths (passphrase signing, compression and
	 * fragmentation), then checks the channel's last event id after all of them.
	 */
	@Test
	public void signingCompressionAndFragments() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("signing", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			Inbox<Object> signed = new Inbox<Object>();
			// The validator accepts only events signed with the same passphrase. Rejected ones
			// reach the listener's error callback and are queued as text.
			channel.addSubscriber(signed, new nPassphraseValidator("secret"));
			channel.publish(new nConsumeEvent("good", "payload".getBytes()), new nPassphraseSigner("secret"));
			// Signed with a different passphrase, this event is expected second, as the line
			// "rejected forged".
			channel.publish(new nConsumeEvent("forged", "payload".getBytes()), new nPassphraseSigner("guess"));
			assertEquals("good", ((nConsumeEvent) signed.next()).getEventTag());
			assertEquals("rejected forged", signed.next());
			// Removed before the next listener is added, so later events are not validated or
			// queued here.
			channel.removeSubscriber(signed);

			Inbox<nConsumeEvent> plain = new Inbox<nConsumeEvent>();
			// The outer fragment reader gets events first and joins fragments; the compress reader
			// then unpacks before plain sees the event. This one chain serves both the compressed
			// and the fragmented publish below.
			channel.addSubscriber(new nConsumeEventFragmentReader(new nConsumeEventCompressReader(plain)));
			// A 10000-byte payload of one repeated byte.
			byte[] big = new byte[10000];
			Arrays.fill(big, (byte) 'x');
			new nConsumeEventCompressWriter(channel).publish(new nConsumeEvent("zipped", big));
			nConsumeEvent unzipped = plain.next();
			assertEquals("zipped", unzipped.getEventTag());
			assertArrayEquals(big, unzipped.getEventData());

			// Each byte becomes i cast to byte, cycling through all 256 values, so fragments
			// joined out of order or lost would change the data.
			for (int i = 0; i < big.length; i++)
			{
				big[i] = (byte) i;
			}
			// With 3000 bytes per fragment, 10000 bytes split as 3000, 3000, 3000 and 1000, which
			// makes four events on the channel.
			new nConsumeEventFragmentWriter(channel, 3000).publish(new nConsumeEvent("split", big));
			nConsumeEvent joined = plain.next();
			assertEquals("split", joined.getEventTag());
			assertArrayEquals(big, joined.getEventData());
			// The fragments arrive as one event, and nothing else follows.
			assertNull(plain.none());
			// If ids start at 0, the channel holds seven events: good, forged, zipped and four
			// fragments. That makes ids 0 to 6, so the last is 6.
			assertEquals(6, channel.getLastEID());
			try
			{
				// The writer accepts any publish target, here a lambda. The size check fails in
				// the constructor, before anything is published.
				new nConsumeEventFragmentWriter(event -> channel.publish(event), 0);
				fail("a fragment size of 0 must be refused");
			}
			catch (nIllegalArgumentException expected)
			{
				// checked by the writer
			}
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Writes to a multicast-enabled group until events arrive flagged as multicast delivered. It
	 * then checks an ordered burst, and that removing and re-adding the stream brings back
	 * non-multicast delivery.
	 */
	@Test
	public void multicastDataGroup() throws Exception
	{
		nSession publisher = sStandIn.connect();
		Inbox<nConsumeEvent> inbox = new Inbox<nConsumeEvent>();
		nSession receiver = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		nDataStream stream = receiver.init(inbox);
		try
		{
			nDataGroup group = publisher.createDataGroup("multicast", true);
			assertTrue(group.isMulticastEnabled());
			group.add(stream);
			// Up to 40 writes, 50 ms apart (about two seconds in all), give the receiver time to
			// switch to multicast. Every event must still arrive, by either path, with its tag and
			// group name.
			boolean multicast = false;
			for (int i = 0; i < 40 && !multicast; i++)
			{
				publisher.writeDataGroup(new nConsumeEvent("e" + i, new byte[] {(byte) i}), group);
				nConsumeEvent got = inbox.next();
				assertEquals("e" + i, got.getEventTag());
				assertEquals("multicast", got.getDataGroupName());
				multicast = got.isMulticastDelivered();
				Thread.sleep(multicast ? 0 : 50);
			}
			assertTrue("the group's events move to its multicast stream once the receiver joined", multicast);
			// Eight writes back to back must arrive in order, each by multicast, with nothing
			// extra after them.
			for (int i = 0; i < 8; i++)
			{
				publisher.writeDataGroup(new nConsumeEvent("burst" + i, new byte[1]), group);
			}
			for (int i = 0; i < 8; i++)
			{
				nConsumeEvent got = inbox.next();
				// Null-safe read, so a missing event fails as a tag mismatch rather than a
				// NullPointerException.
				assertEquals("burst" + i, got == null ? null : got.getEventTag());
				assertTrue(got.isMulticastDelivered());
			}
			assertNull(inbox.none());
			// After removal and re-adding, the next event arrives without the multicast flag. The
			// stream has to join the multicast path again.
			group.remove(stream);
			group.add(stream);
			publisher.writeDataGroup(new nConsumeEvent("back", new byte[1]), group);
			assertFalse("the removed stream was closed out of the multicast stream: back in, it joins again", inbox.next().isMulticastDelivered());
		}
		finally
		{
			publisher.close();
			receiver.close();
		}
	}

	/** A session using the protected server extension calls, as a user's subclass does. */
	private static class ExtensionSession extends nSession
	{
		/**
		 * Subclasses nSession to reach the protected extension calls. Each callback is queued as
		 * "type key value", where value is property k, so one send with type 7, key and value
		 * reads back as "7 key value".
		 */
		final Inbox<String> myReceived = new Inbox<String>();

		ExtensionSession() throws Exception
		{
			// The callback is registered on a session already initialised by init().
			super(new nSessionAttributes(sStandIn.url()));
			init();
			registerExtensionCallback((type, key, props) -> myReceived.add(type + " " + new String(key) + " " + props.getString("k")));
		}

		/**
		 * The value travels as property k, the name the callback reads back.
		 */
		void send(long type, String key, String value) throws Exception
		{
			nEventProperties props = new nEventProperties();
			props.put("k", value);
			sendExtensionData(type, key.getBytes(), props);
		}
	}

	/**
	 * Checks server time, quorum, channel connection listeners, pause and resume, and that
	 * extension data reaches other sessions but not the sender.
	 */
	@Test
	public void sessionExtras() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			long before = System.currentTimeMillis();
			long serverTime = session.getServerTime();
			// The server time must fall inside the window of local clock readings taken around the
			// call.
			assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
			assertTrue(session.hasQuorum());

			nChannel channel = session.createChannel(new nChannelAttributes("extras", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			Inbox<String> connections = new Inbox<String>();
			// The connection listener hears subscribers that other sessions add to this channel,
			// as lines carrying the session id and selector.
			channel.addConnectionListener(connections);
			nSession other = sStandIn.connect();
			// A lookup by name alone finds the channel created above.
			other.findChannel(new nChannelAttributes("extras")).addSubscriber(new Inbox<nConsumeEvent>(), "a > 1");
			String added = connections.next();
			assertTrue(added, added.startsWith("new ") && added.endsWith(" a > 1"));
			other.close();
			// Closing the other session yields a delConnection for the same id. For example, "new
			// 12 a > 1" gives id 12 and the line "gone 12".
			assertEquals("gone " + added.split(" ")[1], connections.next());

			// While paused, the session refuses requests on the client side with
			// nSessionPausedException; resume lifts that.
			session.pause(true);
			assertTrue(session.isPaused());
			try
			{
				session.getServerTime();
				fail("a paused session makes no requests");
			}
			catch (nSessionPausedException expected)
			{
				// paused on the client
			}
			session.resume();
			assertTrue(session.getServerTime() > 0);

			ExtensionSession first = new ExtensionSession();
			ExtensionSession second = new ExtensionSession();
			// first sends type 7; only second hears it, and first receives nothing of its own
			// send.
			first.send(7, "key", "value");
			assertEquals("7 key value", second.myReceived.next());
			assertNull(first.myReceived.none());
			first.close();
			second.close();
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Revokes realm access on the wildcard ACL entry and checks that a new session is refused. It
	 * then restores the entry and checks that the total connection count rose by exactly one, for
	 * the session admitted afterwards.
	 */
	@Test
	public void realmAclRefusedSessionIsNotCounted() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			nRealmACLEntry everyone = (nRealmACLEntry) realm.getACLs().find("*@*");
			nConfigGroup global = realm.findConfigGroup("Global Values");
			// The StatusBroadcast setting in Global Values is changed and committed. The counts
			// are read half a second later as the baseline.
			global.find("StatusBroadcast").setValue("100");
			realm.commitConfig(global);
			Thread.sleep(500);
			long total = realm.getTotalConnections();
			long current = realm.getCurrentConnections();
			// Both flags are cleared, so the wildcard entry grants no access to the realm.
			everyone.setFullPrivileges(false);
			everyone.setAccessTheRealm(false);
			realm.modRealmACLEntry(everyone);
			try
			{
				nSessionFactory.create(new nSessionAttributes(sStandIn.url()), "mallory").init();
				fail("the realm ACL must refuse the session");
			}
			catch (nSecurityException expected)
			{
				// refused by the realm
			}
			finally
			{
				// Restored in finally so the shared realm accepts sessions again for the tests
				// that follow, whatever happened above.
				everyone.setFullPrivileges(true);
				everyone.setAccessTheRealm(true);
				realm.modRealmACLEntry(everyone);
			}
			nSession allowed = sStandIn.connect();
			// Waits up to 100 times 50 ms, five seconds, for the current count to pass the
			// baseline. The total is then read after the new session is counted.
			for (int i = 0; i < 100 && realm.getCurrentConnections() <= current; i++)
			{
				Thread.sleep(50);
			}
			// Baseline plus one: the refused attempt adds nothing to the total.
			assertEquals("only the allowed session is counted", total + 1, realm.getTotalConnections());
			allowed.close();
		}
		finally
		{
			realm.close();
		}
	}

	/**
	 * A pop that would wait up to 60 s on an empty queue must end with nSessionPausedException
	 * once the session pauses. The 10 s test timeout fails a pop that keeps waiting.
	 */
	@Test(timeout = 10000)
	public void pauseCancelsWaitingPop() throws Exception
	{
		nSession session = sStandIn.connect();
		try
		{
			nQueue queue = session.createQueue(new nChannelAttributes("extras/pause", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
			BlockingQueue<Object> outcome = new LinkedBlockingQueue<Object>();
			// The pop runs on its own thread and hands back either its result as a string or the
			// exception it threw.
			new Thread(() -> {
				try
				{
					outcome.add(String.valueOf(reader.pop(60000)));
				}
				catch (Exception e)
				{
					outcome.add(e);
				}
			}).start();
			// Gives the pop 300 ms to start waiting before the pause.
			Thread.sleep(300);
			session.pause(true);
			// null after two seconds means the pop had not returned, which fails the instanceof
			// check.
			Object popped = outcome.poll(2, TimeUnit.SECONDS);
			assertTrue(String.valueOf(popped), popped instanceof nSessionPausedException);
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * Listing all data groups after creating one must keep the listener given at creation: a later
	 * add to that group still reaches it.
	 */
	@Test
	public void listingDataGroupsKeepsTheirListeners() throws Exception
	{
		nSession owner = sStandIn.connect();
		nSession member = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		nDataStream stream = member.init(new Inbox<nConsumeEvent>());
		try
		{
			Inbox<String> mine = new Inbox<String>();
			nDataGroup group = owner.createDataGroup("listedGroup", mine);
			assertTrue(owner.getDataGroups().length > 0);
			group.add(stream);
			assertEquals("added " + stream.getName() + " to listedGroup", mine.next());
		}
		finally
		{
			member.close();
			owner.close();
		}
	}

	@Test
	public void reAddedMultiplexedListenerUsesItsNewFilter() throws Exception
	{
		nSession session = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		// Multiplexing is set on a session made by the factory, before init is called.
		session.setChannelMultiplexing(true);
		session.init();
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("mux", 0, 0, nChannelAttributes.RELIABLE_TYPE));
			// Another subscriber is added first, so filtered is not the channel's only listener.
			channel.addSubscriber(new Inbox<nConsumeEvent>());
			Inbox<nConsumeEvent> filtered = new Inbox<nConsumeEvent>();
			channel.addSubscriber(filtered, "x = 1");
			// The same listener is added again with a new selector. An event with x = 2 must then
			// reach it.
			channel.addSubscriber(filtered, "x = 2");
			nEventProperties props = new nEventProperties();
			props.put("x", 2);
			channel.publish(new nConsumeEvent("two", props, new byte[1]));
			nConsumeEvent got = filtered.next();
			assertNotNull("the listener's new filter x = 2 matches", got);
			assertEquals("two", got.getEventTag());
		}
		finally
		{
			session.close();
		}
	}
}
