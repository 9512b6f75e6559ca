package com.zalvavio.foundation.drivers.shm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The write end of an SHM connection: an OutputStream over a memory-mapped ring that this side
 * creates and the peer's MemoryMappedInputStream reads. Bytes are visible to the reader as
 * soon as they are written, so flush has nothing to do.
 */
public class MemoryMappedOutputStream extends OutputStream {
	private final MemoryMappedPipeWriter myWriter;
	private final fSHMDriver myDriver;

	/**
	 * Creates and zeroes the ring's file and maps it.
	 * @param aFile the ring's file
	 * @param aBufferSize the ring size (a power of two)
	 * @param aDriver the driver whose last-write time is kept
	 * @throws IOException if the file can't be set up
	 */
	public MemoryMappedOutputStream(File aFile, int aBufferSize, fSHMDriver aDriver) throws IOException {
		myWriter = new MemoryMappedPipeWriter(aFile, aBufferSize);
		myDriver = aDriver;
	}

	/**
	 * Waits for the peer to open the ring.
	 * @param aTimeout the wait in milliseconds
	 * @throws IOException if the peer has not attached in time
	 */
	public void waitForReader(long aTimeout) throws IOException {
		myWriter.waitForReaderToConnect(aTimeout);
	}

	/**
	 * Synchronized, like the array write, so concurrent writes can't interleave inside the ring.
	 */
	@Override
	public synchronized void write(int b) throws IOException {
		// Only the low 8 bits of b are written, as OutputStream.write(int) requires.
		myWriter.write(new byte[] { (byte) b }, 0, 1);
		// Set only after the writer returns, so a write that throws leaves the last-write time
		// unchanged.
		myDriver.setLastWrite();
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		myWriter.write(b, off, len);
		myDriver.setLastWrite();
	}

	@Override
	public void flush() {
		myWriter.flush();
	}

	/** Lets the reader drain what was written, then marks the end of the stream. */
	@Override
	public void close() throws IOException {
		myWriter.close();
	}
}
