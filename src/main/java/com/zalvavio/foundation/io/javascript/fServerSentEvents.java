package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The comet wrapper for server-sent events (text/event-stream): each packet is one event,
 * {@code data: [...]} ended by a blank line. A line feed inside a packet starts a new "data: "
 * line, which the browser joins back with a line feed.
 */
public class fServerSentEvents extends fStreamWrapperInterface {
	private static final byte[] sStart = "data: [".getBytes();
	private static final byte[] sEnd = "]\n\n".getBytes();
	/**
	 * This is written in place of a line feed inside an open packet, so a packet spread over lines
	 * stays one event.
	 */
	private static final byte[] sNewLine = "\ndata: ".getBytes();

	/**
	 * @param anOut the HTTP response stream
	 */
	public fServerSentEvents(OutputStream anOut) {
		super(anOut);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		// Framing goes through writeFraming, not write, so the blank line that ends an event is
		// never rewritten.
		if (b == '\n' && isQueued) {
			super.write(sNewLine, 0, sNewLine.length);
		} else {
			super.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (!isQueued) {
			super.write(b, off, len);
			return;
		}
		// This writes the runs between line feeds and puts sNewLine for each feed; e.g. "a\nb"
		// becomes "a", "\ndata: ", "b".
		int start = off;
		for (int i = off; i < off + len; i++) {
			if (b[i] == '\n') {
				super.write(b, start, i - start);
				super.write(sNewLine, 0, sNewLine.length);
				start = i + 1;
			}
		}
		super.write(b, start, off + len - start);
	}

	@Override
	protected void writeArrayStart() throws IOException {
		writeFraming(sStart);
	}

	@Override
	protected void writeArrayEnd() throws IOException {
		writeFraming(sEnd);
	}
}
