/*
 * Builds an fMultiFileStoreManager in a fresh temporary folder with ten events per file and fills
 * it with persistent test events whose keys come from the store. The tests check purging by key
 * and by key range, getPreviousKey across a gap, and a move by performMaintenance, including a
 * move to a path that cannot be made. Events are written as an int type id followed by the body,
 * and are read back through TestFactory, which builds an empty TestEvent for type 1 and lets it
 * read its own fields. A last test puts an event in a weak-reference cache while the test still
 * holds it.
 */
package com.zalvavio.foundation.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.persist.cache.fEventCache;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Events purged from a multi-file store stay gone: a store reopened from its files in the same
 * folder gives back the other events in key order, without those purged before the close.
 */
public class StoreTest
{
	/**
	 * With ten events per file, 25 events lie in files for keys 0-9, 10-19 and 20-24.
	 */
	private static final int PER_FILE = 10;

	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private fMultiFileStoreManager open(File dir) throws IOException
	{
		// Each call makes a new manager over the same folder, which is how the tests reopen a
		// store from its files.
		return new fMultiFileStoreManager(dir.getPath(), new TestFactory(), 0, null, 0, 0, true, PER_FILE);
	}

	private static void put(fMultiFileStoreManager store, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Keys come from the store; the assertions below expect them to run 0, 1, 2 and on
			// when the folder starts empty.
			long key = store.getNextKey();
			assertTrue(store.putEvent(new TestEvent(key, "event " + key, true)));
		}
	}

	private static void assertEvents(fMultiFileStoreManager store, long... keys)
	{
		// The array has spare slots, but the returned count must still equal the number of keys
		// expected.
		Object[] read = new Object[keys.length + 5];
		assertEquals(keys.length, store.getEvents(0, read));
		for (int i = 0; i < keys.length; i++)
		{
			TestEvent ev = (TestEvent) read[i];
			assertEquals(keys[i], ev.getKey());
			assertEquals("event " + keys[i], ev.myData);
		}
		assertEquals(keys.length, store.getNoEvents());
	}

	@Test
	public void purgedEventsStayGoneAfterReopen() throws IOException
	{
		File dir = new File(myFolder.getRoot(), "purge");
		fMultiFileStoreManager store = open(dir);
		put(store, 25);
		// Key 3 is purged once; purging it again finds nothing and returns 0.
		assertEquals(1, store.purgeEvents(3));
		assertEquals(0, store.purgeEvents(3));
		// The range 10-19 covers a whole file, so all ten events go and that file is removed from
		// disk.
		assertEquals(10, store.purgeEvents(10, 19));
		assertFalse(new File(dir, "10_19.mem").exists());
		store.close();

		store = open(dir);
		assertFalse(store.containsEvent(3));
		assertNull(store.getEvent(3));
		assertNull(store.getEvent(15));
		// With 3 gone, the key before 4 is 2.
		assertEquals(2, store.getPreviousKey(4));
		assertEvents(store, 0, 1, 2, 4, 5, 6, 7, 8, 9, 20, 21, 22, 23, 24);
		store.close();
	}

	@Test
	public void previousKeyCrossesAPurgedFile() throws IOException
	{
		fMultiFileStoreManager store = open(new File(myFolder.getRoot(), "previous"));
		put(store, 25);
		assertEquals(10, store.purgeEvents(10, 19));
		// The whole 10-19 file is gone, so the key before 20 is 9.
		assertEquals(9, store.getPreviousKey(20));
		// 15 was itself purged; the search still returns the last key below it, which is 9.
		assertEquals(9, store.getPreviousKey(15));
		assertEquals(20, store.getPreviousKey(21));
		// No key lies before 0, and that is shown as -1.
		assertEquals(-1, store.getPreviousKey(0));
		store.close();
	}

	@Test
	public void maintenanceMovesTheEventsOrReportsThatItCouldNot() throws IOException
	{
		File dir = new File(myFolder.getRoot(), "before");
		fMultiFileStoreManager store = open(dir);
		put(store, 12);
		File moved = new File(myFolder.getRoot(), "after");
		// The identity function passes each event on unchanged while the store is moved to the new
		// folder.
		store.performMaintenance(moved.getPath(), null, event -> event);
		assertFalse(dir.exists());
		assertEvents(store, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		try
		{
			// A folder cannot be made under a regular file, so this target fails and
			// performMaintenance must throw.
			store.performMaintenance(new File(myFolder.newFile("plain"), "store").getPath(), null, event -> event);
			fail("a store that could not be made was reported as done");
		}
		catch (IOException expected)
		{
		}
		// After the failed move, the store still uses the folder from the first move, and every
		// event can still be read.
		assertEquals(moved.getPath(), store.getName());
		assertEvents(store, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		store.close();
	}

	/** A persistent or memory-only event with a text body. */
	private static final class TestEvent implements fBaseEvent
	{
		private long myKey;
		private String myData;
		private boolean isPersistent;

		TestEvent()
		{
		}

		TestEvent(long key, String data, boolean persistent)
		{
			myKey = key;
			myData = data;
			isPersistent = persistent;
		}

		public int getId() { return 1; }
		public long getKey() { return myKey; }
		public long getTTL() { return 0; }
		public int getSize() { return myData.length(); }
		public long getHeapUsageEstimate() { return 32 + myData.length() * 2L; }
		public boolean isPersistant() { return isPersistent; }
		public boolean isSynchronous() { return false; }
		public fEventDictionary getDictionary() { return null; }
		public String getEventName() { return "test"; }
		public boolean isDeleted() { return false; }
		/**
		 * A new instance with the same fields.
		 */
		public fBaseEvent getClone() { return new TestEvent(myKey, myData, isPersistent); }
		public void processLoopback() { }
		public void resetCache() { }
		public int getPriority() { return 0; }

		/**
		 * The field order must match writeExternal: key, then text, then the flag.
		 */
		public void readExternal(fEventInputStream in) throws IOException
		{
			myKey = in.readLong();
			myData = in.readString();
			isPersistent = in.readBoolean();
		}

		public void writeExternal(fEventOutputStream out) throws IOException
		{
			out.writeLong(myKey);
			out.writeString(myData);
			out.writeBoolean(isPersistent);
		}
	}

	/** Writes an event as its type id then its body, the form the store reads back. */
	private static final class TestFactory implements fBaseEventFactory
	{
		/**
		 * Type 1 is the id every TestEvent reports; readExternal fills in the empty instance.
		 */
		public fBaseEvent getEvent(int type) { return type == 1 ? new TestEvent() : null; }
		public fBaseEvent getKeepAlive() { return null; }
		public long getKeepAliveTime() { return 0; }
		public fBaseEvent getKeepAlive(fConnection con) { return null; }
		public void close() { }
		public boolean enableCompression() { return false; }
		public int getVersion() { return 1; }
		public boolean isMulticastEnabled() { return false; }

		public void write(fBaseEvent ev, fEventOutputStream out) throws IOException
		{
			// The type id goes first so that read can choose the class before it reads the body.
			out.writeInt(ev.getId());
			ev.writeExternal(out);
		}

		public fBaseEvent read(fEventInputStream in) throws IOException
		{
			fBaseEvent ev = getEvent(in.readInt());
			ev.readExternal(in);
			return ev;
		}

		public fBaseEvent read(fConnection con, fOutOfBandEventHandler[] handlers) throws IOException
		{
			throw new IOException("Store test factory reads from streams only");
		}
	}

	@Test
	public void weakCacheKeepsAnEventStillInUse()
	{
		fEventCache cache = fEventCacheFactory.create(fEventCacheFactory.CACHE_TYPE.FIXED_WEAK_REFERENCE);
		TestEvent event = new TestEvent(5, "event 5", true);
		cache.put(event);
		// The test's own variable still holds the event through the collection, so a
		// weak-reference cache must still return the same instance.
		System.gc();
		assertSame(event, cache.get(5));
	}
}
