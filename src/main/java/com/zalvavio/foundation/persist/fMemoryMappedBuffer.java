package com.zalvavio.foundation.persist;

import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

/**
 * The first size bytes of a file, mapped read/write (the file grows to size if shorter). Values
 * are read and written at byte offsets; flush forces them to disk and close unmaps the file.
 */
public class fMemoryMappedBuffer
{
	private final String myName;
	private final RandomAccessFile myFile;
	private MappedByteBuffer myBuffer;

	/**
	 * @param name the name the mapping is registered under
	 * @param file the open file to map
	 * @param size the number of bytes to map from the start of the file
	 */
	public fMemoryMappedBuffer(final String name, final RandomAccessFile file, final int size)
	{
		myName = name;
		myFile = file;
		// Mapped through fEventManager.map under this name; close passes the same name and file to
		// fEventManager.unmap.
		myBuffer = fEventManager.map(name, file, size);
	}

	/** @return a long view of the whole mapping, positioned at its start */
	public LongBuffer asLongBuffer()
	{
		// asLongBuffer starts its view at the current position, so the position is reset first.
		// Otherwise the view would start wherever the last position call left it.
		myBuffer.position(0);
		return myBuffer.asLongBuffer();
	}

	/** Sets the position used by the relative operations of the mapping. */
	public void position(final int pos)
	{
		myBuffer.position(pos);
	}

	/**
	 * Offsets are absolute, so the get and put methods never move the position.
	 */
	public long getLong(final int offset)
	{
		return myBuffer.getLong(offset);
	}

	public void putLong(final int offset, final long value)
	{
		myBuffer.putLong(offset, value);
	}

	public int getInt(final int offset)
	{
		return myBuffer.getInt(offset);
	}

	public void putInt(final int offset, final int value)
	{
		myBuffer.putInt(offset, value);
	}

	public double getDouble(final int offset)
	{
		return myBuffer.getDouble(offset);
	}

	public void putDouble(final int offset, final double value)
	{
		myBuffer.putDouble(offset, value);
	}

	/** Forces changes to the mapped region out to the file. */
	public void flush()
	{
		myBuffer.force();
	}

	/**
	 * Flushes and unmaps; the buffer must not be used afterwards. A second close does nothing.
	 */
	public synchronized void close()
	{
		// Nulling the buffer makes a second close do nothing. The lock keeps two callers from both
		// forcing and unmapping.
		if (myBuffer != null)
		{
			myBuffer.force();
			fEventManager.unmap(myName, myFile, myBuffer);
			myBuffer = null;
		}
	}
}
