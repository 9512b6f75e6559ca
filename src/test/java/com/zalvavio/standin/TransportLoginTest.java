package com.zalvavio.standin;

import static com.zalvavio.standin.StandInSupport.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A session on every transport, multiplexed, failover and horizontal scalability, and password
 * logins and the realm ACL, through the client API against the realm stand-in.
 */
public class TransportLoginTest
{
	/**
	 * Tests both create and look up channels through this helper, so a findChannel request carries
	 * the same attributes the channel was created with.
	 */
	private static nChannelAttributes channel(String name) throws Exception
	{
		return new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE);
	}

	/** Subscribes to a channel, publishes from another session's handle and waits for the event. */
	private static void publishAndReceive(nChannel pub, nChannel sub, String text) throws Exception
	{
		BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<nConsumeEvent>();
		// The subscriber is added before the publish, so the listener is in place when the event
		// arrives. The cast picks nEventListener as the method reference's target type.
		sub.addSubscriber((nEventListener) got::add);
		pub.publish(new nConsumeEvent("tag", text.getBytes()));
		// poll returns null after ten seconds without an event, and assertNotNull turns that into
		// a failure naming the text.
		nConsumeEvent evt = got.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event for " + text, evt);
		// Both sides use the default charset, so comparing the bytes checks that the payload
		// arrived unchanged.
		assertArrayEquals(text.getBytes(), evt.getEventData());
	}

	/** Init, create a channel, subscribe, publish and receive through one session. */
	private static void roundTrip(nSession session, String name) throws Exception
	{
		// The session is closed in finally even when init or the channel creation throws, so a
		// failed test leaves no open connection.
		try
		{
			session.init();
			nChannel c = session.createChannel(channel(name));
			publishAndReceive(c, c, "data on " + name);
		}
		finally
		{
			session.close();
		}
	}

	/** Starts a stand-in on the URL and runs a round trip through it. */
	private static void onUrl(String url) throws Exception
	{
		StandInSupport.Realm realm = StandInSupport.launch(url);
		try
		{
			roundTrip(nSessionFactory.create(new nSessionAttributes(url)), url.substring(0, url.indexOf(":")));
		}
		finally
		{
			realm.stop();
		}
	}

	@Test
	public void plainSocketAndHttp() throws Exception
	{
		onUrl("nsp://localhost:" + freePort());
		onUrl("nhp://localhost:" + freePort());
	}

	@Test
	public void sslSocketAndHttps() throws Exception
	{
		// A self-signed server certificate made by the project's own generator; the key store is
		// also the client's trust store.
		fCertGeneratorImpl generator = new fCertGeneratorImpl();
		generator.init("RSA", "SHA256withRSA");
		generator.generate(2048);
		Certificate cert = generator.getSelfCertificate("localhost,127.0.0.1", "test", "test", "here", "there", "GB", 3600);
		KeyStore store = KeyStore.getInstance("JKS");
		// Loading with null input creates an empty key store for the generated entry.
		store.load(null, null);
		// The key entry and the store share one password, and the realm is given only the store
		// password below.
		store.setKeyEntry("server", generator.getPrivateKey(), "secret".toCharArray(), new Certificate[] {cert});
		File file = File.createTempFile("standin", ".jks");
		file.deleteOnExit();
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			store.store(fos, "secret".toCharArray());
		}
		for (String scheme : new String[] {"nsps", "nhps"})
		{
			String url = scheme + "://localhost:" + freePort();
			StandInSupport.Realm realm = StandInSupport.launch("-D" + StandInSecurity.sKeyStore + "=" + file.getAbsolutePath(),
					"-D" + StandInSecurity.sKeyStorePassword + "=secret", url);
			try
			{
				nSessionAttributes attributes = new nSessionAttributes(url);
				// The same file serves as the client's trust store, so this client accepts the
				// self-signed certificate.
				attributes.setTruststore(file.getAbsolutePath(), "secret");
				roundTrip(nSessionFactory.create(attributes), scheme);
				// Without a trust store, init must throw nRealmUnreachableException; if it
				// returns, fail ends the test.
				nSession untrusting = nSessionFactory.create(new nSessionAttributes(url));
				try
				{
					untrusting.init();
					fail("a client that doesn't trust the realm's certificate connected over " + scheme);
				}
				catch (nRealmUnreachableException expected)
				{
					// the TLS handshake fails
				}
				finally
				{
					untrusting.close();
				}
			}
			finally
			{
				realm.stop();
			}
		}
	}

	@Test
	public void sharedMemoryAndRdma() throws Exception
	{
		File dir = Files.createTempDirectory("standin-shm").toFile();
		// A shared memory URL names a directory rather than a host and port.
		onUrl("shm://" + dir.getAbsolutePath());
		onUrl("rdma://localhost:" + freePort());
	}

	@Test
	public void secondRealmOnABusySharedMemoryFolderIsRefused() throws Exception
	{
		File dir = Files.createTempDirectory("standin-shm").toFile();
		String url = "shm://" + dir.getAbsolutePath();
		StandInSupport.Realm realm = StandInSupport.launch(url);
		try
		{
			try
			{
				// The second launch must throw IllegalStateException. stop() only matters if the
				// second realm did start, and fail then reports it.
				StandInSupport.launch(url).stop();
				fail("a second realm started on the shared memory folder in use");
			}
			catch (IllegalStateException expected)
			{
				// the folder's lock is held by the first realm
			}
			// After refusing the second realm, the first one must still serve a full round trip.
			roundTrip(nSessionFactory.create(new nSessionAttributes(url)), "shmFirst");
		}
		finally
		{
			realm.stop();
		}
	}

	@Test
	public void multiplexedSession() throws Exception
	{
		String url = "nsp://localhost:" + freePort();
		StandInSupport.Realm realm = StandInSupport.launch(url);
		nSession session = nSessionFactory.create(new nSessionAttributes(url));
		try
		{
			session.init();
			// The base session is initialised first, and the multiplexed session is built on it.
			nSession shared = nSessionFactory.createMultiplexed(session);
			shared.init();
			nChannel c = session.createChannel(channel("mux"));
			// The base session's handle publishes while the multiplexed session's found handle
			// receives, so both must reach the same channel.
			publishAndReceive(c, shared.findChannel(channel("mux")), "multiplexed");
			assertTrue(session.isConnected() && shared.isConnected());
			// Closing the multiplexed session must leave the base session connected.
			shared.close();
			assertTrue(session.isConnected());
		}
		finally
		{
			session.close();
			realm.stop();
		}
	}

	@Test
	public void failoverAndHorizontalScalability() throws Exception
	{
		String a = "nsp://localhost:" + freePort();
		String b = "nsp://localhost:" + freePort();
		StandInSupport.Realm ra = StandInSupport.launch(a);
		StandInSupport.Realm rb = StandInSupport.launch(b);
		try
		{
			// The first address in the list is a fresh free port with no realm, so the session
			// must fail over to b. lastEID then confirms the channel was created on b.
			nSession failover = nSessionFactory.create(new nSessionAttributes("nsp://localhost:" + freePort() + "," + b));
			roundTrip(failover, "failover");
			lastEID(b, "failover");

			// Each parenthesised URL is one member of a horizontally scaled session spanning both
			// realms.
			nSession group = nSessionFactory.create(new nSessionAttributes("(" + a + ")(" + b + ")"));
			try
			{
				group.init();
				nChannel c = group.createChannel(channel("hs"));
				BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<nConsumeEvent>();
				c.addSubscriber((nEventListener) got::add);
				Set<String> received = new HashSet<String>();
				for (int i = 0; i < 4; i++)
				{
					c.publish(new nConsumeEvent("e" + i, ("hs" + i).getBytes()));
				}
				for (int i = 0; i < 4; i++)
				{
					nConsumeEvent evt = got.poll(10, TimeUnit.SECONDS);
					assertNotNull("event " + i + " not received", evt);
					received.add(new String(evt.getEventData()));
				}
				// There are four polls, each of which must return, and the set must hold exactly
				// the four texts. A duplicate delivery would therefore leave one text missing and
				// fail the test.
				assertEquals(Set.of("hs0", "hs1", "hs2", "hs3"), received);
				// Each realm must hold the channel and report a last event id of at least 0.
				assertTrue("both realms took publishes", lastEID(a, "hs") >= 0 && lastEID(b, "hs") >= 0);
			}
			finally
			{
				group.close();
			}
		}
		finally
		{
			ra.stop();
			rb.stop();
		}
	}

	@Test
	public void horizontalScalabilityMemberThatStartsLate() throws Exception
	{
		String a = "nsp://localhost:" + freePort();
		String b = "nsp://localhost:" + freePort();
		StandInSupport.Realm rb = StandInSupport.launch(b);
		StandInSupport.Realm ra = null;
		// The session is created while only b is running.
		nSession group = nSessionFactory.create(new nSessionAttributes("(" + a + ")(" + b + ")"));
		try
		{
			// a is down, so only b is in the session at first; the session retries a every second
			group.init();
			ra = StandInSupport.launch(a);
			boolean joined = false;
			// The loop makes up to 40 tries 500 ms apart, which is about 20 seconds in all. Each
			// try uses a new channel name, so a channel created after a joins can be found on a.
			for (int i = 0; i < 40 && !joined; i++)
			{
				Thread.sleep(500);
				group.createChannel(channel("late" + i));
				try
				{
					lastEID(a, "late" + i);
					joined = true;
				}
				catch (nChannelNotFoundException e)
				{
					// a is not in the session yet
				}
			}
			assertTrue("a joined the session", joined);

			rb.stop();
			// The session is given three seconds to notice that b is gone before it is checked.
			Thread.sleep(3000);
			assertTrue("a is still up, so the session is connected", group.isConnected());
			nChannel c = group.createChannel(channel("lateAfter"));
			publishAndReceive(c, c, "through a");
		}
		finally
		{
			group.close();
			rb.stop();
			if (ra != null)
			{
				ra.stop();
			}
		}
	}

	/** @return the last event id of a channel, found through a session of its own on the URL */
	private static long lastEID(String url, String name) throws Exception
	{
		nSession session = StandInSupport.connect(url);
		try
		{
			// The channel is looked up with default reliable attributes, and the session is closed
			// whether or not the lookup throws.
			return session.findChannel(channel(name)).getLastEID();
		}
		finally
		{
			session.close();
		}
	}

	@Test
	public void passwordLoginsAndRealmAcl() throws Exception
	{
		File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		// Each line of the users file holds one user and password separated by a colon.
		Files.write(users.toPath(), "alice:s3cret\nbob:b0b\n".getBytes());
		String url = "nsp://localhost:" + freePort();
		String http = "nhp://localhost:" + freePort();
		// The system property points the realm's login at the users file, and the realm listens on
		// both the socket URL and the HTTP URL.
		StandInSupport.Realm realm = StandInSupport.launch("-DNirvana.auth.filedirectory.path=" + users.getAbsolutePath(), url, http);
		try
		{
			roundTrip(nSessionFactory.create(new nSessionAttributes(url), "alice", "s3cret"), "login");
			roundTrip(nSessionFactory.create(new nSessionAttributes(http), "bob", "b0b"), "httpLogin");
			// A wrong password over HTTP and an unknown user over the socket URL must both be
			// refused.
			refused(http, "bob", "wrong");
			refused(url, "mallory", "s3cret");

			nRealmNode admin = new nRealmNode(new nSessionAttributes(url), "alice", "s3cret");
			try
			{
				// The first user's entry is added before the catch-all "*"/"*" entry is removed.
				// Afterwards the second user is refused despite a correct password, while the
				// first user still gets in.
				nRealmACLEntry alice = new nRealmACLEntry("alice", "*");
				alice.setAccessTheRealm(true);
				admin.addRealmACLEntry(alice);
				admin.removeRealmACLEntry(new nRealmACLEntry("*", "*"));
			}
			finally
			{
				admin.close();
			}
			refused(url, "bob", "b0b");
			roundTrip(nSessionFactory.create(new nSessionAttributes(url), "alice", "s3cret"), "acl");
		}
		finally
		{
			realm.stop();
		}
	}

	private static void refused(String url, String user, String password) throws Exception
	{
		// The session is closed in finally whether init is refused or, wrongly, succeeds.
		nSession session = nSessionFactory.create(new nSessionAttributes(url), user, password);
		try
		{
			session.init();
			fail(user + "/" + password + " was let in");
		}
		catch (nSecurityException expected)
		{
			// refused by the realm
		}
		finally
		{
			session.close();
		}
	}
}
