/*
 * Keeps a set of long values as bits spread over fixed-size blocks and hands them out smallest
 * first as a Queue. Each block is an fMappedBitSet covering bitsPerBlock consecutive values from
 * its start offset, and the blocks sit in mappedBitSets in ascending start order. findBitSet finds
 * or creates the block for a value, and every add, lookup and removal goes through it. bitCount is
 * a running count that offer, poll, clear and resetBitSet adjust, and calcSize rebuilds it from
 * the bits. Subclasses decide how blocks are made, pooled and released, and what per-value
 * metadata is stored and serialised with the bits.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Base Queue class for longs that are simply stored in as bit's in memory.
 * Very memory intensive for large sparse ranges.  1 bit per long value.
 */
public abstract class fLongOrderedQueue extends AbstractCollection<Long> implements Queue<Long>, Closeable,fExternalable
{
    /**
     * End marker returned by peek, poll, last and nextFrom when there is no value; element and
     * remove turn it into NoSuchElementException, so -1 itself stands for nothing.
     */
    static final Long sEOB = -1L;
    /**
     * Active blocks in ascending start offset order, so the first block holds the smallest value
     * and the last the largest.
     */
    final ArrayList<fMappedBitSet> mappedBitSets;
    /**
     * Filled and drained by subclasses through emptyBitSet and create; the base class never
     * touches it directly.
     */
    final Queue<fMappedBitSet> unUsedMappedBitSets;
    int bufferSize;
    int bitsPerBlock;
    /**
     * Cached number of set bits, kept in step by each mutating call and overwritten by calcSize.
     */
    int bitCount;
    static final MapComparator sComparator = new MapComparator();

    protected fLongOrderedQueue(int aBitsPerBlock)
    {
        // Blocks are stored as whole 64-bit words, so the width must split into longs; 1024 bits
        // gives 16 words.
        if ((aBitsPerBlock%64) != 0)
        {
            throw new IllegalArgumentException("bufferSize must be a multiple of 64 ="+aBitsPerBlock);
        }
        mappedBitSets = new ArrayList<fMappedBitSet>();
        unUsedMappedBitSets = new LinkedList<fMappedBitSet>();
        bitsPerBlock = aBitsPerBlock;
        // One bit per value, so 1024 bits need a 128-byte buffer.
        bufferSize = bitsPerBlock/ 8;
        bitCount = 0;
    }

    @Override
    public void close()
        throws IOException
    {
        // Hands every block to releaseBuffer without zeroing it or changing bitCount; clearAll is
        // the path that wipes bits and resets the count.
        fMappedBitSet aBitSet;
        while(!mappedBitSets.isEmpty())
        {
            aBitSet = mappedBitSets.remove(0);
            releaseBuffer(aBitSet);
        }
    }

    public void delete()
    {
    }

    @Override
    public int size()
    {
        return bitCount;
    }

    /**
     * Sums the set bits of every block and stores the total in bitCount as well as returning it.
     */
    public int calcSize()
    {
        int aCount = 0;
        for (fMappedBitSet aBitSet:mappedBitSets)
        {
            aCount+=aBitSet.bitSetCount();
        }
        bitCount = aCount;
        return aCount;
    }

    @Override
    public Long element()
    {
        Long aEl = peek();
        if (aEl.equals(sEOB))
        {
            throw new NoSuchElementException("Long Queue is empty");
        }
        else
        {
            return aEl;
        }
    }

    @Override
    public Long peek()
    {
        // The first block has the lowest start offset, so its first set bit is the head; an empty
        // first block yields -1, the same as sEOB.
        if (!mappedBitSets.isEmpty())
        {
            fMappedBitSet aTarget = mappedBitSets.get(0);
            return aTarget.firstSet();
        }
        return sEOB;
    }

    public Long last()
    {
        if (!mappedBitSets.isEmpty())
        {
            // Mirror of peek using the highest block and its highest set bit.
            fMappedBitSet aTarget = mappedBitSets.get(mappedBitSets.size()-1);
            return aTarget.lastSet();
        }
        return sEOB;
    }

    public Long nextFrom(long aFrom)
    {
        // -1 means start from the beginning, so the head value is returned.
        if (aFrom == sEOB)
        {
            return peek();
        }
        // Lookup only, no block is created; a value covered by no block gives sEOB.
        fMappedBitSet aCurrent = findBitSet(aFrom, false);
        if (aCurrent != null)
        {
            Long aNext = aCurrent.nextSet(aFrom);
            // Nothing after aFrom in this block, so carry on with the first value held by the
            // following blocks.
            if (aNext == -1)
            {
                for (int i = mappedBitSets.indexOf(aCurrent) + 1; i < mappedBitSets.size(); i++)
                {
                    long aFirst = mappedBitSets.get(i).firstSet();
                    if (aFirst != -1)
                    {
                        return aFirst;
                    }
                }
                return sEOB;
            }
            else
            {
                return aNext;
            }
        }
        return sEOB;
    }

