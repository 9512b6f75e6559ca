package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;
import com.zalvavio.foundation.utils.NativeAccess;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * Utility for getting and putting longs and byte arrays with specific memory ordering.
 */
public final class DirectBufferAccess
{
    /**
     * A pure spin phase is used only with more than 4 processors; otherwise spinWhileEqual starts
     * out parking.
     */
    private static final boolean sEnableFastLoop = Runtime.getRuntime().availableProcessors() > 4;
    private static final fUnSafe  unsafe         = fJDKHelperBase.getUnsafe();
    /**
     * Offset of element 0 in a byte[], added to the array index for copyMemory.
     */
    private static final long     BYTE_ARRAY_OFFSET;

    static
    {
        BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(byte[].class);
    }

    /**
     * Absolute native address of the buffer. Offsets are not bounds checked, so callers must keep
     * every access inside the mapped region.
     */
    private final long            address;
    private volatile boolean      closed;

    /**
     * Some CPUs (aarch64) fault on atomic access to a long that is not 8-byte aligned, such as
     * offsets 9 and 17 of the SHM connect map: such a long is copied bytewise between full fences.
     */
    private long unaligned(int byteOffset, long value, boolean write)
    {
        byte[] bytes = new byte[8];
        ByteBuffer wrap = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.nativeOrder());
        java.lang.invoke.VarHandle.fullFence();
        if (write)
        {
            wrap.putLong(0, value);
            unsafe.copyMemory(bytes, BYTE_ARRAY_OFFSET, null, address + byteOffset, 8);
        }
        else
        {
            unsafe.copyMemory(null, address + byteOffset, bytes, BYTE_ARRAY_OFFSET, 8);
        }
        java.lang.invoke.VarHandle.fullFence();
        return wrap.getLong(0);
    }

    public DirectBufferAccess(ByteBuffer buffer)
    {
        address = fUtilities.getMemoryAddress(buffer);
        closed = false;
    }

    public void close()
    {
        closed = true;
        // Gives threads in spinWhileEqual, which park at most LOCK_WAIT per pass, time to see the
        // flag before the caller goes on to release the memory.
        LockSupport.parkNanos(100L * Constants.LOCK_WAIT);
    }

    /**
     * Get an array of bytes from the buffer at the given byte offset.
     *
     * @param byteOffset byte offset to read from
     * @param dstBytes byte array to read into
     * @param dstOffset offset with byte array
     * @param length length of byte array
     */
    public void get(int byteOffset, byte[] dstBytes, final int dstOffset, final int length)
    {
        // No closed check: reads still work after close, while every write method below silently
        // drops its value once closed.
        unsafe.copyMemory(null, address + byteOffset, dstBytes, BYTE_ARRAY_OFFSET + dstOffset, length);
    }

    /**
     * Put an array of bytes into the buffer at the given byte offset.
     *
     * @param byteOffset byte offset to write to
     * @param srcBytes byte array to read from
     * @param srcOffset offset with byte array
     * @param length length of byte array
     */
    public void put(int byteOffset, byte[] srcBytes, final int srcOffset, final int length)
    {
        if (closed) return;
        unsafe.copyMemory(srcBytes, BYTE_ARRAY_OFFSET + srcOffset, null, address + byteOffset, length);
    }

    /**
     * Get long from the buffer at the given byte offset using {@link fUnSafe#getLongVolatile(Object, long)}
     *
     * @param byteOffset byte offset to read from
     * @return long at given offset
     */
    public long getLongVolatile(int byteOffset)
    {
        if (((address + byteOffset) & 7) != 0)
        {
            return unaligned(byteOffset, 0, false);
        }
        return unsafe.getLongVolatile(null, address + byteOffset);
    }

    /**
     * Put an aligned long into the buffer at the given byte offset using {@link fUnSafe#putLongVolatile(Object, long, long)}
     *
     * @param byteOffset byte offset to write to
     * @param value long to write
     */
    public void putLongVolatile(int byteOffset, long value)
    {
        if (closed) return;
        if (((address + byteOffset) & 7) != 0)
        {
            unaligned(byteOffset, value, true);
            return;
        }
        unsafe.putLongVolatile(null, address + byteOffset, value);
    }

    /**
     * Put an aligned long into the buffer at the given byte offset using {@link fUnSafe#putOrderedLong(Object, long, long)}
     *
     * @param byteOffset byte offset to write to
     * @param value long to write
     */
    public void putOrderedLong(int byteOffset, long value)
    {
        if (closed) return;
        if (((address + byteOffset) & 7) != 0)
        {
            unaligned(byteOffset, value, true);
            return;
        }
        unsafe.putOrderedLong(null, address + byteOffset, value);
    }

    /**
     * Atomic compare and set an aligned long at the byte offset with expected value.
     *
     * @param byteOffset byte offset to write to
     * @param expectedValue expected value of long at offset
     * @param updateValue value to set the long at offset to on success
     * @return true if long at offset changed to updateValue, otherwise false
     */
    public boolean compareAndSetLong(int byteOffset, long expectedValue, long updateValue)
    {
        return unsafe.compareAndSwapLong(null, address + byteOffset, expectedValue, updateValue);
    }

    /**
     * Returns the first value at byteOffset that differs from testValue, and throws if closed
     * before or during the wait. The native path is not checked for close while it runs.
     */
    public long spinWhileEqual(int byteOffset, long testValue, long spinCount) throws IOException
    {
        if (closed) throw new IOException("SHM> Stream has been closed");
        if (NativeAccess.isAvailable())
        {
            return NativeAccess.spinWhileEqual(address + byteOffset, testValue, spinCount);
        }
        long value = getLongVolatile(byteOffset);
        long itterations = 0;
        // 0 spins, 1 parks 1ns per pass, 2 or more parks LOCK_WAIT per pass. Without the fast loop
        // it starts at 2 and never spins.
        long sleepMode = sEnableFastLoop ? 0 : 2;
        while (value == testValue && !closed)
        {
            // After spinCount passes in a mode, move one mode slower and restart the count.
            if (itterations++ > spinCount)
            {
                if(++sleepMode == 1)
                {
                    if (SHMConstants.sDebug) fDriver.log("SHM> Yielding");
                }
                else if (sleepMode == 2)
                {
                    if (SHMConstants.sDebug) fDriver.log("SHM> Parking");
                }
                itterations = 0;
            }
            if (sleepMode == 1)
            {
                LockSupport.parkNanos(1L);
            }
            else if (sleepMode >= 2)
            {
                LockSupport.parkNanos(Constants.LOCK_WAIT);
            }
            // Skipping the read once closed makes the loop end and the check below throw.
            if (!closed)
            {
                value = getLongVolatile(byteOffset);
            }
        }
        if (closed) throw new IOException("SHM> Stream has been closed");
        return value;
    }
}
