package com.zalvavio.foundation.io;

import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** 
 * A PipedInputStream is an incoming stream used to read data from an outgoing PipedOutputStream
 * 
 * 
 * 
 */
public class PipedInputStream extends InputStream {
	/**
	 * Poll interval for read() and waitForWriter(); both add it to their elapsed count, so the
	 * timeout is counted in these steps and not in wall time.
	 */
	private static long sMyTimeout = 1000;
	private boolean isClosedByReader = false;
	boolean isClosedByWriter = false;
	public final  CacheLinePaddedLong myIn;
	public final  CacheLinePaddedLong myOut;
	private final byte[] myBuffer;
	
	
	/** Create a PipedInputStream with an internal buffer size
	 * 
	 * @param size
	 * @throws IOException 
	 */
	public PipedInputStream( int size ) throws IOException{
		myBuffer = fMemoryManager.getInstance().allocateBuffer(size);
		// myIn is the next write slot and myOut the next read slot; myIn of -1 marks the buffer
		// empty, and myIn equal to myOut marks it full.
		myIn = new CacheLinePaddedLong(-1);
		myOut = new CacheLinePaddedLong(0);
	}

	/** Read a byte from this stream
	 *  
	 * @return an byte or -1 if the stream is closed
	 * 
	 * @exception InterruptedIOException If the thread is interrupted while waiting
	 * @exception IOException If the pipe has been closed
	 */
	public synchronized int read() throws IOException {
		int rc;
		long myWait = 0;
		if( isClosedByReader )
			throw new IOException("Stream closed");

		// Waits in one-second steps while empty; the limit is twice the keep-alive, so a
		// keep-alive of 5000 allows about five waits before the timeout check below.
		while( myIn.get() < 0 && myWait <= (fConnection.getKeepAlive() * 2)) {
			if( isClosedByWriter || isClosedByReader ) return -1;

			// Wakes a writer blocked in waitForWriter on this monitor before this reader sleeps.
			notify();
			try {
				wait(sMyTimeout);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			myWait+=sMyTimeout;
		}

		// This check fires only when the ring is still empty after the last allowed wait.
		if(myIn.get() < 0 && myWait >= (fConnection.getKeepAlive() * 2)) {
			fConstants.logger.debug("Input stream timeout, current state of isClosedByReader: " + isClosedByReader + ", isClosedByWriter: " + isClosedByWriter);
			throw new IOException("Timeout : Failed to read data from connection for " + myWait + "ms");
		}

		// Unsigned conversion happens at the return; the ring wraps myOut back to 0 at the end of
		// the buffer.
		rc = myBuffer[(int) myOut.getAndincrement()];
		if( myOut.get() >= myBuffer.length ) {
			myOut.set(0);
		}

		// Reading up to the write position empties the ring, so it returns to the -1 empty marker.
		if( myIn.get() == myOut.get()) {
			myIn.set(-1);
		}

		return rc & 0xff;
	}

	/** Read len bytes from buffer
	 *  
	 * @param buffer
	 * @param off
	 * @param len
	 * 
	 * @return The number of bytes read or -1 if the stream is closed
	 * 
	 * @exception InterruptedIOException If the thread is interrupted while waiting
	 * @exception IOException If the pipe has been closed
	 * 
	 */
	public synchronized int read(byte buffer[], int off, int len) throws IOException {
		int rc = 0;
		int pos = 0;

		if (buffer == null) {
			throw new NullPointerException();
		} else if (len == 0) {
			return 0;
		} else if ((off < 0) || (off > buffer.length) || (len < 0) || ((off + len) > buffer.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}

		// Blocks only for the first byte; after that only bytes already buffered are copied, so a
		// short count is normal.
		rc = read();
		if( rc < 0 ) return -1;

		buffer[off] = (byte) rc;
		pos++;
		// Stops when the ring empties or len is used up; len is decremented before each copy
		// because one byte was already taken.
		while( (myIn.get() >= 0) && (--len > 0)) {
			buffer[off+pos] = myBuffer[(int) myOut.getAndincrement()];
			pos++;

			if( myOut.get() >= myBuffer.length ) {
				myOut.set(0);
			}

			if( myIn.get() == myOut.get() ) {
				myIn.set(-1);
			}
		}

		return pos;
	}

	/** Return the number of bytes available from this stream
	 *  
	 * @return The number of available bytes, or 0 if the pipe has been closed
	 */
	public synchronized int available() throws IOException {
		if( isClosedByReader || isClosedByWriter ) return 0;

		if( myIn.get() < 0 ) {
			return 0;
		} else if( myIn.get() == myOut.get() ) {
			// Equal positions mean full, so the whole buffer is readable.
			return myBuffer.length;
		} else if( myIn.get() > myOut.get() ) {
			return (int) (myIn.get() - myOut.get());
		}
		// Wrapped case: with a length of 100, myIn 10 and myOut 90, 20 bytes are readable.
		return (int) ((myIn.get() + myBuffer.length) - myOut.get());
	}

	/** Close the pipe
	 * 
	 * @exception IOException If there is a problem closing the stream
	 */
	public void close() throws IOException {
		// Set before taking the lock so that a reader or writer waiting on the monitor sees the
		// close at its next wake-up.
		isClosedByReader = true;
		synchronized(this) {
			myIn.set(-1);
		}
		fMemoryManager.getInstance().release(myBuffer);
	}

	/**
	 * Called with the monitor held, from pushData; it waits while the ring is full.
	 */
	private void waitForWriter() throws IOException {
		long myWaitCount = 0;
		while( ( myIn.get() == myOut.get() ) && (myWaitCount < (fConnection.getKeepAlive() * 2))) {
			if( isClosedByReader ) throw new IOException("Stream has been closed");

			notifyAll();
			try {
				wait(sMyTimeout);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}

			myWaitCount+=sMyTimeout;
			if(myWaitCount >= (fConnection.getKeepAlive() * 2)) {
				throw new IOException("Timeout : Failed to read data from connection for " + myWaitCount + "ms");
			}
		}
	}

	/**
	 * Writer side of the pipe. It copies in chunks that fit the free space and blocks while the
	 * ring is full.
	 */
	synchronized void pushData( byte[] buffer, int off, int len ) throws IOException {
		if( isClosedByWriter || isClosedByReader ) throw new IOException("Stream closed");
		int writeLen = len;

		while( writeLen > 0 ) {
			if( myIn.get() == myOut.get()) {
				waitForWriter();
				if( isClosedByReader ) throw new IOException("Stream has been closed");
			}

			long bufWrite = 0;
			if( myOut.get() < myIn.get() ) {
				// Writes run up to the buffer end; the next pass wraps to 0.
				bufWrite = myBuffer.length - myIn.get();
			} else if( myIn.get() < myOut.get() ) {
				// Empty ring: both positions reset to 0, so a full contiguous write is possible.
				if( myIn.get() == -1 ) {
					myIn.set(0);
					myOut.set(0);
					bufWrite = myBuffer.length - myIn.get();
				} else {
					// Free gap between the write position and the unread data.
					bufWrite = myOut.get() - myIn.get();
				}
			}

			if( bufWrite > writeLen ) bufWrite = writeLen;
			System.arraycopy(buffer, off, myBuffer, (int) myIn.get(), (int) bufWrite);
			writeLen-=bufWrite;
			off+=bufWrite;
			myIn.set(myIn.get() + bufWrite);
			if( myIn.get() >= myBuffer.length ) {
				myIn.set(0);
			}
		}
	}
}
