package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The comet wrapper for HTTP chunked transfer coding: the base stream (a chunked output
 * stream) makes one chunk per flush, and each packet, a JSON array, ends with a line feed so
 * the client can split packets even if a proxy re-chunks the response.
 */
public class fChunkedStreamWrapper extends fStreamWrapperInterface {
	/**
	 * This replaces the plain ']' so every packet ends in a line feed; the array start and
	 * separator stay as in the base class.
	 */
	private static final byte[] sPacketEnd = { ']', '\n' };

	/**
	 * @param anOut the chunked stream the packets go to
	 */
	public fChunkedStreamWrapper(OutputStream anOut) {
		super(anOut);
	}

	@Override
	protected void writeArrayEnd() throws IOException {
		writeFraming(sPacketEnd);
	}
}
