/*
 * Drives the JMS provider through the standard javax.jms interfaces against the realm shared by
 * the class rule. It covers topics, queues, message types, selectors, durable subscribers,
 * browsers, temporary destinations, local and XA transactions, client acknowledgement, JNDI and
 * round-robin sending. Helpers open started connections and read text bodies, failing on a missing
 * message. Receives wait up to WAIT when a message must come and 200 or 300 ms when its absence is
 * asserted. Destination names differ between tests.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.XAConnectionFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The JMS provider (nJMS) used as a JMS 1.1 application uses it, against the realm
 * stand-in started by its own main in a JVM of its own.
 */
public class JmsTest
{
	/**
	 * Timeout in ms for receives that must return a message.
	 */
	private static final long WAIT = 3000;
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	private static Connection connect() throws Exception
	{
		return connect(null);
	}

	/**
	 * JMS allows setClientID only before the connection is otherwise used, so it comes before
	 * start(); the durable subscriber test relies on the id.
	 */
	private static Connection connect(String clientId) throws Exception
	{
		Connection c = new ConnectionFactoryImpl(sStandIn.url()).createConnection();
		if (clientId != null)
		{
			c.setClientID(clientId);
		}
		c.start();
		return c;
	}

	/**
	 * A receive that timed out fails here with "no message" before the cast. A message that is not
	 * text throws ClassCastException.
	 */
	private static String text(Message m) throws Exception
	{
		assertNotNull("no message", m);
		return ((TextMessage) m).getText();
	}

	/**
	 * Each colour goes out as a text message with the same value in property colour, through a new
	 * producer each time, for selector checks.
	 */
	private static void sendColours(Session s, Topic t, String... colours) throws Exception
	{
		for (String colour : colours)
		{
			TextMessage m = s.createTextMessage(colour);
			m.setStringProperty("colour", colour);
			s.createProducer(t).send(m);
		}
	}

	/** A published message reaches a synchronous and an asynchronous subscriber. */
	@Test
	public void topicPublishSubscribe() throws Exception
	{
		TopicConnection c = new TopicConnectionFactoryImpl(sStandIn.url()).createTopicConnection();
		try
		{
			c.start();
			TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/topic");
			TopicSubscriber sync = s.createSubscriber(t);
			BlockingQueue<Message> async = new LinkedBlockingQueue<Message>();
			// A second session on the same connection gets the same messages through a listener
			// while the first session reads synchronously.
			c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(t).setMessageListener(async::add);
			TopicPublisher p = s.createPublisher(t);
			p.publish(s.createTextMessage("one"));
			p.publish(s.createTextMessage("two"));
			assertEquals("one", text(sync.receive(WAIT)));
			assertEquals("two", text(sync.receive(WAIT)));
			assertEquals("one", text(async.poll(WAIT, TimeUnit.MILLISECONDS)));
			assertEquals("two", text(async.poll(WAIT, TimeUnit.MILLISECONDS)));
			// Nothing beyond the two published messages.
			assertNull(sync.receive(200));
		}
		finally
		{
			c.close();
		}
	}

	/** Text, bytes, map, stream and object messages are read back equal. */
	@Test
	public void messageTypes() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/types");
			// The consumer is created before the sends, since a topic delivers only to subscribers
			// present when a message is published.
			MessageConsumer in = s.createConsumer(t);
			MessageProducer out = s.createProducer(t);
			out.send(s.createTextMessage("text"));
			// Bytes and stream fields must be read back in the order and types written.
			BytesMessage b = s.createBytesMessage();
			b.writeInt(7);
			b.writeUTF("bytes");
			b.writeBytes(new byte[] {1, 2, 3});
			out.send(b);
			MapMessage m = s.createMapMessage();
			m.setString("s", "map");
			m.setInt("i", 42);
			m.setDouble("d", 2.5);
			out.send(m);
			StreamMessage st = s.createStreamMessage();
			st.writeString("stream");
			// 1L << 40 is 1099511627776, which needs more than 32 bits, so the value only reads
			// back equal if all 64 bits travel.
			st.writeLong(1L << 40);
			st.writeBoolean(true);
			out.send(st);
			out.send(s.createObjectMessage(new ArrayList<String>(Arrays.asList("a", "b"))));