    @Override
    public Long remove()
    {
        Long aEl = poll();
        if (aEl.equals(sEOB))
        {
            throw new NoSuchElementException("Long Queue is empty");
        }
        else
        {
            return aEl;
        }
    }

    @Override
    public synchronized Long poll()
    {
        // Always takes from the lowest block; if clearing its first bit empties it, the block
        // leaves the list and goes to emptyBitSet, so the next call starts at the following block.
        if (!mappedBitSets.isEmpty())
        {
            fMappedBitSet aCurrent = mappedBitSets.get(0);
            long aEl = aCurrent.firstSet();
            if (aEl != -1)
            {
                aCurrent.clear(aEl);
                bitCount--;

                if (aCurrent.isEmpty())
                {
                    // The block is already empty here, so resetBitSet only removes it from the
                    // list and subtracts nothing.
                    resetBitSet(aCurrent);
                    emptyBitSet(aCurrent);
                }
                return aEl;
            }
            else
            {
                // Nothing in this bitset so reset it and try again;
                resetBitSet(aCurrent);
                emptyBitSet(aCurrent);
                // Recurses once per empty leading block and stops when a value is found or the
                // list runs out.
                return poll();
            }
        }
        else
        {
            return sEOB;
        }
    }

    @Override
    public boolean add(Long el)
    {
        return offer(el);
    }

    @Override
    public synchronized boolean offer(Long el)
    {
        // Creates and inserts the covering block when none exists, so offer never fails and always
        // returns true.
        fMappedBitSet aMappedBitSet = findBitSet(el, true);
        // set reports whether the bit was already on, so re-adding a present value leaves bitCount
        // unchanged.
        if (!aMappedBitSet.set(el))
        {
            bitCount++;
        }
        return true;
    }

    public boolean contains(Long aEl)
    {
        // No block is created for a lookup; a value outside every block is simply absent.
        fMappedBitSet aCurrent = findBitSet(aEl, false);
        return ( aCurrent == null ? false: aCurrent.isSet(aEl) );
    }

    public synchronized boolean clear(Long aEl)
    {
        boolean aAnswer = false;
        if (!mappedBitSets.isEmpty())
        {
            fMappedBitSet aCurrent = findBitSet(aEl, false);
            if (aCurrent != null)
            {
                aAnswer = aCurrent.isSet(aEl);
                if (aAnswer)
                {
                    aCurrent.clear(aEl);
                    bitCount--;
                }
                // An emptied block is dropped only when other blocks remain, so the last block
                // stays in the list even when empty.
                if (aCurrent.isEmpty() && mappedBitSets.size() > 1)
                {
                    resetBitSet(aCurrent);
                    emptyBitSet(aCurrent);
                }
            }
        }
        return aAnswer;
    }

    /**
     * Unlike close, zeroes each block before releasing it and resets the count.
     */
    void clearAll()
    {
        fMappedBitSet aCurrent;
        while (!mappedBitSets.isEmpty())
        {
            aCurrent = mappedBitSets.remove(0);
            aCurrent.clearAll();
            releaseBuffer(aCurrent);
        }
        bitCount = 0;
    }

    @Override
    public Iterator<Long> iterator()
    {
        return new fLongOrderedQueueIterator(mappedBitSets.iterator());
    }

    /**
     * Linear scan over the ranges [start, start + size); a block starting at 2048 with 1024 bits
     * covers 2048 to 3071.
     */
    fMappedBitSet findBitSet(Long aEl, boolean aCreate)
    {
        fMappedBitSet aCurrent = null;
        for (fMappedBitSet aBitSet:mappedBitSets)
        {
            long aOffset = aBitSet.getStartOffset();
            if (aOffset <= aEl && aEl < aOffset + aBitSet.size())
            {
                return aBitSet;
            }
        }
        // current is in none of the buffers so create a new one
        if (aCreate)
        {
            boolean aNeedSort;
            // A lone empty block is recycled first, so the list does not keep an empty block once
            // a value outside it arrives.
            if(mappedBitSets.size()==1)
            {
                aCurrent = mappedBitSets.get(0);
                if(aCurrent.isEmpty())
                {
                    resetBitSet(aCurrent);
                    emptyBitSet(aCurrent);
                }
            }

            aCurrent = create(aEl);
            // A sort is needed only when the new block starts below the current last one;
            // appending a higher block keeps the order.
            aNeedSort = (mappedBitSets.size() > 0 ? mappedBitSets.get(mappedBitSets.size() - 1).getStartOffset() > aCurrent.getStartOffset() : false);
            mappedBitSets.add(aCurrent);
            if (aNeedSort)
            {
                Collections.sort(mappedBitSets, sComparator);
            }
        }
        return aCurrent;
    }

