package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.XAConnectionFactoryImpl;

import java.net.ServerSocket;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs J14-J18: the JMS provider (nJMS) used as a JMS 1.1 application uses it, against the realm
 * stand-in started in-process.
 */
public class JmsTest
{
	private static final long WAIT = 3000;
	private static RealmStandIn sRealm;
	private static String sUrl;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sUrl = "nsp://localhost:" + freePort();
		sRealm = RealmStandIn.start(sUrl);
	}

	@AfterClass
	public static void stopRealm()
	{
		if (sRealm != null)
		{
			sRealm.stop();
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static Connection connect() throws Exception
	{
		return connect(null);
	}

	private static Connection connect(String clientId) throws Exception
	{
		Connection c = new ConnectionFactoryImpl(sUrl).createConnection();
		if (clientId != null)
		{
			c.setClientID(clientId);
		}
		c.start();
		return c;
	}

	private static String text(Message m) throws Exception
	{
		assertNotNull("no message", m);
		return ((TextMessage) m).getText();
	}

	/** J14: a published message reaches a synchronous and an asynchronous subscriber. */
	@Test
	public void topicPublishSubscribe() throws Exception
	{
		TopicConnection c = new TopicConnectionFactoryImpl(sUrl).createTopicConnection();
		try
		{
			c.start();
			TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/topic");
			TopicSubscriber sync = s.createSubscriber(t);
			BlockingQueue<Message> async = new LinkedBlockingQueue<Message>();
			c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(t).setMessageListener(async::add);
			TopicPublisher p = s.createPublisher(t);
			p.publish(s.createTextMessage("one"));
			p.publish(s.createTextMessage("two"));
			assertEquals("one", text(sync.receive(WAIT)));
			assertEquals("two", text(sync.receive(WAIT)));
			assertEquals("one", text(async.poll(WAIT, TimeUnit.MILLISECONDS)));
			assertEquals("two", text(async.poll(WAIT, TimeUnit.MILLISECONDS)));
			assertNull(sync.receive(200));
		}
		finally
		{
			c.close();
		}
	}

	/** J14: text, bytes, map, stream and object messages are read back equal. */
	@Test
	public void messageTypes() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = s.createTopic("jms/types");
			MessageConsumer in = s.createConsumer(t);
			MessageProducer out = s.createProducer(t);
			out.send(s.createTextMessage("text"));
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
			assertEquals(2.5, rm.getDouble("d"), 0);
			StreamMessage rs = (StreamMessage) in.receive(WAIT);
			assertEquals("stream", rs.readString());
			assertEquals(1L << 40, rs.readLong());
			assertTrue(rs.readBoolean());
			assertEquals(Arrays.asList("a", "b"), ((ObjectMessage) in.receive(WAIT)).getObject());
		}
		finally
		{
			c.close();
		}
	}

	/** J14: a selector filters on a property; a noLocal subscriber misses its own connection's messages. */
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
			MessageConsumer noLocal = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(t, null, true);
			MessageProducer out = s.createProducer(t);
			for (String colour : new String[] {"blue", "red"})
			{
				TextMessage m = s.createTextMessage(colour);
				m.setStringProperty("colour", colour);
				out.send(m);
			}
			Session os = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			os.createProducer(t).send(os.createTextMessage("remote"));
			assertEquals("red", text(red.receive(WAIT)));
			assertNull(red.receive(200));
			assertEquals("remote", text(noLocal.receive(WAIT)));
			assertNull(noLocal.receive(200));
			try
			{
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

	/** J14: a durable subscriber gets what was published while its connection was closed, until unsubscribed. */
	@Test
	public void durableSubscriber() throws Exception
	{
		Connection c = connect("durable-client");
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = s.createTopic("jms/durable");
		s.createDurableSubscriber(t, "sub").close();
		c.close();

		Connection p = connect();
		Session ps = p.createSession(false, Session.AUTO_ACKNOWLEDGE);
		ps.createProducer(t).send(ps.createTextMessage("while away"));

		c = connect("durable-client");
		s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicSubscriber sub = s.createDurableSubscriber(t, "sub");
		assertEquals("while away", text(sub.receive(WAIT)));
		sub.close();
		s.unsubscribe("sub");
		ps.createProducer(t).send(ps.createTextMessage("after unsubscribe"));
		sub = s.createDurableSubscriber(t, "sub");
		Message left = sub.receive(300);
		assertNull(left == null ? null : text(left), left);
		sub.close();
		s.unsubscribe("sub");
		c.close();
		p.close();
	}

	/** Error path: a send on a closed session is refused. */
	@Test
	public void sendOnClosedSession() throws Exception
	{
		Connection c = connect();
		try
		{
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer out = s.createProducer(s.createTopic("jms/closed"));
			TextMessage m = s.createTextMessage("late");
			s.close();
			try
			{
				out.send(m);
				fail("send on a closed session accepted");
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
