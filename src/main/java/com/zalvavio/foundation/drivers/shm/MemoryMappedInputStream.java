package com.zalvavio.foundation.drivers.shm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The read end of an SHM connection: an InputStream over the memory-mapped ring that the
 * peer's MemoryMappedOutputStream writes. Reads block until bytes arrive, and fail once either
 * side has closed.
 */
public class MemoryMappedInputStream extends InputStream {
	private final MemoryMappedPipeReader myReader;
	private final fSHMDriver myDriver;
	private final byte[] mySingle = new byte[1];

	/**
	 * Opens the ring once the writer has created it.
	 * @param aFile the ring's file
	 * @param aBufferSize the ring size (a power of two)
	 * @param aDriver the driver whose last-read time is kept
	 * @param aTimeout how long to wait for the writer, in milliseconds
	 * @throws IOException if the writer does not set the ring up in time
	 */
	public MemoryMappedInputStream(File aFile, int aBufferSize, fSHMDriver aDriver, long aTimeout) throws IOException {
		myReader = new MemoryMappedPipeReader(aFile, aBufferSize, aTimeout);
		myDriver = aDriver;
	}

	/**
	 * Synchronized so threads calling this never share mySingle.
	 */
	@Override
	public synchronized int read() throws IOException {
		int n;
		// Retries while the reader hands back no bytes. The & 0xFF turns the signed byte into
		// 0..255.
		do {
			n = read(mySingle, 0, 1);
		} while (n == 0);
		return mySingle[0] & 0xFF;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns at once, without touching the reader or the last-read time.
		if (len == 0) {
			return 0;
		}
		int n = myReader.read(b, off, len);
		// The last-read time is set after every call that reaches the reader, whatever count it
		// returned.
		myDriver.setLastRead();
		return n;
	}

	@Override
	public int available() {
		return myReader.available();
	}

	/** @return true if nothing has been read since the previous check, over 20 seconds ago */
	public boolean hasTimedOut() {
		return myReader.hasTimedOut();
	}

	@Override
	public void close() throws IOException {
		myReader.close();
	}
}
