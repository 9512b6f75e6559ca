/*
 * Stores events in a directory of files that each hold one fixed block of consecutive keys, plus a
 * small memory-mapped state file that records the last key, an opened or closed marker, the format
 * version and the block size. The constructor reloads block files by parsing their "start_end.mem"
 * names, deletes empty ones, sorts the rest by start key and then reads or creates the state
 * header. Writes go through findStore, which locates or creates the block for a key; reads, purges
 * and expiry use the same sorted list. Deletions keep the cached event count, the memory usage,
 * the index and the recovery listener in step. close() writes the closed marker, so the next open
 * can tell a clean shutdown from a crash.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileStoreTempEventHolder;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class fMultiFileStoreManager extends fEventManager
{
	/**
	 * Byte offsets into the 32-byte state header: last key, open/closed marker, format version and
	 * block size each get an 8-byte slot, although the block size is read and written as an int.
	 */
	private static final int sStoreLastKey =0;
	private static final int sStoreStatePos =8;
	private static final int sStoreVersion =16;
	private static final int sStoreSizePos =24;
	private static final int sStoreHeaderSize =32;
	
	// Markers written to the state file to detect whether the store was closed cleanly
	private static final long sOpened = 4537968240197507602L;
	private static final long sClosed = -4537968240197507603L;
	
	/**
	 * Compared with exact double equality on reload; any other stored value sends the constructor
	 * through performConversion.
	 */
	private static final double sVersion = 1.0;
	private static final String sStateFile = "state.mem";
	
	/**
	 * Orders blocks by start key; findStore's first/last checks and binary search depend on
	 * myStore staying sorted this way.
	 */
	private static final StoreComparator sStoreComparator = new StoreComparator();
	/**
	 * Keeps the state file out of the directory listing, so only block files are considered on
	 * reload.
	 */
	private static final FileFilter sFileFilter = new FileFilter();
	
	/**
	 * Volatile because performMaintenance switches it to the new directory.
	 */
	private volatile String myFileName;
	/**
	 * Block files sorted by ascending start key; re-sorted after every insertion.
	 */
	private final ArrayList<fMultiFileStore> myStore; 
	private final EventDeleteListener myListener;
	/**
	 * Keys per block file; on reload it comes from the state header, so the same block size holds
	 * for the whole life of a directory.
	 */
	private final int myEventsPerStore;
	private final boolean myDiskOnly;
	private final fEventCacheFactory.CACHE_TYPE myCacheType;
	
	private volatile RandomAccessFile myStoreState;
	private volatile fMemoryMappedBuffer myStateMap;
	private fMultiFileStoreListener myRecoveryListener;
	/**
	 * -1 means not yet counted; it is filled lazily by summing per-file counts, then adjusted on
	 * every add and delete.
	 */
	private long myNumberOfEvents = -1;
	/**
	 * Smallest positive expiry time in milliseconds reported by any block; 0 means none is known.
	 */
	private long myEarliestTTL = 0;
	
	public fMultiFileStoreManager(fStoreAttributes aInstantiator, boolean aDiskOnly) throws IOException
	{
		this(aInstantiator.getFileName(), 
				aInstantiator.getEventFactory(), 
				aInstantiator.getInitialID(),
				aInstantiator.getIndexManagement(), 
				aInstantiator.getTtl(), 
				aInstantiator.getCapacity(), 
				aDiskOnly,
				aInstantiator.getEventsPerSpindle(),
				aInstantiator.getEventCache());
	}

	public fMultiFileStoreManager(String aFileName, fBaseEventFactory aFactory,
	                      long aFirstEID, fIndexManagement indexManager, long ttl,
	                      long maxEvents, boolean aDiskOnly, int aEventsPerStore) throws IOException
	{
		this(aFileName, aFactory, aFirstEID, indexManager, ttl, maxEvents, aDiskOnly, aEventsPerStore, fEventCacheFactory.CACHE_TYPE.NULL);
	}
	
	public fMultiFileStoreManager(String aFileName, fBaseEventFactory aFactory,
            long aFirstEID, fIndexManagement indexManager, long ttl,
            long maxEvents, boolean aDiskOnly, int aEventsPerStore, fEventCacheFactory.CACHE_TYPE aCacheType) throws IOException
	{
		super(0, aFactory, false, indexManager);
		super.setTTL(ttl);
		super.setCapacity(maxEvents);
		inmem = null;
		myDiskOnly = aDiskOnly;
		myFileName = aFileName;
		myCacheType = aCacheType;
		
		myListener = new EventDeleteListener();
		myStore = new ArrayList<fMultiFileStore>();
		File lDirectory = new File(myFileName);
		// Stays -1 until the first block file is parsed; after that it is the expected
		// keys-per-file value for all reloaded files.
		int lReloadedStoreSize = -1;
		
		if (!lDirectory.exists() && (!lDirectory.mkdirs()))
		{
			fConstants.logger.info("MultiFileStore: "+myFileName+"> Unable to create directory structure for the files");
		}
		
		String files[] = lDirectory.list(sFileFilter);
		
		if (files != null)
		{
			for (String file : files)
			{
				if (file.contains(".mem"))
				{
					long lStartKey = 0;
					long lEndKey = 0;
					try
					{
						// A name such as "20000_29999.mem" gives start 20000 and end 29999, a
						// block of 10000 keys; a name that fails to parse is logged and skipped.
						lStartKey = Long.parseLong(file.substring(0, file.indexOf("_")));
						lEndKey = Long.parseLong(file.substring(file.indexOf("_")+1,file.indexOf(".")));
					}
					catch(Exception e)
					{
						fConstants.logger.log("MultiFileStore: "+myFileName+"> Attempted to reload file "+file+"however the following exception occurred",e);
						continue;
					}
					
					final fMultiFileStore lStore = new fMultiFileStore(lStartKey,
							lEndKey,
							myFileName+File.separator+file,
							myFactory,
							myTTL,
							myListener,
							myDiskOnly,
							myCacheType);


					// A file whose block size differs from the first file is reported through
					// fileOperationFailure, but it is still loaded below.
					if (lReloadedStoreSize == -1)
					{
						lReloadedStoreSize = (int)(lEndKey-lStartKey)+1;
					}
					else if (lReloadedStoreSize != (lEndKey-lStartKey)+1)
					{
						fConstants.logger.fatal("MultiFileStore: "+myFileName+"> Store sizes changed within the stores, this is not supported... Was : "+lReloadedStoreSize+" now "+(lEndKey-lStartKey)+" Please contact Acme Systems Support");
						fBaseApplication.getApplication().fileOperationFailure("MultiFileStore: "+myFileName+"> Store sizes changed within the stores, this is not supported... Was : "+lReloadedStoreSize+" now "+(lEndKey-lStartKey)+" Please contact Acme Systems Support");
					}
					// Files that reload with no events are deleted rather than kept in the list.
					if (lStore.getEventCount() != 0)
					{
						myStore.add(lStore);
					}
					else
					{
						lStore.delete();
					}
				}
				else
				{
					fConstants.logger.log("MultiFileStore: "+myFileName+"> Did not reload file "+file+" as it is an unknown type");
				}
			}
		}
		
		// Directory listing order is unspecified, so the list is sorted before any lookup uses it.
		Collections.sort(myStore, sStoreComparator);
		
		if (aEventsPerStore < 10000)
		{
			fConstants.logger.fatal("MultiFileStore: "+myFileName+"> Store size set lower than recommended "+aEventsPerStore);
		}
		
		int lSpindleSize = aEventsPerStore;
		File lFile = new File(myFileName+File.separator+sStateFile);
		// Checked before opening, because opening in "rw" mode creates the file; an existing file
		// means this is a reload.
		boolean lClean = lFile.exists();
		myStoreState = fFile.openRandomAccessFile(lFile,"rw");
		myStateMap = new fMemoryMappedBuffer(myFileName,myStoreState,sStoreHeaderSize);
		
		boolean lNeedValidation = false;
		if (lClean)
		{
			// Restores the last issued key from header slot 0 without writing it back.
			setLastEIDMemoryOnly(myStateMap.getLong(sStoreLastKey));
			double ver = myStateMap.getDouble(sStoreVersion);
			if (ver != sVersion)
			{
				fConstants.logger.info("MultiFileStore: "+myFileName+"> Detected different store version File:"+ver+" Software:"+sVersion);
				performConversion();
			}
			long told = myStateMap.getLong(sStoreStatePos);
			// The stored block size overrides aEventsPerStore. A stored 0 falls back to the
			// default when no files exist, or else to the size worked out from the file names.
			lSpindleSize = myStateMap.getInt(sStoreSizePos);
			if (lSpindleSize == 0)
			{
				if (myStore.size() == 0)
				{
					lSpindleSize = aEventsPerStore;
					fConstants.logger.fatal("MultiFileStore: "+myFileName+"> Store sizes has been reloaded as 0, this is indicative of something wrong, Resetting the store size to default "+lSpindleSize);
				}
				else
				{
					if (lReloadedStoreSize == 0)
					{
						fConstants.logger.fatal("MultiFileStore: "+myFileName+"> Store size has been calculated as 0 from existing files, this is not supported, Please contact Acme Systems Support");
						fBaseApplication.getApplication().fileOperationFailure("MultiFileStore: "+myFileName+"> Store size has been calculated as 0 from existing files, this is not supported, Please contact Acme Systems Support");
					}
					lSpindleSize = lReloadedStoreSize;
					fConstants.logger.fatal("MultiFileStore: "+myFileName+"> Store sizes has been reloaded as 0, this is indicative of something wrong, Resetting the store size to calculated store size "+lSpindleSize);
				}
				myStateMap.putInt(sStoreSizePos, lSpindleSize);
			}
			// Only the closed marker skips validation; the opened marker (a crash while open) or
			// any other value sets lNeedValidation.
			if (told == sClosed)
			{
				fConstants.logger.debug("MultiFileStore: "+myFileName+"> Detected clean close of store, no validation required");
				
			}
			else
			{
				if (told == sOpened)
				{
					fConstants.logger.debug("MultiFileStore: "+myFileName+"> Detected store not closed correctly but was left open");
				}
				else
				{
					fConstants.logger.debug("MultiFileStore: "+myFileName+"> Detected store state corruption, validation required");
				}
				lNeedValidation = true;
			}
			// Stored events are replayed into the base class only when an index manager has
			// interest in them.
			if (indexManager != null && indexManager.hasInterest())
			{
				reloadEvents();
			}
		}
		else
		{
			// New state file: the version and block size are written once here and read back on
			// later opens.
			myStateMap.putDouble(sStoreVersion, sVersion);
			myStateMap.putInt(sStoreSizePos, lSpindleSize);
		}
		
		
		// Written on every open; only close() writes the closed marker, so a process that dies
		// leaves the opened marker behind.
		myStateMap.putLong(sStoreStatePos, sOpened);
		myEventsPerStore = lSpindleSize;
		
		if (myStore.size() == 0)
		{
			// Ensures at least one block exists, the one covering aFirstEID, so later lookups
			// always have a file.
			findStore(aFirstEID,true);
		}
		
		if (lNeedValidation)
		{
			validateStore();
		}
		
		for (fMultiFileStore s : myStore)
		{
			updateEarliestTTLCache(s);
		}
		
		// myNumberOfEvents is still -1 here, so this call sums the counts of all reloaded blocks.
		myNumberOfEvents = getNoEvents();
		
		fMemoryManager.getInstance().addMemoryUser(this);
		myStateMap.flush();
	}

	@Override
	public synchronized void close()
	{
		// Deregisters from the memory manager even when the store is already inactive.
		fMemoryManager.getInstance().delMemoryUser(this);
		if (isActive)
		{
			// The closed marker is written only after every block file is closed, so a closed
			// marker on disk means all files were shut.
			super.close();
			closeAllStores();
			myStateMap.putLong(sStoreStatePos, sClosed);
			myStateMap.close();
			try
			{
				myStoreState.close();
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}	
	}

	/**
	 * Walks each block from its first key through getNextKey until -1, offering keys strictly
	 * above from. Blocks whose last key is not above from are skipped. The result is the queue
	 * size, which includes any entries it already held.
	 */
	public synchronized int copy(fLongOrderedQueue list, fFilter filter, long from)
	{
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore current = iter.next();
			long key = current.getFirstEID();
			if (from < current.getLastEID())
			{
				while(key != -1)
				{
					if (key > from)
					{
						if (filter == null || filter.isMatch(getEvent(key)))
						{
							list.offer(key);
						}
					}
					key = current.getNextKey(key);
				}
			}
		}
		return list.size();
	}

	@Override
	public synchronized void destroy(boolean changeState)
	{
		if (isActive)
		{
			close();
		}
		// With changeState, deletes every block file, then the state file, then the directory
		// itself; delete failures are only logged.
		if (changeState)
		{
			Iterator<fMultiFileStore> iter = myStore.iterator();
			while(iter.hasNext())
			{
				fMultiFileStore store = iter.next();
				try
				{
					store.delete();
				}
				catch (IOException lE)
				{
					checkIOException(lE);
					fConstants.logger.warn(lE);
				}
			}
			myStore.clear();
			File lFile = new File(myFileName+File.separator+sStateFile);
			if (!fFile.delete(lFile))
			{
				fConstants.logger.warn("fMultiFileStore> Unable to delete file "+lFile.toString());
			}
			lFile = new File(myFileName);
			if (!fFile.delete(lFile))
			{
				fConstants.logger.warn("fMultiFileStore> Unable to delete file "+lFile.toString());
			}
		}
		super.destroy(changeState);
	}

	public synchronized void purgeAll()
	{
		// A file is taken off the list before its delete() is attempted, so this loop always ends.
		while(myStore.size() != 0)
		{
			try
			{
				myStore.remove(0).delete();
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}
		// No per-event delete callbacks are made here; memory usage and the cached count are reset
		// wholesale.
		resetMemoryUsage();
		myNumberOfEvents = 0;
	}

	public synchronized long getNoEvents()
	{
		// Lazily builds the cached count. A cached count above capacity makes checkCapacity purge
		// the oldest keys before the count is returned.
		if (myNumberOfEvents == -1)
		{
			myNumberOfEvents =0;
			Iterator<fMultiFileStore> iter = myStore.iterator();
			while (iter.hasNext())
			{
				fMultiFileStore store = iter.next();
				myNumberOfEvents += store.getEventCount();
			}
		}
		if (myNumberOfEvents > getCapacity())
		{
			checkCapacity(getCapacity());
		}
		return myNumberOfEvents;
	}
	
	public float getCacheHitRatio()
	{
		long hits = 0L;
		long misses = 0L;
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			hits += store.getCacheHits();
			misses += store.getCacheMiss();
		}
		// Percentage of cache lookups that hit across all blocks; for example, 30 hits and 10
		// misses give 75.0. No lookups at all give 0 instead of dividing by zero.
		float total = (float)(hits + misses);
		if (total == 0)
		{
			return 0;
		}
		return ((float)hits/total) * 100;
	}

	public synchronized void performSync() throws IOException
	{
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			store.sync();
		}
		// Block files are synced first, then the state file's descriptor.
		myStoreState.getFD().sync();
	}

	public synchronized long getFirstStoredKey()
	{
		if (myStore.size() == 0)
		{
			return getLastKey();
		}
		fMultiFileStore store = myStore.get(0);
		if (store == null) return getLastKey();
		// An empty first block whose range lies wholly below the last key is removed (unless it is
		// the only block) and the search repeats on the new first block. Each repeat removes one
		// file, so the recursion ends. Otherwise the last key is returned, meaning nothing is
		// stored below it.
		if (store.isEmpty())
		{
			if (getLastKey() > store.getEndKey())
			{
				if (checkForEmptyStore(store))
				{
					return getFirstStoredKey();
				}
			}
			return getLastKey();
		}
		return store.getFirstEID();
	}

	public synchronized long getLastStoredKey()
	{
		if (myStore.size() > 0)
		{
			fMultiFileStore store = myStore.get(myStore.size()-1);
			if (store == null) return getLastKey();
			if (store.getEventCount() != 0)
			{
				return store.getLastEID();
			}
		}
		// With no blocks, or an empty last block, the last issued key stands in as the last stored
		// key.
		return getLastKey();
	}

	public synchronized boolean putEvent(fBaseEvent event)
	{
		fMultiFileStore store = findStore(event.getKey(),true);
		try
		{
			// A key already present is purged first, with deletion published but the block kept
			// even if it empties, so the new event replaces the old one.
			if (store.contains(event.getKey()))
			{
				if (fConstants.logger.isDebugEnabled())
				{
					fConstants.logger.debug("fMultiFileStore> Event  "+event.getKey()+" is already contained in "+myFileName);
				}
				purgeEvents(event.getKey(),true,false);
			}
			store.add(event);
			// Header slot 0 is written from getLastKey() here, before the in-memory last key is
			// raised a few lines below.
			updateEventId();
			if (myRecoveryListener != null)
			{
				myRecoveryListener.addEvent(new fMultiFileStoreTempEventHolder(event.getKey()));
			}
			if (event.isPersistant())
			{
				syncStream();
			}
			// Incremented only after store.add succeeds, so an IOException leaves the count
			// unchanged.
			myNumberOfEvents++;
			if (getLastKey() < event.getKey())
			{
				setLastEIDMemoryOnly(event.getKey());
			}
			updateEarliestTTLCache(store);
			// Only non-persistent events in a store that supports memory count toward memory
			// usage, matching the decrement in EventDeleteListener.
			if (!event.isPersistant() && !myDiskOnly)
			{
				incrementMemoryUsage(event);
			}
			// With a positive capacity, the oldest keys are purged until the count fits, so an add
			// can evict older events.
			if (myCapacity > 0)
			{
				checkCapacity(myCapacity);
			}
			super.add(event);
			return true;
		}
		catch(IOException ioe)
		{
			checkIOException(ioe);
			fConstants.logger.error("fMultiFileStoreManager> IO exception when adding event to store",ioe);
			fBaseApplication.getApplication().fileOperationFailure(ioe.getMessage());
			return false;
		}
	}
	
	private void updateEarliestTTLCache(fMultiFileStore store)
	{
		// Keeps the smallest positive expiry: cached 5000 and block 3000 give 3000, and a block
		// reporting 0 is ignored. It can only lower the value; checkTTL resets it to 0 before
		// rebuilding it.
		if (store.getEarliestTTL() > 0)
		{
			if (myEarliestTTL == 0)
			{
				myEarliestTTL = store.getEarliestTTL();
			}
			else
			{
				myEarliestTTL = Math.min(myEarliestTTL, store.getEarliestTTL());
			}
		}
	}

	public synchronized int purgeEvents(long EID)
	{
		// The public form publishes the deletion and removes or shrinks a block that becomes
		// empty.
		return purgeEvents(EID,true, true);
	}

	public synchronized int purgeEvents(long rt,long hi)
	{
		// Clamps the range to what is stored: rt 0 and hi 100 with keys 40..60 stored visit only
		// 40..60, purging each key one at a time; gaps add 0.
		long start = Math.max(rt,getFirstStoredKey());
		long end = Math.min(hi,getLastStoredKey());
		int rc =0;
		for (long i=start;i<=end;i++)
		{
			rc += purgeEvents(i);
		}
		return rc;
	}

	public synchronized int purgeEvents(long rt,long hi,fFilter filter)
	{
		long start = Math.max(rt,getFirstStoredKey());
		long end = Math.min(hi,getLastStoredKey());
		int rc =0;
		// A null filter purges the whole range; otherwise each event is loaded and only matching
		// ones are purged.
		if (filter != null)
		{
			for (long i=start;i<=end;i++)
			{
				fBaseEvent e = getEvent(i);
				if (e != null && filter.isMatch(e))
				{
					rc += purgeEvents(i);
				}
			}
		}
		else
		{
			for (long i=start;i<=end;i++)
			{
				rc += purgeEvents(i);
			}
		}
		return rc;
	}

	public synchronized fBaseEvent getEvent(long number)
	{
		fMultiFileStore s = findStore(number,false);
		if (s != null)
		{
			try
			{
				fBaseEvent rc = s.get(number);
				// A read can leave the block empty, in which case it is deleted here unless it is
				// the only block.
				checkForEmptyStore(s);
				return rc;
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}
		return null;
	}

	public synchronized int getEvents(long rt, Object [] results) 
	{
		long lRt = rt;
		// A negative rt starts from the first key of the first block.
		if (lRt < 0)
		{
			if (myStore.size() > 0)
			{
				lRt = myStore.get(0).getFirstEID();
			}
		}
		int rc =0;
		// returnClosest lets a key that falls in a gap between blocks resolve to the block at the
		// binary search insertion point.
		fMultiFileStore store = findStore(lRt,false, true);
		
		if (store == null)
		{
			return rc;
		}
		
		long current = getFirstKey(lRt,store);
		
		for (int i=0;i<results.length;i++)
		{
			try
			{
				// Past the current block's end, moves on to the block for the next key and clamps
				// the key to that block's first stored key.
				if (current > store.getEndKey())
				{
					store = findStore(current,false, true);
					if (store == null)
					{
						return rc;
					}
					current = getFirstKey(current,store);
				}
				fBaseEvent e = store.get(current);
				// Steps over missing keys with getNextKey; when a block runs out, jumps to the
				// next block's start key. No next block ends the loop with e still null.
				while (e == null && store != null)
				{
					long tmp = store.getNextKey(current);
					if (tmp != -1)
					{
						current = tmp;
						e = store.get(current);
					}
					else
					{
						current = store.getEndKey()+1;
						store = findStore(current,false, true);
						if (store != null)
						{
							e = store.get(store.getStartKey());
							if (e == null)
							{
								tmp = store.getNextKey(store.getStartKey());
								if (tmp != -1)
								{
									current = tmp;
									e = store.get(current);
								}
							}
						}
					}
				}
				if (e != null)
				{
					rc++;
					results[i]=e;
					// The next slot is searched from the key after the event just returned, so
					// results come out in ascending key order with no repeats.
					current = e.getKey()+1;
				}
				else
				{
					return rc;
				}	
			}
			catch (IOException lE)
			{
				// On an IOException the slot is left as it was and the loop moves to the next
				// slot.
				fConstants.logger.error(lE);
			}
		}
		return rc;
	}

	public synchronized long getEventTimeStored(long number)throws fException
	{
		long rc =0;
		fMultiFileStore s = findStore(number,false);
		if (s != null)
		{
			// Milliseconds from the block are converted to timer ticks; 0 means no block covers
			// the key.
			rc = fTimer.convertMillisToTick(s.getTimeStored(number));
		}
		return rc;
	}

	public synchronized boolean containsEvent(long key)
	{
		fMultiFileStore s = findStore(key,false);
		if (s != null)
		{
			try
			{
				return s.contains(key);
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}
		return false;
	}
	
	public synchronized void updateEventId() throws IOException
	{
		if (isActive)
		{
			// Header slot 0 holds the last key reloaded by the constructor; nothing is written
			// once the store is closed.
			myStateMap.putLong(sStoreLastKey, getLastKey());
		}
		else
		{
			fConstants.logger.warn("fMultiFileStore> Unable to update the event ID, store has been closed");
		}
	}

	/**
	 * Returns the nearest stored key below current, searching earlier files when needed. A
	 * current of 0 or below gives -1.
	 */
	public synchronized long getPreviousKey(long current)
	{
		if (current <= 0)
		{
			return -1;
		}
		long rc=-1;
		current-=1;
		fMultiFileStore s = findStore(current,false);
		if (s == null)
		{
			// current lies in a gap between files, so the search goes on in the highest file
			// below it.
			for (int i = myStore.size()-1; i >= 0; i--)
			{
				// Blocks are scanned from the highest down; restarting at end+1 makes the
				// recursive call search from that block's end key.
				if (myStore.get(i).getEndKey() < current)
				{
					return getPreviousKey(myStore.get(i).getEndKey()+1);
				}
			}
		}
		else
		{
			// No stored key below current in this block restarts the search at the block's start
			// key, so lower blocks are tried; current falls on each step, so the recursion ends.
			rc = s.getPreviousKey(current);
			if (rc < 0)
			{
				return getPreviousKey(s.getStartKey());
			}
		}
		return rc;
	}
	
	protected synchronized int releaseStoreSpace(boolean currentStore)
	{
		int rc =0;
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			// Sums whatever each block reports as freed.
			rc += store.releaseStoreSpace();
		}
		return rc;
	}
	
	public synchronized long usedSpace()
	{
		long rc =0;
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			// Sum of every block file's size; the state file is not counted.
			rc += store.getFileSize();
		}
		return rc;
	}
	public long getSize()
	{
		return getNoEvents();
	}

	public long getPercentFree()
	{
		return 0;
	}

	public long getUsage()
	{
		return size();
	}

	public synchronized long size()
	{
		int rc =0;
		// Recounts from the blocks on each call rather than using the cached count.
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			rc += store.getEventCount();
		}
		return rc;
	}

	public synchronized long checkCapacity(long maxNumberOfEvents)
	{
		if (isActive)
		{
			// A maximum of 0 means no limit.
			if (maxNumberOfEvents == 0) return 0;
			if (myNumberOfEvents == -1)
			{
				myNumberOfEvents =0;
				Iterator<fMultiFileStore> iter = myStore.iterator();
				while (iter.hasNext())
				{
					fMultiFileStore store = iter.next();
					myNumberOfEvents += store.getEventCount();
				}
			}
			long rc=0;
			// Purges the oldest stored key each pass without publishing, removing blocks that
			// empty. For example, maximum 100 and count 103 take three passes.
			while(maxNumberOfEvents < myNumberOfEvents)
			{
				rc += purgeEvents(getFirstStoredKey(),false, true);
			}
			return rc;
		}
		return 0;
	}
	
	public synchronized long maintainCache(long targetUsage)
	{
		if (!isActive) return 0;
		// Runs expiry and the empty-block sweep; -1 is returned whatever the target.
		checkTTL(0);
		return -1;
	}

	public long getTTL()
	{
		long ttl = myTTL;
		if (myEarliestTTL != 0)
		{
			// Time left until the earliest expiry, capped at myTTL: with myTTL 60000, an expiry
			// 20000 ms away gives 20000, one 90000 ms away gives 60000, and one already past gives
			// 1000.
			ttl = myEarliestTTL - fTimer.currentTimeMillis();
			if (ttl <= 0)
			{
				ttl = 1000L;
			}
			else if (myTTL != 0 && ttl > myTTL)
			{
				ttl = myTTL;
			}
		}
		return ttl;
	}
	
	public synchronized long checkTTL(long ttl)
	{
		long rc =0;
		if (isActive)
		{
			// The per-block expiry scan runs only once the cached earliest expiry has passed; the
			// cache is rebuilt from each block as it is checked.
			if (myEarliestTTL != 0 && myEarliestTTL < fTimer.currentTimeMillis())
			{
				myEarliestTTL = 0;
				Iterator<fMultiFileStore> iter = myStore.iterator();
				while(iter.hasNext())
				{
					fMultiFileStore store = iter.next();
					rc += store.checkTTL();
					updateEarliestTTLCache(store);
				}
			}
			// Runs on every active call, whether or not any event expired.
			scanForEmptyStores();
		}
		return rc;
	}

	public synchronized SortedVector getIndex()
	{
		SortedVector rc = new SortedVector();
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while (iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			// Bit n set in a block's bitset means key startKey+n is stored: start 20000 with bit 5
			// set gives key 20005.
			BitSet set = store.getInternalBitSet();
			int start =0;
			int length = (int) (store.getEndKey()-store.getStartKey())+1;
			while(start < length)
			{
				int next = set.nextSetBit(start);
				if (next >=0)
				{
					long eid = store.getStartKey()+(long)next;
					try
					{
						rc.add(new fMultiFileStoreTempEventHolder(eid));
					}
					catch(Exception e)
					{
						fConstants.logger.warn(e);
					}
					start = next+1;
				}
				else
				{
					// No further set bit: moving start past set.size() ends the scan of this
					// block.
					start = set.size()+1;
				}
			}
		}
		return rc;
	}

	public String getName()
	{
		return myFileName;
	}
	
	public boolean supportSyncOps()
	{
		return true;
	}
	
	public boolean eventCanOverrideTTL()
	{
		return true;
	}

	public boolean supportCaching()
	{
		return false;
	}

	public boolean supportMemory()
	{
		return !myDiskOnly;
	}

	public boolean supportDisk()
	{
		return true;
	}
	
	public void addListener(fMultiFileStoreListener l)
	{
		// Holds one listener only; a new one replaces the previous one.
		myRecoveryListener = l;
	}
	
	public void delListener(fMultiFileStoreListener l)
	{
		// Cleared only when the same listener object is passed.
		if (myRecoveryListener == l)
		{
			myRecoveryListener = null;
		}
	}
	
	@Override
	public void performMaintenance()
	{
		
	}

	@Override
	public void performMaintenance(fMaintenanceListener listener)
	{
		
	}

	@Override
	public void performMaintenance(String newStoreFileName)
	{
		return;
	}

	@Override
	public void performMaintenance(fEventModifier modifier)
	{
		return;
	}

	@Override
	public void performMaintenance(String newStoreFileName,fMaintenanceListener listener, fEventModifier modifier) throws IOException
	{
		try
		{
			// Builds a second manager in the new directory with the same settings, starting at the
			// first stored key, and copies every event into it through the modifier.
			fMultiFileStoreManager tmp = new fMultiFileStoreManager(newStoreFileName, myFactory, getFirstStoredKey(), myIndexManager, myTTL, myCapacity, myDiskOnly, myEventsPerStore);
			long lSize = getNoEvents();
			fEventIterator iterator = new fEventIterator(this);
			for (int i=0;i<lSize;i++)
			{
				fBaseEvent event = iterator.elementAt(i);
				event = modifier.modify(event);
				tmp.putEvent(event);
			}
			String old = myFileName;
			myFileName = newStoreFileName;
			
			Iterator<fMultiFileStore> iter = myStore.iterator();
			while(iter.hasNext())
			{
				fMultiFileStore s = iter.next();
				s.close();
			}
			myStore.clear();
			// This manager takes over the new blocks and points their delete listener at itself,
			// so later deletes update this manager's count and index. Clearing tmp's list means
			// the blocks are not held by tmp as well.
			myStore.addAll(tmp.myStore);
			for (fMultiFileStore s : myStore)
			{
				s.setListener(myListener);
			}
			tmp.myStore.clear();
			RandomAccessFile lTmpFile = myStoreState;
			fMemoryMappedBuffer lTmpBuffer = myStateMap;
			// The new state file is opened before the old map and file are closed, so myStateMap
			// is never left closed.
			myStoreState = fFile.openRandomAccessFile(new File(myFileName+File.separator+sStateFile),"rw");
			myStateMap = new fMemoryMappedBuffer(myFileName,myStoreState,sStoreHeaderSize);
			lTmpBuffer.close();
			lTmpFile.close();
			fMemoryManager.getInstance().delMemoryUser(tmp);
			tmp.myStateMap.close();
			tmp.myStoreState.close();
			
			boolean lFailed = false;
			File oldfile = new File(old);
			if (oldfile.isDirectory())
			{
				// Deletes the old directory's files and then the directory; a subdirectory or a
				// failed delete stops the loop and is logged.
				File[] files = oldfile.listFiles();
				if (files != null)
				{
					for (File f : files)
					{
						if (f.isDirectory() || (!f.delete()))
						{
							fConstants.logger.error("fMultiFileStoreManager> Error when deleting "+f.getName());
							lFailed = true;
							break;
						}
					}
				}
			}
			if (lFailed || !oldfile.delete())
			{
				fConstants.logger.error("fMultiFileStoreManager> Error when deleting "+oldfile.getName());
			}
			
		}
		catch(IOException lE)
		{
			fConstants.logger.error("fMultiFileStoreManager> Error when converting to a cluster wide channel "+myFileName,lE);
			// Logged and rethrown to the caller.
			throw lE;
		}
	}
	
	protected long eventHolderSizeEstimate()
	{
		return 0;
	}
	
	private void closeAllStores()
	{
		Iterator<fMultiFileStore> iter = myStore.iterator();
		while(iter.hasNext())
		{
			fMultiFileStore store = iter.next();
			try
			{
				store.close();
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}	
	}
	
	private void performConversion() throws IOException
	{
		// Close all stores
		closeAllStores();
		// Called from the constructor before any validation, so files loaded from the old
		// directory are dropped here.
		myStore.clear();
		
		// Get last state and spindle size
		@SuppressWarnings("unused")
		long rc = myStateMap.getLong(sStoreStatePos);
		int lSpindleSize = myStateMap.getInt(sStoreSizePos);
		
		// close state map
		myStateMap.close();
		myStoreState.close();
		
		// move current files aside into an unsupported version directory
		File current = new File(myFileName);
		// The whole directory is renamed aside, then recreated empty under the original name.
		if (!current.renameTo(new File(myFileName+"-unsupported_Version")))
		{
			fConstants.logger.info("MultiFileStore: "+myFileName+"> Unable to rename file to "+myFileName+"-unsupported_Version");
		}
		
		// Recreate a new empty directory
		if (!current.mkdirs())
		{
			fConstants.logger.info("MultiFileStore: "+myFileName+"> Unable to create directory structure for the files");
		}
		// create new statemap
		myStoreState = fFile.openRandomAccessFile(new File(myFileName+File.separator+sStateFile),"rw");
		myStateMap = new fMemoryMappedBuffer(myFileName,myStoreState,sStoreHeaderSize);
		// The new header keeps the old block size and the opened marker, which the constructor
		// then reads back, so validation is requested.
		myStateMap.putDouble(sStoreVersion, sVersion);
		myStateMap.putInt(sStoreSizePos, lSpindleSize);
		myStateMap.putLong(sStoreStatePos, sOpened);
		myStateMap.position(0);
	}
	
	private void validateStore()
	{
		
	}
	
	private long getFirstKey(long aRt, fMultiFileStore store)
	{
		// A first EID below the block's start key counts as no event here: end+1 moves the caller
		// on to the next block. Otherwise the larger of aRt and the first EID is returned, e.g.
		// aRt 5 with first EID 12 gives 12.
		long rc = store.getFirstEID();
		if (store.getStartKey()> rc)
		{
			return store.getEndKey()+1;
		}
		if (aRt < rc)
		{
			return rc;
		}
		return aRt;
	}

	private fMultiFileStore findStore(long number, boolean create)
	{
		return findStore(number, create, false);
	}
	
	private fMultiFileStore findStore(long number, boolean create, boolean returnClosest)
	{
		fMultiFileStore rc=null;
		// Negative keys are looked up as 0.
		if (number < 0)
		{
			number = 0;
		}
		int size = myStore.size();
		if (size > 0)
		{
			// The last block is checked first, then the first block, before falling back to a
			// binary search, where compareTo returning 0 means the key lies in that block.
			fMultiFileStore firstStore = myStore.get(size-1);
			int comparison = firstStore.compareTo(number); 
			if (comparison == 0)
			{
				rc=firstStore;
			}
			else
			{
				if (comparison > 0)
				{
					comparison = myStore.get(0).compareTo(number);
					if (comparison == 0)
					{
						rc=myStore.get(0);
					}
					else
					{
						if (size >1)
						{
							int index = Collections.binarySearch(myStore, number);
							if (index >= 0)
							{
								fMultiFileStore s = myStore.get(index);
								if (s.compareTo(number) ==0)
								{
									rc=s;
								}
							}
							else if (returnClosest)
							{
								// A miss returns -(insertionPoint)-1, so abs(index)-1 is the
								// insertion point, and the block there is the closest one.
								index = Math.abs(index)-1;
								rc = myStore.get(index);
							}
						}
						else if (returnClosest)
						{
							rc = myStore.get(0);
						}
					}
				}
			}
		}
		try
		{
			if (rc == null && create)
			{
				// The block is picked by integer division: with 10000 keys per block, key 23456
				// gives block 2, covering 20000..29999 in file "20000_29999.mem".
				long storenumber = number/myEventsPerStore;
				rc = new fMultiFileStore((storenumber)*myEventsPerStore, ((storenumber+1)*myEventsPerStore)-1, myFileName+
						File.separator+((storenumber)*myEventsPerStore)+"_"+
						(((storenumber+1)*myEventsPerStore)-1)+".mem", myFactory,myTTL,myListener,myDiskOnly,myCacheType);
				myStore.add(rc);
				Collections.sort(myStore,sStoreComparator);
			}
		}
		catch (IOException lE)
		{
			checkIOException(lE);
			fConstants.logger.warn(lE);
		}
		return rc;
	}
	
	private int purgeEvents(long EID,boolean publish, boolean purgeEmptyStores)
	{
		fMultiFileStore store = findStore(EID,false);
		int rc=0;
		if (store != null)
		{
			try
			{
				if (store.contains(EID))
				{
					fBaseEvent e = store.get(EID,true,false);
					if (e != null)
					{
						// The memory usage, index key, recovery listener and count are all updated
						// before the key is deleted from the block.
						super.decrementMemoryUsage(e);
					}
					if (hasDeleteInterest())
					{
						if (e == null)
						{
							e = store.get(EID,false,false);
						}
						super.del(e, publish);
					}
					clearKey(EID);
					if (myRecoveryListener != null)
					{
						myRecoveryListener.delEvent(EID);
					}
					store.delete(EID);
					myNumberOfEvents -= 1;
					rc=1;
				}
				if (store.isEmpty() && purgeEmptyStores)
				{
					// An emptied block that still contains the last key strictly inside its range
					// is only shrunk, since later keys will land in it; for example, range
					// 20000..29999 with last key 25000 shrinks. Otherwise it is removed and its
					// file deleted.
					if (store.getStartKey() < getLastKey() && getLastKey() < store.getEndKey())
					{						
						store.shrink();
					}
					else
					{
						myStore.remove(store);
						store.delete();
					}
				}
			}
			catch(IOException ex)
			{
				checkIOException(ex);
				fConstants.logger.log(ex);
			}
		}
		return rc;
	}
	
	private boolean checkForEmptyStore(fMultiFileStore store)
	{
		// The only block is never removed, so lookups always have a file.
		if (myStore.size() > 1 && store.isEmpty())
		{
			try
			{
				myStore.remove(store);
				store.delete();
				return true;
			}
			catch (IOException lE)
			{
				checkIOException(lE);
				fConstants.logger.warn(lE);
			}
		}
		return false;
	}
	
	private static class StoreComparator implements Comparator<fMultiFileStore>, Serializable
	{
		public int compare(fMultiFileStore o1, fMultiFileStore o2)
		{
			// The sign of the long difference is mapped to -1, 0 or 1 instead of casting it to
			// int.
			long lRc = o1.getStartKey()-o2.getStartKey();
			if (lRc < 0)
			{
				return -1;
			}
			if (lRc > 0)
			{
				return 1;
			}
			return 0;
		}
	}
	
	private void scanForEmptyStores()
	{
		if (myStore.size() > 1)
		{
			Iterator iter = myStore.iterator();
			// Removes empty blocks through the iterator and stops once one block is left.
			while(iter.hasNext() && myStore.size() > 1)
			{
				fMultiFileStore s = (fMultiFileStore) iter.next();
				if (s.isEmpty())
				{
					iter.remove();
					try
					{
						s.delete();
					}
					catch (IOException lE)
					{
						checkIOException(lE);
						fConstants.logger.warn(lE);
					}
				}
			}
		}
	}
	
	private void reloadEvents() throws IOException
	{
		long lKey;
		for (fMultiFileStore s : myStore)
		{
			lKey = s.getStartKey();
			while (lKey != -1)
			{
				try
				{
					fBaseEvent lEvent = s.get(lKey);
					if (lEvent != null)
					{
						super.add(lEvent);
					}
					lKey = s.getNextKey(lKey);
				}
				catch (Exception e)
				{
					fConstants.logger.warn("Unable to reload event for key:"+lKey+", skipping over for next key");
					// A key whose event fails to load is deleted from its block and the scan goes
					// on with the next key.
					s.delete(lKey);
					lKey = s.getNextKey(lKey);
				}
			}
		}
	}
	
	/**
	 * Given to every block this manager creates or takes over; purgingEvent updates memory usage,
	 * the index, delete listeners and the cached count for events a block removes. The count drops
	 * even when no event object is passed.
	 */
	private class EventDeleteListener implements fMultiFileStoreDeleteListener
	{
		public boolean hasInterest()
		{
			// True when an index manager has interest or a dead-event listener is set.
			return  ((myIndexManager != null && myIndexManager.hasInterest()) || (myDeadEventListener != null));
		}
		public void purgingEvent(fMultiFileStore store,long EID,fBaseEvent e)
		{
			if (e != null)
			{
				if (!e.isPersistant() && !myDiskOnly)
				{
					decrementMemoryUsage(e);
				}
				if (hasDeleteInterest())
				{
					del(e, false);
				}
			}
			clearKey(EID);	
			myNumberOfEvents -= 1;
		}
	}
	
	private static class FileFilter implements FilenameFilter 
	{
		/**
		 * Accepts every name except the state file; the constructor then logs and skips names
		 * without ".mem".
		 */
		public boolean accept(File dir, String name)
		{
			return !(name.equals(sStateFile));
		}
	}

}
