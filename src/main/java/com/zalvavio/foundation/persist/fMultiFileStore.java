/*
 * Stores events for one contiguous key range in a single file. The file starts with a
 * memory-mapped table of two longs per key, and event records are appended after it. Each slot
 * holds a record's file offset (positive), -1 for an event kept only in memory, or 0 for empty,
 * plus an absolute expiry time in milliseconds or 0. A BitSet mirrors which keys are occupied and
 * drives key navigation, and an event cache sits in front of disk reads. Expiry is enforced lazily
 * by get and in bulk by checkTTL, and both report purged events to the delete listener before
 * clearing the slot.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.cache.fEventCache;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fMultiFileReliableEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.system.memory.Constants;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.LongBuffer;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Comparable<Long> lets a store compare as equal to any key inside its range, so it can be located
 * by key.
 */
public class fMultiFileStore
  implements Comparable<Long>
{
  static final int INDEX_OUT_OF_RANGE = -1;
  /**
   * Reflective handle to BitSet's internal word array, set once in the static block; null when it
   * cannot be opened.
   */
  private static final Field wordField;
  private static final int ADDRESS_BITS_PER_WORD = 6;
  private static final int BITS_PER_WORD = 64;
  private static final long WORD_MASK = -1L;
  private final fEventCache myCache;
  private final long myStartKey;
  private final long myEndKey;
  private final long myTTL;
  /**
   * Logical end of the file, used as the offset of the next appended record; tracked separately
   * because writes go through a buffered stream.
   */
  private final AtomicLong myFileLength;
  private final String myFileName;
  private final fBaseEventFactory myFactory;
  private fMultiFileStoreDeleteListener myListener;
  private final BitSet myBitSet;
  /**
   * Events added without persistence, looked up by key; their slots hold -1.
   */
  private final SortedVector<fMultiFileReliableEventHolder> myInMemoryEvents;
  private final RandomAccessFile myFile;
  private final BufferedRandomAccessFileReader myBufferedReader;
  private final boolean myDiskOnly;
  private fMemoryMappedBuffer myMap;
  private LongBuffer myMappedBuffer;
  private fEventInputStream myInputStream;
  private fEventOutputStream myFileStreamOut;
  private FileOutputStream myFileOut;
  /**
   * Occupied-slot count, built by the constructor scan, raised by add and lowered by clearEntry.
   */
  private long myEventCount;
  /**
   * Smallest nonzero expiry seen, or 0 for none; checkTTL skips its scan until this time has
   * passed.
   */
  private long myEarliestTTL;
  private boolean isClosed;

  fMultiFileStore(long myStartKey, long endKey, String fileName, fBaseEventFactory factory, long ttl, fMultiFileStoreDeleteListener listener, boolean diskOnly, fEventCacheFactory.CACHE_TYPE type)
    throws IOException
  {
    this.myDiskOnly = diskOnly;
    this.myEventCount = 0L;
    this.isClosed = false;
    this.myStartKey = myStartKey;
    this.myEndKey = endKey;
    this.myTTL = ttl;
    this.myFactory = factory;
    this.myFileName = fileName;
    this.myListener = listener;
    this.myEarliestTTL = 0L;

    this.myCache = fEventCacheFactory.create(type);

    // Capacity is a tenth of the key range: keys 1000..1999 give 1000 slots and an initial
    // capacity of 100.
    this.myInMemoryEvents = new SortedVector<fMultiFileReliableEventHolder>((int)(endKey - myStartKey + 1L) / 10);
    this.myBitSet = new BitSet((int)(endKey - myStartKey + 1L));

    File f = new File(fileName);
    this.myFile = fFile.openRandomAccessFile(f, "rw");
    boolean fileExists = true;
    long storeSize = endKey - myStartKey + 1L;
    // Each key needs two longs, so the header takes 16 bytes per key; 1000 keys need 16000 bytes.
    long fileSize = storeSize * 16L;
    // A file shorter than the header is treated as new and grown to header size; a longer file is
    // reused as is.
    if (this.myFile.length() < fileSize) {
      this.myFile.setLength(fileSize);
      fileExists = false;
    }
    this.myMap = new fMemoryMappedBuffer(this.myFileName, this.myFile, ((int)storeSize) * 16);
    this.myMappedBuffer = this.myMap.asLongBuffer();

    if (!fileExists) {
      // A new file gets offset 0 and the value 1 in every slot.
      for (int i = 0; i < storeSize; i++) {
        this.myMappedBuffer.put(0L);
        this.myMappedBuffer.put(1L);
      }
    }
    else {
      // Relative gets walk the slots in order; the absolute put below does not move the buffer
      // position.
      for (int i = 0; i < storeSize; i++) {
        long l1 = this.myMappedBuffer.get();
        // A positive offset is a record that survived on disk; a negative one is an in-memory
        // event from an earlier run, so its slot is reset to 0 and not counted.
        if (l1 > 0L) {
          this.myEventCount += 1L;
          this.myBitSet.set(i);
        } else if (l1 < 0L) {
          this.myMappedBuffer.put(i << 1, 0L);
        }

        long ttlTime = this.myMappedBuffer.get();
        updateStoreTTL(ttlTime);
      }
    }

    this.myMap.flush();

    // Append mode makes every record land after the header, at the offset held in myFileLength.
    this.myFileOut = fFile.openFileOutputStream(f, true);
    this.myFileStreamOut = new fEventOutputStream(new BufferedOutputStream(this.myFileOut, fPersistentConstants.getBufferSize()), this.myFactory, false);

    // Reads use a separate buffered reader over the RandomAccessFile, so add must flush before get
    // can see a record.
    this.myBufferedReader = new BufferedRandomAccessFileReader(this.myFile, fPersistentConstants.getBufferSize());
    this.myInputStream = new fEventInputStream(this.myBufferedReader, this.myFactory, false);
    this.myInputStream.setMaxBufferSize(-1);
    this.myFileLength = new AtomicLong(this.myFile.length());
  }

  public void close()
    throws IOException
  {
    // The flag makes a second close do nothing; after it, get returns null.
    if (!this.isClosed) {
      this.myMap.close();
      this.isClosed = true;
      this.myInputStream.close();
      this.myFileStreamOut.close();
      this.myFile.close();
    }
  }

  public void delete()
    throws IOException
  {
    close();
    fFile.delete(new File(this.myFileName));
  }

  public long getEventCount() {
    return this.myEventCount;
  }

  public boolean isEmpty() {
    return this.myEventCount == 0L;
  }

  public long getStartKey()
  {
    return this.myStartKey;
  }

  public long getEndKey()
  {
    return this.myEndKey;
  }

  public long getNextKey(long eid)
  {
    // Searches strictly after eid: start 100, eid 105, with bits 5 and 9 set, yields 109; -1 when
    // nothing follows.
    int value = this.myBitSet.nextSetBit((int)(eid - this.myStartKey) + 1);
    if (value < 0) {
      return -1L;
    }

    return value + this.myStartKey;
  }

  public void add(fBaseEvent p_event)
    throws IOException
  {
    // Keys below the start give a negative index and keys above the end fail the second test; both
    // throw.
    int index = (int)(p_event.getKey() - this.myStartKey);
    if ((index < 0) || (p_event.getKey() > this.myEndKey)) {
      throw new IOException("Event Key outside of range for store");
    }

    this.myBitSet.set(index);

    int pos = index << 1;
    // A positive event TTL overrides the store default, and the stored value is absolute: TTL 5000
    // at time 1000000 gives 1005000.
    long eventTTL = this.myTTL;
    if (p_event.getTTL() > 0L) {
      eventTTL = p_event.getTTL();
    }

    long time = 0L;
    if (eventTTL > 0L) {
      time = eventTTL + fTimer.currentTimeMillis();
      updateStoreTTL(time);
    }

    // Persistent events, and every event in a disk-only store, are appended as a store timestamp
    // followed by the serialized event.
    if ((p_event.isPersistant()) || (this.myDiskOnly)) {
      // The slot points at the current logical end, which is where the append stream writes next.
      this.myMappedBuffer.put(pos, this.myFileLength.get());
      this.myMappedBuffer.put(pos + 1, time);
      try
      {
        long beforeSize = this.myFileStreamOut.getByteCount();
        this.myFileStreamOut.writeLong(fTimer.currentTimeMillis());
        this.myFileStreamOut.writeEvent(p_event);
        long currentSize = this.myFileStreamOut.getByteCount();
        // Advancing by the bytes the stream counted keeps the next offset exact.
        long delta = currentSize - beforeSize;
        this.myFileLength.addAndGet(delta);
        // Flushing makes the record visible to the separate reader used by get.
        this.myFileStreamOut.flush();
        this.myCache.put(p_event);
      }
      catch (IOException e) {
        // On a write failure the slot is zeroed so no offset points into a partial record, and the
        // error is rethrown with the key.
        this.myMappedBuffer.put(pos, 0L);
        this.myMappedBuffer.put(pos + 1, 0L);
        throw new IOException("Multi file store, reset file headers due to underlying exception, key:" + p_event.getKey(), e);
      }
    }
    else {
      try
      {
        // A failing insert is only logged; the slot is still marked -1 below.
        this.myInMemoryEvents.add(new fMultiFileReliableEventHolder(p_event));
      } catch (Exception cre) {
        fConstants.logger.warn(cre);
      }
      this.myMappedBuffer.put(pos, -1L);
      this.myMappedBuffer.put(pos + 1, time);
    }

    this.myEventCount += 1L;
  }

  public void delete(long eid)
    throws IOException
  {
    int index = (int)(eid - this.myStartKey);
    if ((index < 0) || (eid > this.myEndKey)) {
      throw new IOException("Event Key outside of range for store");
    }

    // Only occupied keys are cleared, so deleting an absent key does nothing once the range check
    // passes.
    if (this.myBitSet.get(index)) {
      clearEntry(index << 1);
      this.myInMemoryEvents.remove(eid);
      this.myCache.remove(eid);
    }
  }

  public fBaseEvent get(long eid) throws IOException
  {
    return get(eid, false, true);
  }

  public fBaseEvent get(long eid, boolean isTTLCheck) throws IOException
  {
    return get(eid, false, isTTLCheck);
  }

  /**
   * memOnly yields null for disk-backed keys; checkTTL purges an expired entry, notifies the
   * listener and returns null.
   */
  public fBaseEvent get(long eid, boolean memOnly, boolean checkTTL)
    throws IOException
  {
    int index = (int)(eid - this.myStartKey);
    if ((index < 0) || (eid > this.myEndKey)) {
      throw new IOException("Event Key outside of range for store Key:" + eid + " StartKey:" + this.myStartKey + " EndKey:" + this.myEndKey);
    }

    if (this.isClosed) {
      return null;
    }

    // The cached copy is fetched first; when the key's bit is clear, it is what gets returned.
    fBaseEvent evt = this.myCache.get(eid);

    if (this.myBitSet.get(index)) {
      int eventPos = index << 1;
      // Positions on the key's slot so the next two relative gets read the offset, then the
      // expiry.
      this.myMappedBuffer.position(eventPos);

      long key = this.myMappedBuffer.get();

      if ((memOnly) && (key > 0L)) {
        return null;
      }
      long ttl = this.myMappedBuffer.get();
      if (key > 0L) {
        try {
          // An expiry of 0 never expires.
          if ((checkTTL) && (ttl != 0L) && (ttl < fTimer.currentTimeMillis())) {
            // The event is read from disk only for an interested listener and only when not
            // cached; otherwise purgingEvent may receive null.
            if ((this.myListener.hasInterest()) && (evt == null)) {
              // The 8 bytes skipped are the store timestamp written by add; the int that follows
              // selects the event type from the factory.
              this.myBufferedReader.seek(key + 8L);
              evt = this.myFactory.getEvent(this.myInputStream.readInt());
              if (evt != null) {
                evt.readExternal(this.myInputStream);
              }
            }
            this.myListener.purgingEvent(this, eid, evt);
            clearEntry(eventPos);
            this.myCache.remove(eid);
            return null;
          }

          if (evt == null) {
            this.myBufferedReader.seek(key + 8L);
            evt = this.myFactory.getEvent(this.myInputStream.readInt());
            if (evt != null)
            {
              evt.readExternal(this.myInputStream);
              this.myCache.put(evt);
            }
          }
        }
        catch (EOFException e) {
          evt = null;

          this.myMappedBuffer.put(eventPos, 0L);
          this.myMappedBuffer.put(eventPos + 1, 0L);
          fConstants.logger.log("MultiFileStore: " + this.myFileName + " attempted to lookup event with ID " + eid + " however the event was corrupt, removed reference " + key + " to event.");
        }

      }
      else if (key < 0L) {
        try {
          fMultiFileReliableEventHolder holder = this.myInMemoryEvents.find(eid);
          if (holder != null) {
            evt = holder.getEvent();
            if ((checkTTL) && (ttl != 0L) && (ttl < fTimer.currentTimeMillis())) {
              this.myListener.purgingEvent(this, eid, evt);
              clearEntry(eventPos);
              this.myInMemoryEvents.remove(eid);
              evt = null;
            }
          }
        }
        catch (Exception cre) {
          fConstants.logger.warn(cre);
        }
      }

    }

    return evt;
  }

  public long getCacheHits() {
    return this.myCache.getCacheHits();
  }

  public long getCacheMiss() {
    return this.myCache.getCacheMiss();
  }

  public boolean contains(long eid)
    throws IOException
  {
    int index = (int)(eid - this.myStartKey);
    if ((index < 0) || (eid > this.myEndKey)) {
      throw new IOException("Event Key outside of range for store");
    }

    return this.myBitSet.get(index);
  }

  public long getPreviousKey(long eid) {
    // Looks at eid itself and below, unlike getNextKey, which starts after eid; -1 when no key is
    // found.
    int prevBit = previousBit((int)(eid - this.myStartKey));
    if (prevBit != -1) {
      return this.myStartKey + prevBit;
    }
    return prevBit;
  }

  public long getFirstEID()
  {
    // nextSetBit gives -1 on an empty set, so this yields startKey - 1.
    return this.myStartKey + this.myBitSet.nextSetBit(0);
  }

  public long getLastEID()
  {
    // Reads BitSet's words directly to find the highest set bit.
    long[] words = toLongArray();

    int wordIndex = words.length - 1;
    if (wordIndex < 0) {
      return this.myStartKey;
    }

    // Skips empty high words, stopping at word 0.
    while ((words[wordIndex] == 0L) && (wordIndex > 0)) {
      wordIndex--;
    }
    // Index of the highest set bit: words[1] = 0b100 gives 64 + 3 - 1 = 66; an all-zero word 0
    // gives -1.
    long value = (wordIndex * 64 + (64 - Long.numberOfLeadingZeros(words[wordIndex])) - 1L);

    return this.myStartKey + value;
  }

  public int releaseStoreSpace() {
    int events = 0;
    // Resets the cached state of in-memory events and counts the holders that still have one.
    for (int i = 0; i < this.myInMemoryEvents.size(); i++) {
      fMultiFileReliableEventHolder holder = this.myInMemoryEvents.elementAt(i);
      if (holder.getEvent() != null) {
        events++;
        holder.getEvent().resetCache();
      }
    }
    this.myCache.clear();
    return events;
  }

  public long checkTTL() {
    long currentTime = fTimer.currentTimeMillis();
    // Nothing is scanned until the earliest known expiry has passed; the marker is then rebuilt
    // from the entries that survive.
    if ((this.myEarliestTTL > 0L) && (this.myEarliestTTL < currentTime)) {
      this.myEarliestTTL = 0L;
      // Clearing bits during the walk is fine because each step searches forward from value + 1.
      for (int value = this.myBitSet.nextSetBit(0); value != -1; value = this.myBitSet.nextSetBit(value + 1)) {
        int pos = value << 1;
        long ttl = this.myMappedBuffer.get(pos + 1);
        if ((ttl != 0L) && (ttl < currentTime)) {
          if (this.myListener.hasInterest()) {
            try {
              // the TTL-checking lookup purges the expired event itself
              get(this.myStartKey + value);
            }
            catch (IOException e)
            {
            }
          }
          else {
            try {
              // In-memory events are purged and reported by get, which clears their bit so the
              // delete below finds nothing; disk events are reported with a null event and cleared
              // by delete.
              if (this.myMappedBuffer.get(pos) < 0L)
                get(this.myStartKey + value, true);
              else {
                this.myListener.purgingEvent(this, this.myStartKey + value, null);
              }
              delete(this.myStartKey + value);
            }
            catch (IOException e) {
              fConstants.logger.error(e);
            }
          }
        }
        else updateStoreTTL(ttl);
      }

    }

    // Always returns 0.
    return 0L;
  }

  public void sync()
    throws IOException
  {
    // The mapped header and the append stream use separate descriptors, so both are synced.
    this.myFile.getFD().sync();
    this.myFileOut.getFD().sync();
  }

  /**
   * 0 when eid lies in [start, end], -1 when eid is above the range, 1 when below.
   */
  public int compareTo(long eid) {
    if (getStartKey() <= eid) {
      if (eid <= getEndKey()) {
        return 0;
      }

      return -1;
    }
    return 1;
  }

  /**
   * Stores are equal when they cover the same key range; file name and contents are not compared.
   */
  public boolean equals(Object obj)
  {
    if ((obj instanceof fMultiFileStore)) {
      fMultiFileStore other = (fMultiFileStore)obj;
      return (other.myStartKey == this.myStartKey) && (other.myEndKey == this.myEndKey);
    }

    return false;
  }

  public int hashCode()
  {
    return super.hashCode();
  }

  public int compareTo(Long eid) {
    if (eid == null) {
      throw new NullPointerException("Key must not be null");
    }
    if (getStartKey() <= eid) {
      if (eid <= getEndKey()) {
        return 0;
      }

      return -1;
    }
    return 1;
  }

  public String toString()
  {
    return this.myFileName + ", EventCount:" + this.myEventCount + ", Earliest TTL:" + this.myEarliestTTL;
  }

  void shrink() throws IOException {
  }

  long getEarliestTTL() {
    return this.myEarliestTTL;
  }

  void setListener(fMultiFileStoreDeleteListener listener) {
    this.myListener = listener;
  }

  long getFileSize() {
    try {
      return this.myFile.length();
    }
    catch (IOException e) {
    }
    return 0L;
  }

  long getTimeStored(long eid)
  {
    // No range check here: the key must lie inside the store.
    int index = (int)(eid - this.myStartKey);
    this.myMappedBuffer.position(index << 1);
    long readPos = this.myMappedBuffer.get();
    // In-memory entries keep their own time, disk entries read the record's leading timestamp, and
    // empty slots give 0.
    if (readPos < 0L) {
      fMultiFileReliableEventHolder holder = this.myInMemoryEvents.find(eid);
      if (holder != null) {
        return holder.getTime();
      }
    }
    else if (readPos > 0L) {
      try {
        this.myBufferedReader.seek(readPos);
        return this.myInputStream.readLong();
      } catch (IOException e) {
        fConstants.logger.warn(e);
      }
    }
    return 0L;
  }

  BitSet getInternalBitSet()
  {
    return this.myBitSet;
  }

  private void updateStoreTTL(long p_time) {
    if (p_time != 0L)
      if ((this.myEarliestTTL == 0L) || (p_time < this.myEarliestTTL))
        this.myEarliestTTL = p_time;
  }

  /**
   * p_entry is the slot's long index, twice the key index, so shifting right by one recovers the
   * bit to clear.
   */
  private void clearEntry(int p_entry)
  {
    this.myMappedBuffer.put(p_entry, 0L);
    this.myMappedBuffer.put(p_entry + 1, 0L);
    this.myEventCount -= 1L;
    this.myBitSet.clear(p_entry >> 1);
  }

  /**
   * Relies on reflection into BitSet's "words" field. If that field cannot be reached (java.util
   * not opened), a copy of myBitSet.toLongArray() padded to the set's size in words is returned;
   * if reading the reached field fails, an empty array.
   */
  private long[] toLongArray() {
    if (wordField == null) return java.util.Arrays.copyOf(this.myBitSet.toLongArray(), this.myBitSet.size() >> 6);
    try {
      return (long[])wordField.get(this.myBitSet);
    } catch (IllegalAccessException ex) {
      fConstants.logger.warn(ex);
    }
    return new long[0];
  }

  private int wordIndex(int bitIndex)
  {
    return bitIndex >> 6;
  }

  /**
   * Returns the highest set bit at or below fromIndex, or -1.
   */
  private int previousBit(int fromIndex) {
    if (fromIndex < 0) return -1;

    long[] words = toLongArray();
    int u = wordIndex(fromIndex);
    // When fromIndex lies past the array, words.length - 1 is returned without searching.
    if (u >= words.length) {
      return words.length - 1;
    }
    // A negative shift uses only its low six bits, so the mask keeps bits 0 through fromIndex mod
    // 64: fromIndex 5 shifts by 58 and keeps 0x3F.
    long word = words[u] & -1L >>> -(fromIndex + 1);

    while (word == 0L) {
      if (u-- == 0) return -1;
      word = words[u];
    }
    // Converts the top bit of word u to an index: u = 1 with 61 leading zeros gives 128 - 1 - 61 =
    // 66.
    return (u + 1) * 64 - 1 - Long.numberOfLeadingZeros(word);
  }

  static
  {
    // When the field cannot be made accessible it stays null, and toLongArray falls back to a
    // copy.
    Field f = null;
    try {
      f = BitSet.class.getDeclaredField("words");
      f.setAccessible(true);
    }
    catch (NoSuchFieldException | RuntimeException e) { // JDK 17: InaccessibleObjectException unless java.util is opened
      Constants.debugMsg(e);
      f = null;
    }
    wordField = f;
  }
}