			assertEquals("text", text(in.receive(WAIT)));
			BytesMessage rb = (BytesMessage) in.receive(WAIT);
			assertEquals(7, rb.readInt());
			assertEquals("bytes", rb.readUTF());
			byte[] three = new byte[3];
			assertEquals(3, rb.readBytes(three));
			assertArrayEquals(new byte[] {1, 2, 3}, three);
			MapMessage rm = (MapMessage) in.receive(WAIT);
			assertEquals("map", rm.getString("s"));
			assertEquals(42, rm.getInt("i"));
			// Delta 0 works because 2.5 is exact in binary.
			assertEquals(2.5, rm.getDouble("d"), 0);
			StreamMessage rs = (StreamMessage) in.receive(WAIT);
			assertEquals("stream", rs.readString());
			assertEquals(1L << 40, rs.readLong());
			assertTrue(rs.readBoolean());
			// List equality compares elements, so the received ArrayList equals the List from
			// Arrays.asList.
			assertEquals(Arrays.asList("a", "b"), ((ObjectMessage) in.receive(WAIT)).getObject());
		}
		finally
		{
			c.close();
		}
	}

	/** A selector filters on a property; a noLocal subscriber misses its own connection's messages. */
	@Test
	public void selectorAndNoLocal() throws Exception
	{
		Connection c = connect();
		Connection other = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/selector");
			MessageConsumer red = s.createConsumer(t, "colour = 'red'");
			// The noLocal consumer is on another session of the same connection c, so everything
			// sent through s counts as local to it.
			MessageConsumer noLocal = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(t, null, true);
			sendColours(s, t, "blue", "red");
			Session os = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Sent on the second connection, so the noLocal consumer receives it.
			os.createProducer(t).send(os.createTextMessage("remote"));
			assertEquals("red", text(red.receive(WAIT)));
			// Blue does not match the selector, so red is the only delivery.
			assertNull(red.receive(200));
			assertEquals("remote", text(noLocal.receive(WAIT)));
			assertNull(noLocal.receive(200));
			try
			{
				// The doubled equals sign makes the selector invalid, and the consumer is refused
				// at creation.
				s.createConsumer(t, "colour = = 'red'");
				fail("invalid selector accepted");
			}
			catch (InvalidSelectorException e)
			{
				// expected
			}
		}
		finally
		{
			c.close();
			other.close();
		}
	}

	/**
	 * A durable subscriber with a selector gets the matching messages published while its
	 * connection was closed (read by receive) and then live ones (to a listener), until unsubscribed.
	 */
	@Test
	public void durableSubscriber() throws Exception
	{
		// Registers durable subscription sub under client id durable-client, then closes it, so
		// the sends that follow find no active subscriber.
		Connection c = connect("durable-client");
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = s.createTopic("jms/durable");
		s.createDurableSubscriber(t, "sub", "colour = 'red'", false).close();
		c.close();

		Connection p = connect();
		Session ps = p.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Blue and red are sent while the durable is inactive; only red matches and is held for
		// it.
		sendColours(ps, t, "blue", "red");

		// The same client id, name, selector and noLocal flag resume the stored subscription, so
		// the red sent while it was away is received.
		c = connect("durable-client");
		s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicSubscriber sub = s.createDurableSubscriber(t, "sub", "colour = 'red'", false);
		assertEquals("red", text(sub.receive(WAIT)));
		BlockingQueue<Message> live = new LinkedBlockingQueue<Message>();
		// The same subscriber switches from receive to a listener for live messages.
		sub.setMessageListener(live::add);
		sendColours(ps, t, "blue", "red");
		assertEquals("red", text(live.poll(WAIT, TimeUnit.MILLISECONDS)));
		assertNull(live.poll(200, TimeUnit.MILLISECONDS));
		sub.close();
		// JMS refuses unsubscribe while a subscriber on that name is active, so sub is closed
		// first.
		s.unsubscribe("sub");
		nSession check = nSessionFactory.create(new nSessionAttributes(sStandIn.url()));
		check.init();
		try
		{
			// The durable is looked up on the topic's channel as client id, two hashes and name,
			// "durable-client##sub". After unsubscribe the lookup must fail.
			check.findChannel(new nChannelAttributes("jms/durable")).getDurableManager().get("durable-client##sub");
			fail("durable still on the realm after unsubscribe");
		}
		catch (nNameDoesNotExistException e)
		{
			// expected
		}
		finally
		{
			nSessionFactory.close(check);
		}
		try
		{
			// The second call names a subscription that no longer exists.
			s.unsubscribe("sub");
			fail("second unsubscribe accepted");
		}
		catch (InvalidDestinationException e)
		{
			// expected
		}
		c.close();
		p.close();
	}

	/** A queue delivers each message once, to a synchronous or an asynchronous receiver; a topic's name is no queue. */
	@Test
	public void queueSendReceive() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The queue is empty at first, so a receive returns null after 200 ms.
			Queue q = s.createQueue("jms/queue");
			MessageConsumer in = s.createConsumer(q);
			assertNull(in.receive(200));
			MessageProducer out = s.createProducer(q);
			out.send(s.createTextMessage("sync"));
			assertEquals("sync", text(in.receive(WAIT)));
			// The single message was taken once; receiveNoWait returns null at once.
			assertNull(in.receiveNoWait());
			// Closed so that the listener consumer made next is the queue's only receiver.
			in.close();
			BlockingQueue<Message> async = new LinkedBlockingQueue<Message>();
			c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q).setMessageListener(async::add);
			out.send(s.createTextMessage("async"));
			assertEquals("async", text(async.poll(WAIT, TimeUnit.MILLISECONDS)));
			Connection other = connect();
			// Creates jms/not-a-queue as a topic on another connection. The attempt below to treat
			// that name as a queue then fails with the exact message checked.
			other.createSession(false, Session.AUTO_ACKNOWLEDGE).createTopic("jms/not-a-queue");
			other.close();
			try
			{
				s.createConsumer(s.createQueue("jms/not-a-queue"));
				fail("queue consumer made on a topic");
			}
			catch (javax.jms.JMSException e)
			{
				assertEquals("Session: can't create queue findQueue", e.getMessage());
			}
		}
		finally
		{
			c.close();
		}
	}

	/** A browser sees the queued messages and leaves them; temporary destinations carry messages. */
	@Test
	public void browserAndTemporaryDestinations() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue q = s.createQueue("jms/browse");
			MessageProducer out = s.createProducer(q);
			out.send(s.createTextMessage("first"));
			out.send(s.createTextMessage("second"));
			List<String> seen = new ArrayList<String>();
			QueueBrowser browser = s.createBrowser(q);
			// The enumeration yields both queued messages in send order. Browsing removes none, so
			// the consumer then receives both.
			for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();)
			{
				seen.add(text((Message) e.nextElement()));
			}
			browser.close();
			assertEquals(Arrays.asList("first", "second"), seen);
			MessageConsumer in = s.createConsumer(q);
			assertEquals("first", text(in.receive(WAIT)));
			assertEquals("second", text(in.receive(WAIT)));

			// Each temporary destination gets its consumer before the send, and both consumers are
			// closed before delete, as JMS refuses to delete a temporary destination that still
			// has consumers.
			TemporaryQueue tq = s.createTemporaryQueue();
			MessageConsumer tin = s.createConsumer(tq);
			s.createProducer(tq).send(s.createTextMessage("to temp queue"));
			assertEquals("to temp queue", text(tin.receive(WAIT)));
			TemporaryTopic tt = s.createTemporaryTopic();
			MessageConsumer ttin = s.createConsumer(tt);
			s.createProducer(tt).send(s.createTextMessage("to temp topic"));
			assertEquals("to temp topic", text(ttin.receive(WAIT)));
			tin.close();
			ttin.close();
			tq.delete();
			tt.delete();
		}
		finally
		{
			c.close();
		}
	}

	/** A transacted session sends on commit only, and a rolled back receive comes again. */
	@Test
	public void transactedSession() throws Exception
	{
		Connection c = connect();
		try
		{
			// tx sends and consumes only on commit; plain is untransacted. Both share connection
			// c.
			Session tx = c.createSession(true, Session.SESSION_TRANSACTED);
			Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue q = tx.createQueue("jms/transacted");
			MessageConsumer in = plain.createConsumer(q);
			MessageProducer out = tx.createProducer(q);
			out.send(tx.createTextMessage("dropped"));
			// Rollback discards the uncommitted "dropped".
			tx.rollback();
			out.send(tx.createTextMessage("kept"));
			// "kept" is still held by the open transaction, so nothing arrives yet.
			assertNull(in.receive(300));
			tx.commit();
			assertEquals("kept", text(in.receive(WAIT)));
			// Closed so that only txIn below consumes from the queue.
			in.close();

			plain.createProducer(q).send(plain.createTextMessage("again"));
			MessageConsumer txIn = tx.createConsumer(q);
			assertEquals("again", text(txIn.receive(WAIT)));
			// Rolling back the receive returns "again" to the queue, and it comes back marked
			// redelivered. Commit then consumes it for good.
			tx.rollback();
			Message redelivered = txIn.receive(WAIT);
			assertEquals("again", text(redelivered));
			assertTrue(redelivered.getJMSRedelivered());
			tx.commit();
			assertNull(txIn.receive(300));
		}
		finally
		{
			c.close();
		}
	}

	/** CLIENT_ACKNOWLEDGE: recover gives back what was not acknowledged. */
	@Test
	public void clientAcknowledgeRecover() throws Exception
	{
		Connection c = connect();
		try
		{
			// In client acknowledge mode, calling acknowledge on a message acknowledges every
			// message the session has received so far.
			Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/clientack");
			MessageConsumer in = s.createConsumer(t);
			MessageProducer out = s.createProducer(t);
			out.send(s.createTextMessage("a"));
			out.send(s.createTextMessage("b"));
			assertEquals("a", text(in.receive(WAIT)));
			Message b = in.receive(WAIT);
			assertEquals("b", text(b));
			// Neither a nor b was acknowledged, so recover redelivers both, in order.
			s.recover();
			assertEquals("a", text(in.receive(WAIT)));
			Message again = in.receive(WAIT);
			assertEquals("b", text(again));
			assertTrue(again.getJMSRedelivered());
			// Acknowledging b also covers the redelivered a before it, so the second recover has
			// nothing to give back.
			again.acknowledge();
			s.recover();
			assertNull(in.receive(300));
		}
		finally
		{
			c.close();
		}
	}

	/** XA: a prepared and committed branch delivers its message, a rolled back one does not. */
	@Test
	public void xaPrepareCommitRollback() throws Exception
	{
		// Sends on the XA session are bound to the branch started on its XAResource. A plain
		// connection reads the queue to see what was committed.
		XAConnection c = new XAConnectionFactoryImpl(sStandIn.url()).createXAConnection();
		Connection reader = connect();
		try
		{
			c.start();
			XASession xs = c.createXASession();
			XAResource xa = xs.getXAResource();
			Queue q = xs.createQueue("jms/xa");
			MessageConsumer in = reader.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q);
			MessageProducer out = xs.getSession().createProducer(q);

			Xid first = new TestXid(1);
			xa.start(first, XAResource.TMNOFLAGS);
			out.send(xs.createTextMessage("rolled back"));
			xa.end(first, XAResource.TMSUCCESS);
			// Ended and rolled back without prepare, so its message never shows.
			xa.rollback(first);

			Xid second = new TestXid(2);
			xa.start(second, XAResource.TMNOFLAGS);
			out.send(xs.createTextMessage("committed"));
			xa.end(second, XAResource.TMSUCCESS);
			// Ended but not yet committed, so nothing is visible.
			assertNull(in.receive(300));
			assertEquals(XAResource.XA_OK, xa.prepare(second));
			// false selects two-phase commit, following the prepare above.
			xa.commit(second, false);
			assertEquals("committed", text(in.receive(WAIT)));
			assertNull(in.receive(300));
		}
		finally
		{
			c.close();
			reader.close();
		}
	}

	/** An XA transaction branch id. */
	private static final class TestXid implements Xid
	{
		/**
		 * The global id is n followed by a fixed byte, so TestXid(1) and TestXid(2) name different
		 * transactions. The format id and branch qualifier are the same for every instance.
		 */
		private final byte[] myId;

		TestXid(int n)
		{
			myId = new byte[] {(byte) n, 7};
		}

		@Override
		public int getFormatId()
		{
			return 99;
		}

		@Override
		public byte[] getGlobalTransactionId()
		{
			return myId;
		}

		@Override
		public byte[] getBranchQualifier()
		{
			return new byte[] {1};
		}
	}

	/** A connection factory and destinations bound in JNDI are looked up and used. */
	@Test
	public void jndiConnectionFactoryAndDestinations() throws Exception
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		// A JNDI context from the provider's context factory at the realm url; objects rebound
		// here are read back by lookup below.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
		env.put(Context.PROVIDER_URL, sStandIn.url());
		InitialContext ctx = new InitialContext(env);
		try
		{
			Connection admin = connect();
			Session as = admin.createSession(false, Session.AUTO_ACKNOWLEDGE);
			ConnectionFactoryImpl bound = new ConnectionFactoryImpl(sStandIn.url());
			// A non-default setting on the bound factory checks that lookup returns its
			// configuration, not just a factory for the same url.
			bound.setAutoAckCount(17);
			ctx.rebind("jndi/factory", bound);
			ctx.rebind("jndi/topic", as.createTopic("jms/jndi/topic"));
			ctx.rebind("jndi/queue", as.createQueue("jms/jndi/queue"));
			// admin is closed before the lookups, and the bound destinations still work
			// afterwards.
			admin.close();
			ConnectionFactory cf = (ConnectionFactory) ctx.lookup("jndi/factory");
			assertEquals(17, ((ConnectionFactoryImpl) cf).getAutoAckCount());
			Topic t = (Topic) ctx.lookup("jndi/topic");
			Queue q = (Queue) ctx.lookup("jndi/queue");
			assertEquals("jms/jndi/topic", t.getTopicName());
			assertEquals("jms/jndi/queue", q.getQueueName());
			Connection c = cf.createConnection();
			try
			{
				c.start();
				Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				// The topic consumer must exist before the send. The queue consumer can be made
				// later because the queue holds the message.
				MessageConsumer tin = s.createConsumer(t);
				s.createProducer(t).send(s.createTextMessage("via jndi topic"));
				s.createProducer(q).send(s.createTextMessage("via jndi queue"));
				assertEquals("via jndi topic", text(tin.receive(WAIT)));
				assertEquals("via jndi queue", text(s.createConsumer(q).receive(WAIT)));
			}
			finally
			{
				c.close();
			}
		}
		finally
		{
			ctx.close();
		}
	}

	/** Sends through the round-robin factory spread over two realms; consumers are refused. */
	@Test
	public void roundRobin() throws Exception
	{
		// Second realm on a free port. The round-robin factory takes both urls, each wrapped in
		// parentheses and joined, as "(url1)(url2)".
		String second = "nsp://localhost:" + StandInSupport.freePort();
		StandInSupport.Realm other = StandInSupport.launch(second);
		try
		{
			Connection c = new com.zalvavio.nirvana.nJMS.roundRobin.TopicConnectionFactoryImpl("(" + sStandIn.url() + ")(" + second + ")").createConnection();
			// a and b read jms/rr on each realm directly. Only b needs start() here, since
			// connect() already starts a.
			Connection a = connect();
			Connection b = new ConnectionFactoryImpl(second).createConnection();
			try
			{
				b.start();
				Session sa = a.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Session sb = b.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer ina = sa.createConsumer(sa.createTopic("jms/rr"));
				MessageConsumer inb = sb.createConsumer(sb.createTopic("jms/rr"));
				Session rr = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Topic t = rr.createTopic("jms/rr");
				MessageProducer out = rr.createProducer(t);
				// Four sends spread over the two realms. Together the readers must see all four,
				// with at least one at each realm.
				for (int i = 0; i < 4; i++)
				{
					out.send(rr.createTextMessage("m" + i));
				}
				Set<String> got = new HashSet<String>();
				int countA = 0;
				int countB = 0;
				// Each consumer is drained until it stays silent for 500 ms, counting messages per
				// realm.
				for (Message m; (m = ina.receive(500)) != null; countA++)
				{
					got.add(text(m));
				}
				for (Message m; (m = inb.receive(500)) != null; countB++)
				{
					got.add(text(m));
				}
				assertEquals(new HashSet<String>(Arrays.asList("m0", "m1", "m2", "m3")), got);
				assertTrue(countA + "/" + countB, countA > 0 && countB > 0);
				try
				{
					// A round-robin session only sends; creating a consumer fails with a fixed
					// message.
					rr.createConsumer(t);
					fail("consumer created in round robin mode");
				}
				catch (javax.jms.JMSException e)
				{
					assertEquals("Not Supported in Round Robin mode.", e.getMessage());
				}
			}
			finally
			{
				c.close();
				a.close();
				b.close();
			}
		}
		finally
		{
			other.stop();
		}
	}

	/** An object message read, then given another object, reads back the new object. */
	@Test
	public void objectMessageSetAgain() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			ObjectMessage m = s.createObjectMessage("first");
			// getObject after setObject returns the new object, even though the message was
			// already read.
			assertEquals("first", m.getObject());
			m.setObject("second");
			assertEquals("second", m.getObject());
		}
		finally
		{
			c.close();
		}
	}

	/** A null written to a stream message reads back as null, and the next field follows. */
	@Test
	public void streamMessageNullField() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			StreamMessage m = s.createStreamMessage();
			m.writeObject(null);
			m.writeString("after");
			// reset switches the message to read mode, starting at the first field.
			m.reset();
			assertNull(m.readObject());
			assertEquals("after", m.readString());
		}
		finally
		{
			c.close();
		}
	}

	/** With commit retry on, commit on a session that is not transacted is refused, not retried forever. */
	@Test(timeout = 20000)
	public void commitRetryOnPlainSession() throws Exception
	{
		ConnectionFactoryImpl cf = new ConnectionFactoryImpl(sStandIn.url());
		// Commit retry is on, yet commit on an untransacted session must still throw
		// IllegalStateException. The 20 s timeout fails a commit that keeps retrying.
		cf.setRetryCommit(true);
		Connection c = cf.createConnection();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			try
			{
				s.commit();
				fail("commit on a session that is not transacted");
			}
			catch (javax.jms.IllegalStateException e)
			{
				// expected
			}
		}
		finally
		{
			c.close();
		}
	}

	/** XA: two sessions in one branch are both rolled back; neither message is delivered. */
	@Test
	public void xaTwoSessionsRollBack() throws Exception
	{
		XAConnection c = new XAConnectionFactoryImpl(sStandIn.url()).createXAConnection();
		Connection reader = connect();
		try
		{
			c.start();
			XASession one = c.createXASession();
			XASession two = c.createXASession();
			Queue q = one.createQueue("jms/xa-two");
			MessageConsumer in = reader.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q);
			Xid x = new TestXid(3);
			one.getXAResource().start(x, XAResource.TMNOFLAGS);
			// TMJOIN adds the second session to the branch that the first session started with the
			// same xid.
			two.getXAResource().start(x, XAResource.TMJOIN);
			one.getSession().createProducer(q).send(one.createTextMessage("one"));
			two.getSession().createProducer(q).send(two.createTextMessage("two"));
			one.getXAResource().end(x, XAResource.TMSUCCESS);
			two.getXAResource().end(x, XAResource.TMSUCCESS);
			// Both resources prepare the shared branch; rolling it back afterwards must discard
			// both messages.
			assertEquals(XAResource.XA_OK, one.getXAResource().prepare(x));
			assertEquals(XAResource.XA_OK, two.getXAResource().prepare(x));
			one.getXAResource().rollback(x);
			two.getXAResource().rollback(x);
			assertNull(in.receive(300));
		}
		finally
		{
			c.close();
			reader.close();
		}
	}

	/** Error path: a closed session refuses to make the message for a send. */
	@Test
	public void sendOnClosedSession() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The session is closed before any message is made; the connection stays open.
			s.close();
			try
			{
				s.createBytesMessage();
				fail("closed session made a message");
			}
			catch (javax.jms.IllegalStateException e)
			{
				// expected
			}
		}
		finally
		{
			c.close();
		}
	}
}
