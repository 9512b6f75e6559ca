package com.zalvavio.foundation.io.javascript;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the output streams that frame data for Javascript clients (websocket, chunked,
 * script tag, server-sent events and long-poll). Messages written between two flushes form
 * one packet, a JSON array: markStartOfMessage opens the array before the first message and
 * separates the next ones; flush closes the array, lets the subclass frame the packet and
 * flushes the base stream.
 */
public abstract class fStreamWrapperInterface extends OutputStream {
	private static final byte[] sArrayStart = { '[' };
	private static final byte[] sArraySeparator = { ',' };
	private static final byte[] sArrayEnd = { ']' };

	/** The stream the framed bytes go to. */
	protected final OutputStream myOutputStream;
	/** Set once the stream is closed. */
	protected boolean isClosed;
	/** Set while a packet (array) is open. */
	protected boolean isQueued;
	/** Bytes written so far, framing included. */
	protected long bytesSent;
	/**
	 * This starts at construction time rather than at 0, and is updated by each successful flush.
	 */
	private long myLastWrite;

	/**
	 * @param anOut the stream the framed bytes go to
	 */
	protected fStreamWrapperInterface(OutputStream anOut) {
		myOutputStream = anOut;
		myLastWrite = fTimer.getTicks();
	}

	/** @return the stream this wrapper writes to */
	public OutputStream getBaseStream() {
		return myOutputStream;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		// Only data writes check for a closed stream here; writeFraming does not check.
		checkOpen();
		myOutputStream.write(b);
		bytesSent++;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		myOutputStream.write(b, off, len);
		bytesSent += len;
	}

	/**
	 * Marks the start of a message: opens the packet if none is open, else writes a separator.
	 */
	public synchronized void markStartOfMessage() throws IOException {
		checkOpen();
		// Messages m1 and m2 are written as [m1,m2]: the first mark opens the packet and the
		// second writes the comma.
		if (isQueued) {
			writeArraySeparator();
		} else {
			isQueued = true;
			writeArrayStart();
		}
	}

	/** Closes an open packet, frames it and flushes the base stream. */
	@Override
	public synchronized void flush() throws IOException {
		checkOpen();
		if (isQueued) {
			// This is cleared before the end is written, so a failing write does not leave the
			// packet open for a second end.
			isQueued = false;
			writeArrayEnd();
		}
		// The base stream is flushed even with no packet open, and the time is recorded only after
		// that flush succeeds.
		myOutputStream.flush();
		setLastWrite();
	}

	@Override
	public synchronized void close() throws IOException {
		// A second close does nothing; after the first, writes, marks and flushes throw
		// IOException.
		if (!isClosed) {
			isClosed = true;
			myOutputStream.close();
		}
	}

	/** Writes the start of a packet. */
	protected void writeArrayStart() throws IOException {
		writeFraming(sArrayStart);
	}

	/** Writes the separator between two messages of a packet. */
	protected void writeArraySeparator() throws IOException {
		writeFraming(sArraySeparator);
	}

	/** Writes the end of a packet. */
	protected void writeArrayEnd() throws IOException {
		writeFraming(sArrayEnd);
	}

	/**
	 * Writes framing bytes straight to the base stream, counting them.
	 * @param b the bytes
	 */
	protected void writeFraming(byte[] b) throws IOException {
		// This bypasses write() and checkOpen, so subclasses that rewrite write() never see
		// framing bytes.
		myOutputStream.write(b);
		bytesSent += b.length;
	}

	/** @return the tick of the last flush */
	public long getLastWrite() {
		return myLastWrite;
	}

	/** Records now as the time of the last write. */
	public void setLastWrite() {
		myLastWrite = fTimer.getTicks();
	}

	private void checkOpen() throws IOException {
		if (isClosed) {
			throw new IOException("Stream closed");
		}
	}
}
