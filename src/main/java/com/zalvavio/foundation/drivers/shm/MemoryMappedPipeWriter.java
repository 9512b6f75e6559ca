package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.NativeAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

/**
 * Writer side of the ring; it creates, zeroes and sizes the file that the reader waits for.
 */
@SuppressFBWarnings("UUF_UNUSED_FIELD")
public final class MemoryMappedPipeWriter implements MappedBufferCloseable
{
    private static final int CACHE_LINE_SIZE       = 64;
    private static final int TRAILER_SIZE          = 2 * CACHE_LINE_SIZE + 2 * CACHE_LINE_SIZE;

    private boolean isClosed = false;
    private final int              bufferSize;
    private final int              mask;
    private final int              readerConnectedIndex;
    private final int readSequenceIndex;
    private final int writeSequenceIndex;

    private long                   A1, A2, A3, A4, A5, A6, A7; // Padding to avoid false sharing between writeSequence and other variables
    private long                   writeSequence;
    private long                   B1, B2, B3, B4, b5, B6, B7; // Padding to avoid false sharing between writeSequence and other variables

    private final MappedByteBuffer mappedBuffer;
    private final FileChannel channel;

    private       long             readSequenceCache;

    private final DirectBufferAccess      directBufferAccess;
    private final RandomAccessFile randomAccessFile;

