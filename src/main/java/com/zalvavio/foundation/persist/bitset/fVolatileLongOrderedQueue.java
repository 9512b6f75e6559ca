/*
 * Keeps the queue's blocks in heap byte buffers and holds per-value metadata in a map keyed by
 * value. Emptied blocks go into a pool of at most ten, and create reuses them before allocating
 * new ones. poll and clear also drop the metadata of the values they remove. Serialisation writes
 * the base block data and then the metadata entries.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extension of fLongOrderedQueue that uses a simple byte buffer as storage.
 */
public class fVolatileLongOrderedQueue extends fLongOrderedQueue
{
    /**
     * Prototype whose instance method supplies the object each metadata entry is read into.
     */
    private final fMetaData metaData;
    private final LinkedHashMap<Long,fMetaData> myMetaData;


    public fVolatileLongOrderedQueue(int aBitsPerBlock)
    {
        this(aBitsPerBlock, new NullMetaData());
    }
    
    public fVolatileLongOrderedQueue(int aBitsPerBlock, final fMetaData aExample)
    {
        super(aBitsPerBlock);
        metaData = aExample;
        myMetaData = new LinkedHashMap<Long, fMetaData>();
    }

    public void close()
        throws IOException
    {
        super.close();
        myMetaData.clear();
    }
    
    protected fMappedBitSet create(long aVal)
    {
        // Rounds down to a multiple of the block width; 2500 with 1024 bits gives 2048.
        final long aStartRegion = aVal / bitsPerBlock * bitsPerBlock;
            
        fMappedBitSet aBitSet;
        // Every block the base class passes to emptyBitSet has no bits set, so a pooled block only
        // needs its start offset moved.
        if (!unUsedMappedBitSets.isEmpty())
        {
            aBitSet = unUsedMappedBitSets.poll();
            aBitSet.setStartOffset(aStartRegion);
        }
        else
        {
            aBitSet = new fMappedBitSet(aStartRegion, -1, ByteBuffer.allocate(bufferSize));
        }
        return aBitSet;
    }

    /**
     * Blocks leaving through close or clear are not pooled; they are simply dropped.
     */
    @Override
    protected void releaseBuffer(fMappedBitSet aMappedSet)
    {

    }

    @Override
    protected void emptyBitSet(fMappedBitSet aBitSet)
    {
        // Caps the pool at ten blocks; further empty blocks are dropped.
        if (unUsedMappedBitSets.size() < 10)
        {
            unUsedMappedBitSets.offer(aBitSet);
        }
    }

    @Override
    public void writeMetaData(fEventOutputStream out, fMappedBitSet set)
        throws IOException
    {
        // does nothing
    }

    @Override
    public void readMetaData(fEventInputStream in, fMappedBitSet set)
        throws IOException
    {
        // does nothing
    }

    public void clear()
    {
        super.clear();
        myMetaData.clear();
    }

    public Long poll()
    {
        Long aId = super.poll();
        // sEOB means nothing was removed, so no metadata entry is touched.
        if (aId.longValue() != sEOB.longValue())
        {
            myMetaData.remove(aId);
        }
        return aId;
    }

    public boolean clear(Long aId)
    {
        myMetaData.remove(aId);
        return super.clear(aId);
    }
    
    
    public void writeExternal(fEventOutputStream out)
        throws IOException
    {
        super.writeExternal(out);
        // Metadata follows the blocks as a count and then a key and entry for each pair, in the
        // map's insertion order.
        out.writeInt(myMetaData.size());
        for(Map.Entry<Long, fMetaData> anEntry:myMetaData.entrySet())
        {
            out.writeLong(anEntry.getKey());
            anEntry.getValue().write(out);
        }
    }

    public void readExternal(fEventInputStream in)
        throws IOException
    {
        // The base read calls clear(), which here also empties myMetaData, so old entries do not
        // survive a reload.
        super.readExternal(in);
        int len = in.readInt();
        for (int i=0;i< len;i++)
        {
            // Each key and its metadata are read back into myMetaData, in the layout writeExternal
            // produces.
            long aKey = in.readLong();
            fMetaData aMD = metaData.instance();
            aMD.read(in);
            myMetaData.put(aKey, aMD);
        }
    }

    public fMetaData getMetaData(long aAddr)
    {
        return myMetaData.get(aAddr);
    }

    @Override
    public void putMetaData(long aAddr, fMetaData someMD)
    {
        myMetaData.put(aAddr, someMD);        
    }
    
    
}
