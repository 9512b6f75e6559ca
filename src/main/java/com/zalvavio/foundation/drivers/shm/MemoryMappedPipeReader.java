package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

/**
 * Reader side of a single-producer single-consumer ring in a file the writer creates. The layout
 * is data at [0, buffSize), then a 256-byte trailer. For buffSize 4096: read sequence at 4160,
 * write sequence at 4224, writer-ready flag at 4232, reader flag at 4296, file length 4352.
 */
@SuppressFBWarnings("UUF_UNUSED_FIELD")
public final class MemoryMappedPipeReader implements MappedBufferCloseable
{
    private static final int CACHE_LINE_SIZE = 64;
    /**
     * Four 64-byte lines, so the read and write sequences sit on separate cache lines.
     */
    private static final int TRAILER_SIZE    = 2 * CACHE_LINE_SIZE + 2 * CACHE_LINE_SIZE;

    private final MappedByteBuffer     mappedBuffer;
    private final FileChannel channel;
    private final int          bufferSize;

    private final int          mask;
    private final int          writeSequenceIndex;
    private final int          readSequenceIndex;

    private long               A1, A2, A3, A4, A5, A6, A7; // Padding to avoid false sharing between readSequence and other variables
    private long               readSequence;
    private long               B1, B2, B3, B4, B5, B6, B7; // Padding to avoid false sharing between readSequence and other variables
    private long               timeOutSequence;
    private long               timeoutStart;

    private final RandomAccessFile randomAccessFile;

    private final DirectBufferAccess      directBufferAccess;
    private boolean isClosed = false;

