/*
 * Holds one block of bits in a ByteBuffer as consecutive 64-bit words, where bit b of word i
 * stands for the value startOffset + 64*i + b. The single-bit calls set, isSet and clear turn a
 * value into a byte offset with getIndex and a shift within that word. firstSet, lastSet and
 * nextSet scan the words in order and convert the bit they find back to a value. The and, or and
 * copy operations work on two blocks of equal word count and write the result into the argument
 * block.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class fMappedBitSet implements fExternalable
{
    private final ByteBuffer mapSet;
    private long startOffset;
    /** the length of mapSet as longs */ 
    private final int longCount;
    private final long filePos;
    
    fMappedBitSet(long aStartOffset, long aFilePos, final ByteBuffer aMapSet)
    {
        startOffset = aStartOffset;
        filePos = aFilePos;
        mapSet = aMapSet;
        // Capacity in bytes divided by 8; 128 bytes gives 16 words, and any trailing bytes short
        // of a full word are ignored.
        longCount = mapSet.capacity()  >> 3;
    }
    
    public void close()
    {
        clearAll();
    }
    
    /**Only use this if you know what your doing.
     * @return the filePos
     */
    long getFileOffset()
    {
        return filePos;
    }
    
    public int size()
    {
        // Number of values the block covers, words times 64.
        return  longCount << 6;
    }
    
    public void clearAll()
    {
        for (int i=0;i<longCount;i++)
        {
            // Word i sits at byte offset i*8.
            mapSet.putLong(i << 3, 0L);
        }
    }
    
    public void reset()
    {
        clearAll();
    }

    public boolean isEmpty()
    {
        for (int i=0;i<longCount;i++)
        {
            if (mapSet.getLong(i << 3) != 0)
            {
                return false;
            }
        }
        return true;
    }
    
    public Iterator<Long> getIterator()
    {
        return new fMappedBitSetIterator(this);
    }
    
    /**
     * The result goes into the argument, not this block, and the argument is returned; both must
     * have the same word count.
     */
    public fMappedBitSet or(fMappedBitSet aOr) throws Exception
    {
        if(aOr.longCount != longCount)
        {
            throw new Exception("Bit Set Sizes are not the same");
        }
        long aSet;
        long aFirst;
        long aSecond;

        // i is a byte offset into the buffers
        for (int i=0;i<longCount << 3;i+=8)
        {
            aFirst = aOr.mapSet.getLong(i) ;
            aSecond = mapSet.getLong(i) ;
            aSet = (aFirst | aSecond);
            aOr.mapSet.putLong(i,  aSet);
        }
        return aOr;
    }
    
    public fMappedBitSet copy(fMappedBitSet aOr) throws Exception
    {
        if(aOr.longCount != longCount)
        {
            throw new Exception("Bit Set Sizes are not the same");
        }
        long aSet;

        for (int i=0;i<longCount << 3;i+=8)
        {
            aSet = mapSet.getLong(i) ;
            aOr.mapSet.putLong(i,  aSet);
        }
        // copy also moves the start offset, so the target then covers the same value range.
        aOr.startOffset = startOffset;
        return aOr;
    }
    
    
    /**
     * Same as or but with AND; the argument receives the result.
     */
    public fMappedBitSet and(fMappedBitSet aAnd) throws Exception
    {
        if(aAnd.longCount != longCount)
        {
            throw new Exception("Bit Set Sizes are not the same");
        }
        long aSet;
        long aFirst;
        long aSecond;

        // i is a byte offset into the buffers
        for (int i=0;i<longCount << 3;i+=8)
        {
            aFirst = aAnd.mapSet.getLong(i) ;
            aSecond = mapSet.getLong(i) ;
            aSet = (aFirst & aSecond);
            aAnd.mapSet.putLong(i,  aSet);
        }
        return aAnd;
    }
    
    long lastSet()
    {
        long aSet;    
        // Scans from the top word down; with start 1024, word 2 bit 5 gives 1024 + 128 + 5 = 1157.
        // Returns -1 when every word is zero.
        for (int i = longCount-1; i>=0;i--)
        {
            aSet = mapSet.getLong(i << 3);
            if (aSet != 0)
            {
                int aBit = getLastBitSet(aSet);
                return startOffset + (i << 6) + aBit;
            }
        }
        return -1;
    }
    
    long firstSet()
    {
        long aSet;    
        // Scans upward, so the first non-zero word holds the smallest value; -1 when every word is
        // zero.
        for (int i=0;i<longCount;i++)
        {
            aSet = mapSet.getLong(i << 3);
            if (aSet != 0)
            {
                int aBit = getFirstBitSet(aSet);
                return startOffset + (i << 6) + aBit;
            }
        }
        return -1;
    }
    
    long nextSet(long aCurrent)
    {
        if (aCurrent == -1)
        {
            return firstSet();
        }
        // Word holding aCurrent; earlier words cannot hold a larger value, so the scan starts
        // here.
        int aStartIndex = (int)((aCurrent-startOffset) >>  6);
        long aSet;
        // here we need to work out the next long bit set from current pos
        long aVal;
        for (int i=aStartIndex;i<longCount;i++)
        {
            aSet = mapSet.getLong(i << 3);
            if (aSet != 0)
            {
                int aStart = getFirstBitSet(aSet);
                // check this value
                while (aStart <= 63 && aStart != -1)
                {
                    aVal = startOffset + (i << 6) + aStart ;
                    if (aVal  > aCurrent)
                    {
                        return aVal ;
                    }
                    aSet = (aSet  & (~(1L << aStart)));
                    aStart = getFirstBitSet(aSet);
                }
            }
        }
        return -1;
    }

    public boolean set(long aBit)
    {
        // With start 2048, value 2500 is 452 values in, word 7, so getIndex gives byte offset 56;
        // 56 << 3 = 448 makes 2496 the word's first value, and the bit is 2500 - 2496 = 4.
        int anIndex = getIndex(aBit);
        long oldSet = mapSet.getLong(anIndex);
        long aCurrent = oldSet;
        // blocks are 64 but anIndex is in bytes that why we << 3
        oldSet |= (1L << (int)(aBit - (startOffset + (anIndex << 3))));
        mapSet.putLong(anIndex, oldSet);
        // Returns the bit's state before setting, so true means it was already present.
        return (aCurrent & (1L << (int)(aBit - (startOffset + (anIndex << 3))))) != 0;
    }
    
    boolean isSet(long aBit)
    {
        int anIndex = getIndex(aBit);
        long oldSet = mapSet.getLong(anIndex);
        return (oldSet & (1L << (int)(aBit - (startOffset + (anIndex << 3))))) != 0;
    }
    
    public void clear(long aBit)
    {
        int anIndex = getIndex(aBit);
        long oldSet = mapSet.getLong(anIndex);
        oldSet = (oldSet & (~(1L << (int)(aBit - (startOffset + (anIndex << 3)))))  );
        mapSet.putLong(anIndex,  oldSet);
    }
    
    private int getIndex(long aIndex)
    {
        // (value - start) / 64 words, times 8 bytes; callers must pass a value in [start, start +
        // size).
        return  ((int)((aIndex - startOffset) >>  6)) << 3;
    }
    
    private int getFirstBitSet(long aSet)
    {
        // Isolates the lowest set bit and counts shifts until it vanishes, giving 0 to 63, or -1
        // for zero. The shift is arithmetic, so a lone bit 63 never reaches zero, and the aShift <
        // 63 bound stops the count at 63.
        long aLog = Long.lowestOneBit(aSet);
        int aShift = -1;
        while (aLog != 0 && aShift < 63 )
        {
            aShift++;
            aLog = aLog >> 1;
        }
        return aShift;
    }
    
    private int getLastBitSet(long aSet)
    {
        // Same counting on the highest set bit; a negative word has bit 63 as its highest and
        // relies on the same bound.
        long aLog = Long.highestOneBit(aSet);
        int aShift = -1;
        while (aLog != 0 && aShift < 63)
        {
            aShift++;
            aLog = aLog >> 1;
        }
        
        return aShift;
    }
    
    int bitSetCount()
    {
        // Population count over all words.
        int aCount = 0;
        for(int i=0;i<longCount;i++)
        {
            aCount+=Long.bitCount(mapSet.getLong(i << 3));
        }
        return aCount;
    }

    /**
     * @return the startOffset
     */
    long getStartOffset()
    {
        return startOffset;
    }

    /**
     * @param aStartOffset the startOffset to set
     */
    void setStartOffset(long aStartOffset)
    {
        startOffset = aStartOffset;
    }

    /**
     * @return the mapSet
     */
    public ByteBuffer getBuffer()
    {
        return mapSet;
    }

    @Override
    public String toString()
    {
        StringBuilder aBuilder = new StringBuilder("Start:").append(startOffset).append(" ").
                        append("BitSize:").append(size()).append(" ").
                        append("Buffer:").append(mapSet).append("\n");
        // One line per word in binary; Long.toBinaryString drops leading zeros.
        for(int i=0;i<longCount;i++)
        {
            aBuilder.append("\t").append(i).append("> ").
                    append(Long.toBinaryString(mapSet.getLong(i << 3))).append("\n");
        }
                        
        return aBuilder.toString();
    }
    
    @Override
    public void writeExternal(fEventOutputStream aDest)
        throws IOException
    {
        // Writes exactly longCount words with no length prefix, so readExternal must run on a
        // block of the same size.
        for(int i=0;i<longCount;i++)
        {
            aDest.writeLong(mapSet.getLong(i << 3));
        }
    }

    @Override
    public void readExternal(fEventInputStream aSrc)
        throws IOException
    {
        for(int i=0;i<longCount;i++)
        {
            mapSet.putLong(i << 3, aSrc.readLong());
        }
    }
}
