/*
 * Per-value metadata contract: instance yields an object to fill, size its byte length, load and
 * save work on a random access file at a position, and write and read on event streams.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface fMetaData
{
    public abstract fMetaData instance();

    public abstract int size();
    
    public abstract void load(RandomAccessFile aSrc,long aPos)
        throws IOException;

    public abstract void save(RandomAccessFile aDest,long aPos)
        throws IOException;

    public abstract void write(fEventOutputStream aStream)
        throws IOException;

    public abstract void read(fEventInputStream aStream)
        throws IOException;

}