    /**
     * Construct a writer backed by a memory mapped file
     *
     * @param pipeFile the backing filename
     * @param buffSize must be a power of 2 in size for buffering
     */
    public MemoryMappedPipeWriter(File pipeFile, int buffSize) throws IOException
    {
        if (Integer.bitCount(buffSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + buffSize);
        }
        randomAccessFile = new RandomAccessFile(pipeFile, "rw");
        if (SHMConstants.sDebug) fDriver.log("SHM> creating and zeroing file "+pipeFile);
        final long fileSize = buffSize + TRAILER_SIZE;
        long remainingToZero = fileSize;
        bufferSize = buffSize;
        mask = buffSize - 1;
        readSequenceIndex = buffSize + CACHE_LINE_SIZE;
        writeSequenceIndex = buffSize + (2 * CACHE_LINE_SIZE);
        // Must match the reader's readerBoolIndex, which it sets to 1 once attached.
        readerConnectedIndex = buffSize + (3 * CACHE_LINE_SIZE) + 8;
        readSequenceCache = 0L;
        writeSequence = 0;

        // Zeroes in 1024-byte chunks so the sequences and both flags start at 0 before the
        // writer-ready flag is set.
        while (0 != remainingToZero)
        {
            final int bytesToWrite = (int)Math.min(sZERO_BUFFER.length, remainingToZero);
            randomAccessFile.write(sZERO_BUFFER, 0, bytesToWrite);
            remainingToZero -= bytesToWrite;
        }
        randomAccessFile.setLength(fileSize);
        // Length and zeros reach the file before the ready flag, which the reader only checks
        // after seeing the full length.
        randomAccessFile.getFD().sync();
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Writer-ready flag at writeSequenceIndex + 8; the reader treats any non-zero value as
        // ready.
        buffer.asLongBuffer().put(0xFFFFFFFFFFFFFFFFL);
        channel = randomAccessFile.getChannel();
        channel.position(writeSequenceIndex + 8);
        channel.write(buffer);
        channel.force(true);
        mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, fileSize);
        mappedBuffer.load();
        mappedBuffer.order(ByteOrder.nativeOrder());
        directBufferAccess = new DirectBufferAccess(mappedBuffer);
        if (SHMConstants.sDebug) fDriver.log("SHM> Completed startup for writer "+pipeFile);
    }

    /**
     * Parks until the reader sets its connected flag, and throws if it has not done so within
     * timeout milliseconds.
     */
    public void waitForReaderToConnect(long timeout) throws IOException
    {
        long end = System.currentTimeMillis() + timeout;
        while(0 == mappedBuffer.getLong(readerConnectedIndex) && end > System.currentTimeMillis())
        {
            LockSupport.parkNanos(1);
        }
        if(0 == mappedBuffer.getLong(readerConnectedIndex))
        {
            throw new IOException("Client failed to connect in time");
        }
    }

    /**
     * Close the memory mapped resource
     * @throws IOException thrown if there is an error de-alocating the map file
     */
    @Override
    public void close() throws IOException
    {
        if(!isClosed)
        {
            isClosed = true;
            // Lets the reader drain everything written before end of stream is signalled, bounded
            // by 10 * 1000 fTimer ticks.
            long end = fTimer.getTicks() + 10 * 1000;
            long reader =  mappedBuffer.getLong(readSequenceIndex);
            if(reader != Long.MAX_VALUE)
            {
                while(writeSequence != reader && end > fTimer.getTicks())
                {
                    if(NativeAccess.isAvailable())
                    {
                        NativeAccess.pause();
                    }
                    else
                    {
                        Thread.yield();
                    }
                    reader =  mappedBuffer.getLong(readSequenceIndex);
                    if(reader == Long.MAX_VALUE)
                    {
                        // The reader closing during the drain ends the wait at once.
                        reader = writeSequence;
                    }
                }
            }
            // Long.MAX_VALUE as the write sequence tells the reader the stream has ended.
            mappedBuffer.putLong(writeSequenceIndex, Long.MAX_VALUE);
            FileCareTaker.getsInstance().pushForDelete(this);
        }
    }

    /**
     * Close the memory mapped resource
     * @throws IOException thrown if there is an error de-alocating the map file
     */
    @Override
    public void closeMappedResource() throws IOException
    {
        MemoryMap.unmap(channel, mappedBuffer);
        try
        {
            channel.close();
        }
        catch(Exception e)
        {
            fConstants.logger.warn(e);
        }
        try
        {
            randomAccessFile.close();
        }
        catch(Exception e) {
            fConstants.logger.warn(e);
        }
    }

    /**
     * Write bytes to the stream.
     *
     * Writes all of the buffer to the stream, potentially waiting multiple times for enough room to be available,
     *
     * @param buffer to be written
     * @throws IOException if the stream has been closed locally or by the remote side
     */
    public void write(byte buffer[]) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    /**
     * Write bytes to the stream.
     *
     * Writes the buffer from <code>offset</code> for <code>length</code> number of bytes to the stream, potentially
     * waiting multiple times for enough room to be available,
     *
     * @param buffer to be written
     * @param offset to start writing from within the buffer
     * @param length of bytes to write from the offset of the buffer
     * @throws IOException if the stream has been closed locally or by the remote side
     */
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        if (isClosed) throw new IOException("SHM> has been closed");
        long readerSequence = waitForReader();
        if (readerSequence == Long.MAX_VALUE) throw new IOException("SHM> Remote client has closed the stream");
        final int index = (int)writeSequence & mask;
        // Bounded by the end of the ring, the free space and length. E.g. bufferSize 4096,
        // writeSequence 8190, reader at 5000: index 4094, free 906, so count is 2 and the rest
        // starts at index 0.
        int count =  Math.min(bufferSize - index, Math.min((int)(bufferSize - (writeSequence - readerSequence)), length));
        directBufferAccess.put(index, buffer, offset, count);
        writeSequence += count;
        // Ordered store after the copy, so the reader never sees the sequence before the bytes.
        directBufferAccess.putOrderedLong(writeSequenceIndex, writeSequence);
        if (count < length)
        {
            // Recurses once per wrap or full ring, so depth grows with length divided by free
            // space.
            write(buffer, offset + count, length - count);
        }
    }

    /**
     * Does nothing, bytes are written straight into the mapped buffer
     */
    public void flush()
    {
    }

    // Waits until the reader has freed space in the ring buffer and returns its read sequence
    private long waitForReader()
    {
        // The ring is full while the read sequence is at or below writeSequence - bufferSize, e.g.
        // 904 for writeSequence 5000 and bufferSize 4096. The cache skips the volatile read while
        // space is already known.
        long requiredCapacity = writeSequence - bufferSize;
        long cachedValue = readSequenceCache;
        if(requiredCapacity >= cachedValue)
        {
            // Also stops on a local close, returning the last value read.
            while(requiredCapacity >= (cachedValue = directBufferAccess.getLongVolatile(readSequenceIndex)) && !isClosed)
            {
                LockSupport.parkNanos(Constants.LOCK_WAIT);
            }
            readSequenceCache = cachedValue;
        }
        return cachedValue;
    }

    private static final byte[] sZERO_BUFFER = new byte[1024];
}
