package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nConfigurationException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Persistent and mixed channels keep their events across a restart of the stand-in on the
 * same data folder; a reliable channel does not. The stand-in logs to the file, level and
 * rolling that its LoggingConfig group sets.
 */
public class StoreLoggingTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private StandInSupport.Realm myRealm;
	private String myUrl;

	@After
	public void stopRealm() throws Exception
	{
		if (myRealm != null)
		{
			myRealm.stop();
		}
	}

	private nSession start() throws Exception
	{
		myUrl = "nsp://localhost:" + StandInSupport.freePort();
		myRealm = StandInSupport.launch(myUrl, "-data", myFolder.getRoot().getPath());
		return StandInSupport.connect(myUrl);
	}

	/** Closes the session and stops the stand-in as a user does, as before a restart on the same folder. */
	private void stop(nSession session) throws Exception
	{
		session.close();
		myRealm.stop();
		myRealm = null;
	}

	private static nConsumeEvent event(String tag, boolean persistent)
	{
		nConsumeEvent e = new nConsumeEvent(tag, tag.getBytes());
		e.setPersistant(persistent);
		return e;
	}

	private static void publish(nChannel channel, int count, String prefix) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			channel.publish(event(prefix + i, i % 2 == 0));
		}
		for (int i = 0; i < 100 && channel.getLastEID() != count - 1; i++)
		{
			Thread.sleep(20);
		}
		assertEquals(count - 1, channel.getLastEID());
	}

	@Test
	public void persistentEventsSurviveRestart() throws Exception
	{
		nSession session = start();
		publish(session.createChannel(new nChannelAttributes("store/persistent", 0, 0, nChannelAttributes.PERSISTENT_TYPE)), 5, "p");
		publish(session.createChannel(new nChannelAttributes("store/mixed", 0, 0, nChannelAttributes.MIXED_TYPE)), 4, "m");
		publish(session.createChannel(new nChannelAttributes("store/reliable", 0, 0, nChannelAttributes.RELIABLE_TYPE)), 3, "r");
		stop(session);

		session = start();
		try
		{
			nChannel persistent = session.findChannel(new nChannelAttributes("store/persistent"));
			nChannelIterator it = persistent.createIterator(0);
			for (int i = 0; i < 5; i++)
			{
				nConsumeEvent e = it.getNext();
				assertEquals(i, e.getEventID());
				assertEquals("p" + i, e.getEventTag());
				assertArrayEquals(("p" + i).getBytes(), e.getEventData());
			}
			assertNull(it.getNext());
			it.close();
			// event ids carry on after the restart
			persistent.publish(event("after", true));
			for (int i = 0; i < 100 && persistent.getLastEID() != 5; i++)
			{
				Thread.sleep(20);
			}
			assertEquals("after", persistent.createIterator(5).getNext().getEventTag());

			// a mixed channel keeps only the events flagged persistent
			nChannelIterator mixed = session.findChannel(new nChannelAttributes("store/mixed")).createIterator(0);
			assertEquals(0, mixed.getNext().getEventID());
			assertEquals(2, mixed.getNext().getEventID());
			assertNull(mixed.getNext());
			mixed.close();

			try
			{
				session.findChannel(new nChannelAttributes("store/reliable"));
				fail("a reliable channel is not kept across a restart");
			}
			catch (nChannelNotFoundException expected)
			{
				// held in memory only
			}
			session.deleteChannel(new nChannelAttributes("store/persistent"));
		}
		finally
		{
			stop(session);
		}
		session = start();
		try
		{
			session.findChannel(new nChannelAttributes("store/persistent"));
			fail("a deleted persistent channel must not come back");
		}
		catch (nChannelNotFoundException expected)
		{
			// its store was removed
		}
		finally
		{
			session.close();
		}
	}

	/** Commits one entry of the realm's logging group through the admin API. */
	private void commit(String key, String value) throws Exception
	{
		nRealmNode node = new nRealmNode(new nSessionAttributes(myUrl));
		try
		{
			nConfigGroup group = node.findConfigGroup(StandInStore.sLoggingGroup);
			group.find(key).setValue(value);
			node.commitConfig(group);
		}
		finally
		{
			node.close();
		}
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void logLevelAndRolling() throws Exception
	{
		nSession session = start();
		File log = new File(myFolder.getRoot(), StandInStore.sDefaultLogFile);
		try
		{
			// at error level the stand-in does not log a new connection (info), only the commit (log level)
			commit(StandInStore.sLogLevel, String.valueOf(fLogger.sError));
			int mark = read(log).length();
			StandInSupport.connect(myUrl).close();
			commit(StandInStore.sLogLevel, String.valueOf(fLogger.sInfo));
			String text = read(log).substring(mark);
			assertTrue(text.contains("configuration group " + StandInStore.sLoggingGroup + " committed"));
			assertFalse(text.contains("New connection"));

			commit(StandInStore.sLogSize, "2000");
			File rolled = new File(log.getPath() + ".0");
			for (int i = 0; i < 50 && !rolled.exists(); i++)
			{
				StandInSupport.connect(myUrl).close();
				Thread.sleep(20);
			}
			assertTrue(rolled.exists());
			assertTrue(read(rolled).contains("New connection"));
			assertTrue(log.exists());
		}
		finally
		{
			stop(session);
		}

		// the committed settings are loaded again by a stand-in on the same folder
		start().close();
		nRealmNode node = new nRealmNode(new nSessionAttributes(myUrl));
		assertEquals(String.valueOf(fLogger.sInfo), node.findConfigGroup(StandInStore.sLoggingGroup).find(StandInStore.sLogLevel).getValue());
		node.close();
	}

	@Test
	public void aSettingTheRealmRefusesIsNotCommitted() throws Exception
	{
		start().close();
		try
		{
			commit(StandInStore.sLogDepth, "5000");
			fail("the realm keeps 1 to 1000 rolled log files");
		}
		catch (nConfigurationException expected)
		{
			// refused by the realm
		}
	}
}