    /**
     * Detaches a block from the list and subtracts any bits it still holds from bitCount; the
     * caller decides whether it then goes to emptyBitSet.
     */
    private synchronized void resetBitSet(fMappedBitSet aBitSet)
    {
        if (!aBitSet.isEmpty())
        {
            bitCount -= aBitSet.bitSetCount();
        }
        mappedBitSets.remove(aBitSet);
    }

    /**
     * The returned block must contain aVal, because findBitSet adds it and returns it without
     * checking again.
     */
    abstract protected fMappedBitSet create(long aVal);
    /**
     * Called for blocks leaving the queue through close or clearAll.
     */
    abstract protected void releaseBuffer(fMappedBitSet aMappedSet);
    /**
     * Called for blocks that are empty and have been removed from the list by resetBitSet.
     */
    abstract protected void emptyBitSet(fMappedBitSet aBitSet);

    abstract public void writeMetaData(fEventOutputStream aOut, fMappedBitSet aSet) throws IOException;
    abstract public void readMetaData(fEventInputStream aIn, fMappedBitSet aSet)throws IOException;
    
    
    abstract public fMetaData getMetaData(long aAddr);
    abstract public void putMetaData(long aAddr,fMetaData someMD);
    
    
    @Override
    public void writeExternal(fEventOutputStream aStream)
        throws IOException
    {
        // Stream layout is the block count, then for each block its start offset, its words and
        // the subclass metadata; readExternal reads them in the same order.
        aStream.writeInt(mappedBitSets.size());
        for (fMappedBitSet aBitSet:mappedBitSets)
        {
            aStream.writeLong(aBitSet.getStartOffset());
            aBitSet.writeExternal(aStream);
            writeMetaData(aStream, aBitSet);
        }
    }

    
    @Override
    public synchronized void readExternal(fEventInputStream aStream)
        throws IOException
    {
        // Clearing first makes a read replace the content instead of merging into it.
        clear();
        int aSetCount = aStream.readInt();
        fMappedBitSet aCurrent;
        long aOffset;
        for (int i=0;i<aSetCount;i++)
        {
            aOffset = aStream.readLong();
            // Creates the block for the offset read, then overwrites its bits from the stream.
            aCurrent = findBitSet(aOffset, true);
            aCurrent.readExternal(aStream);
            readMetaData(aStream, aCurrent);
        }
        // Counts are not stored in the stream, so bitCount is rebuilt from the loaded bits.
        bitCount = calcSize();
    }

    @Override
    public synchronized boolean isEmpty()
    {
        // aPos stays 0: each empty block is removed from the front, so the next one slides into
        // index 0 until a non-empty block is found or the list is empty.
        int aPos = 0;
        while (!mappedBitSets.isEmpty())
        {
            fMappedBitSet aBitSet = mappedBitSets.get(aPos);
            if (!aBitSet.isEmpty())
            {
                return false;
            }
            else
            {
                resetBitSet(aBitSet);
                emptyBitSet(aBitSet);
            }
        }
        return true;
    }

    @Override
    public boolean contains(Object o)
    {
        // Non-Long objects are never contained; Long arguments go to the typed overload.
        return o instanceof Long ? contains((Long) o) : false;
    }

    @Override
    public boolean remove(Object o)
    {
        // Removes one value through clear(Long) and reports whether it was present.
        return o instanceof Long ? clear((Long) o) : false;
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        for (Object aO:c)
        {
            if (!contains(aO))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear()
    {
       clearAll();
    }

    /**
     * Orders blocks by start offset, ascending, to keep mappedBitSets sorted after an insert out
     * of order.
     */
    private static class MapComparator implements Comparator<fMappedBitSet>, Serializable
    {
        @Override
        public int compare(fMappedBitSet o1, fMappedBitSet o2)
        {
            long aFirst = (o1.getStartOffset());
            long aSecond = (o2.getStartOffset());

            if (aFirst < aSecond)
            {
                return -1;
            }
            else if (aFirst == aSecond)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    }
    
    /**
     * Metadata with no content: size is zero, every read, write, load and save does nothing, and
     * instance returns this same object, so one instance serves for all values.
     */
    protected final static class NullMetaData implements fMetaData
    {
        @Override
        public fMetaData instance()
        {
            return this;
        }

        @Override
        public int size()
        {
            return 0;
        }

        @Override
        public void load(RandomAccessFile aSrc, long aPos)
        {
        }

        @Override
        public void save(RandomAccessFile aDest, long aPos)
        {
        }

        @Override
        public void write(fEventOutputStream aDest) throws IOException
        {
        }

        @Override
        public void read(fEventInputStream aSrc) throws IOException
        {
        }
    }
}
