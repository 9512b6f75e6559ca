package com.zalvavio.foundation.drivers.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes server-to-client WebSocket frames (RFC 6455 section 5.2): unmasked binary frames.
 * Written bytes are buffered and a flush sends them as one message. A message larger than
 * the fragment size is sent as a binary frame followed by continuation frames, the last with
 * FIN set. Closing sends a close frame with status 1000 (normal closure).
 */
public class fWebSocketOutputStream extends OutputStream {
	static final int OP_CONTINUATION = 0x0;
	static final int OP_BINARY = 0x2;
	static final int OP_CLOSE = 0x8;
	private static final int FIN = 0x80;
	/**
	 * A full fragment is 65536 bytes, one more than 0xFFFF, so full fragments use the 8-byte
	 * length form.
	 */
	private static final int sFragmentSize = 64 * 1024;

	private final OutputStream myOut;
	private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream(1024);
	private boolean inMessage; // a fragment of the current message has already gone out
	private boolean isClosed;

	/**
	 * @param anOut the stream the frames are written to
	 */
	public fWebSocketOutputStream(OutputStream anOut) {
		myOut = anOut;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		checkOpen();
		myBuffer.write(b);
		// A full buffer goes out as a non-final fragment. flush sends the remainder with FIN set.
		if (myBuffer.size() >= sFragmentSize) {
			sendFragment(false);
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		while (len > 0) {
			// Only what fits in the current fragment is copied. For example, 150000 bytes send two
			// 65536-byte frames and leave 18928 buffered.
			int n = Math.min(len, sFragmentSize - myBuffer.size());
			myBuffer.write(b, off, n);
			off += n;
			len -= n;
			if (myBuffer.size() >= sFragmentSize) {
				sendFragment(false);
			}
		}
	}

	/** Sends the buffered bytes as the final frame of a message. */
	@Override
	public synchronized void flush() throws IOException {
		checkOpen();
		// An empty flush still sends an empty final frame if fragments went out, to end the
		// message. With nothing buffered and no message open, no frame is sent.
		if (myBuffer.size() > 0 || inMessage) {
			sendFragment(true);
		}
		myOut.flush();
	}

	/** Flushes, sends a close frame and closes the underlying stream. */
	@Override
	public synchronized void close() throws IOException {
		if (isClosed) {
			return;
		}
		try {
			// flush runs while isClosed is still false, since checkOpen would reject it
			// afterwards.
			flush();
			// The close payload is the status as two big-endian bytes: 0x03E8 = 1000.
			writeFrame(FIN | OP_CLOSE, new byte[] { 0x03, (byte) 0xE8 }, 0, 2);
			myOut.flush();
		} finally {
			// The stream is marked closed and the underlying stream closed even if flushing
			// throws.
			isClosed = true;
			myOut.close();
		}
	}

	private void sendFragment(boolean isFinal) throws IOException {
		// Only the first frame of a message is binary; later frames are continuations.
		int opCode = inMessage ? OP_CONTINUATION : OP_BINARY;
		byte[] data = myBuffer.toByteArray();
		myBuffer.reset();
		writeFrame((isFinal ? FIN : 0) | opCode, data, 0, data.length);
		inMessage = !isFinal;
	}

	private void writeFrame(int aFirstByte, byte[] b, int off, int len) throws IOException {
		myOut.write(aFirstByte);
		// Frames are unmasked, so the second byte is the payload length itself. Below 126 it is
		// stored directly; up to 65535 it is 126 plus two bytes; beyond that it is 127 plus eight
		// bytes, all big-endian.
		if (len < 126) {
			myOut.write(len);
		} else if (len <= 0xFFFF) {
			myOut.write(126);
			myOut.write(len >>> 8);
			myOut.write(len);
		} else {
			myOut.write(127);
			long l = len;
			for (int shift = 56; shift >= 0; shift -= 8) {
				myOut.write((int) (l >>> shift));
			}
		}
		myOut.write(b, off, len);
	}

	private void checkOpen() throws IOException {
		if (isClosed) {
			throw new IOException("WebSocket stream closed");
		}
	}
}