    /**
     * @param pipeFile the backing filename
     * @param buffSize must be a power of 2 in size for buffering
     * @param timeout how long to wait for the writer to create and initialise the file
     */
    public MemoryMappedPipeReader(File pipeFile, final int buffSize, final long timeout) throws IOException
    {
        // A power of two lets the mask map a sequence to an index, e.g. 4096 gives mask 4095.
        if (Integer.bitCount(buffSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + buffSize);
        }
        timeoutStart = fTimer.currentTimeMillis();
        if (!pipeFile.exists()) throw new IllegalStateException("mapping file does not exist: " + pipeFile);
        final long fileSize = buffSize + TRAILER_SIZE;
        if (SHMConstants.sDebug) fDriver.log("SHM> Opening Random Access File to "+pipeFile+" Expected length : "+ fileSize);
        randomAccessFile = new RandomAccessFile(pipeFile, "rw");
        long end = fTimer.getTicks() + timeout;
        // The writer zeroes the file before sizing it, so the exact expected length is the signal
        // that it exists at full size.
        while(randomAccessFile.length() != fileSize && end > fTimer.getTicks())
        {
            LockSupport.parkNanos(1);
        }
        if(randomAccessFile.length() != fileSize)
        {
            if(SHMConstants.sDebug) fDriver.log("SHM> Timed out waiting for file to be created");
            randomAccessFile.close();
            throw new IOException("SHM> Timed out waiting for mapped file to be created");
        }
        bufferSize = buffSize;
        channel = randomAccessFile.getChannel();
        if(!channel.isOpen())
        {
            throw new IOException("Random access channel not open");
        }
        mappedBuffer = MemoryMap.map(channel, fileSize);
        mappedBuffer.load();
        mappedBuffer.order(ByteOrder.nativeOrder());
        try
        {
            directBufferAccess = new DirectBufferAccess(mappedBuffer);
        }
        catch (RuntimeException e)
        {
            // Queued with FileCareTaker as in close(), so the mapping and file are still released.
            FileCareTaker.getsInstance().pushForDelete(this);
            IOException ex = new IOException("Unable to access buffer address");
            ex.initCause(e);
            throw ex;
        }
        mask = buffSize - 1;
        readSequenceIndex = buffSize + CACHE_LINE_SIZE;
        writeSequenceIndex = buffSize + (2 * CACHE_LINE_SIZE);
        int readerBoolIndex = buffSize + (3 * CACHE_LINE_SIZE);
        // Must match the writer's readerConnectedIndex.
        readerBoolIndex += 8;
        end = fTimer.currentTimeMillis() + timeout;
        // The writer puts all ones here only after zeroing and syncing the file, so a non-zero
        // value means setup is done. This waits again for up to the full timeout.
        int writeBoolIndex = writeSequenceIndex + 8;
        while(mappedBuffer.getLong(writeBoolIndex) == 0 && end > fTimer.currentTimeMillis())
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e) {
              // Do Nothing
            }
        }
        if(mappedBuffer.getLong(writeBoolIndex) == 0)
        {
            FileCareTaker.getsInstance().pushForDelete(this);
            throw new IOException("Timed out waiting for writer to complete");
        }
        // Releases the writer's waitForReaderToConnect.
        mappedBuffer.putLong(readerBoolIndex, 1);
        if (SHMConstants.sDebug) fDriver.log("SHM> Successful start up for Reader");
        this.timeOutSequence = 0L;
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
            // Long.MAX_VALUE as the read sequence tells the writer the reader is gone: its close
            // stops draining, and write() throws.
            mappedBuffer.putLong(readSequenceIndex, Long.MAX_VALUE);
            directBufferAccess.close();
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
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }

    /**
     * Return true if the read sequence has not moved since the last check and more than 20 seconds have passed
     * @return true if no data has been read within the timeout
     */
    boolean hasTimedOut(){
        // timeoutStart is reset only when the read sequence has moved since the previous call, so
        // the time is counted from the last call that saw a read.
        boolean result = timeOutSequence == readSequence;
        if(result)
        {
            result = fTimer.currentTimeMillis() - timeoutStart > 20 * 1000;
        }
        else
        {
            timeOutSequence = readSequence;
            timeoutStart = fTimer.currentTimeMillis();
        }
        return result;
    }

    /**
     * Return number of bytes available for reading.
     *
     * @return number of bytes available
     */
    public int available()
    {
        // Casting down to int is safe since the capacity is an int
        return (int)(directBufferAccess.getLongVolatile(writeSequenceIndex) - readSequence);
    }

    /**
     * Attempt to read up to length number of bytes into buffer and return number of bytes read.
     *
     * If the stream is closed while waiting for bytes to become available, an IOException will be thrown.
     *
     * @param buffer to copy read bytes into
     * @return number of bytes read from current position
     * @throws IOException thrown if error reading or waiting for bytes
     */
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Attempt to read up to <code>length</code> number of bytes into <code>buffer</code> starting at <code>offset</code>.
     * Returns number of bytes read.
     *
     * If the stream is closed while waiting for bytes to become available, an IOException will be thrown.
     *
     * @param buffer to copy bytes to
     * @param offset in the buffer to start writing bytes to
     * @param length number of bytes to attempt to read
     * @return number of bytes read from current position
     * @throws IOException thrown if error reading or waiting for bytes
     */
    public int read(byte[] buffer, int offset, final int length) throws IOException
    {
        if (isClosed) throw new IOException("SHM> Stream has been closed");
        long writeSequence = directBufferAccess.getLongVolatile(writeSequenceIndex);
        // Waits only when nothing is unread and the writer has not closed. Loops because
        // spinWhileEqual may return with the value unchanged.
        if ((readSequence == writeSequence) && (writeSequence != Long.MAX_VALUE))
        {
            do
            {
                writeSequence = directBufferAccess.spinWhileEqual(writeSequenceIndex, readSequence, Constants.SPIN_COUNT);
            }
            while (readSequence == writeSequence);
        }
        // The writer sets this after waiting for the reader to catch up. Any bytes still unread
        // when it arrives are not returned.
        if(writeSequence == Long.MAX_VALUE)
        {
            throw new IOException("SHM> Remote connection has closed stream");
        }
        long available = writeSequence - readSequence;
        final int index = (int)readSequence & mask;
        // Never copies past the end of the ring; the rest comes on the next read. E.g. bufferSize
        // 4096, readSequence 4000, 200 available, length 1024 gives index 4000 and count 96.
        int count = (int)Math.min(bufferSize - index, Math.min(length, available));
        directBufferAccess.get(index, buffer, offset, count);
        readSequence += count;
        // Ordered store after the copy, so the writer cannot reuse these bytes before they are
        // copied out.
        directBufferAccess.putOrderedLong(readSequenceIndex, readSequence);
        return count;
    }
}
