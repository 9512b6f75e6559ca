/*
 * Abstract base for event stores that keeps an optional sorted in-memory index (inmem) of
 * fBaseEventHolder entries ordered by key, a key counter, heap-usage totals and the listeners that
 * react to store changes. Subclasses supply storage through the abstract put, get and purge
 * methods, and call add, del and clearKey so the index manager, monitor, change listeners and
 * dead-event queue are notified. Composite operations such as updateEvent, atomicSwapEvent and
 * purgeAll are built from purgeEvents and putEvent. Most public methods synchronize on the
 * instance, and the static helpers map files and convert longs and ints to and from eight- and
 * four-byte big-endian form.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMappedMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

public abstract class fEventManager extends fBaseObject implements
		fMemoryUser {

	/**
	 * Stays null when the constructor gets initialSize <= 0; readers then fall back to 0, lastKey
	 * or null.
	 */
	protected SortedVector inmem;
	protected final fIndexManagement myIndexManager;
	protected final fBaseEventFactory myFactory;
	protected boolean isActive = true;
	/**
	 * Filled only by del(event, false) while a purge listener is set; consumers drain it through
	 * getDeadEventQueue().
	 */
	protected final ConcurrentLinkedQueue<fBaseEvent> myDeadEventList;
	protected boolean myEnableAutoPurge = true;
	protected boolean IOClosed = false;
	/**
	 * -1 means unset; getNoEvents only enforces a capacity above 0, and getFirstStoredKey rewrites
	 * a negative capacity to 0.
	 */
	protected long myTTL = -1;
	protected long myCapacity = -1;
	protected fPurgeListener myDeadEventListener = null;
	protected final ArrayList<fStoreChangeListener> myChangeListener;
	/**
	 * Running sum of getHeapUsageEstimate() over events passed to incrementMemoryUsage minus those
	 * passed to decrementMemoryUsage; myOnHeapEvents counts the same events.
	 */
	private long myStoreSize = 0L;
	private long myOnHeapEvents = 0L;
	private final fFileSyncManager mySyncManager;
	private fStoreMonitor myMonitor = null;
	/**
	 * Starts at -1 so the first getNextKey() returns 0.
	 */
	private CacheLinePadAtomicLong lastKey = new CacheLinePadAtomicLong(-1);

	public fEventManager(final int initialSize, final fBaseEventFactory pFactory, final boolean syncStream) {
		this(initialSize, pFactory, syncStream, null);
	}
	public fEventManager(final int initialSize, final fBaseEventFactory pFactory, final boolean syncStream, final fIndexManagement indexMgr) {
		if (initialSize > 0)
			inmem = new SortedVector(initialSize);

		myFactory = pFactory;
		mySyncManager = new fFileSyncManager(this);
		mySyncManager.setSyncFlag(syncStream);
		myChangeListener = new ArrayList<fStoreChangeListener>();
		myIndexManager = indexMgr;
		myDeadEventList = new ConcurrentLinkedQueue<fBaseEvent>();
	}

	public void close() {
		isActive = false;
		mySyncManager.close();
	}

	public synchronized void addStoreListener(final fStoreChangeListener pListener) {
		if (!myChangeListener.contains(pListener))
			myChangeListener.add(pListener);
	}

	public synchronized void delStoreListener(final fStoreChangeListener pListener) {
		myChangeListener.remove(pListener);
	}

	public fFileSyncManager getSyncManager() {
		return mySyncManager;
	}

	/**
	 * Adds an estimate for the index to the tracked heap usage, e.g. 100 holders at an estimate of
	 * 40 plus myStoreSize 5000 gives 9000.
	 */
	public synchronized long getStoreSize() {
		if (inmem != null) {
			return (inmem.size() * eventHolderSizeEstimate() + myStoreSize);
		} else {
			return (myStoreSize);
		}
	}

	protected abstract long eventHolderSizeEstimate();

	public void syncStream() throws IOException {
		mySyncManager.syncStream();
	}

	public synchronized void forceSync() throws IOException {
		mySyncManager.performSync();
	}

	public void setTTL(final long pTTL) {
		this.myTTL = pTTL;
	}

	public synchronized void setCapacity(final long pCapacity) {
		this.myCapacity = pCapacity;
	}

	public long getTTL() {
		return myTTL;
	}

	public synchronized long getCapacity() {
		return myCapacity;
	}

	public boolean isActive() {
		return isActive;
	}

	public long getSize() {
		if (inmem != null)
			return inmem.size();
		else
			return 0;
	}

	public boolean supportCaching() {
		return true;
	}

	public void validate() {

	}

	public Queue<fBaseEvent> getDeadEventQueue() {
		return myDeadEventList;
	}

	@Override
	public synchronized int releaseMemory(final boolean thorough) {
		if (inmem != null) {
			inmem.trimToSize();
		}
		return releaseStoreSpace(thorough);
	}

	@SuppressWarnings("rawtypes")
	public SortedVector getIndex() {
		return inmem;
	}

	public void setAutoPurge(final boolean flag) {
		this.myEnableAutoPurge = flag;
	}

	public boolean getAutoPurge() {
		return myEnableAutoPurge;
	}

	public synchronized boolean isIOClosed() {
		return IOClosed;
	}

	public void addPurgeListener(final fPurgeListener pListener) {
		myDeadEventListener = pListener;
	}

	public synchronized void addMonitor(final fStoreMonitor monitor) {
		this.myMonitor = monitor;
	}

	public synchronized void updateEvent(final fBaseEvent pEvent) throws fException {
		// Replaces an existing event by purging its key and storing the new one, both under this
		// object's monitor; an absent key throws fException instead of inserting.
		if (containsEvent(pEvent.getKey())) {
			purgeEvents(pEvent.getKey());
			putEvent(pEvent);
		} else {
			throw new fException("Event not found in store");
		}

	}

	public synchronized void atomicSwapEvent(final fBaseEvent pEvent, final long firstKey) {
		// Unlike updateEvent, no existence check: only firstKey is purged, then the event is
		// stored.
		purgeEvents(firstKey, firstKey);
		putEvent(pEvent);

	}

	public synchronized long getNoEvents() {
		if (inmem != null) {
			// Reading the count also enforces capacity, e.g. capacity 100 with 120 entries calls
			// checkCapacity(100) before the size is returned.
			if (inmem.size() > getCapacity() && getCapacity() > 0) {
				checkCapacity(getCapacity());
			}
			return inmem.size();
		} else {
			return 0;
		}

	}

	public synchronized long getOnHeapEvents() {
		return myOnHeapEvents;
	}

	public synchronized void purgeAll() {
		if (inmem != null) {
			// An empty index returns early, since first and last key would otherwise fall back to
			// the counter.
			if (inmem.size() == 0)
				return;
			purgeEvents(getFirstStoredKey(), getLastStoredKey());

		}

	}

	@SuppressWarnings("rawtypes")
	public int copy(final fLongOrderedQueue vec, final fFilter filter, final long seed) {
		// Starts at the entry at or before seed (0 when none is found) and keeps only keys
		// strictly greater than seed. A null filter accepts every key, while a non-null filter
		// loads each event through getEvent. The result is vec.size(), which also counts keys vec
		// already held.
		int pos = inmem.findPreviousNearest(seed);
		if (pos < 0)
			pos = 0;

		
		for (int x = pos; x < inmem.size(); x++) {
			final fBaseEventHolder data = ((fBaseEventHolder) inmem.elementAt(x));
			final long key = data.getKey();
			if ( key > seed && (filter == null || filter.isMatch(getEvent(key))))  {
				vec.add(key);
			}
		}
		return vec.size();
	}

	public boolean eventCanOverrideTTL() {
		return false;
	}

	public abstract boolean supportMemory();

	public abstract boolean supportDisk();

	public abstract boolean putEvent(fBaseEvent event);

	public abstract int purgeEvents(long startKey);

	public abstract int purgeEvents(long startKey, long endKey);

	public abstract int purgeEvents(long startKey, long endKey, fFilter filter);

	public abstract fBaseEvent getEvent(long eid);

	@SuppressWarnings("rawtypes")
	public abstract int getEvents(long eid, Object[] ev);

	public abstract long getEventTimeStored(long eid) throws fException;

	public abstract boolean containsEvent(long eid);

	public abstract void updateEventId() throws IOException;

	public abstract long getPreviousKey(long key);

	public abstract long getPercentFree();

	public abstract long size();

	public abstract long checkCapacity(long capacity);

	public abstract long maintainCache(long maxSize);

	public abstract long checkTTL(long expiredKey);

	@Override
	public abstract String getName();

	public abstract long usedSpace();

	public abstract void performSync() throws IOException;

	public boolean supportSyncOps() {
		return false;
	}

	protected abstract int releaseStoreSpace(final boolean thorough);

	public abstract void performMaintenance();

	public abstract void performMaintenance(final fMaintenanceListener listener);

	public abstract void performMaintenance(final String descr);

	public abstract void performMaintenance(final fEventModifier modifier);

	public abstract void performMaintenance(final String descr, final fMaintenanceListener listener, final fEventModifier modifier) throws IOException;

	public float getCacheHitRatio() {
		return 100f;
	}

	public synchronized fBaseEvent[] getEvents(final fFilter filter) {
		if (inmem != null && inmem.size() > 0) {
			// The first loop locates a starting holder: an exact find, else the next nearest
			// position, else the key is stepped by one until lastKey is passed or the store is
			// closed.
			long firstKey = getFirstStoredKey();
			final long lastKey = getLastStoredKey();

			if (lastKey < firstKey)
				return null;

			fBaseEventHolder data = null;
			while (data == null && firstKey <= lastKey && isActive) {
				data = ((fBaseEventHolder) inmem.find(firstKey));

				if (data == null) {
					try {
						final int x = inmem.findNextNearest(firstKey);
						if (x > 0 && x < inmem.size()) {
							data = ((fBaseEventHolder) inmem.elementAt(x));
						}
					} catch (final Exception e) {
						fConstants.logger.warn(e);
					}
					if (data != null) {
						firstKey = data.getKey();
					} else {
						firstKey++;
					}
				}

			}

			if (data != null) {
				final ArrayList<fBaseEvent> params = new ArrayList<fBaseEvent>();
				int pos = inmem.findIdx(data.getKey());
				// The second loop walks the index from that holder's position, loading each event
				// and keeping those the filter matches; a non-null filter is required here.
				while (firstKey <= lastKey && inmem.size() >= pos && isActive) {
					final fBaseEvent ev = getEvent(data.getKey());
					boolean pass = false;
					if (ev != null) {
						pass = filter.isMatch(ev);
					}
					if (pass)
						params.add(ev);

					pos++;
					if (pos < inmem.size()) {
						data = ((fBaseEventHolder) inmem.elementAt(pos));
						if (data != null)
							firstKey = data.getKey();
					} else
						firstKey = lastKey + 1;
				}

				if (params.size() > 0) {
					final fBaseEvent[] result = new fBaseEvent[params.size()];
					params.toArray(result);
					return result;
				}
			}
		}
		// No match, an empty index or a null index all give null rather than an empty array.
		return null;
	}

	public synchronized long getNextKey() {
		
		return lastKey.incrementAndGet();
	}

	public long getLastKey() {
		return lastKey.get();
	}

	/**
	 * Changes only the in-memory counter; setLastEID is the persisting variant.
	 */
	protected void setLastEIDMemoryOnly(final long value) {
		lastKey.getAndSet(value);
	}

	public synchronized void setLastEID(final long value) throws IOException {
		// Persists through updateEventId only when the value actually changes.
		if (lastKey.get() != value) {
		    setLastEIDMemoryOnly(value);
			updateEventId();
		}
	}

	public synchronized long getFirstStoredKey() {
		try {
			if (inmem != null && inmem.size() > 0) {
				int pos = 0;
				// A negative capacity is stored back as 0, so this getter changes myCapacity as a
				// side effect.
				if (myCapacity < 0) {
					myCapacity = 0;
				}
				if (myCapacity != 0) {
					if (myCapacity < inmem.size()) {
						// With a capacity, the first key is counted from the end, e.g. 150 entries
						// and capacity 100 give position 49.
						pos = inmem.size() - (int) myCapacity - 1;
					}
				}
				final fBaseEventHolder firstKey = ((fBaseEventHolder) inmem
						.elementAt(pos));
				if (firstKey != null)
					return firstKey.getKey();
			}
		} catch (final Exception e) {
			fConstants.logger.error(e);
		}
		// A null or empty index, a null holder or any logged exception falls back to the counter
		// value.
		return lastKey.get();
	}

	public synchronized long getLastStoredKey() {
		try {
			if (inmem != null && inmem.size() > 0) {
				final fBaseEventHolder lastKey = ((fBaseEventHolder) inmem
						.elementAt(inmem.size() - 1));
				if (lastKey != null)
					return lastKey.getKey();
			}
		} catch (final Exception e) {
			fConstants.logger.error(e);
		}

		return lastKey.get();
	}


	/**
	 * Notifies the index manager, then the monitor, then every change listener; the in-memory
	 * index itself is left to the subclass.
	 */
	protected void add(final fBaseEvent event) {
		if (myIndexManager != null) {
			myIndexManager.add(this, event);
		}

		if (myMonitor != null)
			myMonitor.eventAdded();
		for (final fStoreChangeListener pListener : myChangeListener) {
			pListener.add(event);
		}
	}

	protected boolean hasDeleteInterest() {
		// True when a purge listener is set or the index manager reports interest.
		return (myDeadEventListener != null)
				|| (myIndexManager != null && myIndexManager.hasInterest());
	}

	protected boolean del(final fBaseEvent event) {
		// The one-argument form skips the dead-event queue.
		return del(event, true);
	}

	/**
	 * Returns true in every case.
	 */
	protected boolean del(final fBaseEvent event, final boolean skipDeadList) {
		final boolean purged = true;
		if (myIndexManager != null) {
			myIndexManager.del(this, event);
		}

		// Events are queued only when a purge listener exists and the caller did not ask to skip.
		if (myDeadEventListener != null && !skipDeadList) {
			myDeadEventList.add(event);
		}

		if (myMonitor != null) {
			myMonitor.eventRemoved();
		}

		return purged;
	}

	protected void clearKey(final long key) {
		// Change listeners learn of a removal by key alone, while add passes them the whole event.
		for (final fStoreChangeListener pListener : myChangeListener) {
			pListener.del(key);
		}
	}

	public void destroy(final boolean shutdown) {
		if (myIndexManager != null) {
			myIndexManager.destroy();
		}
	}

	public static void unmap(final String name, final RandomAccessFile raf,
			final MappedByteBuffer fileMap) {
		// Records the unmapping with fFile before the shared memory manager releases the buffer.
		fFile.unmappingFile(name);
		fMappedMemoryManager.getInstance().unmap(name, raf, fileMap);
	}

	protected static MappedByteBuffer map(final String name,
			final RandomAccessFile raf) {
		// Passes 8 as p0 to the three-argument map.
		return map(name, raf, 8);
	}

	public static MappedByteBuffer map(final String name,
			final RandomAccessFile raf, final int p0) {
		fFile.mappingFile(name);

		return fMappedMemoryManager.getInstance().map(name, raf, p0);
	}

	public static void checkIOException(final IOException e) {
		// Only this exact message ends the process with status 1; any other IOException returns
		// normally.
		if ("The device is not ready".equals(e.getMessage())) {
			System.out
					.println("Fatal I/O Error> Unable to continue, exiting, please consult with Acme Systems support");
			System.exit(1);
		}
	}

	protected static String parseFileName(final String sig) {
		// Both slash kinds become a marker so runs can be collapsed, e.g. "a//b\\c" becomes
		// "a~~b~c", then "a~b~c", then a b c joined by File.separatorChar.
		final String tmp = sig.replace('/', '~').replace('\\', '~');

		String result = tmp;
		int badIdx = result.indexOf("~~");
		while (badIdx != -1) {
			result = result.substring(0, badIdx) + result.substring(badIdx + 1);
			badIdx = result.indexOf("~~");
		}
		result = result.replace('~', File.separatorChar);
		return result;
	}

	protected static void makeDirectories(final File fil) throws IOException {
		final String filePath = fil.getAbsolutePath();
		final int pos = filePath.lastIndexOf(File.separatorChar);
		// A path without a separator needs no parent directories.
		if (pos == -1)
			return;

		final String directoryPath = filePath.substring(0, pos);
		final File dirs = new File(directoryPath);

		// Logs an error only when mkdirs fails and the path is neither present nor a directory;
		// nothing is thrown.
		if (!dirs.mkdirs() && !dirs.exists() && dirs.isDirectory() != true) {
			fConstants.logger.error("Unable to create directory path " + directoryPath);
		}
	}

	/**
	 * Checksums the index contents: CRC32.update(int) takes only the low eight bits of the entry
	 * count, then the last key and every key in index order follow as eight-byte big-endian
	 * values.
	 */
	public synchronized long getStoreCRC() {
		final CRC32 crc = new CRC32();
		if (inmem != null) {
			crc.update(inmem.size());
			final long lastKey = getLastStoredKey();
			final byte[] cl = writeNativeLong(lastKey);
			crc.update(cl);
			for (int x = 0; x < inmem.size(); x++) {
				final fBaseEventHolder data = ((fBaseEventHolder) inmem
						.elementAt(x));
				final byte[] bytes = writeNativeLong(data.getKey());
				crc.update(bytes);
			}
		}
		return crc.getValue();
	}

	/**
	 * Big-endian, most significant byte first, e.g. 258 gives 0,0,0,0,0,0,1,2.
	 */
	protected static byte[] writeNativeLong(final long l) {
		final byte[] b = new byte[8];

		b[0] = (byte) (l >>> 56 & 0xff);
		b[1] = (byte) (l >>> 48 & 0xff);
		b[2] = (byte) (l >>> 40 & 0xff);
		b[3] = (byte) (l >>> 32 & 0xff);

		b[4] = (byte) (l >>> 24 & 0xff);
		b[5] = (byte) (l >>> 16 & 0xff);
		b[6] = (byte) (l >>> 8 & 0xff);
		b[7] = (byte) (l >>> 0 & 0xff);

		return b;
	}

	protected static byte[] writeNativeInt(final int x) {
		final byte[] b = new byte[4];

		b[0] = (byte) (x >>> 24 & 0xff);
		b[1] = (byte) (x >>> 16 & 0xff);
		b[2] = (byte) (x >>> 8 & 0xff);
		b[3] = (byte) (x >>> 0 & 0xff);

		return b;
	}

	/**
	 * Reverses writeNativeLong and needs at least eight bytes; masking with 0xffL stops negative
	 * bytes from sign-extending into higher bits.
	 */
	protected static long readNativeLong(final byte[] b) {
		long l = 0;
		l |= (0xffL & b[0]) << 56;
		l |= (0xffL & b[1]) << 48;
		l |= (0xffL & b[2]) << 40;
		l |= (0xffL & b[3]) << 32;

		l |= (0xffL & b[4]) << 24;
		l |= (0xffL & b[5]) << 16;
		l |= (0xffL & b[6]) << 8;
		l |= (0xffL & b[7]) << 0;


		return l;
	}

	/**
	 * Must be paired with decrementMemoryUsage on the same event so both totals return to their
	 * earlier values; a null event is ignored.
	 */
	protected void incrementMemoryUsage(final fBaseEvent ev) {
		if (ev != null) {
			myStoreSize += ev.getHeapUsageEstimate();
			myOnHeapEvents++;
		}
	}

	protected void decrementMemoryUsage(final fBaseEvent ev) {
		if (ev != null) {
			myStoreSize -= ev.getHeapUsageEstimate();
			myOnHeapEvents--;
		}
	}

	protected void resetMemoryUsage() {
		myStoreSize = 0;
		myOnHeapEvents = 0;
	}
}
