package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This interface allows a driver (socket impl) to be used by the buffered input and output streams,
 * which read and write data through it
 */
public interface fBufferDriver
{
    /**
     * Marks the last time a write was performed. To be used by close detection
     */
    void setLastWrite();

    /**
     * Marks the last time a read was performed. To be used by close detection
     */
    void setLastRead();

    /**
     * Instructs the implementation to update byte count
     * 
     * @param aLen - int
     */
    void updateSent(int aLen);
    
    /**
     * Instructs the implementation to update byte count
     * 
     * @param aLen - int 
     */
    void updateReceived(int aLen);
    
    /**
     * Writes data to the underlying stream. 
     * 
     * @param aBuffers - fCircularQueue
     * @param useCallerThread - boolean defines if data should be written on callers thread, or should be queued for secondary handler
     * 
     */
    void write(fCircularQueue aBuffers, boolean useCallerThread) throws IOException;
    
    /**
     * Writes data to the underlying stream. 
     * 
     * @param aBuffer - ByteBuffer
     * @param useCallerThread - boolean defines if data should be written on callers thread, or should be queued for secondary handler
     */
    void write(ByteBuffer aBuffer, boolean useCallerThread) throws IOException;
    
    /**
     * Reads data from the underlying stream
     * 
     * @param aBuffer - ByteBuffer
     * @return - number of bytes read
     * 
     * @throws IOException
     */
    int read(ByteBuffer aBuffer) throws IOException;
    
    /**
     * @return the running state of this driver
     */
    boolean isClosed();

    
    /**
     * Close down of the driver by the stream implementation
     * @throws IOException 
     */
    void close() throws IOException, fException;
}
