package com.zalvavio.foundation.persist.streamHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Buffered, seekable input stream over a RandomAccessFile. A block of the file is read into the
 * buffer and reads are served from it while the position stays inside; a seek outside it reads a
 * new block. The file is only read, and may grow meanwhile: bytes past the buffered block are read
 * fresh from the file. The file stays owned by the caller, close does not close it.
 */
public class BufferedRandomAccessFileReader extends InputStream
{
	private final RandomAccessFile myFile;
	private final byte[] myBuffer;
	private long myBufferStart = 0;
	private int myBufferLength = 0;
	/**
	 * Logical read position. The file's own pointer is moved only by fill, so a seek costs nothing
	 * until the next read.
	 */
	private long myPosition = 0;

	/**
	 * @param file the file to read
	 * @param bufferSize the number of bytes read from the file at a time
	 */
	public BufferedRandomAccessFileReader(final RandomAccessFile file, final int bufferSize)
	{
		myFile = file;
		// At least one byte, so a zero or negative size still lets fill make progress.
		myBuffer = new byte[Math.max(1, bufferSize)];
	}

	/** Moves the read position to the given byte offset of the file. */
	public synchronized void seek(final long pos) throws IOException
	{
		if (pos < 0)
		{
			throw new IOException("Negative seek offset " + pos);
		}
		myPosition = pos;
	}

	/** @return the current read position in the file */
	public synchronized long getFilePointer()
	{
		return myPosition;
	}

	@Override
	public synchronized int read() throws IOException
	{
		if (!fill())
		{
			return -1;
		}
		// fill has placed the position inside the block, so the index is valid. The mask gives
		// 0..255, so a 0xFF byte is not taken for -1 (end of stream).
		return myBuffer[(int) (myPosition++ - myBufferStart)] & 0xff;
	}

	@Override
	public synchronized int read(final byte[] dest, final int off, final int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		int done = 0;
		while (done < len && fill())
		{
			final int offset = (int) (myPosition - myBufferStart);
			// Copies no more than is left in the block; the loop refills when the block is used
			// up.
			final int count = Math.min(len - done, myBufferLength - offset);
			System.arraycopy(myBuffer, offset, dest, off + done, count);
			myPosition += count;
			done += count;
		}
		// -1 only when nothing was read at all; a short read returns its count.
		return done == 0 ? -1 : done;
	}

	@Override
	public synchronized long skip(final long n) throws IOException
	{
		// Clamped to the bytes left in the file, never negative. For example, length 100, position
		// 90 and n 50 skip 10.
		final long count = Math.max(0, Math.min(n, myFile.length() - myPosition));
		myPosition += count;
		return count;
	}

	@Override
	public synchronized int available() throws IOException
	{
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, myFile.length() - myPosition));
	}

	/** Drops the buffered block; the file is left open. */
	@Override
	public synchronized void close()
	{
		myBufferLength = 0;
	}

	/**
	 * Makes sure the byte at the read position is buffered. Returns false at the end of the file.
	 */
	private boolean fill() throws IOException
	{
		if (myPosition >= myBufferStart && myPosition < myBufferStart + myBufferLength)
		{
			return true;
		}
		myFile.seek(myPosition);
		final int read = myFile.read(myBuffer, 0, myBuffer.length);
		// A read of 0 or -1 leaves an empty block, so the next call goes back to the file and sees
		// bytes appended since.
		myBufferStart = myPosition;
		myBufferLength = Math.max(0, read);
		return read > 0;
	}
}
